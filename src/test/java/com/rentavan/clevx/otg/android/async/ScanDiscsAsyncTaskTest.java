/*
 * Fills a phone tree and a USB folder with media and non-media files, plugs the folder in, and
 * calls the scan task's background step directly on the test thread. It then checks which files
 * the scan counts on each side.
 */
package com.rentavan.clevx.otg.android.async;

import static com.rentavan.clevx.otg.android.UsbHost.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ScanDiscsAsyncTaskTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void countsMediaNotYetOnTheOtherSide() throws Exception {
        // Phone side: a.jpg sits in two folders but counts once, as files are keyed by name;
        // copied.jpg is already on the USB drive; notes.txt is not media; .thumbnails is skipped;
        // and fromUsb.mp4 lies outside DCIM. That leaves 1 image and 2 videos.
        write(phone(), "DCIM/Camera/a.jpg", "a");
        write(phone(), "DCIM/Camera/copied.jpg", "c");
        write(phone(), "DCIM/Camera/notes.txt", "n");
        write(phone(), "DCIM/Other/a.jpg", "a");
        write(phone(), "DCIM/Other/clip.mp4", "v");
        write(phone(), "DCIM/Other/short.3gp", "s");
        write(phone(), "DCIM/.thumbnails/t.jpg", "t");
        write(phone(), "PhotoSaver/fromUsb.mp4", "f");
        // USB side: both PhotoSaver folders are passed over, older.jpg included even though the
        // phone lacks it; fromUsb.mp4 is already on the phone and readme.txt is not media. That
        // leaves new.png and movie.3gp.
        File usb = temporaryFolder.newFolder("usb");
        write(usb, "PhotoSaver/copied.jpg", "c");
        write(usb, "PhotoSaver/older.jpg", "o");
        write(usb, "fromUsb.mp4", "f");
        write(usb, "deep/er/new.png", "n");
        write(usb, "deep/movie.3gp", "m");
        write(usb, "deep/PhotoSaver/skipped.jpg", "s");
        write(usb, "readme.txt", "r");
        plugIn(usb);
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.DEVICE_ID = "192121863";
        // The scan reaches the drive through the tree URI stored under this device id.
        context.getSharedPreferences("uri", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.DEVICE_ID, TREE_URI.toString()).commit();

        DiscsMediaInfo info = new ScanDiscsAsyncTask(context).doInBackground();

        assertEquals(1, info.getGalleryImageCounts());
        assertEquals(2, info.getGalleryVideoCounts());
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "clip.mp4", "short.3gp")), info.getGalleryFiles().keySet());
        assertEquals(1, info.getUsbStorageImageCounts());
        assertEquals(1, info.getUsbStorageVideoCounts());
        assertEquals(new HashSet<>(Arrays.asList("new.png", "movie.3gp")), info.getUsbFiles().keySet());
    }
}
