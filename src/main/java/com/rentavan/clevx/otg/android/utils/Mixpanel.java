package com.rentavan.clevx.otg.android.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.rentavan.clevx.otg.android.R;

/**
 * The app's Mixpanel instance, for the project token in the string resources.
 */
public class Mixpanel {

    public static MixpanelAPI get(Context context) {
        return MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
    }
}
