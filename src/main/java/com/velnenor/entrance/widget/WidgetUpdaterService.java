package com.velnenor.entrance.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.storage.EntranceImageHandler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A service updating the widgets. Each received intent is turned into an operation that is run on
 * a background thread, which updates or resizes the widget content.
 */
public class WidgetUpdaterService extends Service {
    private static final String TAG = WidgetUpdaterService.class.getSimpleName();

    private static final boolean DEBUG = false;

    private static final boolean USE_DUMMY_ITEMS = false;

    private CustomThreadPoolExecutor mExecutor = new CustomThreadPoolExecutor();
    private ExecutorService mIntentExecutor = Executors.newSingleThreadExecutor();

    /** Start id of the latest intent handled on the intent thread; guarded by mExecutor's lock. */
    private volatile int mLastStartId;

    private static final int EVENT_NEW_INTENT = 1;

    private WidgetTileImageCache mPortraitTileImageCache = new WidgetTileImageCache();
    private WidgetTileImageCache mLandscapeTileImageCache = new WidgetTileImageCache();

    private WidgetUpdater mWidgetUpdater;

    private EntranceImageHandler mImageHandler;
    private WidgetItemDataModel mItemDataModel;

    private static final boolean DEBUG_MEM_USAGE = false;
    private static long sStartUsedMem;

    @Override
    public void onCreate() {
        super.onCreate();
        mImageHandler = EntranceApplication.obtainImageHandler(this.getApplicationContext());
        WidgetTileCreator tileCreator = new WidgetTileCreator(this.getApplicationContext());
        mItemDataModel = new WidgetPromoItemModel(EntranceDataHandler.getInstance(this),
                mImageHandler, EntranceApplication.obtainWidgetDataDownloader(this), this);

        TileLoadStrategy tileLoadStrategy = new TileLoadStrategy() {
            @Override
            public void shuffleList(List<WidgetItem> items) {
                Collections.shuffle(items);
            }
        };
        TileCalculator calculator = new DynamicTileSizeCalculator();
        mWidgetUpdater = new WidgetUpdater(mItemDataModel, mPortraitTileImageCache,
                mLandscapeTileImageCache, calculator, tileLoadStrategy, tileCreator, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not using this component with binding
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            final CustomThreadPoolExecutor executor = mExecutor;
            // Intents are handled one by one on a single thread, in arrival order, away from the
            // caller's thread.
            mIntentExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (executor) {
                        handleNewIntent(intent);
                        mLastStartId = startId;
                    }
                }
            });
        }
        // After the process is killed the service is not restarted with a null intent, and the
        // null check above skips one anyway.
        return START_NOT_STICKY;
    }

    /**
     * Main method for handling intents.
     *
     * @param intent The new intent data
     * @return always true
     */
    public boolean handleNewIntent(Intent intent) {
        boolean handled = true;
        try {
            // -1 when the extra is absent.
            int widgetId = intent.getIntExtra("widget_id", -1);

            // Skip an update if an operation is already ongoing or queued for the widget
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                    && mExecutor.ongoingOrQueuedOperationForWidget(widgetId)) {
                return handled;
            }

            mExecutor.executeOverridingOperation(new WidgetOperation(intent));
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle widget intent", e);
        }
        return handled;
    }

    private void dumpMemUsage() {
    }

    @Override
    public void onDestroy() {
        // Interrupts the intent thread and drops intents that have not been handled yet.
        mIntentExecutor.shutdownNow();
        mIntentExecutor = null;

        EntranceApplication.releaseImageHandler();
        EntranceApplication.releaseWidgetDataDownloader();
        mImageHandler = null;

        // Queued before shutdown(), which still runs queued tasks, so cleanup runs on the worker
        // thread only after every earlier operation has finished.
        mExecutor.execute(new CleanUpRunnable());
        mExecutor.shutdown();
        mExecutor = null;
        super.onDestroy();
    }

    private void recycleBitmaps() {
        mPortraitTileImageCache.clear();
        mLandscapeTileImageCache.clear();
    }

    /**
     * This simple thread pool keeps track of the operation currently executing, and queue (FIFO). A
     * new operation for a widget id will replace any
     * other operation that has been queued/executing.
     */
    private class CustomThreadPoolExecutor extends ThreadPoolExecutor {

        private WidgetOperation mCurrentCommand;

        public CustomThreadPoolExecutor() {
            // One worker and an unbounded queue: operations run one at a time in FIFO order, and
            // mCurrentCommand can describe the single running task.
            super(1, 1, 0l, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
            this.prestartAllCoreThreads();
        }

        /** Abort all queued & ongoing operations for a widget id */
        private synchronized void abortOperations(final int widgetId) {
            if (mCurrentCommand != null && mCurrentCommand.getWidgetId() == widgetId) {
                mCurrentCommand.abort();
            }
            Iterator<Runnable> iterator = getQueue().iterator();
            while (iterator.hasNext()) {
                // The cast holds because only WidgetOperation instances, including
                // CleanUpRunnable, are ever submitted.
                WidgetOperation widgetOperation = (WidgetOperation) iterator.next();
                if (widgetId == widgetOperation.getWidgetId()) {
                    widgetOperation.abort();
                    iterator.remove();
                }
            }
        }

        /** Returns true if the widget id is associated with an ongoing or queued operation */
        public synchronized boolean ongoingOrQueuedOperationForWidget(final int widgetId) {
            if (mCurrentCommand != null && mCurrentCommand.getWidgetId() == widgetId) {
                return true;
            }
            for (Runnable runnable : getQueue()) {
                if (widgetId == ((WidgetOperation) runnable).getWidgetId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public synchronized void execute(Runnable command) {
            // Synchronized so that plain submissions, such as the cleanup task, are serialized
            // with executeOverridingOperation.
            super.execute(command);
        }

        /** Aborts all operations for the widget id and executes the new operation */
        public synchronized void executeOverridingOperation(WidgetOperation command) {
            // Abort any ongoing/queued operations for the widget
            abortOperations(command.getWidgetId());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetUpdaterService.this);
            int widgetId = command.getWidgetId();

            // Fade out the existing content before the new operation is queued
            mWidgetUpdater.fadeOutExistingContent(WidgetUpdaterService.this, appWidgetManager,
                    widgetId);

            // Queued under the same lock as the abort, so no other submission for this widget can
            // slip in between the abort and this one.
            super.execute(command);
        }

        @Override
        protected synchronized void beforeExecute(Thread t, Runnable r) {
            // Set and cleared by the worker under the executor lock, so the lookups on the intent
            // thread see a consistent current operation.
            mCurrentCommand = (WidgetOperation) r;
            super.beforeExecute(t, r);
        }

        @Override
        protected synchronized void afterExecute(Runnable r, Throwable t) {
            mCurrentCommand = null;
            // The service stops itself once an operation ends with nothing queued and no newer
            // start intent pending; a later start intent creates it again.
            if (getQueue().isEmpty()) {
                stopSelf(mLastStartId);
            }
        }

    }

    private class WidgetOperation implements Runnable {
        private Intent mIntent;
        /**
         * Shared with the updater so that an abort from another thread is seen while the operation
         * is already running.
         */
        private AtomicBoolean mAborted;

        public WidgetOperation(Intent intent) {
            mIntent = intent;
            mAborted = new AtomicBoolean(false);
        }

        @Override
        public void run() {
            // An operation aborted before it starts does nothing; later abort checks are left to
            // the updater.
            if (mIntent != null && !mAborted.get()) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetUpdaterService.this);
                int widgetId = getWidgetId();
                try {
                    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(mIntent.getAction())) {
                        mWidgetUpdater.update(WidgetUpdaterService.this, appWidgetManager, widgetId,
                                mAborted);
                    } else if ("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS".equals(mIntent.getAction())) {
                        Bundle optionsFromIntent = mIntent.getBundleExtra("widget_options");
                        // Without an options bundle a resize intent has no effect.
                        if (optionsFromIntent != null) {
                            mWidgetUpdater.resize(
                                    WidgetUpdaterService.this,
                                    appWidgetManager,
                                    widgetId,
                                    optionsFromIntent,
                                    mAborted
                            );
                        }
                    }
                } catch (Error e) {
                    Log.e(TAG, "Widget operation failed", e);
                }
            }
        }

        /** Give the widget id associated with this operation */
        public int getWidgetId() {
            return mIntent.getIntExtra("widget_id", -1);
        }

        /** Abort the widget operation, just skip it when running */
        public void abort() {
            mAborted.set(true);
        }

    }

    private class CleanUpRunnable extends WidgetOperation {

        public CleanUpRunnable() {
            // An empty intent has no action, so the base run() would do nothing; run() is
            // overridden here.
            super(new Intent());
        }

        @Override
        public int getWidgetId() {
            // Same value as a missing widget_id extra.
            return -1;
        }

        @Override
        public void run() {
            // Running on the worker thread keeps the caches from being cleared while an update
            // still uses them.
            recycleBitmaps();
            mItemDataModel.destroy();
            mItemDataModel = null;
        }

    }
}
