package com.rentavan.clevx.otg.android.app;

import static com.rentavan.clevx.otg.android.UsbHost.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.IdleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void launchWithoutDriveShowsIdleScreen() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertTrue(screen(activity) instanceof IdleFragment);
    }

    @Test
    public void attachingDriveReachesChooseSourceWithCounts() throws Exception {
        write(phone(), "DCIM/Camera/a.jpg", "a");
        write(phone(), "DCIM/Camera/b.jpg", "b");
        write(phone(), "DCIM/Screenshots/c.png", "c");
        File usb = temporaryFolder.newFolder("usb");
        write(usb, "photos/x.jpg", "x");
        write(usb, "y.jpg", "y");
        write(usb, "clip.mp4", "v");

        MainActivity activity = attach(usb);
        waitFor(() -> screen(activity) instanceof ChooseSourceFragment);

        android.view.View view = screen(activity).getView();
        assertEquals("Phone: 3 photos, 0 videos", ((TextView) view.findViewById(R.id.view_choose_source_lbl_phone)).getText().toString());
        assertEquals("USB: 2 photos, 1 videos", ((TextView) view.findViewById(R.id.view_choose_source_lbl_usb)).getText().toString());
    }
}
