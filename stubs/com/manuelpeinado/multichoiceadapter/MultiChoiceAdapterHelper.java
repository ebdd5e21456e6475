/*
 * Stand-in for the multi-choice adapter library's helper, written from this app's callers: it holds
 * the checked ids, turns a tap into a toggle and opens the host activity's action mode with the
 * adapter as its callback.
 */
package com.manuelpeinado.multichoiceadapter;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

public class MultiChoiceAdapterHelper {

    private static final String CHECKED_ITEMS_KEY = "mca__selection";

    private final MultiChoiceBaseAdapter owner;
    private final Set<Long> checkedItems = new LinkedHashSet<>();
    private AdapterView<? super BaseAdapter> adapterView;
    private ActionMode actionMode;

    MultiChoiceAdapterHelper(MultiChoiceBaseAdapter owner) {
        this.owner = owner;
    }

    void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CHECKED_ITEMS_KEY)) {
            for (long id : savedInstanceState.getLongArray(CHECKED_ITEMS_KEY)) {
                checkedItems.add(id);
            }
        }
    }

    void save(Bundle outState) {
        long[] ids = new long[checkedItems.size()];
        int i = 0;
        for (long id : checkedItems) {
            ids[i++] = id;
        }
        outState.putLongArray(CHECKED_ITEMS_KEY, ids);
    }

    void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
        this.adapterView = adapterView;
        adapterView.setAdapter(owner);
        // Here any tap toggles the item and opens the action mode. In the library, selection
        // starts with a long press, and a tap outside the action mode goes to the app's item-click
        // listener.
        adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setItemChecked(id, !checkedItems.contains(id));
                if (actionMode == null) {
                    startActionMode();
                }
            }
        });
    }

    void setItemChecked(long id, boolean checked) {
        if (checked) {
            checkedItems.add(id);
        } else {
            checkedItems.remove(id);
        }
        owner.notifyDataSetChanged();
    }

    Set<Long> getCheckedItems() {
        return checkedItems;
    }

    void onDestroyActionMode() {
        actionMode = null;
        checkedItems.clear();
        owner.notifyDataSetChanged();
    }

    private void startActionMode() {
        actionMode = ((Activity) adapterView.getContext()).startActionMode(owner);
    }
}
