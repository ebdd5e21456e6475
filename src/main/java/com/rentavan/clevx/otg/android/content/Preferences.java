/*
 * Keeps the app's settings in one private SharedPreferences file behind a process-wide singleton.
 * On first use, the stored schema version is compared with PREFERENCES_VERSION, and any mismatch
 * wipes every key. A first run is a mismatch too. Boolean options and the two path lists are read
 * from and written to storage on every call. The attached device name and the screen sizes are
 * loaded into fields once, and their setters change only those fields.
 */
package com.rentavan.clevx.otg.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class Preferences {
    private static final String PREFERENCES_NAME = "com.rentavan.clevx.otg.android.content.Preferences.PREFERENCES";
    private static final String PREFERENCES_VERSION_KEY = "PREFERENCES_VERSION";
    /**
     * Changing this value clears all stored settings on the next start, because initialize wipes
     * them on any mismatch.
     */
    private static final int PREFERENCES_VERSION = 3;
    private static final String ATTACHED_DEVICE_NAME_KEY = "ATTACHED_DEVICE_NAME";
    private static final String FILES_PATHS_FOR_COPY_KEY = "FILES_PATHS_FOR_COPY";
    private static final String FILES_PATHS_FOR_SELECTION_KEY = "FILES_PATHS_FOR_SELECTION";
    private static final String SCREEN_DP_HEIGHT_KEY = "SCREEN_DP_HEIGHT";
    private static final String SCREEN_DP_WIDTH_KEY = "SCREEN_DP_WIDTH";
    /**
     * A path that contains this character splits into extra entries when it is read back.
     */
    private static final char FILE_PATH_DIVIDER = ',';
    public static final String DELETE_FILES_AFTER_COPY_KEY = "DELETE_FILES_AFTER_COPY";
    public static final String CHOOSE_FILES_MANUALLY_KEY = "CHOOSES_FILE_MANUALLY";
    private static final int DEFAULT_PREFERENCES_VERSION = -1;
    private static Preferences instance;
    private final SharedPreferences preferences;
    private boolean hasInitialized;
    private String attachedDeviceName;
    private float screenDpHeight;
    private float screenDpWidth;

    /**
     * The first Context passed builds the instance; contexts passed in later calls are ignored.
     */
    public static Preferences getInstance(Context context) {
        synchronized (Preferences.class) {
            if (instance == null) {
                instance = new Preferences(context);
            }
        }
        return instance;
    }

    private Preferences(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        initialize();
    }

    private void initialize() {
        if (hasInitialized) {
            return;
        }
        hasInitialized = true;
        // A missing version reads as -1, which never equals PREFERENCES_VERSION, so a fresh
        // install also takes the clearing branch.
        final int currentPreferencesVersion = preferences.getInt(PREFERENCES_VERSION_KEY, DEFAULT_PREFERENCES_VERSION);
        if (PREFERENCES_VERSION != currentPreferencesVersion) {
            preferences.edit().clear().putInt(PREFERENCES_VERSION_KEY, PREFERENCES_VERSION).commit();
        }
        // After a clear, these reads fall back to null and 0.0f.
        attachedDeviceName = preferences.getString(ATTACHED_DEVICE_NAME_KEY, null);
        screenDpWidth = preferences.getFloat(SCREEN_DP_WIDTH_KEY,0.0f);
        screenDpHeight = preferences.getFloat(SCREEN_DP_HEIGHT_KEY,0.0f);

    }
    public boolean isDeleteFilesAfterCopy() {
        return preferences.getBoolean(DELETE_FILES_AFTER_COPY_KEY, false);
    }

    public boolean isChooseFilesManually() {
        return preferences.getBoolean(CHOOSE_FILES_MANUALLY_KEY, false);
    }

    @SuppressLint("CommitPrefEdits")
    public void setBooleanValue(@NonNull final String key, final boolean value) {
        // Any key can be written, including the two public keys read by isDeleteFilesAfterCopy and
        // isChooseFilesManually; a null or empty key throws.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key cannot be empty.");
        }
        preferences.edit().putBoolean(key, value).commit();
    }

    public float getScreenDpHeight() {
        return screenDpHeight;
    }

    public void setScreenDpHeight(float screenDpHeight) {
        // Only the in-memory field changes and nothing is written to storage, so a restart brings
        // back the stored value.
        this.screenDpHeight = screenDpHeight;
    }

    public float getScreenDpWidth() {
        return screenDpWidth;
    }

    public void setScreenDpWidth(float screenDpWidth) {
        this.screenDpWidth = screenDpWidth;
    }

    public List<String> getFilesPathsForSelection() {
        return deserializeFilesPaths(preferences.getString(FILES_PATHS_FOR_SELECTION_KEY, null));
    }

    @SuppressLint ("CommitPrefEdits")
    public void setFilesPathsForSelection(List<String> filesPathsForSelection) {
        preferences.edit().putString(FILES_PATHS_FOR_SELECTION_KEY, serializeFilesPaths(filesPathsForSelection)).commit();
    }


    public List<String> getFilesPathsForCopy() {
        return deserializeFilesPaths(preferences.getString(FILES_PATHS_FOR_COPY_KEY, null));
    }

    @SuppressLint ("CommitPrefEdits")
    public void setFilesPathsForCopy(List<String> filesPathsForCopy) {
        preferences.edit().putString(FILES_PATHS_FOR_COPY_KEY, serializeFilesPaths(filesPathsForCopy)).commit();
    }


    /**
     * synchronized guards the field between threads; the value is read from storage only once, in
     * initialize.
     */
    public synchronized String getAttachedDeviceName() {
        return attachedDeviceName;
    }

    public synchronized void setAttachedDeviceName(final String attachedDeviceName) {
        this.attachedDeviceName = attachedDeviceName;
    }
    /**
     * Joins the paths with commas and drops the trailing one, so [a, b] becomes "a,b". A null or
     * empty list gives null, which removes the key when it is stored.
     */
    private String serializeFilesPaths(List<String> filesPathsForSelection) {
        if (filesPathsForSelection == null || filesPathsForSelection.isEmpty()) {
            return null;
        }
        final StringBuilder filesPathsForSelectionBuilder = new StringBuilder();
        for (final String pathString : filesPathsForSelection) {
            filesPathsForSelectionBuilder.append(pathString);
            filesPathsForSelectionBuilder.append(FILE_PATH_DIVIDER);
        }
        filesPathsForSelectionBuilder.deleteCharAt(filesPathsForSelectionBuilder.length() - 1);
        return filesPathsForSelectionBuilder.toString();
    }

    /**
     * Returns null for a missing or empty string, and otherwise a fixed-size list from
     * Arrays.asList, so "a,b" gives [a, b].
     */
    private List<String> deserializeFilesPaths(String filesPathsForSelection) {
        if (TextUtils.isEmpty(filesPathsForSelection)) {
            return null;
        }
        return Arrays.asList(filesPathsForSelection.split(String.valueOf(FILE_PATH_DIVIDER)));
    }

}
