package com.velnenor.entrance.sdk.internal.sync;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Reports a SyncResult to a ResultReceiver as a result code plus a recommended next sync time.
 */
public class SyncResultSender {

    /**
     * Result code when the service finished without any new data.
     */
    public static final int SYNC_RESULT_NO_CHANGE = 0;
    /**
     * Result code when the service successfully synced new data from the server.
     */
    public static final int SYNC_RESULT_SUCCESS = 1;
    /**
     * Result code when the service failed to sync data from the server.
     */
    public static final int SYNC_RESULT_FAILURE = 2;
    /**
     * Result code when the service finished and there is new content.
     */
    public static final int SYNC_RESULT_NEW_CONTENT = 3;

    /**
     * Bundle key that a timestamp to when the service should sync again is set in.
     */
    public static final String RECOMMENDED_NEXT_SYNC_TIME = "recommended-next-sync-time";

    /**
     * These are 300,000 ms and 86,400,000 ms. They are computed in int arithmetic, so longer spans
     * need long operands to avoid overflow.
     */
    private static final long FIVE_MINUTES = 1000 * 60 * 5;
    private static final long TWENTYFOUR_HOURS = 1000 * 60 * 60 * 24;

    private final SyncResult mSyncResult;
    private final long mNextTimeDataIsStale;

    public SyncResultSender(SyncResult syncResult, long nextTimeDataIsStale) {
        mSyncResult = syncResult;
        mNextTimeDataIsStale = nextTimeDataIsStale;
    }

    public void sendResult(ResultReceiver resultReceiver) {
        Bundle bundle = new Bundle();
        bundle.putLong(RECOMMENDED_NEXT_SYNC_TIME, getRecommendedNextSyncTime());
        resultReceiver.send(getResultCode(), bundle);
    }

    /**
     * PARTIAL_FAILURE is reported as success. The initial value covers any case not listed.
     */
    private int getResultCode() {
        int code = SYNC_RESULT_FAILURE;
        switch (mSyncResult) {
            case NO_CHANGE:
                code = SYNC_RESULT_NO_CHANGE;
                break;
            case SUCCESS:
            case PARTIAL_FAILURE:
                code = SYNC_RESULT_SUCCESS;
                break;
            case NEW_CONTENT:
                code = SYNC_RESULT_NEW_CONTENT;
                break;
            case FAILURE:
                code = SYNC_RESULT_FAILURE;
        }
        return code;
    }

    /**
     * The staleness time is first raised to at least now, then capped. The cap is 24 hours ahead
     * after NO_CHANGE or SUCCESS, and five minutes ahead otherwise. For example, data stale in 2
     * hours after SUCCESS gives 2 hours, and a past staleness time gives now.
     */
    private long getRecommendedNextSyncTime() {
        long nextTimeBasedOnData = Math.max(System.currentTimeMillis(), mNextTimeDataIsStale);
        long recommendedNextSyncTime;
        switch (mSyncResult) {
            case NO_CHANGE:
                recommendedNextSyncTime =
                        Math.min(timeFromNow(TWENTYFOUR_HOURS), nextTimeBasedOnData);
                break;
            case SUCCESS:
                recommendedNextSyncTime =
                        Math.min(timeFromNow(TWENTYFOUR_HOURS), nextTimeBasedOnData);
                break;
            case PARTIAL_FAILURE:
                recommendedNextSyncTime =
                        Math.min(timeFromNow(FIVE_MINUTES), nextTimeBasedOnData);
                break;
            default:
                recommendedNextSyncTime =
                        Math.min(timeFromNow(FIVE_MINUTES), nextTimeBasedOnData);
                break;
        }
        return recommendedNextSyncTime;
    }

    private long timeFromNow(long time) {
        return System.currentTimeMillis() + time;
    }
}
