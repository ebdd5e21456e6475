/*
 * Drives the main screen as a status machine: launcher and USB attach or detach intents are mapped
 * to a CopyProcessManager.Status, the manager stores it, and updateUiContainer swaps in the
 * fragment for that status under a tag equal to the status name. Before a drive counts as
 * ATTACHED, the code walks a permission chain: storage permission for the phone, then USB device
 * permission through a broadcast receiver, then a persisted tree URI for the volume, requested
 * with a StorageVolume access intent on N and later or through WizardActivity before that. Each
 * granted step re-enters handleIntent, with the device id once it is known. Listeners for the copy
 * task, the scan task and the source picker are attached in onResume and cleared in onStop. The
 * static DEVICE_ID carries the id between the USB receiver, the access request and its result.
 */
package com.rentavan.clevx.otg.android.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.app.fragment.ChooseSourceFragment;
import com.rentavan.clevx.otg.android.app.fragment.IdleFragment;
import com.rentavan.clevx.otg.android.app.fragment.ScanningFragment;
import com.rentavan.clevx.otg.android.app.fragment.WorkingFragment;
import com.rentavan.clevx.otg.android.async.CopyMediaAsyncTask;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.Mixpanel;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends FragmentActivity {


    String usbHex;
    /**
     * The vendor id and product id concatenated as decimal strings, e.g. vendor 1234 and product
     * 5678 give "12345678"; it is set before the access request so onActivityResult can store the
     * granted URI under it.
     */
    public static String DEVICE_ID;
    /**
     * False until the first onPostResume; that first call only saves the screen size, and later
     * ones redraw for a status that may have changed while the Activity was paused.
     */
    private boolean isRestored;

    /**
     * True during the EXIT_TIMEOUT window after a first back press; a second press inside the
     * window exits.
     */
    private boolean exitAlertIsShowed;
    /**
     * Action of the app's own broadcast that UsbManager sends with the permission answer; the
     * PendingIntent and the IntentFilter in usbPermission must use this same string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int READ_USB_REQUEST_CODE = 42;
    private static final int READ_PHONE_REQUEST_CODE = 41;

    /**
     * Milliseconds that the double-back window stays open.
     */
    private static final int EXIT_TIMEOUT = 2000;

    /**
     * Created during construction on the main thread, so the posted reset runs on the main thread
     * too.
     */
    private final Handler handler = new Handler();

    /**
     * Forwards copy progress to the WorkingFragment only while one is attached under the WORKING
     * tag; updates that arrive while another screen is shown are dropped. onFinish re-reads the
     * manager's status and shows its screen.
     */
    private final CopyMediaAsyncTask.OnStateUpdatedListener onStateUpdatedListener
            = new CopyMediaAsyncTask.OnStateUpdatedListener() {
        @Override
        public void reportThumbnail(Bitmap thumbnail) {
            WorkingFragment fragment = foundWorkingFragment();
            if (fragment != null) {
                fragment.getOnStateUpdatedListener().reportThumbnail(thumbnail);
            }
        }

        @Override
        public void reportState(int total, int copied, String currentFileName) {
            WorkingFragment fragment = foundWorkingFragment();
            if (fragment != null) {
                fragment.getOnStateUpdatedListener().reportState(total, copied, currentFileName);
            }
        }

        @Override
        public void onFinish() {
            updateUiContainer();
        }
    };

    private AtomicFile atomicFile;

    /**
     * The scan result, possibly null, is stored before the redraw so that the CHOOSING_SOURCE
     * screen is built from it.
     */
    private final ScanDiscsAsyncTask.OnFinishListener onFinishListener = new ScanDiscsAsyncTask.OnFinishListener() {
        @Override
        public void onFinish(@Nullable DiscsMediaInfo discsMediaInfo) {
            MainActivity.this.discsMediaInfo = discsMediaInfo;
            updateUiContainer();
        }
    };

    /**
     * The chosen value is kept so the WORKING screen can be built from it, and it is also passed
     * to the manager as the next status.
     */
    private final ChooseSourceFragment.OnStorageSelectListener onStorageSelectListener
            = new ChooseSourceFragment.OnStorageSelectListener() {

        @Override
        public void onSelect(CopyProcessManager.Status selectedStorage) {
            MainActivity.this.selectedStorage = selectedStorage;
            onStatusChanged(selectedStorage);
        }
    };


    private static final String TAG = "MainActivity";

    /**
     * Closes the double-back window; posted with EXIT_TIMEOUT and removed when the user exits
     * first.
     */
    private final Runnable resetExitState = new Runnable() {
        @Override
        public void run() {
            exitAlertIsShowed = false;
        }
    };

    private CopyProcessManager.Status selectedStorage;
    private DiscsMediaInfo discsMediaInfo;
    private CopyProcessManager copyProcessManager;
    private MixpanelAPI mixpanel;
    private UsbManager mUsbManager;
    private BroadcastReceiver usbPermissionReceiver;
    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    private Snackbar snackbar;


    private static int count = 1;

    private HashMap<String, UsbDevice> deviceHashMap = new HashMap<>();


    /**
     * Looks up the tree URI saved for this device id in the "uri" preferences file and checks it
     * against the URI permissions the app holds persistently. An id with no entry yields the
     * string "null", which no persisted content URI matches, so an unknown device reports false.
     */
    private boolean isPermissionGrantedForUsb(String id) {
        boolean hasPermission = false;
        SharedPreferences sharedPreferences = getSharedPreferences("uri", Context.MODE_PRIVATE);
        String uri = sharedPreferences.getString(id, "null");
        for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
            Log.e("Permission", permission.getUri().toString());
            if (permission.getUri().toString().equals(uri)) {
                hasPermission = true;
                break;
            }
        }
        return hasPermission;

    }

    /**
     * True on API 24 and later, where StorageVolume.createAccessIntent exists.
     */
    private boolean isAboveNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null saved state marks a fresh launch rather than a recreation; only then is the start
        // tracked and a detach launch treated as a reason to close.
        boolean firstStart = savedInstanceState == null;
        if (firstStart) {
            String intentAction = getIntent().getAction();
            if (!UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intentAction)) {
            } else {
                // Execution continues past finish(), so handleIntent still runs and maps the
                // detach to DETACHED.
                finish();
            }
        }


        mixpanel = Mixpanel.get(this);
        if (firstStart) {
            mixpanel.track("App is started");
        }

        setContentView(R.layout.activity_fragments);
        // The manager must exist before updateUiContainer reads its status; the first redraw shows
        // the manager's initial status, and handleIntent then moves it on.
        copyProcessManager = new CopyProcessManager(this);
        updateUiContainer();


        // No device id is passed, so launcher and attach intents start the chain at the storage
        // and USB permission steps.
        handleIntent(getIntent(), null);

    }


    /**
     * Registers the result receiver first, so the PendingIntent exists before any request is sent,
     * then asks permission for each device in the current USB device list and writes each device's
     * name as the attached device name in turn. With no devices attached nothing is requested and
     * the status stays IDLE.
     */
    public void requestUsbPermission() {
        usbPermission();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            String deviceName = device.getDeviceName();
            Log.e(TAG, "onCreate: " + deviceName + " Permission : " + mUsbManager.hasPermission(device)
                    + " Manufacturer Name : " + device.getManufacturerName()
                    + " Product Name : " + device.getProductName());
            Preferences.getInstance(getApplicationContext()).setAttachedDeviceName(device.getDeviceName());
            mUsbManager.requestPermission(device, mPermissionIntent);
        }

    }


    /**
     * The request code is not checked; only a granted WRITE_EXTERNAL_STORAGE in the first slot
     * continues. A log dump is then written to the root of external storage and the current intent
     * is handled again, now reaching the USB permission step. A denial leaves the screen at IDLE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            try {
                File file = new File(Environment.getExternalStorageDirectory() + "/PhotoSaver.log");
                file.createNewFile();
                // logcat -d dumps the current buffer and exits, and -f names the output file.
                String cmd = "logcat -d -f" + file.getAbsolutePath();
                Runtime.getRuntime().exec(cmd);

            } catch (Exception e) {
                e.printStackTrace();
            }
            handleIntent(getIntent(), null);
        }
    }


    /**
     * When the permission is missing, the answer arrives in onRequestPermissionsResult. When it is
     * already granted, only the log dump is written and the intent is not handled again here.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            try {
                File file = new File(Environment.getExternalStorageDirectory() + "/PhotoSaver.log");
                file.createNewFile();
                String cmd = "logcat -d -f" + file.getAbsolutePath();
                Runtime.getRuntime().exec(cmd);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeThings();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is WizardActivity, which must answer with result code 1 for the chain to
        // continue; code 11 is the volume access request and needs returned data.
        if (requestCode == 1 && resultCode == 1) {
            handleIntent(getIntent(), DEVICE_ID);
        } else if (requestCode == 11 && data != null) {
            // Remember the volume URI granted for this device and keep access to it persistently
            Uri uri = data.getData();
            SharedPreferences sharedPreferences = getSharedPreferences("uri", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(DEVICE_ID, uri.toString());
            editor.apply();
            getApplicationContext().grantUriPermission(getPackageName(), data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // Only the read and write bits that the grant actually carries are kept, because
            // takePersistableUriPermission accepts only those two flags.
            int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(uri, takeFlags);
            // On this pass isPermissionGrantedForUsb finds the saved URI among the persisted
            // permissions, so a launcher or attach intent can now reach ATTACHED.
            handleIntent(getIntent(), DEVICE_ID);
        }
    }

    /**
     * Reattaches the listeners cleared in onStop, including the one for a source picker restored
     * with the Activity, so callbacks from the running tasks reach this instance again.
     */
    private void onResumeThings() {
        Log.e("MainActivity", "onResumeThings: ");
        copyProcessManager.setOnStateUpdatedListener(onStateUpdatedListener);
        copyProcessManager.setOnFinishListener(onFinishListener);
        ChooseSourceFragment chooseSourceFragment
                = (ChooseSourceFragment) getSupportFragmentManager().findFragmentByTag(CopyProcessManager
                .Status
                .CHOOSING_SOURCE.name());
        if (chooseSourceFragment != null) {
            chooseSourceFragment.setOnStorageSelectListener(onStorageSelectListener);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // A result delivered while paused may have changed the status; this redraw shows it.
        if (isRestored) {
            updateUiContainer();
        } else {
            isRestored = true;
            saveScreenWidth();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
    }

    /**
     * Clears the listeners so tasks that outlive the visible Activity do not touch its fragments;
     * onResumeThings sets them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        copyProcessManager.setOnStateUpdatedListener(null);
        copyProcessManager.setOnFinishListener(null);
        ChooseSourceFragment chooseSourceFragment
                = (ChooseSourceFragment) getSupportFragmentManager().findFragmentByTag(CopyProcessManager
                .Status
                .CHOOSING_SOURCE.name());
        if (chooseSourceFragment != null) {
            chooseSourceFragment.setOnStorageSelectListener(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Launcher intents are skipped because they bring no new USB event; other intents go
        // through the status chain without a device id.
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            handleIntent(intent, null);
        }


    }

    /**
     * Example: a first press shows a toast and opens a 2000 ms window; a second press within it
     * stops any running work and exits, while after the window the flag is reset and the next
     * press only warns again.
     */
    @Override
    public void onBackPressed() {
        if (exitAlertIsShowed) {
            handler.removeCallbacks(resetExitState);
            breakBackup();
            super.onBackPressed();
        } else {
            exitAlertIsShowed = true;
            handler.postDelayed(resetExitState, EXIT_TIMEOUT);
            Toast.makeText(MainActivity.this, R.string.press_back_again, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The USB receiver and any unfinished work are tied to this Activity, so both end here, and
     * queued analytics events are flushed before teardown.
     */
    @Override
    protected void onDestroy() {
        if (usbPermissionReceiver != null)
            unregisterReceiver(usbPermissionReceiver);
        if (copyProcessManager != null && !copyProcessManager.isWorkHasFinished()) {
            copyProcessManager.stopWork();
        }

        mixpanel.flush();
        super.onDestroy();
    }


    /**
     * Blocks the calling thread for 900 ms before mapping the intent. Callers are lifecycle
     * callbacks and the USB receiver, which by default also runs on the main thread, so the UI
     * stalls for that time on each pass.
     */
    public void handleIntent(Intent intent, String id) {
        try {
            Thread.sleep(900);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        onStatusChanged(intent, id);
    }


    /**
     * For launcher and attach intents: no stored device name gives IDLE; missing storage
     * permission asks for it; no device id asks for USB permission; a device id without a
     * persisted tree URI asks for volume access; only a device id whose URI is already held gives
     * ATTACHED. Each step that asks for something leaves the status at IDLE until its answer calls
     * back into handleIntent. Any other action throws.
     */
    private void onStatusChanged(Intent intent, String id) {
        CopyProcessManager.Status nextStatus;
        String intentAction = intent.getAction();
        Log.e(TAG, "onStatusChanged: " + intentAction);

        final Preferences preferences = Preferences.getInstance(this);
        switch (intentAction) {
            case Intent.ACTION_MAIN:
                if (TextUtils.isEmpty(preferences.getAttachedDeviceName())) {
                    nextStatus = CopyProcessManager.Status.IDLE;
                } else {
                    boolean isAboveNougat = isAboveNougat();

                    if (isPermissionGrantedForPhone()) {
                        if (id != null) {
                            if (isPermissionGrantedForUsb(id)) {
                                nextStatus = CopyProcessManager.Status.ATTACHED;

                            } else {
                                nextStatus = CopyProcessManager.Status.IDLE;

                                if (isAboveNougat) {
                                    StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                                    List<StorageVolume> volumes = sm.getStorageVolumes();
                                    // An access intent is started for every non-primary volume,
                                    // all with the same DEVICE_ID and request code 11, so each
                                    // answer stores its URI under that one id.
                                    for (StorageVolume volume : volumes) {
                                        if (!volume.isPrimary()) {
                                            DEVICE_ID = id;
                                            startActivityForResult(volume.createAccessIntent(null), 11);
                                        }
                                    }
                                } else {
                                    startActivityForResult(
                                            new Intent(MainActivity.this, WizardActivity.class), 1);
                                }
                            }
                        } else {
                            nextStatus = CopyProcessManager.Status.IDLE;
                            requestUsbPermission();
                        }
                    } else {
                        nextStatus = CopyProcessManager.Status.IDLE;
                        requestStoragePermission();

                    }
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                // The device from the attach broadcast replaces the stored name before the same
                // chain as the launcher case runs.
                preferences.setAttachedDeviceName(((UsbDevice) intent.getParcelableExtra(
                        UsbManager.EXTRA_DEVICE)).getDeviceName());
                if (TextUtils.isEmpty(preferences.getAttachedDeviceName())) {
                    nextStatus = CopyProcessManager.Status.IDLE;
                } else {
                    boolean isAboveNougat = isAboveNougat();

                    if (isPermissionGrantedForPhone()) {
                        if (id != null) {
                            if (isPermissionGrantedForUsb(id)) {
                                nextStatus = CopyProcessManager.Status.ATTACHED;

                            } else {
                                nextStatus = CopyProcessManager.Status.IDLE;

                                if (isAboveNougat) {
                                    StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                                    List<StorageVolume> volumes = sm.getStorageVolumes();
                                    for (StorageVolume volume : volumes) {
                                        if (!volume.isPrimary()) {
                                            DEVICE_ID = id;
                                            startActivityForResult(volume.createAccessIntent(null), 11);
                                        }
                                    }
                                } else {
                                    startActivityForResult(
                                            new Intent(MainActivity.this, WizardActivity.class), 1);
                                }
                            }
                        } else {
                            nextStatus = CopyProcessManager.Status.IDLE;
                            requestUsbPermission();
                        }
                    } else {
                        nextStatus = CopyProcessManager.Status.IDLE;
                        requestStoragePermission();

                    }
                }


                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                // DETACHED is still passed on so that updateUiContainer stops any running work as
                // well.
                nextStatus = CopyProcessManager.Status.DETACHED;
                finish();
                break;
            default:
                throw new IllegalArgumentException("Invalid intent action.");
        }


        onStatusChanged(nextStatus);
    }

    /**
     * Records the status and then redraws; ATTACHED re-enters here from updateUiContainer to move
     * on to SCANNING.
     */
    private void onStatusChanged(CopyProcessManager.Status nextStatus) {
        copyProcessManager.updateStatus(nextStatus);
        updateUiContainer();
    }

    /**
     * Tagging each fragment with its status name lets this method leave a screen that is already
     * showing untouched, and lets foundWorkingFragment and the picker lookups find it. ATTACHED
     * has no screen of its own and forwards to SCANNING; DETACHED stops work and closes.
     */
    private void updateUiContainer() {
        CopyProcessManager.Status status = copyProcessManager.getStatus();
        Log.e(TAG, "updateUiContainer: " + status);


        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = status.name();
        if (fragmentManager.findFragmentByTag(tag) != null) {
            // This early return also keeps a recreated Activity from replacing a restored fragment
            // and losing its state.
            return;
        }

        Fragment fragment;
        switch (status) {
            case ATTACHED:
                startScanning();
                return;
            case DETACHED:
                // A running scan or copy stops with the drive gone.
                copyProcessManager.stopWork();
                finish();
                return;
            case IDLE:
                fragment = new IdleFragment();
                break;
            case FINISHED:
                fragment = WorkingFragment.newInstance(CopyProcessManager.Status.FINISHED);
                break;
            case SCANNING:
                mixpanel.track("Scanning");
                fragment = new ScanningFragment();
                break;
            case CHOOSING_SOURCE:
                ChooseSourceFragment chooseSourceFragment = ChooseSourceFragment.newInstance(discsMediaInfo);
                fragment = chooseSourceFragment;
                // The listener is set directly on the new instance because onResumeThings only
                // finds fragments that were already added.
                chooseSourceFragment.setOnStorageSelectListener(onStorageSelectListener);
                break;
            case WORKING:
                fragment = WorkingFragment.newInstance(selectedStorage);
                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
        // replace removes the screen currently in the container, so it holds one status fragment
        // at a time.
        fragmentManager.beginTransaction().replace(R.id.activity_fragments_container, fragment, tag).commit();
    }

    private boolean isPermissionGrantedForPhone() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startScanning() {
        onStatusChanged(CopyProcessManager.Status.SCANNING);
    }

    private void breakBackup() {
        copyProcessManager.stopWork();
    }


    private WorkingFragment foundWorkingFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        String workingFragmentTag = CopyProcessManager.Status.WORKING.name();
        return (WorkingFragment) fragmentManager.findFragmentByTag(workingFragmentTag);
    }

    private void saveScreenWidth() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels are divided by density to get density-independent units, e.g. 1080 px at density
        // 3.0 gives 360 dp; both width and height are stored.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        Preferences.getInstance(MainActivity.this).setScreenDpHeight(dpHeight);
        Preferences.getInstance(MainActivity.this).setScreenDpWidth(dpWidth);
    }

    private void usbPermission() {
        // A receiver left from an earlier request would handle the result a second time.
        if (usbPermissionReceiver != null)
            unregisterReceiver(usbPermissionReceiver);
        // Acts only on its own permission action. A grant that comes with a device continues the
        // chain with that device's id; a denial finishes the Activity; a grant without a device in
        // the extras does nothing.
        usbPermissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.e(TAG, "onReceive: ");
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        UsbAccessory[] accessoryList = mUsbManager.getAccessoryList();
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                && (device == null || mUsbManager.hasPermission(device))) {
                            if (device != null) {
                                // The device id is the vendor id followed by the product id
                                DEVICE_ID = device.getVendorId() + "" + device.getProductId();
                                handleIntent(getIntent(), device.getVendorId() + "" + device.getProductId());
                            }
                        } else {
                            Log.d(TAG, "permission denied for device " + device);
                            finish();
                        }
                    }
                }
            }
        };

        // The explicit package keeps the broadcast inside this app, and with request code 0 and no
        // flags, repeated calls get back the same PendingIntent.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Stays registered until onDestroy or the next permission request.
        registerReceiver(usbPermissionReceiver, filter);
    }
}
