package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.support.v4.provider.DocumentFile;

import com.rentavan.clevx.otg.android.app.MainActivity;

/**
 * Finds the USB drive's folders and files through its documents provider.
 */
public class StorageHelper {

    private static final String PHOTO_SAVER_DIRECTORY = "PhotoSaver";

    /**
     * The tree URI of the drive that the user gave access to, saved under the device's id.
     */
    public static Uri getUsbDirectory(Context context) {
        return Uri.parse(context.getSharedPreferences("uri", Context.MODE_PRIVATE)
                .getString(MainActivity.DEVICE_ID, null));
    }

    /**
     * The PhotoSaver folder at the root of the drive's tree, created when absent.
     */
    public static DocumentFile getPhotoSaverDirectory(Context context, Uri usbUri) {
        DocumentFile root = DocumentFile.fromTreeUri(context, usbUri);
        DocumentFile photoSaver = root.findFile(PHOTO_SAVER_DIRECTORY);
        return photoSaver == null ? root.createDirectory(PHOTO_SAVER_DIRECTORY) : photoSaver;
    }

    public static boolean isVideo(String mimeType) {
        return "video/mp4".equals(mimeType) || "video/3gpp".equals(mimeType);
    }

    public static String getDirectoryMimeType() {
        return Document.MIME_TYPE_DIR;
    }

    /**
     * The document URI of the folder with this name in the parent folder, or null.
     */
    public static Uri getDirectoryUri(Context context, Uri parentUri, String name) {
        return getFileUri(context, parentUri, name, getDirectoryMimeType());
    }

    /**
     * The document URI of the child with this name and type in the parent folder, or null.
     */
    public static Uri getFileUri(Context context, Uri parentUri, String name, String mimeType) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(parentUri,
                DocumentsContract.getDocumentId(parentUri));
        Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE
        }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1)) && mimeType.equals(cursor.getString(2))) {
                    return DocumentsContract.buildDocumentUriUsingTree(parentUri, cursor.getString(0));
                }
            }
        } finally {
            SilentCloser.close(cursor);
        }
        return null;
    }
}
