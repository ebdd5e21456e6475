package com.rentavan.clevx.otg.android.model;

/**
 * One toggle of the settings popup: the preferences key it is saved under, its title and its state.
 */
public class SettingsMenuItem {

    private final String preferencesKey;
    private final String title;
    private boolean selected;

    public SettingsMenuItem(String preferencesKey, String title, boolean selected) {
        this.preferencesKey = preferencesKey;
        this.title = title;
        this.selected = selected;
    }

    public String getPreferencesKey() {
        return preferencesKey;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The popup's row shows this text.
     */
    @Override
    public String toString() {
        return title;
    }
}
