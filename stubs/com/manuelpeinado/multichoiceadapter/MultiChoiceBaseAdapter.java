/*
 * Stand-in for the multi-choice adapter library's base adapter (the version on the stock
 * android.view.ActionMode is not served), written from this app's callers: a BaseAdapter that is
 * its own action-mode callback, shows each row checked or not and keeps the checked ids.
 */
package com.manuelpeinado.multichoiceadapter;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import java.util.Set;

public abstract class MultiChoiceBaseAdapter extends BaseAdapter implements ActionMode.Callback {

    private final MultiChoiceAdapterHelper helper;

    /**
     * Restores the checked ids that save wrote into the given state, if any.
     */
    public MultiChoiceBaseAdapter(Bundle savedInstanceState) {
        helper = new MultiChoiceAdapterHelper(this);
        helper.restore(savedInstanceState);
    }

    /**
     * Shows this adapter in the view; a tap then toggles the item and opens the action mode.
     */
    public void setAdapterView(AdapterView<? super BaseAdapter> adapterView) {
        helper.setAdapterView(adapterView);
    }

    public void setItemChecked(long id, boolean checked) {
        helper.setItemChecked(id, checked);
    }

    public Set<Long> getCheckedItems() {
        return helper.getCheckedItems();
    }

    public int getCheckedItemCount() {
        return helper.getCheckedItems().size();
    }

    public void save(Bundle outState) {
        helper.save(outState);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = getViewImpl(position, convertView, parent);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(helper.getCheckedItems().contains(getItemId(position)));
        }
        return view;
    }

    protected abstract View getViewImpl(int position, View convertView, ViewGroup parent);

    /**
     * Ending the action mode clears the ticks.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        helper.onDestroyActionMode();
    }
}
