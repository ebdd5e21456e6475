/*
 * Handles USB detach broadcasts. When the detached device's name equals the name stored in
 * Preferences, it clears that name and starts MainActivity in a new task with the detach action.
 */
package com.rentavan.clevx.otg.android.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rentavan.clevx.otg.android.app.MainActivity;

public class UsbDeviceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED) && null != usbDevice) {
            final Preferences preferences = Preferences.getInstance(context);
            final String usbDeviceName = preferences.getAttachedDeviceName();
            if (usbDevice.getDeviceName().equals(usbDeviceName)) {
                final Intent startIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because the activity is started from the receiver's context
                // rather than from an activity.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.setAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // The name is cleared first, so a repeat broadcast for the same device no longer
                // matches.
                preferences.setAttachedDeviceName(null);
                context.startActivity(startIntent);
            }
        }
    }
}
