/*
 * Checks which copy directions the choose-source screen allows. The first DiscMediaInfo passed is
 * empty and the one named usb holds a single video, so the USB button must end up disabled and the
 * phone button enabled.
 */
package com.rentavan.clevx.otg.android.app.fragment;

import static org.junit.Assert.*;

import android.support.v4.app.FragmentActivity;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChooseSourceFragmentTest {

    @Test
    public void directionFromEmptySourceIsDisabled() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DiscsMediaInfo.DiscMediaInfo usb = new DiscsMediaInfo.DiscMediaInfo();
        usb.addVideo("clip.mp4", DocumentFile.fromFile(new File("clip.mp4")));
        ChooseSourceFragment fragment = ChooseSourceFragment.newInstance(
                new DiscsMediaInfo(new DiscsMediaInfo.DiscMediaInfo(), usb, activity));

        // commitNow attaches the fragment synchronously, so its view already exists when getView
        // is read on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        assertFalse(view.findViewById(R.id.view_choose_source_btn_usb).isEnabled());
        assertTrue(view.findViewById(R.id.view_choose_source_btn_phone).isEnabled());
    }
}
