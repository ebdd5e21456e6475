package com.rentavan.clevx.otg.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.rentavan.clevx.otg.android.async.CopyMediaAsyncTask;
import com.rentavan.clevx.otg.android.async.ScanDiscsAsyncTask;
import com.rentavan.clevx.otg.android.model.DiscsMediaInfo;

/**
 * Moves the copy flow between statuses and runs its scan and copy. The status, the running task and
 * the scan's result are kept for the whole process, so they outlive one activity; the activity's
 * listeners hear of the work while they are set.
 */
public class CopyProcessManager {

    public enum Status {
        IDLE, ATTACHED, DETACHED, SCANNING, CHOOSING_SOURCE, WORKING, FINISHED, TO_USB_SELECTED, TO_DEVICE_SELECTED
    }

    private static Status status = Status.IDLE;
    private static AsyncTask<Void, ?, ?> task;
    private static DiscsMediaInfo discsMediaInfo;
    private static ScanDiscsAsyncTask.OnFinishListener onFinishListener;
    private static CopyMediaAsyncTask.OnStateUpdatedListener onStateUpdatedListener;

    /**
     * The scan's result makes the status CHOOSING_SOURCE before the listener is told.
     */
    private static final ScanDiscsAsyncTask.OnFinishListener scanFinishListener = new ScanDiscsAsyncTask.OnFinishListener() {
        @Override
        public void onFinish(DiscsMediaInfo result) {
            discsMediaInfo = result;
            status = Status.CHOOSING_SOURCE;
            if (onFinishListener != null) {
                onFinishListener.onFinish(result);
            }
        }
    };

    /**
     * The end of the copy makes the status FINISHED before the listener is told.
     */
    private static final CopyMediaAsyncTask.OnStateUpdatedListener copyStateListener = new CopyMediaAsyncTask.OnStateUpdatedListener() {
        @Override
        public void reportThumbnail(Bitmap thumbnail) {
            if (onStateUpdatedListener != null) {
                onStateUpdatedListener.reportThumbnail(thumbnail);
            }
        }

        @Override
        public void reportState(int allFilesCount, int copiedFilesCount, String progressText) {
            if (onStateUpdatedListener != null) {
                onStateUpdatedListener.reportState(allFilesCount, copiedFilesCount, progressText);
            }
        }

        @Override
        public void onFinish() {
            status = Status.FINISHED;
            if (onStateUpdatedListener != null) {
                onStateUpdatedListener.onFinish();
            }
        }
    };

    private final Context context;

    public CopyProcessManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Status getStatus() {
        return status;
    }

    /**
     * SCANNING starts the scan; a direction starts the copy of the scanned media and makes the
     * status WORKING.
     */
    public void updateStatus(Status nextStatus) {
        switch (nextStatus) {
            case SCANNING:
                ScanDiscsAsyncTask scanTask = new ScanDiscsAsyncTask(context);
                scanTask.setOnFinishListener(scanFinishListener);
                task = scanTask.execute();
                break;
            case TO_USB_SELECTED:
            case TO_DEVICE_SELECTED:
                CopyMediaAsyncTask copyTask = new CopyMediaAsyncTask(context, nextStatus, discsMediaInfo);
                copyTask.setOnStateUpdatedListener(copyStateListener);
                task = copyTask.execute();
                nextStatus = Status.WORKING;
                break;
        }
        status = nextStatus;
    }

    /**
     * A listener set after the scan has ended is given its result at once.
     */
    public void setOnFinishListener(ScanDiscsAsyncTask.OnFinishListener listener) {
        onFinishListener = listener;
        if (listener != null && status == Status.CHOOSING_SOURCE) {
            listener.onFinish(discsMediaInfo);
        }
    }

    public void setOnStateUpdatedListener(CopyMediaAsyncTask.OnStateUpdatedListener listener) {
        onStateUpdatedListener = listener;
    }

    public boolean isWorkHasFinished() {
        return task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /**
     * Cancels a running scan or copy; the flow starts again from IDLE.
     */
    public void stopWork() {
        if (task != null) {
            task.cancel(true);
        }
        status = Status.IDLE;
    }
}
