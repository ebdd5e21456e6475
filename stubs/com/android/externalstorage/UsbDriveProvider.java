/*
 * Stand-in for the device's storage-documents provider, which serves a plugged-in USB drive's
 * document tree under com.android.externalstorage.documents. It is a plain ContentProvider over a
 * folder (Robolectric's ContentResolver calls the five-argument query that DocumentsProvider
 * refuses), answering what the app and DocumentFile ask: a document's row, its children's rows,
 * the creation of a document and the opening of a file. Register it with
 * Robolectric.buildContentProvider(UsbDriveProvider.class).create(AUTHORITY).get().serve(folder).
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class UsbDriveProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The drive's root document; a document id is this followed by the path below the root.
     */
    public static final String ROOT_ID = "USB:";

    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String EXTRA_URI = "uri";

    private File root;

    public UsbDriveProvider serve(File folder) {
        root = folder;
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * A document URI gives that document's row, a children URI one row a child.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        boolean children = "children".equals(segments.get(segments.size() - 1));
        File file = toFile(segments.get(segments.size() - (children ? 2 : 1)));
        MatrixCursor cursor = new MatrixCursor(projection);
        if (children) {
            File[] files = file.listFiles();
            for (File child : files == null ? new File[0] : files) {
                addRow(cursor, child);
            }
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only document creation is served here; the device's provider also answers the other
        // DocumentsContract calls, such as delete and rename.
        if (!METHOD_CREATE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parentUri = extras.getParcelable(EXTRA_URI);
        String mimeType = extras.getString(Document.COLUMN_MIME_TYPE);
        File file = new File(toFile(DocumentsContract.getDocumentId(parentUri)), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            // A name that is already taken throws here, whereas the device's provider picks a free
            // variant of the name.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Cannot create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parentUri, toDocumentId(file)));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return getMimeType(toFile(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // These return null or zero here; any DocumentsProvider, the device's included, throws
        // UnsupportedOperationException instead.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void addRow(MatrixCursor cursor, File file) {
        // Flags are always 0 here, so no document offers write or delete, unlike a writable drive
        // on the device.
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, toDocumentId(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, getMimeType(file))
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, 0);
    }

    private File toFile(String documentId) {
        return new File(root, documentId.substring(ROOT_ID.length()));
    }

    private String toDocumentId(File file) {
        return ROOT_ID + root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    private static String getMimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }
}
