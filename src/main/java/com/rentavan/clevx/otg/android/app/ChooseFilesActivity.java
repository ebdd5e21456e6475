/*
 * Hosts a single ChooseFilesFragment built from the file paths stored in Preferences and hands the
 * user's picks back to the calling Activity as its result. onCreate adds the fragment only once,
 * keyed by its canonical class name, so a recreated Activity keeps the fragment the
 * FragmentManager restored instead of stacking a second one. The done listener is attached in
 * onResume and detached in onPause, so clicks reach this Activity only while it is in the
 * foreground. onDone packs the selection under SELECTED_FILES_EXTRA_KEY with RESULT_OK and
 * finishes.
 */
package com.rentavan.clevx.otg.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseFilesFragment;
import com.rentavan.clevx.otg.android.content.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity supports launching files list selection
 * from other Activities.
 * <p/>
 * It reads from preferences all paths to files
 * ( could be mixed media types as video and images )
 * and gives possibility to choose files which will be
 * returned to previous Activity where it was called.
 */
public class ChooseFilesActivity extends FragmentActivity {

    /**
     * The selection is copied into an ArrayList because putStringArrayListExtra accepts only that
     * type; an empty selection still returns RESULT_OK.
     */
    private final ChooseFilesFragment.OnButtonClickListener onButtonClickListener
            = new ChooseFilesFragment.OnButtonClickListener() {
        @Override
        public void onDone(List<String> selectedFiles) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra(SELECTED_FILES_EXTRA_KEY, new ArrayList<>(selectedFiles));
            setResult(Activity.RESULT_OK, intent);
            Log.e(TAG, "onDone: " );
            finish();

        }
    };

    /**
     * Keys are prefixed with this class's fully qualified name so they cannot collide with extras
     * set by other components.
     */
    public static final String SELECTED_FILES_EXTRA_KEY = ChooseFilesActivity.class.getName()
            + ".SELECTED_FILES_EXTRA_KEY";
    public static final String GALLERY_FILES_PATHS_EXTRA_KEY = ChooseFilesActivity.class.getName()
            + ".GALLERY_FILES_PATHS_EXTRA_KEY";

    public static final String USB_FILES_PATHS_EXTRA_KEY = ChooseFilesActivity.class.getName()
            + ".USB_FILES_PATHS_EXTRA_KEY";

    private static final String TAG = "ChooseFilesActivity";
    /**
     * The same tag is used to add the fragment and to look it up again; if the two differed, the
     * listener lookups would find nothing.
     */
    private final String chooseFilesFragmentTag = ChooseFilesFragment.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragments);
        addChooseFilesFragment(Preferences.getInstance(this).getFilesPathsForSelection());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setChooseFilesFragmentListener(onButtonClickListener);
    }



    @Override
    protected void onPause() {
        super.onPause();
        setChooseFilesFragmentListener(null);
    }

    private void addChooseFilesFragment(List<String> filesPathsForSelection) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The stored paths are read on every creation, but they only reach a new fragment when no
        // fragment with this tag exists yet.
        if (fragmentManager.findFragmentByTag(chooseFilesFragmentTag) == null) {
            ChooseFilesFragment chooseFilesFragment = ChooseFilesFragment.newInstance(filesPathsForSelection);

            fragmentManager.beginTransaction()
                    .add(R.id.activity_fragments_container, chooseFilesFragment, chooseFilesFragmentTag)
                    .commit();
        }
    }

    private void setChooseFilesFragmentListener(ChooseFilesFragment.OnButtonClickListener
                                                        newListener) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChooseFilesFragment chooseFilesFragment = (ChooseFilesFragment) fragmentManager.findFragmentByTag(
                chooseFilesFragmentTag);
        // The lookup returns null when no fragment with the tag is present, and then no listener
        // is set.
        if (chooseFilesFragment != null) {
            chooseFilesFragment.setOnButtonClickListener(newListener);
        }
    }
}
