/*
 * A checkable grid cell that shows a square, center-cropped image with a play icon drawn over it,
 * the icon hidden until a caller shows it. Both child views are built once by the constructors
 * through initView and handed out by the getters, so an adapter can load the image and toggle the
 * icon.
 */
package com.rentavan.clevx.otg.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.manuelpeinado.multichoiceadapter.CheckableRelativeLayout;
import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.content.Preferences;

public class ImagePreview extends CheckableRelativeLayout {

    private ImageView imageView;

    ImageView playButton;

    public ImagePreview(Context context) {
        super(context);
        initView();
    }

    public ImagePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ImageView getPlayButton() {
        return playButton;
    }

    private void initView() {
        final int padding = getResources().getDimensionPixelSize(R.dimen.image_preview_padding);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // One square cell per column across the screen width
        float dpWidth = Preferences.getInstance(getContext()).getScreenDpWidth();
        float density = getResources().getDisplayMetrics().density;
        // For example, a 360 dp wide screen at density 3 with 4 columns gives 360 * 3 / 4 = 270 px
        // per side; the int cast drops any fraction.
        int imageViewSize = (int) (dpWidth * density / getResources().getInteger
                (R.integer.choose_files_num_columns));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageViewSize, imageViewSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);

        playButton = new ImageView(getContext());
        playButton.setImageDrawable(getContext().getDrawable(R.drawable.play_circle));
        playButton.setScaleType(ImageView.ScaleType.FIT_XY);
        // The same params object is shared, so both views get the same size and centering, and
        // editing it changes both.
        playButton.setLayoutParams(layoutParams);
        playButton.setVisibility(View.GONE);

        final int buttonPadding = getResources().getDimensionPixelSize(R.dimen.play_button_padding);
        // The extra 8 is in raw pixels, not scaled by density.
        playButton.setPadding(buttonPadding, buttonPadding + 8, buttonPadding, buttonPadding + 8);

        // Children added later draw on top, so this order keeps the play icon above the image.
        addView(imageView);
        addView(playButton);
    }
}
