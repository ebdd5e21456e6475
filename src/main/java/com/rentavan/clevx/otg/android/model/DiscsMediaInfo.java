/*
 * Holds the gallery and USB sides of a scan as two DiscMediaInfo maps, and every getter reads
 * straight from one side: the image and video counters kept by the add and remove methods, the
 * map's size for all media, or the map itself. The counters move only when a name is new to the
 * map or is actually removed from it.
 */
package com.rentavan.clevx.otg.android.model;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.util.HashMap;
import java.util.Map;

/**
 * The result of a scan: the photos and videos found on the phone (gallery) and on the USB drive.
 */
public class DiscsMediaInfo {

    private final DiscMediaInfo gallery;
    private final DiscMediaInfo usb;

    public DiscsMediaInfo(DiscMediaInfo gallery, DiscMediaInfo usb, Context context) {
        this.gallery = gallery;
        this.usb = usb;
    }

    public int getGalleryImageCounts() {
        return gallery.imageCounts;
    }

    public int getGalleryVideoCounts() {
        return gallery.videoCounts;
    }

    /**
     * Counts map entries, so it equals images plus videos only while the public map is changed
     * through the add and remove methods alone.
     */
    public int getGalleryMediaCounts() {
        return gallery.files.size();
    }

    public int getUsbStorageImageCounts() {
        return usb.imageCounts;
    }

    public int getUsbStorageVideoCounts() {
        return usb.videoCounts;
    }

    public int getUsbStorageMediaCounts() {
        return usb.files.size();
    }

    public Map<String, DocumentFile> getGalleryFiles() {
        return gallery.files;
    }

    public Map<String, DocumentFile> getUsbFiles() {
        return usb.files;
    }

    /**
     * The media of one side, keyed by file name, so a name counts once.
     */
    public static class DiscMediaInfo {

        public final Map<String, DocumentFile> files = new HashMap<>();
        private int imageCounts;
        private int videoCounts;

        public void addImage(String name, DocumentFile file) {
            // put returns the previous file, so a name already present, whether as an image or a
            // video, has its file replaced without either counter changing.
            if (files.put(name, file) == null) {
                imageCounts++;
            }
        }

        public void addVideo(String name, DocumentFile file) {
            if (files.put(name, file) == null) {
                videoCounts++;
            }
        }

        public void removeImage(String name) {
            // The image counter drops whenever the name was present, even if that name had been
            // added as a video.
            if (files.remove(name) != null) {
                imageCounts--;
            }
        }

        public void removeVideo(String name) {
            if (files.remove(name) != null) {
                videoCounts--;
            }
        }
    }
}
