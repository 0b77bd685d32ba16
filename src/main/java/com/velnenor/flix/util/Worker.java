package com.velnenor.flix.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Generic worker class for asynchronously executing tasks in a single new background thread.
 */
public final class Worker {
    private static final boolean DEBUG_TASK_ORIGINS = false;
    protected static final boolean ERROR_LOG = true;

    public static final int QUEUE_PRIORITY_LOW = -10;
    public static final int QUEUE_PRIORITY_NORMAL = 0;
    public static final int QUEUE_PRIORITY_HIGH = 10;

    protected final HandlerThread mBackgroundThread;
    protected final Handler mBackgroundThreadHandler;
    // Handler for the main thread
    protected final Handler mMainThreadHandler;
    // The task queue
    protected final PriorityQueue<Task> mTaskQueue;
    protected Task mExecutingTask;
    protected int mSequenceIndex;
    protected boolean mPaused;
    protected boolean mClosing;
    protected boolean mClosed;
    protected String mWorkerName;
    protected int mThreadPriority;

    /**
     * Runs onExecute of the executing task on the background thread, or on the main thread for
     * postOnMainThread tasks. Completion is then handed back to the main thread.
     */
    protected final Runnable mBackgroundThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Clear any interrupt left over from a previous task
            Thread.interrupted();

            // A task canceled after dispatch is not executed. It still goes through the
            // main-thread completion below, which calls onCancel.
            if (!mExecutingTask.isCanceled()) {
                try {
                    // An InterruptedException counts as a normal end, and only the cancel flag
                    // decides between onFinish and onCancel. Other exceptions are not caught here.
                    mExecutingTask.onExecute();
                } catch (InterruptedException e) {
                    // Ignore
                }
            }

            synchronized (mMainThreadHandler) {
                // Completion is always posted, never run inline. onFinish or onCancel and the next
                // dispatch therefore happen on the main thread.
                mMainThreadHandler.post(mMainThreadRunnable);
            }
        }
    };

    protected final Runnable mMainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // mExecutingTask must be cleared before executeNextTask, or no further task would
            // start.
            if (mExecutingTask.isCanceled()) {
                mExecutingTask.onCancel();
            } else {
                mExecutingTask.onFinish();
            }

            mExecutingTask = null;
            executeNextTask();
        }
    };

    /**
     * Creates a new worker with default thread name and priority
     */
    public Worker() {
        this(null);
    }

    /**
     * Creates a new worker with the specified priority.
     * @param priority Thread priority
     */
    public Worker(int priority) {
        this(null, priority);
    }

    /**
     * Creates a new worker with the specified name.
     */
    public Worker(String name) {
        this(name, Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Creates a new worker with the specified name and priority.
     */
    @SuppressWarnings("deprecation")
    public Worker(String name, int priority) {
        // Set before setName because the thread name includes the priority.
        mThreadPriority = priority;
        // Binds to the constructing thread's Looper, so the worker must be created on a thread
        // that has one, normally the main thread. That thread receives onFinish, onCancel and
        // main-thread tasks.
        mMainThreadHandler = new Handler();
        // Descending priority, then ascending sequence. HIGH runs before NORMAL and NORMAL before
        // LOW, FIFO within a priority.
        mTaskQueue = new PriorityQueue<Task>(11, new Comparator<Task>() {
            @Override
            public int compare(Task src1, Task src2) {
                if (src1.mQueuePriority != src2.mQueuePriority) {
                    return src2.mQueuePriority > src1.mQueuePriority ? 1 : -1;
                } else {
                    return src1.mSequence - src2.mSequence;
                }
            }
        });

        // mBackgroundThread is still null here, so setName only computes mWorkerName.
        setName(name);
        mBackgroundThread = new HandlerThread(mWorkerName, priority);
        mBackgroundThread.start();
        // HandlerThread.getLooper() waits until the started thread has created its Looper. It
        // returns null only if that thread is not alive.
        final Looper threadLooper = mBackgroundThread.getLooper();
        if (threadLooper == null) {
            throw new IllegalStateException("Thread looper is null.");
        }
        mBackgroundThreadHandler = new Handler(threadLooper);
        executeNextTask();
    }

    @Override
    protected void finalize() {
        try {
            synchronized (mTaskQueue) {
                if (!mClosed) {
                    close();
                }
            }
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Pause the worker. Currently executing task will not be interrupted.
     */
    public void pause() {
        // Checked only at the next dispatch. A task already posted to a handler still runs.
        mPaused = true;
    }

    /**
     * Resume execution of tasks.
     * This is a no-op if the worker was not previously paused.
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            executeNextTask();
        }
    }

    /**
     * Closes this worker. The inner thread will be stopped as soon as currently executing blocking tasks have been finished.
     * Pending tasks will not be executed.
     */
    public void close() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                // Stops the background looper. Pending tasks stay queued and are never dispatched.
                // A task already inside onExecute runs until it returns.
                mClosing = true;
                quit();
            }
        }
    }

    /**
     * Begin closing this worker when all pending tasks have been completed.
     */
    public void closeWhenEmpty() {
        synchronized (mTaskQueue) {
            mClosing = true;
            // If work remains, executeNextTask calls quit() once the queue is empty and the last
            // task has completed.
            if (mExecutingTask == null && mTaskQueue.isEmpty()) {
                quit();
            }
        }
    }

    /**
     * Returns true if the worker has been closed or is closing (see {@link #closeWhenEmpty()}).
     */
    public boolean isClosed() {
        synchronized (mTaskQueue) {
            return mClosing || mClosed;
        }
    }

    /**
     * Post a task to execute in this worker.
     */
    public void post(Task task) {
        post(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Post a task to execute in this worker.
     */
    public void post(Task task, int queuePriority) {
        post(task, queuePriority, false);
    }

    /**
     * Post a task to execute in this worker.
     */
    public void post(Task task, boolean interruptOnCancel) {
        post(task, QUEUE_PRIORITY_NORMAL, interruptOnCancel);
    }

    /**
     * Post a task to execute in this worker.
     */
    public void post(Task task, int queuePriority, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        // Queue state is stored on the Task object itself. Posting the same object again, here or
        // to another worker, overwrites these fields.
        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        synchronized (mTaskQueue) {
            task.mOnMainThread = false;
            // contains uses equals, which Task leaves as reference identity unless a subclass
            // overrides it. A task that is already queued keeps its place, so its queue keys are
            // only set when it is added.
            if (!mTaskQueue.contains(task)) {
                task.mQueuePriority = queuePriority;
                task.mSequence = mSequenceIndex++;
                mTaskQueue.add(task);
            }
        }
        executeNextTask();
    }

    /**
     * Post a task to execute in this worker, such that the onExecute() method executes in the main thread.
     */
    public void postOnMainThread(Task task) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, false);
    }

    /**
     * Post a task to execute in this worker, such that the onExecute() method executes in the main thread.
     */
    public void postOnMainThread(Task task, int queuePriority) {
        postOnMainThread(task, queuePriority, false);
    }

    /**
     * Post a task to execute in this worker, such that the onExecute() method executes in the main thread.
     */
    public void postOnMainThread(Task task, boolean interruptOnCancel) {
        postOnMainThread(task, QUEUE_PRIORITY_NORMAL, interruptOnCancel);
    }

    /**
     * Post a task to execute in this worker, such that the onExecute() method executes in the main thread.
     */
    public void postOnMainThread(Task task, int queuePriority, boolean interruptOnCancel) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        task.mCanceled = false;
        task.mInterruptOnCancel = interruptOnCancel;
        synchronized (mTaskQueue) {
            // Makes executeNextTask post onExecute to the main-thread handler instead of the
            // background one.
            task.mOnMainThread = true;
            if (!mTaskQueue.contains(task)) {
                task.mQueuePriority = queuePriority;
                task.mSequence = mSequenceIndex++;
                mTaskQueue.add(task);
            }
        }
        executeNextTask();
    }

    /**
     * Cancel a task. It will not be executed if it hasn't left the queue.
     * If the task is currently executing and <code>interruptOnCancel</code> was set to true
     * when posting the task, the inner thread will be interrupted.
     * The task is responsible for checking <code>Thread.interrupted()</code> if it should
     * abort execution.
     * @see #post(Task, int, boolean)
     */
    public void cancel(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        task.mCanceled = true;
        synchronized (mTaskQueue) {
            // Interrupts only when the task is the one executing and was posted with
            // interruptOnCancel. Queued tasks are just skipped at dispatch.
            if (task == mExecutingTask && task.mInterruptOnCancel) {
                mBackgroundThread.interrupt();
            }
        }
    }

    /**
     * Cancel all tasks that have the specified id.
     * Custom ids may be set with {@link Task#setId(Object)}.
     * Otherwise, the task name is used as task id.
     * If the affected task is currently executing and <code>interruptOnCancel</code> was set to true
     * when posting the task, the inner thread will be interrupted.
     * The task is responsible for checking <code>Thread.interrupted()</code> if it should
     * abort execution.
     */
    public void cancel(Object taskId) {
        synchronized (mTaskQueue) {
            // The executing task and all queued tasks are matched the same way, using equals.
            if (mExecutingTask != null && Objects.equals(taskId, mExecutingTask.mId)) {
                cancel(mExecutingTask);
            }
            for (Task task : mTaskQueue) {
                if (Objects.equals(taskId, task.mId)) {
                    cancel(task);
                }
            }
        }
    }

    /**
     * Sets the thread priority for this worker.
     * @see Process
     */
    @SuppressWarnings("deprecation")
    public void setThreadPriority(int priority) {
        mThreadPriority = priority;
        synchronized (mTaskQueue) {
            // Applies the priority to the running background thread through its thread id. The
            // thread name keeps the priority from the last setName.
            Process.setThreadPriority(mBackgroundThread.getThreadId(), priority);
        }
    }

    /**
     * Cancels all tasks in this worker. If a task is currently executing and
     * <code>interruptOnCancel</code> was set to true when posting the task, the
     * inner thread will be interrupted.
     * The task is responsible for checking <code>Thread.interrupted()</code> if it
     * should abort execution.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            for (Task task : mTaskQueue) {
                cancel(task);
            }
        }
    }

    /**
     * Gets the thread priority for this worker.
     * @see Process
     */
    public int getThreadPriority() {
        return mThreadPriority;
    }

    /**
     * Sets the name of this worker.
     */
    public void setName(String name) {
        if (name != null) {
            // Uses the priority at call time, e.g. name "io" with priority 10 gives "io [10]".
            mWorkerName = name + " [" + mThreadPriority + "]";
        } else {
            mWorkerName = "Worker [" + mThreadPriority + "]";
        }
        synchronized (mTaskQueue) {
            if (mBackgroundThread != null) {
                mBackgroundThread.setName(mWorkerName);
            }
        }
    }

    /**
     * Returns the name of this worker.
     */
    public String getName() {
        return mWorkerName;
    }

    /**
     * Returns the number of tasks in this worker.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * Returns true if this worker is empty.
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Returns true if this worker contains a task with the specified id.
     * Custom ids may be set with {@link Task#setId(Object)}.
     * Otherwise, the name is used as task id.
     */
    public boolean hasTask(Object taskId) {
        synchronized (mTaskQueue) {
            for (Task task : mTaskQueue) {
                // taskId must not be null. Only queued tasks are searched.
                if (taskId.equals(task.mId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true if this worker contains the specified task.
     */
    public boolean hasTask(Task task) {
        synchronized (mTaskQueue) {
            return mTaskQueue.contains(task);
        }
    }

    protected void executeNextTask() {
        if (!mPaused) {
            synchronized (mTaskQueue) {
                if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                    Task nextTask;
                    do {
                        // Discards canceled entries. If the last entry left is canceled, the check
                        // below drops it.
                        nextTask = mTaskQueue.remove();
                    } while (nextTask.isCanceled() && !mTaskQueue.isEmpty());

                    if (!nextTask.isCanceled()) {
                        // onSetup runs on the thread that triggered dispatch, under the queue
                        // lock, before onExecute is posted.
                        nextTask.onSetup();
                        mExecutingTask = nextTask;
                        if (nextTask.mOnMainThread) {
                            synchronized (mMainThreadHandler) {
                                mMainThreadHandler.post(mBackgroundThreadRunnable);
                            }
                        } else {
                            mBackgroundThreadHandler.post(mBackgroundThreadRunnable);
                        }
                    }

                }
                // Closing completes once the queue is empty and the last task has completed.
                if (mClosing && mExecutingTask == null && mTaskQueue.isEmpty()) {
                    quit();
                }
            }
        }
    }

    protected void quit() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                mClosed = true;
                // Looper.quit() ends the background thread after the message in progress. Messages
                // still pending are discarded.
                final Looper threadLooper = mBackgroundThread.getLooper();
                if (threadLooper != null) {
                    threadLooper.quit();
                }
            }
        }
    }

    /**
     * A worker task.
     */
    public static abstract class Task {
        /**
         * Every field except mName is written by the worker on post. mId defaults to the name, and
         * cancel(Object) and hasTask(Object) match against it.
         */
        final String mName;
        Object mId;
        int mQueuePriority;
        int mSequence;
        boolean mCanceled;
        boolean mInterruptOnCancel;
        boolean mOnMainThread;
        protected Throwable mDebugThrowable;

        public Task() {
            this(null);
        }

        public Task(String name) {
            mName = name;
            mId = name;
        }

        /**
         * Sets the id of this worker task.
         */
        public void setId(Object id) {
            mId = id;
        }

        /**
         * Returns the id of this worker task.
         */
        public Object getId() {
            return mId;
        }

        /**
         * Returns true if this worker task has been canceled.
         */
        public boolean isCanceled() {
            return mCanceled;
        }

        /**
         * Main method for executing this worker task.
         * Contains the logic within execution.
         * @throws InterruptedException
         */
        public abstract void onExecute() throws InterruptedException;

        /**
         * Called when this worker task is taken from the queue, just before it is executed.
         */
        public void onSetup() {
        }

        /**
         * Called after running this worker task, unless it was canceled.
         */
        public void onFinish() {
        }

        /**
         * Called instead of {@link #onFinish()} if this worker task was canceled
         * after it was taken from the queue.
         */
        public void onCancel() {
        }

        void debugPrepareOrigin() {
            mDebugThrowable = new Throwable();
        }

        void debugPrintOrigin() {
            Logx.w("TASK: " + this);
            Logx.w(mDebugThrowable);
        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            }
            return super.toString();
        }
    }

    protected static ArrayList<Task> sDebugTaskOrigins = new ArrayList<Task>();

    public static void debugPrintTaskOrigins() {
    }

    @Override
    public String toString() {
        if (mWorkerName != null) {
            return mWorkerName + " (" + super.toString() + ")";
        }
        return super.toString();
    }
}
