/*
 * Drives the main flow end to end under Robolectric through UsbHost. Each test starts from cleared
 * static state, a phone holding three images in two camera folders and a drive folder holding two
 * images and a video; it then launches the app, attaches the drive and acts on the screens the app
 * shows. chooseSource reaches the source screen, openChooser and returnFrom take the app through
 * the file grid activity and back, and copy or startCopy press a direction and wait on the
 * progress view. Every wait polls the main looper while the scan or the copy runs on a background
 * task.
 */
package com.rentavan.clevx.otg.android.app;

import static android.os.Looper.getMainLooper;
import static com.rentavan.clevx.otg.android.UsbHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ListPopupWindow;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.adapter.ChooseFilesAdapter;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.IdleFragment;
import com.rentavan.clevx.otg.android.content.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File usb;
    /**
     * Set by chooseSource; openChooser and returnFrom pause, stop, restart and resume it, so they
     * must follow chooseSource.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The app's request that opened the file grid.
     */
    private Intent request;

    @Before
    public void setUp() throws Exception {
        // The app keeps its status, scan result, listeners and preferences in static fields, which
        // would otherwise carry over from the previous test in the same process.
        reset();
        write(phone(), "DCIM/Camera/a.jpg", "a");
        write(phone(), "DCIM/Camera/b.jpg", "b");
        write(phone(), "DCIM/Screenshots/c.png", "c");
        usb = temporaryFolder.newFolder("usb");
        // With the three phone images, these give the counts checked later: phone 3 photos and 0
        // videos, drive 2 photos and 1 video, one of the drive's photos inside a subfolder.
        write(usb, "photos/x.jpg", "x");
        write(usb, "y.jpg", "y");
        write(usb, "clip.mp4", "v");
    }

    private MainActivity chooseSource() {
        controller = launch(new Intent(Intent.ACTION_MAIN));
        attach(controller, usb);
        MainActivity activity = controller.get();
        // The scan runs as a background task, so the looper is polled until the choose-source
        // fragment replaces the scanning one.
        waitFor(() -> screen(activity) instanceof ChooseSourceFragment);
        return activity;
    }

    private ListView openSettings(Fragment chooseSource) {
        chooseSource.getView().findViewById(R.id.fragment_choose_source_menu_btn).performClick();
        // The popup is held in a private field of the fragment and is read by reflection to reach
        // its list.
        return ((ListPopupWindow) ReflectionHelpers.getField(chooseSource, "popupWindowSettings")).getListView();
    }

    /**
     * Presses the direction button with manual choice on; the system opens the file grid.
     */
    private ChooseFilesActivity openChooser(MainActivity activity, int button) {
        // Manual choice has to be on before the press; copy presses the same buttons without it,
        // and the copy starts at once.
        Preferences.getInstance(activity).setBooleanValue(Preferences.CHOOSE_FILES_MANUALLY_KEY, true);
        screen(activity).getView().findViewById(button).performClick();
        // Starting another activity sends the app to the background, which the controller plays by
        // pausing and stopping it.
        controller.pause().stop();
        // The intent the app started for a result is kept in request, so returnFrom can deliver
        // the grid's answer to that same request.
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ChooseFilesActivity.class, request).setup().get();
    }

    private static ChooseFilesAdapter adapter(ChooseFilesActivity chooser) {
        return (ChooseFilesAdapter) ((GridView) chooser.findViewById(R.id.fragment_choose_files_grid)).getAdapter();
    }

    private static void pressMenuItem(ChooseFilesActivity chooser, int id) {
        // The action mode sits in the adapter's private helper object, so both are read by
        // reflection and the menu item is clicked through the adapter.
        ActionMode mode = ReflectionHelpers.getField(ReflectionHelpers.getField(adapter(chooser), "helper"), "actionMode");
        adapter(chooser).onActionItemClicked(mode, mode.getMenu().findItem(id));
    }

    /**
     * The grid's activity has ended; the system returns its result to the app and resumes it.
     */
    private void returnFrom(ChooseFilesActivity chooser, MainActivity activity) {
        assertTrue(chooser.isFinishing());
        // The chooser's own result code and data become what the activity receives for request,
        // before it restarts and resumes as it would on returning from another activity.
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        controller.restart().resume();
    }

    /**
     * Ticks the items at the given positions, presses Done and returns to the app; the names
     * ticked are returned.
     */
    private Set<String> chooseFiles(MainActivity activity, int button, int... positions) {
        ChooseFilesActivity chooser = openChooser(activity, button);
        GridView grid = chooser.findViewById(R.id.fragment_choose_files_grid);
        Set<String> names = new HashSet<>();
        for (int position : positions) {
            grid.performItemClick(null, position, position);
            // Keeps only the text after the last colon or slash, so a last segment such as
            // dir:Camera/a.jpg, Camera/a.jpg or a.jpg gives a.jpg, the name later compared with
            // folder listings.
            names.add(Uri.parse(adapter(chooser).getItem(position)).getLastPathSegment().replaceAll(".*[:/]", ""));
        }
        pressMenuItem(chooser, R.id.menu_choose_files_done);
        returnFrom(chooser, activity);
        return names;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Presses the button and waits for the working screen, then for the finished one.
     */
    private static void copy(MainActivity activity, int button) {
        View working = startCopy(activity, button);
        // working was captured in startCopy, so its thumbnail is still checked after the finished
        // screen has replaced it.
        waitFor(() -> ((ImageView) working.findViewById(R.id.view_progress_thumbnail)).getDrawable() != null);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FINISHED") != null);
        assertEquals("Complete", text(screen(activity).getView(), R.id.view_progress_text_status));
    }

    /**
     * Presses the button and waits until a file is being copied (the first file's text may come
     * before the working screen does).
     */
    private static View startCopy(MainActivity activity, int button) {
        screen(activity).getView().findViewById(button).performClick();
        // The view is read once, right after the press, and then polled, so later fragment changes
        // do not swap it.
        View working = screen(activity).getView();
        waitFor(() -> text(working, R.id.view_progress_text_status).startsWith("Copied "));
        return working;
    }

    /**
     * Nothing more reaches the screen for longer than one file's copy takes.
     */
    private static void assertCopyStopped(MainActivity activity, View working) throws InterruptedException {
        String reported = text(working, R.id.view_progress_text_status);
        // Real time has to pass because the copy runs on a background thread, not on the looper.
        Thread.sleep(3000);
        // Delivers anything the task posted to the main thread during the sleep, so a late report
        // would change the text.
        shadowOf(getMainLooper()).idle();
        assertEquals(reported, text(working, R.id.view_progress_text_status));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FINISHED"));
    }

    @Test
    public void launchWithoutDriveShowsIdleScreen() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // With no drive plugged in, the launch stops at the idle screen.
        assertTrue(screen(activity) instanceof IdleFragment);
    }

    @Test
    public void attachingDriveReachesChooseSourceWithCounts() {
        View view = screen(chooseSource()).getView();

        // x.jpg sits in a subfolder of the drive, so the USB count of 2 photos shows that the scan
        // goes into subfolders.
        assertEquals("Phone: 3 photos, 0 videos", text(view, R.id.view_choose_source_lbl_phone));
        assertEquals("USB: 2 photos, 1 videos", text(view, R.id.view_choose_source_lbl_usb));
        assertTrue(view.findViewById(R.id.view_choose_source_btn_usb).isEnabled());
    }

    @Test
    public void attachingAgainAsksForVolumeAccessOnce() {
        controller = launch(new Intent(Intent.ACTION_MAIN));
        // Storage permission is granted up front, so no permission dialog comes between the
        // attaches.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        plugIn(usb);
        // Two attach intents arrive before the USB permission answer is given.
        controller.newIntent(attachIntent()).newIntent(attachIntent());
        grantUsbPermission();

        ShadowActivity shadow = shadowOf(controller.get());
        // Exactly one volume access request was started: the first lookup finds it and the second
        // finds nothing.
        assertNotNull(shadow.getNextStartedActivityForResult());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void copyToUsbKeepsSubfoldersAndBytesAndLeavesCopiesAlone() throws Exception {
        // A file already at the target path on the drive must keep its content rather than be
        // overwritten.
        write(usb, "PhotoSaver/Camera/a.jpg", "old");

        copy(chooseSource(), R.id.view_choose_source_btn_usb);

        // The phone's Camera and Screenshots folders are kept as subfolders of PhotoSaver on the
        // drive.
        assertEquals("b", read(new File(usb, "PhotoSaver/Camera/b.jpg")));
        assertEquals("c", read(new File(usb, "PhotoSaver/Screenshots/c.png")));
        assertEquals("old", read(new File(usb, "PhotoSaver/Camera/a.jpg")));
        assertEquals("x", read(new File(usb, "photos/x.jpg")));
        assertTrue(new File(phone(), "DCIM/Camera/b.jpg").exists());
    }

    @Test
    public void copyToPhoneKeepsSubfoldersAndSkipsDrivePhotoSaver() throws Exception {
        // A file already in the drive's PhotoSaver folder, which must not come back to the phone.
        write(usb, "PhotoSaver/old.jpg", "o");

        copy(chooseSource(), R.id.view_choose_source_btn_phone);

        File photoSaver = new File(phone(), "PhotoSaver");
        // Drive files land in the phone's PhotoSaver folder: root files at its root, photos/x.jpg
        // in its photos subfolder.
        assertEquals("y", read(new File(photoSaver, "y.jpg")));
        assertEquals("v", read(new File(photoSaver, "clip.mp4")));
        assertEquals("x", read(new File(photoSaver, "photos/x.jpg")));
        assertFalse(new File(photoSaver, "old.jpg").exists());
    }

    @Test
    public void deleteAfterCopyRemovesCopiedPhoneOriginals() {
        MainActivity activity = chooseSource();
        // Deletion after copy is switched on after the scan, just before the button is pressed.
        Preferences.getInstance(activity).setBooleanValue(Preferences.DELETE_FILES_AFTER_COPY_KEY, true);

        copy(activity, R.id.view_choose_source_btn_usb);

        // Both phone folders lose their originals while the copies stay on the drive.
        assertFalse(new File(phone(), "DCIM/Camera/a.jpg").exists());
        assertFalse(new File(phone(), "DCIM/Screenshots/c.png").exists());
        assertTrue(new File(usb, "PhotoSaver/Camera/a.jpg").exists());
    }

    @Test
    public void deleteAfterCopyKeepsOriginalsWhoseCopyFailed() {
        MainActivity activity = chooseSource();
        Preferences.getInstance(activity).setBooleanValue(Preferences.DELETE_FILES_AFTER_COPY_KEY, true);
        // From here on the drive refuses every write, so each file's copy fails.
        fillUp(usb);

        copy(activity, R.id.view_choose_source_btn_usb);

        // No copy succeeded, so no original is deleted.
        assertTrue(new File(phone(), "DCIM/Camera/a.jpg").exists());
        assertTrue(new File(phone(), "DCIM/Screenshots/c.png").exists());
    }

    @Test
    public void deleteAfterCopyKeepsChosenOriginalsWhoseCopyFailed() {
        MainActivity activity = chooseSource();
        Preferences.getInstance(activity).setBooleanValue(Preferences.DELETE_FILES_AFTER_COPY_KEY, true);
        fillUp(usb);

        // Ticks all three phone images in the grid before the copy starts.
        chooseFiles(activity, R.id.view_choose_source_btn_usb, 0, 1, 2);

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FINISHED") != null);
        // The Camera folder still holds both of its images.
        assertEquals(2, new File(phone(), "DCIM/Camera").list().length);
        assertTrue(new File(phone(), "DCIM/Screenshots/c.png").exists());
    }

    @Test
    public void detachingDriveStopsCopyAndCloses() throws Exception {
        MainActivity activity = chooseSource();
        View working = startCopy(activity, R.id.view_choose_source_btn_usb);

        // The detach broadcast makes the app start an activity with the detach action, which the
        // test then hands back through onNewIntent.
        activity.sendBroadcast(detachIntent());
        shadowOf(getMainLooper()).idle();
        Intent restart = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UsbManager.ACTION_USB_DEVICE_DETACHED, restart.getAction());
        activity.onNewIntent(restart);

        assertTrue(activity.isFinishing());
        assertCopyStopped(activity, working);
    }

    @Test
    public void secondBackWithinTwoSecondsStopsCopyAndLeaves() throws Exception {
        MainActivity activity = chooseSource();
        View working = startCopy(activity, R.id.view_choose_source_btn_usb);

        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2.1 seconds the window opened by the first press has passed, so the next press
        // only warns again; the third press, within two seconds of that one, finishes the
        // activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        assertCopyStopped(activity, working);
    }

    @Test
    public void settingsPopupTogglesAreSavedAndShownAgain() {
        MainActivity activity = chooseSource();
        Fragment chooseSource = screen(activity);
        ListView settings = openSettings(chooseSource);
        // Toggles the first two rows of the settings popup.
        settings.performItemClick(null, 0, 0);
        settings.performItemClick(null, 1, 1);
        ((ListPopupWindow) ReflectionHelpers.getField(chooseSource, "popupWindowSettings")).dismiss();

        ListView reopened = openSettings(chooseSource);
        assertTrue(reopened.isItemChecked(0));
        assertTrue(reopened.isItemChecked(1));
        // The preferences are read after the activity stops, so values saved on the way to the
        // background also count.
        controller.pause().stop();
        assertTrue(Preferences.getInstance(activity).isDeleteFilesAfterCopy());
        assertTrue(Preferences.getInstance(activity).isChooseFilesManually());
    }

    @Test
    public void chosenFilesAloneAreCopiedToUsb() {
        MainActivity activity = chooseSource();
        // Ticks grid positions 0 and 2 among the phone's images.
        Set<String> chosen = chooseFiles(activity, R.id.view_choose_source_btn_usb, 0, 2);

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FINISHED") != null);
        // The drive's PhotoSaver folder lists exactly the ticked names with no Camera subfolder,
        // so chosen files land at its root.
        assertEquals(chosen, new HashSet<>(Arrays.asList(new File(usb, "PhotoSaver").list())));
    }

    @Test
    public void chosenFilesAloneAreCopiedToPhone() {
        MainActivity activity = chooseSource();
        // Ticks the item at position 1 of the grid opened for the copy to the phone.
        Set<String> chosen = chooseFiles(activity, R.id.view_choose_source_btn_phone, 1);

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("FINISHED") != null);
        assertEquals(chosen, new HashSet<>(Arrays.asList(new File(phone(), "PhotoSaver").list())));
    }

    @Test
    public void chooserDoneWithNothingTickedStaysAndCancelCopiesNothing() {
        MainActivity activity = chooseSource();
        ChooseFilesActivity chooser = openChooser(activity, R.id.view_choose_source_btn_usb);
        // The grid opened for the copy to USB lists the phone's three images.
        assertEquals(3, adapter(chooser).getCount());

        pressMenuItem(chooser, R.id.menu_choose_files_done);
        assertFalse(chooser.isFinishing());
        // Only Cancel ends the chooser; its result is then handed back to the activity.
        pressMenuItem(chooser, R.id.menu_choose_files_cancel);
        returnFrom(chooser, activity);

        assertTrue(screen(activity) instanceof ChooseSourceFragment);
        // No Camera folder appears under the drive's PhotoSaver, so the cancelled choice copied
        // nothing.
        assertFalse(new File(usb, "PhotoSaver/Camera").exists());
    }
}
