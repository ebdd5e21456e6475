/*
 * Checks that the file chooser keeps its items and ticks across recreation: it stores two phone
 * image URIs in the preferences list for selection, ticks one item, recreates the activity and
 * reads the grid's adapter back.
 */
package com.rentavan.clevx.otg.android.app;

import static com.rentavan.clevx.otg.android.UsbHost.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.widget.GridView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.ChooseFilesAdapter;
import com.rentavan.clevx.otg.android.content.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChooseFilesActivityTest {

    private static GridView grid(ActivityController<ChooseFilesActivity> controller) {
        return controller.get().findViewById(R.id.fragment_choose_files_grid);
    }

    @Test
    public void recreatedChooserKeepsFilesAndTicks() {
        Preferences.getInstance(RuntimeEnvironment.getApplication()).setFilesPathsForSelection(Arrays.asList(
                Uri.fromFile(write(phone(), "DCIM/a.jpg", "a")).toString(),
                Uri.fromFile(write(phone(), "DCIM/b.jpg", "b")).toString()));
        ActivityController<ChooseFilesActivity> controller = Robolectric.buildActivity(ChooseFilesActivity.class).setup();
        // Clicks position 1 with id 1, which ticks the second image.
        grid(controller).performItemClick(null, 1, 1);

        // Destroys the activity and builds a new one, so the items and the tick must survive the
        // instance being replaced.
        controller.recreate();

        ChooseFilesAdapter adapter = (ChooseFilesAdapter) grid(controller).getAdapter();
        assertEquals(2, adapter.getCount());
        // Ticked items are reported by id, so the second image's tick shows as 1L.
        assertEquals(Collections.singleton(1L), adapter.getCheckedItems());
    }
}
