/*
 * Feeds a multi-select grid of files chosen for copying, where each item string is a file path or
 * content URI, deduplicated in setItems and drawn by getViewImpl into an ImagePreview. Video items
 * get a frame grabbed synchronously and a visible play button, while other items load
 * asynchronously through the shared image loader. How getViewImpl reads an item depends on the
 * static status in ChooseSourceFragment, so that status must be set before the grid is drawn.
 * Action-mode callbacks are forwarded to an optional listener.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.manuelpeinado.multichoiceadapter.MultiChoiceBaseAdapter;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.StorageHelper;
import com.rentavan.clevx.otg.android.widget.ImagePreview;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChooseFilesAdapter extends MultiChoiceBaseAdapter {

    private static final String FILE_URI_PREFIX = "file://";
    private final Context context;
    private final List<String> items = new ArrayList<>();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private final DisplayImageOptions displayImageOptions;
    private AbsListView.MultiChoiceModeListener multiChoiceModeListener;

    public ChooseFilesAdapter(Context context, Bundle savedInstanceState) {
        super(savedInstanceState);
        this.context = context;
        // RGB_565 stores two bytes per pixel instead of four, halving thumbnail memory; bitmaps
        // are cached in memory only, and one broken-image drawable covers the loading, empty-URI
        // and failure states.
        displayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(context.getResources().getDrawable(R.drawable.image_broken))
                .showImageForEmptyUri(context.getResources().getDrawable(R.drawable.image_broken))
                .showImageOnFail(context.getResources().getDrawable(R.drawable.image_broken))
                .build();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id refers to whatever item sits at that index after setItems
        // reorders the list.
        return position;
    }

    @Override
    protected View getViewImpl(int position, View view, ViewGroup viewGroup) {
        ImagePreview imagePreview;
        // Reuses the recycled cell when it is already an ImagePreview, otherwise builds a new one.
        if (view instanceof ImagePreview) {
            imagePreview = (ImagePreview) view;
        } else {
            imagePreview = new ImagePreview(context);
        }
        String item = items.get(position);

        String itemType = null;

        // Items are plain file paths when copying to USB, content URIs otherwise
        if (ChooseSourceFragment.status == CopyProcessManager.Status.TO_USB_SELECTED) {
            itemType = DocumentFile.fromFile(new File(item)).getType();
        } else {
            itemType = DocumentFile.fromSingleUri(context, Uri.parse(item)).getType();
        }
        if (StorageHelper.isVideo(itemType)) {
            // A load still pending for this recycled cell would later cover the video frame.
            imageLoader.cancelDisplayTask(imagePreview.getImageView());
            // The frame is decoded on the calling thread, unlike the asynchronous image path
            // below.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, Uri.parse(item));
            // Thumbnail taken about one frame (at 30 fps) into the video, in microseconds
            imagePreview.getImageView().setImageBitmap(retriever.getFrameAtTime(33333L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC));
            // Failures while releasing the retriever are ignored so the cell is still returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            imagePreview.getPlayButton().setVisibility(View.VISIBLE);
        } else {
            // Hides a play button that a recycled video cell may have left visible.
            imagePreview.getPlayButton().setVisibility(View.GONE);
            imageLoader.displayImage(item, imagePreview.getImageView(), displayImageOptions);
        }
        return imagePreview;
    }

    @Override
    public void setItemChecked(long id, boolean checked) {
        super.setItemChecked(id, checked);
    }

    /**
     * Passing null just empties the list. Copying through a HashSet drops duplicates but loses
     * input order, e.g. [a, b, a] becomes two items in hash order.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(new HashSet<>(items));
        }
        notifyDataSetChanged();
    }

    /**
     * Stores the listener that the four action-mode callbacks below forward to; it may be null.
     */
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener multiChoiceModeListener) {
        this.multiChoiceModeListener = multiChoiceModeListener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // With no listener, false is returned, which keeps the action mode from starting.
        if (multiChoiceModeListener != null) {
            return multiChoiceModeListener.onCreateActionMode(actionMode, menu);
        }
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (multiChoiceModeListener != null) {
            return multiChoiceModeListener.onPrepareActionMode(actionMode, menu);
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (multiChoiceModeListener != null) {
            return multiChoiceModeListener.onActionItemClicked(actionMode, menuItem);
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Base-class cleanup runs before the listener is told the mode ended.
        super.onDestroyActionMode(actionMode);
        if (multiChoiceModeListener != null) {
            multiChoiceModeListener.onDestroyActionMode(actionMode);
        }
    }
}
