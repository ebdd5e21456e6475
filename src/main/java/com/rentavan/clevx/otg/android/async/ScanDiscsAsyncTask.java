/*
 * Counts the image and video files on the phone and on a USB drive in the background, and works
 * out which of them still need copying the other way. doInBackground first walks the phone's DCIM
 * tree. It then walks the USB PhotoSaver folder and removes from the phone list every name it
 * finds there. Next it walks the rest of the USB drive and removes every name already in the
 * phone's PhotoSaver folder. The two pruned DiscMediaInfo objects are wrapped in a DiscsMediaInfo
 * and handed to the listener in onPostExecute; files are matched by display name alone.
 */
package com.rentavan.clevx.otg.android.async;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.StorageHelper;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ScanDiscsAsyncTask extends AsyncTask<Void, Void, DiscsMediaInfo> {
    /**
     * Set this before execute(); onPostExecute reads it on the main thread, and if it is still
     * null the toast is shown instead of a callback.
     */
    private OnFinishListener onFinishListener;

    private final Context context;

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        this.onFinishListener = onFinishListener;
    }

    DiscsMediaInfo.DiscMediaInfo usbStorageMediaInfo;
    DiscsMediaInfo.DiscMediaInfo internalStorageMediaInfo;
    List<String> isUsbAvailableList;
    List<String> isPhoneAvailableList;
    CopyProcessManager.Status status;

    public ScanDiscsAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected DiscsMediaInfo doInBackground(Void... voids) {

        try {
            // Waits eight seconds before touching either storage; an interrupt only ends the wait
            // early, and the scan still runs.
            Thread.sleep(8000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            // Any exception in these steps is logged and the task returns null, which
            // onPostExecute turns into the toast.
            DocumentFile usbRootDir = DocumentFile.fromTreeUri(context, StorageHelper.getUsbDirectory(context));
            DiscsMediaInfo.DiscMediaInfo internalMediaInfo = calculateInternalFileCounts(DocumentFile.fromFile(new File(Environment.getExternalStorageDirectory()+"/DCIM")), null);
            // Order matters: internalMediaInfo must already be filled, because each name found in
            // the USB PhotoSaver tree is removed from it; the list this call builds is dropped.
            // E.g. DCIM holding a.jpg and b.jpg, with a.jpg already in USB PhotoSaver, leaves only
            // b.jpg.
            calculateUsbFileCounts(StorageHelper.getPhotoSaverDirectory(context, usbRootDir.getUri()).getUri(), null, internalMediaInfo);
            // Walks the whole USB drive but skips directories named like the saver directory, so
            // files already copied there do not count as USB media.
            DiscsMediaInfo.DiscMediaInfo usbMediaInfo = calculateUsbFileCounts(usbRootDir.getUri(), StorageHelper.getPhotoSaverDirectory(context, usbRootDir.getUri()), null);
            DocumentFile internalPhotoSaverFile = DocumentFile.fromFile(Environment.getExternalStorageDirectory()).findFile("PhotoSaver");
            // Creates the phone's PhotoSaver folder when it is absent, then removes from
            // usbMediaInfo each name already in that folder; only this side effect is kept.
            calculateInternalFileCounts(internalPhotoSaverFile == null ? DocumentFile.fromFile(Environment.getExternalStorageDirectory()).createDirectory("PhotoSaver") : internalPhotoSaverFile, usbMediaInfo);
            return new DiscsMediaInfo(internalMediaInfo, usbMediaInfo, context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(DiscsMediaInfo discsMediaInfoResult) {
        // A null result means the scan threw; a null listener means none was set.
        if (null == onFinishListener || null == discsMediaInfoResult) {
            Toast.makeText(context, "Please close other Apps", Toast.LENGTH_LONG).show();
            return;
        }
        onFinishListener.onFinish(discsMediaInfoResult);
    }

    /**
     * Depth-first walk over a DocumentFile tree. When otherDiscMediaInfo is given, a name found
     * there is removed from it and not added here. Otherwise the file is added unless mediaInfo
     * already holds that name, so the first file seen with a given name wins.
     */
    private void calculateDocumentFiles(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo mediaInfo, DiscsMediaInfo.DiscMediaInfo otherDiscMediaInfo) {
        DocumentFile[] mediaFiles = directory.listFiles();
        for (DocumentFile mediaDocumentFile : mediaFiles) {
            if (mediaDocumentFile.isDirectory()) {
                // Directories whose names start with a dot are skipped together with everything
                // inside them.
                if (!mediaDocumentFile.getName().startsWith(".")) {
                    calculateDocumentFiles(mediaDocumentFile, mediaInfo, otherDiscMediaInfo);
                }

            } else {
                if (isImage(mediaDocumentFile.getType())) {
                    if (otherDiscMediaInfo != null) {
                        if (otherDiscMediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                            otherDiscMediaInfo.removeImage(mediaDocumentFile.getName());
                        } else {
                            if (!mediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                                mediaInfo.addImage(mediaDocumentFile.getName(), mediaDocumentFile);
                            }
                        }
                    } else {
                        if (!mediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                            mediaInfo.addImage(mediaDocumentFile.getName(), mediaDocumentFile);
                        }
                    }
                } else if (isVideo(mediaDocumentFile.getType())) {
                    if (otherDiscMediaInfo != null) {
                        if (otherDiscMediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                            otherDiscMediaInfo.removeVideo(mediaDocumentFile.getName());
                        } else {
                            if (!mediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                                mediaInfo.addVideo(mediaDocumentFile.getName(), mediaDocumentFile);
                            }
                        }
                    } else {
                        if (!mediaInfo.files.containsKey(mediaDocumentFile.getName())) {
                            mediaInfo.addVideo(mediaDocumentFile.getName(), mediaDocumentFile);
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds a fresh result for each call and fills it by walking directory with
     * calculateDocumentFiles.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateInternalFileCounts(DocumentFile directory, DiscsMediaInfo.DiscMediaInfo otherDiscMediaInfo) {
        DiscsMediaInfo.DiscMediaInfo mediaInfo = new DiscsMediaInfo.DiscMediaInfo();
        calculateDocumentFiles(directory, mediaInfo, otherDiscMediaInfo);
        return mediaInfo;

    }

    /**
     * Breadth-first walk through the Storage Access Framework. pending holds the URIs still to
     * query: it starts with directoryUri and grows with each child directory's children URI.
     * Unlike the DocumentFile walk, a name is added here without checking mediaInfo for an earlier
     * entry.
     */
    private DiscsMediaInfo.DiscMediaInfo calculateUsbFileCounts(Uri directoryUri, DocumentFile saverDirectory, DiscsMediaInfo.DiscMediaInfo otherDiscMediaInfo) {
        DiscsMediaInfo.DiscMediaInfo mediaInfo = new DiscsMediaInfo.DiscMediaInfo();
        final ContentResolver resolver = context.getContentResolver();
        // Create a queue to store our children before processing
        final List<Uri> pending = new LinkedList<>();

        // Add root node to kick things off
        pending.add(directoryUri);
        // Children URI of the most recently seen directory; also used to build file URIs
        Uri childrenUri = null;
        while (!pending.isEmpty()) {
            // Grab the next document to process
            final Uri docUri = pending.remove(0);

            Log.e("TAG", "node uri: " + docUri);
            // Asks the provider for the id, name and MIME type of each row; the column indexes 0
            // to 2 below follow this projection order.
            final Cursor c = resolver.query(docUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE
            }, null, null, null);
            // An exception here, including one from a null cursor, ends only the current
            // directory. Its remaining rows are lost, and the walk goes on with the next pending
            // URI.
            try {
                while (c.moveToNext()) {
                    final String docId = c.getString(0);
                    final String name = c.getString(1);
                    final String mime = c.getString(2);
                    Log.e("TAG", "MydocId: " + docId + ", name: " + name + ", mime: " + mime);

                    if (isDirectory(mime)) {

                        // Thumbnail folders are never queued. Children URIs are built against
                        // directoryUri, so every queued directory stays inside the same granted
                        // tree.
                        if (!name.equals(".thumbnails")) {
                            // Query all immediate children of this directory later
                            childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(directoryUri, docId);
                            // The saver-directory check compares names only, so a directory with
                            // that name is skipped at any depth.
                            if (null == saverDirectory) {
                                pending.add(childrenUri);
                            } else if (!name.equals(saverDirectory.getName())) {
                                pending.add(childrenUri);
                            }

                        }

                    } else {

                        if (isImage(mime)) {
                            if (otherDiscMediaInfo != null) {
                                if (otherDiscMediaInfo.files.containsKey(name)) {
                                    otherDiscMediaInfo.removeImage(name);
                                } else {
                                    // buildDocumentUriUsingTree uses only the tree part of
                                    // childrenUri, so the file URI is docId under the same tree as
                                    // directoryUri.
                                    mediaInfo.addImage(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childrenUri, docId)));
                                }
                            } else {
                                mediaInfo.addImage(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childrenUri, docId)));
                            }
                        } else if (isVideo(mime)) {
                            if (otherDiscMediaInfo != null) {
                                if (otherDiscMediaInfo.files.containsKey(name)) {
                                    otherDiscMediaInfo.removeVideo(name);
                                } else {
                                    mediaInfo.addVideo(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childrenUri, docId)));
                                }
                            } else {
                                mediaInfo.addVideo(name, DocumentFile.fromSingleUri(context, DocumentsContract.buildDocumentUriUsingTree(childrenUri, docId)));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(c);
            }
        }
        return mediaInfo;

    }

    private static boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    private static boolean isImage(String mimeType) {
        // Only JPEG and PNG count as images; both walks ignore other image types.
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png");
    }

    private static boolean isVideo(String mimeType) {
        // Only MP4 and 3GPP count as videos.
        return mimeType.equals("video/mp4") || mimeType.equals("video/3gpp");
    }

    /**
     * Closes the cursor: null is ignored, checked exceptions are swallowed, and runtime exceptions
     * are rethrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Called on the main thread with the scan result; onPostExecute calls it only with a non-null
     * result.
     */
    public interface OnFinishListener {
        void onFinish(@Nullable DiscsMediaInfo discsMediaInfo);
    }

}
