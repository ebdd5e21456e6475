/*
 * Shows the progress of a media copy. newInstance accepts only three copy states and stores the
 * chosen one. onViewCreated looks up the four views, and onStart then sets the phone image from
 * that state; in the finished state it also sets the completion text and hides the thumbnail. The
 * listener the fragment hands out writes the copy task's thumbnails and progress text straight
 * into those views without null checks, so it works only after onViewCreated has filled them.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.async.CopyMediaAsyncTask;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager.Status;

public class WorkingFragment extends Fragment {

    /**
     * A single final instance per fragment, so every call to getOnStateUpdatedListener returns the
     * same object and a task attached to it keeps updating this fragment's views.
     */
    private final CopyMediaAsyncTask.OnStateUpdatedListener onStateUpdatedListener = new CopyMediaAsyncTask.OnStateUpdatedListener() {

        @Override
        public void reportThumbnail(final Bitmap thumbnail) {
            imageThumbnailProgress.setImageBitmap(thumbnail);
        }

        @Override
        public void reportState(final int allFilesCount, final int copiedFilesCount, final String progressText) {
            // Only the ready-made text is shown; the two counts are not used here.
            textStatusProgress.setText(progressText);
        }

        @Override
        public void onFinish() {

        }

    };

    private TextView textStatusProgress;
    private ImageView imageThumbnailProgress;
    private ImageView imageSmartphoneProgress;
    private ImageView imageThumbnailMark;

    /**
     * Set only by newInstance and read by onStart.
     */
    private Status status;

    public static WorkingFragment newInstance(Status status) {
        // Any other state falls out of the switch and reaches the exception below.
        switch (status) {
            case TO_DEVICE_SELECTED:
            case TO_USB_SELECTED:
            case FINISHED:
                WorkingFragment workingFragment = new WorkingFragment();
                workingFragment.status = status;
                return workingFragment;
        }

        throw new IllegalArgumentException("Invalid status: " + status);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_working, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageSmartphoneProgress = view.findViewById(R.id.view_progress_smartphone_img);
        imageThumbnailProgress = view.findViewById(R.id.view_progress_thumbnail);
        textStatusProgress = view.findViewById(R.id.view_progress_text_status);
        imageThumbnailMark = view.findViewById(R.id.view_progress_mark);

    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs each time the fragment becomes visible, so the images and the
        // finished-state text and visibility are applied again on every start.
        switch (status) {
            case TO_DEVICE_SELECTED:
                imageSmartphoneProgress.setImageResource(R.drawable.smartphone4_up);
                break;
            case TO_USB_SELECTED:
                imageSmartphoneProgress.setImageResource(R.drawable.smartphone4);
                break;
            case FINISHED:
                textStatusProgress.setText(R.string.complete);
                imageSmartphoneProgress.setImageResource(R.drawable.smartphone5);
                imageThumbnailProgress.setVisibility(View.GONE);
                break;
            // Not reached for the three states that newInstance accepts.
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    public CopyMediaAsyncTask.OnStateUpdatedListener getOnStateUpdatedListener() {
        return onStateUpdatedListener;
    }
}
