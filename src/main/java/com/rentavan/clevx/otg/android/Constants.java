/*
 * Holds fixed strings: a USB bus device path, two vendor-specific USB storage mount paths and a
 * device model identifier.
 */
package com.rentavan.clevx.otg.android;

public class Constants {
    public static final String LOCAL_FLAVOR = "/dev/bus/usb/001/002";

    public static final String SAMSUNG_USB_STORAGE = "/storage/UsbDriveA";
    public static final String ACER_USB_STORAGE_PARENT = "/mnt";
    public static final String ACER_A701 = "A701";
}
