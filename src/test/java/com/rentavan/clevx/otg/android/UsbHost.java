package com.rentavan.clevx.otg.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.externalstorage.UsbDriveProvider;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.rentavan.clevx.otg.android.app.MainActivity;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: the launcher, the storage permission
 * dialog, a plugged-in USB drive over a folder (device, USB permission, volume and its documents
 * provider) and the answer to the volume-access request.
 */
public class UsbHost {

    public static final UsbDevice DEVICE = new UsbDevice.Builder("/dev/bus/usb/001/002", 1921, 21863,
            8, 6, 80, "SanDisk", "Cruzer", "1.0", new UsbConfiguration[0], "4C530001",
            false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "4C530001";
                }
            });
    public static final Uri TREE_URI = DocumentsContract.buildTreeDocumentUri(UsbDriveProvider.AUTHORITY, UsbDriveProvider.ROOT_ID);

    public static File phone() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Writes a file of the given text, making its folders.
     */
    public static File write(File folder, String path, String text) {
        File file = new File(folder, path);
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /**
     * Forgets what the app keeps for the whole process, as a new process would.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        CopyProcessManager copyProcessManager = new CopyProcessManager(RuntimeEnvironment.getApplication());
        copyProcessManager.stopWork();
        copyProcessManager.setOnFinishListener(null);
        copyProcessManager.setOnStateUpdatedListener(null);
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        MPConfig.getInstance(RuntimeEnvironment.getApplication()).setOfflineMode(() -> true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static Intent attachIntent() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, DEVICE);
    }

    public static Intent detachIntent() {
        return new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, DEVICE);
    }

    /**
     * Plugs in the drive: its device and volume, with the folder served as its document tree.
     */
    public static void plugIn(File usbFolder) {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(UsbDriveProvider.class).create(UsbDriveProvider.AUTHORITY).get().serve(usbFolder);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(DEVICE, false);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("public:8,1", usbFolder,
                usbFolder, "USB drive", false, true, true, false, false, 0, UserHandle.SYSTEM, null, "USB", Environment.MEDIA_MOUNTED));
    }

    /**
     * A drive with no room left: it lists, reads and creates documents but refuses to write them.
     */
    public static class FullDrive extends UsbDriveProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (mode.contains("w")) {
                throw new FileNotFoundException("No space left on device");
            }
            return super.openFile(uri, mode);
        }
    }

    /**
     * From now on the drive over the folder is full.
     */
    public static void fillUp(File usbFolder) {
        Robolectric.buildContentProvider(FullDrive.class).create(UsbDriveProvider.AUTHORITY).get().serve(usbFolder);
    }

    /**
     * The user allows the app to use the drive in the system's USB permission dialog.
     */
    public static void grantUsbPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(DEVICE, true);
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, DEVICE).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Plugs in a drive holding the folder's content while the app shows its launcher screen,
     * delivers the attach intent and answers each request the app makes until it scans.
     */
    public static void attach(ActivityController<MainActivity> controller, File usbFolder) {
        Application app = RuntimeEnvironment.getApplication();
        plugIn(usbFolder);
        controller.newIntent(attachIntent());
        MainActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        String[] permissions = shadow.getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        grantUsbPermission();

        Intent accessRequest = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(accessRequest, Activity.RESULT_OK, new Intent().setData(TREE_URI)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    /**
     * Runs the main looper until the condition holds, while the app's background work goes on.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out " + new CopyProcessManager(RuntimeEnvironment.getApplication()).getStatus());
            }
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The fragment shown in the activity's container, or null.
     */
    public static Fragment screen(FragmentActivity activity) {
        shadowOf(getMainLooper()).idle();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
