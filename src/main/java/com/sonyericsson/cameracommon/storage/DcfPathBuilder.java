/*
 * Runs a background check that a storage type's document Uri resolves to a directory, one scan at
 * a time, and offers a static writability test for a document. startScan wraps the storage type in
 * a ScanTask, submits it to this builder's own executor and keeps the returned Future. While that
 * Future is unfinished, further startScan calls are dropped; a finished Future is discarded before
 * a new scan is submitted. Each scan's outcome is wrapped in a ScanResult holding SCAN_SUCCEEDED
 * or SCAN_FAILED.
 */
package com.sonyericsson.cameracommon.storage;

import android.content.Context;
import android.net.Uri;

import com.velnenor.cinemapro.CinemaProApplication;
import com.velnenor.cinemapro.common.util.CamLog;
import com.velnenor.cinemapro.common.util.FileUtils;
import com.velnenor.cinemapro.common.util.PerfLog;
import com.velnenor.cinemapro.common.util.ThreadUtil;
import com.velnenor.cinemapro.common.util.storage.StorageType;
import com.velnenor.cinemapro.common.util.storage.StorageUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * DcfPathBuilder is handler of scanning available storage.
 */
public class DcfPathBuilder {

    /** TAG for logging */
    public static final String TAG = "DcfPathBuilder";

    /**
     * Executor created once per builder; every scan submitted by startScan runs on it.
     */
    private ExecutorService mScanExecutor;
    /**
     * Future of the latest submitted scan, or null before the first one; read and replaced only
     * inside the synchronized block of startScan.
     */
    private Future<?> mScanFuture;

    public DcfPathBuilder() {
        mScanExecutor = ThreadUtil.buildExecutor(CinemaProApplication.getContext(),
                "DCF Path Builder");
    }

    private enum ScanResultState {
        SCAN_SUCCEEDED,
        SCAN_FAILED,
    }

    private static class ScanResult {
        final ScanResultState resultState;
        ScanResult(ScanResultState resultState) {
            this.resultState = resultState;
        }
    }

    /**
     * One scan of one storage type: it looks up the storage's document Uri and reports failure
     * when the Uri cannot be found or is not a directory.
     */
    class ScanTask implements Callable<ScanResult> {

        private Context mContext;
        private StorageType mStorageType;

        public ScanTask(Context context, StorageType storageType) {
            mContext = context;
            mStorageType = storageType;
        }

        @Override
        public ScanResult call() {
            if (CamLog.VERBOSE) {
                CamLog.d("ScanTask in: " + mStorageType);
            }
            if (CamLog.VERBOSE) {
                CamLog.d("start: " + System.currentTimeMillis());
            }
            // The PerfLog span covers only the Uri lookup and the directory check, not the logging
            // around them.
            PerfLog.DCF_PATH_BUILDER_SCAN.begin();
            ScanResultState resultState;
            Uri directoryUri = FileUtils.getDocumentUri(mContext, mStorageType, "");
            // The null test comes first, so isDirectory is never called with a null Uri; both
            // cases yield SCAN_FAILED.
            if (directoryUri == null || !FileUtils.isDirectory(mContext, directoryUri)) {
                CamLog.e("Scan failed.");
                resultState = ScanResultState.SCAN_FAILED;
            } else {
                resultState = ScanResultState.SCAN_SUCCEEDED;
            }
            PerfLog.DCF_PATH_BUILDER_SCAN.end();
            if (CamLog.VERBOSE) {
                CamLog.d("end  : " + System.currentTimeMillis());
            }
            if (CamLog.VERBOSE) {
                CamLog.d("ScanTask out:" + mStorageType);
            }
            return new ScanResult(resultState);
        }
    }

    /**
     * Start scanning the specified storage, unless a scan is already running.
     *
     * @param context A context.
     * @param storageType The target storage type to scan.
     */
    public void startScan(Context context, StorageType storageType) {
        if (CamLog.VERBOSE) {
            CamLog.d("startScan is called: " + storageType);
        }

        // The check and the submit share one lock, so two concurrent calls cannot both submit a
        // scan.
        synchronized (this) {
            if (mScanFuture != null) {
                if (!mScanFuture.isDone()) {
                    if (CamLog.VERBOSE) {
                        CamLog.d("Now scanning. Ignore: " + storageType);
                    }
                    return;
                } else {
                    if (CamLog.VERBOSE) {
                        CamLog.d("Discard previous unread scan result. " + storageType);
                    }
                    // Clearing the finished Future lets the block below submit a fresh scan for
                    // the new storage type.
                    mScanFuture = null;
                }
            }
            // Always true at this point, because the Future was either null already or has just
            // been cleared.
            if (mScanFuture == null) {
                ScanTask scanTask = new ScanTask(context, storageType);
                mScanFuture = mScanExecutor.submit(scanTask);
                if (CamLog.VERBOSE) {
                    CamLog.d("Scan has submitted: " + storageType);
                }
            }
        }
    }

    /**
     * Check if specified document has write permission.
     *
     * @param context A context
     * @param documentUri Target document
     * @return true if specified document has write permission
     */
    public static boolean checkWritable(Context context, Uri documentUri) {
        // A document that is not a directory fails before any permission query is made.
        if (!FileUtils.isDirectory(context, documentUri)) {
            return false;
        }
        // Only a GRANTED permission state goes on to the final canWrite test; every other state
        // returns false.
        switch (StorageUtil.checkStorageWritable(context, documentUri)) {
            case GRANTED:
                return FileUtils.canWrite(context, documentUri);
            default:
                return false;
        }
    }
}
