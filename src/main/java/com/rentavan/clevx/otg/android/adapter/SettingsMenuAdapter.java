/*
 * Shows an array of settings menu items in a list, each row inflated from the
 * simple_list_item_checked layout and showing the item's toString text.
 */
package com.rentavan.clevx.otg.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.model.SettingsMenuItem;

public class SettingsMenuAdapter extends ArrayAdapter<SettingsMenuItem> {

    public SettingsMenuAdapter(Context context, SettingsMenuItem[] objects) {
        super(context, R.layout.simple_list_item_checked, objects);
    }
}
