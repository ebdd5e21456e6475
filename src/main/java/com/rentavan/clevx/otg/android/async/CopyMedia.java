/*
 * Collects the inputs of a media copy in the background-task shape. The constructor rejects a null
 * media info and reads the preferences singleton. It fixes the number of files to copy from the
 * direction and the manual-selection setting, and it accepts only the two copy directions.
 */
package com.rentavan.clevx.otg.android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.rentavan.clevx.otg.android.content.Preferences;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;
import com.rentavan.clevx.otg.android.utils.CopyProcessManager;

public class CopyMedia extends AsyncTask<Void, Void, Void> {

    private Context context;
    private Preferences preferences;

    private final int filesCount;
    private final DiscsMediaInfo discsMediaInfo;
    private final CopyProcessManager.Status status;

    public CopyMedia(final Context context, final CopyProcessManager.Status status, final DiscsMediaInfo discsMediaInfo) {
        if (discsMediaInfo == null) {
            throw new IllegalArgumentException("discsMediaInfo must be not null.");
        }

        this.context = context;
        this.preferences = Preferences.getInstance(context);

        // Example: TO_USB_SELECTED with three paths chosen manually gives 3; without manual choice
        // it gives the gallery count. TO_DEVICE_SELECTED always uses the USB media count, and any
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
                filesCount = discsMediaInfo.getUsbStorageMediaCounts();
                break;
            default:
                throw new IllegalArgumentException("Invalid status");
        }

        this.status = status;
        this.discsMediaInfo = discsMediaInfo;


    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();


    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    protected Void doInBackground(Void... params) {


        return null;
    }
}
