/*
 * Copies images and videos between device storage and a USB drive in the background and reports
 * progress to a listener. doInBackground picks one of four paths from the status and the
 * manual-selection preference. Selected files or the whole USB tree go to a PhotoSaver folder on
 * the device, and selected files or the device DCIM tree go to the USB PhotoSaver folder. Each new
 * file passes through copyFile, which raises the shared copiedFilesCount, publishes a thumbnail
 * and then streams the bytes. onProgressUpdate turns an empty publish into count text or a
 * one-shot custom message, and a bitmap publish into a thumbnail.
 */
package com.rentavan.clevx.otg.android.async;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.rentavan.clevx.otg.android.R;
import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.BitmapsHelper;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;
import com.rentavan.clevx.otg.android.utils.SilentCloser;
import com.rentavan.clevx.otg.android.utils.SilentSleep;
import com.rentavan.clevx.otg.android.utils.StorageHelper;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CopyMediaAsyncTask extends AsyncTask<Void, Bitmap, Void> {

    private final static String TAG = "CopyMediaAsyncTask";

    /**
     * Milliseconds to wait after publishing a thumbnail, and the least time from the start of a
     * byte copy before copyFile returns; copyFile compares the latter with a
     * System.currentTimeMillis difference.
     */
    private final static int PUBLISH_TIME_THUMBNAIL = 300;
    private final static int DISPLAY_TIME_THUMBNAIL = 1_800;

    /**
     * Denominator of the progress text, fixed at construction.
     */
    private final int filesCount;

    private final Context context;

    private Preferences preferences;

    /**
     * One-shot message: set before an empty publish and cleared by onProgressUpdate once shown, so
     * the next empty publish falls back to the counts.
     */
    private String progressCustomMessage;

    private final DiscsMediaInfo discsMediaInfo;
    private final CopyProcessManager.Status status;

    /**
     * Raised on the background thread by increaseCopiedFilesCount and read on the main thread in
     * onProgressUpdate; it counts started copies, not finished ones.
     */
    private int copiedFilesCount;

    private OnStateUpdatedListener onStateUpdatedListener;


    public CopyMediaAsyncTask(final Context context, final CopyProcessManager.Status status, final DiscsMediaInfo discsMediaInfo) {
        if (discsMediaInfo == null) {
            throw new IllegalArgumentException("discsMediaInfo must be not null.");
        }

        this.context = context;
        preferences = Preferences.getInstance(context);

        // With manual selection both directions count the stored paths, e.g. five paths give 5.
        // Otherwise TO_USB counts gallery media and TO_DEVICE counts USB media; FINISHED or any
        // other state throws.
        switch (status) {
            case TO_USB_SELECTED:
                if (preferences.isChooseFilesManually()) {
                    filesCount = preferences.getFilesPathsForCopy().size();
                } else {
                    filesCount = discsMediaInfo.getGalleryMediaCounts();
                }
                break;
            case TO_DEVICE_SELECTED:
                if (preferences.isChooseFilesManually()) {
                    filesCount = preferences.getFilesPathsForCopy().size();
                } else {
                    filesCount = discsMediaInfo.getUsbStorageMediaCounts();
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid status");
        }

        this.status = status;
        this.discsMediaInfo = discsMediaInfo;
    }


    /**
     * Walks the device folder recursively into the destination. Only sources whose bytes were all
     * written are collected, so a failed or skipped file is not deleted when deleting after copy
     * is on.
     */
    public void copyDCIMToPhotosaverFolder(@NonNull DocumentFile srcFolder,
                                           @NonNull DocumentFile documentPhotoSaverDestFolder) {

        Log.e(TAG, "copy Source: " + srcFolder.getUri());
        Log.e(TAG, "copy Destination: " + documentPhotoSaverDestFolder.getUri());



        List<DocumentFile> allCopiedGallery = new ArrayList<>();
        copyInternalDocumentFiles(context, srcFolder,
            documentPhotoSaverDestFolder.getUri(), allCopiedGallery, false);

        if (preferences.isDeleteFilesAfterCopy()) {
            deleteFiles(allCopiedGallery);
        }
    }

    /**
     * Both calls pass isSubfolder as false, so the branch below runs for each visible folder: an
     * existing destination folder of the same name is reused, and otherwise one is created.
     */
    private void copyInternalDocumentFiles(Context context,
                                               @NonNull DocumentFile parentDocumentDCIM,
                                               Uri destUri,
                                               List<DocumentFile> copiedDocuments,
                                               boolean isSubfolder) {
        DocumentFile[] files = parentDocumentDCIM.listFiles();
        for (DocumentFile file : files) {
            if (file.isDirectory()) {
                // Dot-named folders such as ".thumbnails" are skipped together with everything
                // inside them.
                if (!file.getName().startsWith(".")) {
                    Uri subfolderUri = null;
                    if (!isSubfolder) {
                        subfolderUri = StorageHelper.getDirectoryUri(context, destUri, file.getName());
                        // Create directory at destination.
                        if (subfolderUri == null) {
                            try {
                                subfolderUri = DocumentsContract.createDocument(context.getContentResolver(), destUri,
                                        StorageHelper.getDirectoryMimeType(), file.getName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    copyInternalDocumentFiles(context, file, subfolderUri, copiedDocuments, false);
                }
            } else if (isImage(file.getType()) || StorageHelper.isVideo(file.getType())) {
                // Copy to destination.
                // Check duplicates.
                Uri duplicateFileUri = StorageHelper.getFileUri(context, destUri, file.getName(),
                        file.getType());

                // An existing destination file of the same name and type means the source is
                // neither copied nor collected for deletion.
                if (duplicateFileUri == null) {
                    try {
                        Uri fileUri = DocumentsContract.createDocument(
                                context.getContentResolver(), destUri, file.getType(), file.getName());
                        // Added only when copyFile reports that all bytes were written, so a
                        // file whose copy failed is kept.
                        if (copyFile(file, DocumentFile.fromSingleUri(context, fileUri), file.getType(),
                                file.getName())) {
                            copiedDocuments.add(file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }




    /**
     * Breadth-first walk over the USB tree with two FIFO queues: uriList holds the child-document
     * uris still to list, and photosaverUriList holds destination folders. At the start of each
     * folder a destination is taken from the head of that queue when one is waiting; otherwise the
     * previous destination is kept.
     */
    public void copyUsbToPhotosaverFolder(@NonNull DocumentFile srcOtgRootFolder,
                                     @NonNull DocumentFile documentPhotoSaverDestFolder) {

        Log.e(TAG, "copy Source: " + srcOtgRootFolder.getUri());
        Log.e(TAG, "copy Destination: " + documentPhotoSaverDestFolder.getUri());

        ContentResolver resolver = context.getContentResolver();
        // Tree uri of the last found folder, used to build the uris of the files.
        Uri treeUri = srcOtgRootFolder.getUri();

        List<Uri> uriList = new LinkedList<>();
        uriList.add(treeUri);

        final List<DocumentFile> allCopiedGallery = new ArrayList<>();

        final List<DocumentFile> photosaverUriList = new LinkedList<>();
        photosaverUriList.add(documentPhotoSaverDestFolder);

        DocumentFile currentPhotosaverDestFolder = documentPhotoSaverDestFolder;

        // The first found folder gets no destination folder of its own.
        boolean isDownloadFolder = true;

        while (!uriList.isEmpty()) {
            Uri rootUri = uriList.remove(0);
            if (photosaverUriList.size() != 0) {
                currentPhotosaverDestFolder = photosaverUriList.remove(0);
            }
            // The projection order fixes the indexes read below: 0 is the id, 1 the name, 2 the
            // mime type.
            Cursor cursor = resolver.query(rootUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
            }, null, null, null);
            try {
                while (true) {
                    try {
                        // A failure on any row, including a null cursor, ends the listing of this
                        // folder only; the outer loop goes on with the next queued uri, and the
                        // finally block still runs closeQuietly, which ignores null.
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        String myDocId = cursor.getString(0);
                        String name = cursor.getString(1);
                        String mime = cursor.getString(2);

                        Log.e(TAG, "MydocId: " + myDocId + ", name: " +
                                name + ", mime: " + mime);

                        if (isDirectory(mime)) {
                            // mime_type: vnd.android.document/directory

                            if (name.startsWith(".") || name.equals("PhotoSaver")
                                    || name.equals("LOST.DIR")) {
                                // Skip hidden and service folders.
                                continue;
                            }

                            treeUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                    srcOtgRootFolder.getUri(), myDocId);

                            // Queued for listing later, after the rest of the current folder's
                            // rows.
                            uriList.add(treeUri);

                            if (!isDownloadFolder) {
                                DocumentFile photoSavedDocFile =
                                        currentPhotosaverDestFolder.findFile(name);

                                if (photoSavedDocFile == null) {
                                    // Create folder.
                                    try {
                                        photoSavedDocFile =
                                                currentPhotosaverDestFolder.createDirectory(name);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                photosaverUriList.add(photoSavedDocFile);
                            }
                            isDownloadFolder = false;
                        } else {
                            if (isImage(mime) || StorageHelper.isVideo(mime)) {
                                // Copy to device.
                                Uri sourceUri = DocumentsContract.buildDocumentUriUsingTree(
                                        treeUri, myDocId);
                                DocumentFile sourceDocFile =
                                        DocumentFile.fromSingleUri(context, sourceUri);

                                // The lookup is by name only; when a file of that name exists,
                                // nothing is copied, but the source is still recorded in
                                // allCopiedGallery below.
                                DocumentFile destDocFile = currentPhotosaverDestFolder.findFile(name);

                                if (destDocFile == null) {
                                    // Create file into this folder.
                                    try {
                                        // createFile takes a display name without extension and
                                        // adds one from the mime type; "a.b.jpg" becomes "a.b".
                                        destDocFile = currentPhotosaverDestFolder.createFile(mime, name.replaceFirst("\\.[^.]*$", ""));

                                        // The result of copyFile is not checked on this path.
                                        copyFile(sourceDocFile, destDocFile, mime, name);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                allCopiedGallery.add(sourceDocFile);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
            preferences.isDeleteFilesAfterCopy();
        }
    }

    /**
     * Copies one selected device file to the USB folder unless a file of the same name and type is
     * there; when deleting after copy is on, the source is deleted when it was copied or skipped,
     * and kept when the copy failed.
     */
    private void copySelectedInternalFiles(@NonNull DocumentFile file, @NonNull DocumentFile parentFile) {
        try {
            Uri destUri = parentFile.getUri();

            // Check duplicates.
            Uri duplicateFileUri = StorageHelper.getFileUri(context, destUri, file.getName(),
                        file.getType());

            // Starts as true when a duplicate exists, so a skipped file counts as done for the
            // delete step below.
            boolean copied = duplicateFileUri != null;
            if (duplicateFileUri == null) {
                try {
                    Uri fileUri = DocumentsContract.createDocument(context.getContentResolver(), destUri,
                            file.getType(), file.getName());
                    DocumentFile destDocFile = DocumentFile.fromSingleUri(context, fileUri);
                    copied = copyFile(file, destDocFile, file.getType(), file.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (copied && preferences.isDeleteFilesAfterCopy()) {
                // Deletion happens only in the device-to-USB direction.
                if (CopyProcessManager.Status.TO_USB_SELECTED == status) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", e);
        }
    }

    private void copySelectedExternalFiles(@NonNull DocumentFile file, @NonNull DocumentFile parentFile) {
        try {
            // A destination file with the same name, of any type, means nothing is copied.
            DocumentFile destDocFile = parentFile.findFile(file.getName());

            if (destDocFile == null) {
                // Create file into this folder.
                try {
                    destDocFile = parentFile.createFile(file.getType(), file.getName().replaceFirst("\\.[^.]*$", ""));

                    // The result of copyFile is not checked on this path.
                    copyFile(file, destDocFile, file.getType(), file.getName());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            preferences.isDeleteFilesAfterCopy();
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: ", e);
        }
    }

    private void deleteFiles(List<DocumentFile> allCopiedGallery) {
        // Only in the device-to-USB direction; in the other direction the list is left untouched.
        if (CopyProcessManager.Status.TO_USB_SELECTED == status) {
            for (DocumentFile file : allCopiedGallery) {
                file.delete();
            }
        }
    }

    /**
     * Publishes a thumbnail, then copies the bytes. The counter goes up before the copy, so the
     * text shows the file in progress, and it goes up even if the copy fails. Returns whether all
     * bytes were written.
     */
    private boolean copyFile(@NonNull DocumentFile sourceFile,
                             @NonNull DocumentFile destFile,
                             String mimeType,
                             String fileName) {

        increaseCopiedFilesCount();

        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            Bitmap thumbnailBitmap;
            // Upper bound, in pixels, for both sides of the decoded image thumbnail.
            int size = context.getResources().getDimensionPixelSize(R.dimen.photo_max_size);

            if (StorageHelper.isVideo(mimeType)) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(context,
                        sourceFile.getUri());
                // Frame near 1/30 of a second in, in microseconds, at the closest key frame.
                thumbnailBitmap = mediaMetadataRetriever.getFrameAtTime(1_000_000 / 30,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                mediaMetadataRetriever.release();
            } else {
                thumbnailBitmap = BitmapsHelper.decodeBitmapFromFile(context, sourceFile, size, size);
            }

            // A failed decode, such as an unreadable image or a video with no frame, falls back to
            // a placeholder drawable so a thumbnail is still published.
            if (thumbnailBitmap == null) {
                int width = context.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_w);
                int height = context.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_h);
                thumbnailBitmap = BitmapsHelper.decodeBitmapFromResources(
                        context, R.drawable.image_thumbnail, width, height);
            }

            publishProgress(thumbnailBitmap);
            SilentSleep.sleep(PUBLISH_TIME_THUMBNAIL);

            // If opening a stream throws, this stays 0, so delta below equals the current epoch
            // time and no extra wait is added.
            long copyStartTime = 0;

            try {
                ContentResolver resolver = context.getContentResolver();
                in = resolver.openInputStream(sourceFile.getUri());
                out = resolver.openOutputStream(destFile.getUri(), "rw");

                copyStartTime = System.currentTimeMillis();

                final byte[] buffer = new byte[1024];
                int read;
                // Stops at end of stream (-1) or on a zero-length read.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

                out.flush();
                copied = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                SilentCloser.close(in);
                SilentCloser.close(out);
            }

            // Pacing example: a copy that took 500 ms waits another 1300 ms, while a copy of 2000
            // ms adds no wait; with the 300 ms pause each file takes at least about 2.1 s.
            long copyEndTime = System.currentTimeMillis();
            long delta = copyEndTime - copyStartTime;
            if (DISPLAY_TIME_THUMBNAIL > delta) {
                SilentSleep.sleep(DISPLAY_TIME_THUMBNAIL - delta);
            }
        } catch (Exception ignored) {
        } finally {
            SilentCloser.close(in);
            SilentCloser.close(out);
        }
        return copied;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            // Shows the preparation message once before any counts; onProgressUpdate clears it
            // after showing it.
            progressCustomMessage = context.getString(R.string.prepare_dirs);
            publishProgress();

            Log.e(TAG, "doInBackground: " + status);

            if (CopyProcessManager.Status.TO_DEVICE_SELECTED == status) {

                if (preferences.isChooseFilesManually()) {
                    List<String> filesPathsForCopy = preferences.getFilesPathsForCopy();
                    for (String selectedFilePath : filesPathsForCopy) {
                        // Selected paths are read as document uris here, but as file paths in the
                        // other direction below.
                        DocumentFile file = DocumentFile.fromSingleUri(context, Uri.parse(selectedFilePath));
                        // The PhotoSaver folder in the external storage root is looked up, and
                        // created if missing, once per selected file.
                        DocumentFile documentPhotoSaverDestFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                                .findFile("PhotoSaver");

                        if (documentPhotoSaverDestFolder == null) {
                            documentPhotoSaverDestFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                                    .createDirectory("PhotoSaver");
                        }

                        copySelectedExternalFiles(file, documentPhotoSaverDestFolder);
                    }
                } else {
                    // Create/get saved dir in the external storage root.
                    DocumentFile documentPhotoSaverDestFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                            .findFile("PhotoSaver");

                    if (documentPhotoSaverDestFolder == null) {
                        documentPhotoSaverDestFolder = DocumentFile.fromFile(Environment.getExternalStorageDirectory())
                                .createDirectory("PhotoSaver");
                    }

                    // Copy files from USB device to phone.
                    copyUsbToPhotosaverFolder(
                            DocumentFile.fromTreeUri(context, StorageHelper.getUsbDirectory(context)),
                            documentPhotoSaverDestFolder);
                }

            } else if (CopyProcessManager.Status.TO_USB_SELECTED == status) {

                if (preferences.isChooseFilesManually()) {
                    List<String> filesPathsForCopy = preferences.getFilesPathsForCopy();
                    for (String selectedFilePath : filesPathsForCopy) {
                        // The path part of the stored uri is opened as a plain file.
                        DocumentFile file = DocumentFile.fromFile(new File(Uri.parse(selectedFilePath).getPath()));
                        Uri usbUri = StorageHelper.getUsbDirectory(context);

                        DocumentFile documentPhotoSaverDestFolder = StorageHelper.getPhotoSaverDirectory(context, usbUri);
                        copySelectedInternalFiles(file, documentPhotoSaverDestFolder);
                    }
                } else {

                    Uri usbUri = StorageHelper.getUsbDirectory(context);
                    DocumentFile documentDCIMFolder = DocumentFile.fromFile(new File(Environment.
                            getExternalStorageDirectory() + "/DCIM"));
                    // Get/create "PhotoSaver" folder.
                    DocumentFile documentPhotoSaverDestFolder = StorageHelper.getPhotoSaverDirectory(context, usbUri);

                    copyDCIMToPhotosaverFolder(documentDCIMFolder, documentPhotoSaverDestFolder);
                }
            }

            // Final empty publish, so the text shows the final counts.
            publishProgress();

            // Clear files paths.
            preferences.setFilesPathsForCopy(null);

            try {
                // Delays onPostExecute, and with it onFinish, by five seconds after the last
                // update.
                Thread.sleep(5_000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Errors are silently ignored.
        }
        return null;
    }

    private static boolean isDirectory(String mimeType) {
        // Comparing on the constant makes a null mime type give false instead of throwing.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    private static boolean isImage(String mimeType) {
        // Only these two types count as images; for example "image/gif" is ignored.
        return mimeType.equals("image/jpeg")
                || mimeType.equals("image/png");
    }


    @Override
    protected void onPostExecute(Void aVoid) {
        if (onStateUpdatedListener != null) {
            onStateUpdatedListener.onFinish();
        }
    }

    @Override
    protected void onProgressUpdate(Bitmap... params) {
        // With no listener set, progress is dropped rather than queued.
        if (onStateUpdatedListener == null) return;

        // An empty publish carries text and a bitmap publish carries a thumbnail; copyFile sends
        // both kinds for each file.
        if (params.length == 0) {
            if (progressCustomMessage == null) {
                String progressText = context.getString(R.string.copying_state,
                        copiedFilesCount, filesCount);

                onStateUpdatedListener.reportState(filesCount, copiedFilesCount, progressText);
            } else {
                // The fixed counts 1 and 0 go with the custom message.
                onStateUpdatedListener.reportState(1, 0, progressCustomMessage);
                progressCustomMessage = null;
            }
        } else {
            Bitmap thumbnail = params[0];
            onStateUpdatedListener.reportThumbnail(thumbnail);
        }
    }



    /**
     * Checked exceptions from close are swallowed; runtime exceptions are rethrown to the caller.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    /**
     * Raising the count before publishing makes the text name the file about to be copied; e.g.
     * the first file shows 1 of filesCount.
     */
    private void increaseCopiedFilesCount() {
        copiedFilesCount++;
        publishProgress();
    }


    /**
     * Read on the main thread by onProgressUpdate and onPostExecute, so it can be set or replaced
     * while the task runs.
     */
    public void setOnStateUpdatedListener(final OnStateUpdatedListener onStateUpdatedListener) {
        this.onStateUpdatedListener = onStateUpdatedListener;
    }

    /**
     * Callbacks arrive on the main thread through onProgressUpdate and onPostExecute: a thumbnail
     * per file, state text with counts, and one finish call after doInBackground returns.
     */
    public interface OnStateUpdatedListener {

        void reportThumbnail(Bitmap thumbnail);

        void reportState(int allFilesCount, int copiedFilesCount, String progressText);

        void onFinish();

    }
}
