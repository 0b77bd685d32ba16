package com.velnenor.flix.util;

import java.util.Comparator;
import java.util.Objects;
import java.util.PriorityQueue;

/**
 * Generic task queue. Use {@link Worker}
 * if execution should be done in a new background thread.
 */
public abstract class TaskQueue<T> {
    /**
     * Higher values run first and equal values run in posting order. Any int is accepted; these
     * constants are only reference points.
     */
    public static final int QUEUE_PRIORITY_LOW = -10;
    public static final int QUEUE_PRIORITY_NORMAL = 0;
    public static final int QUEUE_PRIORITY_HIGH = 10;

    /**
     * This queue's monitor is also the lock for mExecutingTask and the closing state.
     */
    protected final PriorityQueue<TaskWrapper<T>> mTaskQueue;
    /**
     * Non-null from dispatch until notifyTaskFinished clears it. While it is set, no other task
     * starts.
     */
    protected TaskWrapper<T> mExecutingTask;
    protected int mSequenceIndex;
    protected boolean mPaused;
    protected boolean mClosing;
    protected boolean mClosed;
    protected String mQueueName;

    /**
     * Creates a new task queue with a default name.
     */
    public TaskQueue() {
        this(null);
    }

    /**
     * Creates a new task queue with the specified name.
     */
    public TaskQueue(String name) {
        // Orders by descending priority, then ascending sequence. A task with priority 10 compares
        // below one with priority 0, so the HIGH task sorts first. Tasks with the same priority
        // keep FIFO order.
        mTaskQueue = new PriorityQueue<TaskWrapper<T>>(11, new Comparator<TaskWrapper<T>>() {
            @Override
            public int compare(TaskWrapper<T> task1, TaskWrapper<T> task2) {
                if (task1.mQueuePriority != task2.mQueuePriority) {
                    return task2.mQueuePriority > task1.mQueuePriority ? 1 : -1;
                } else {
                    return task1.mSequence - task2.mSequence;
                }
            }
        });

        setName(name);
        executeNextTask();
    }

    @Override
    protected void finalize() {
        // Closes a queue that was dropped without close(). onQuit then runs on the finalizer
        // thread.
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
     * Pause the task queue. Currently executing task will not be interrupted.
     */
    public void pause() {
        // Checked only when the next task would start, so the running task continues.
        mPaused = true;
    }

    /**
     * Resume execution of tasks.
     * This is a no-op if the queue was not previously paused.
     */
    public void resume() {
        if (mPaused) {
            mPaused = false;
            // Nothing else starts dispatch while idle, so pending tasks are started here.
            executeNextTask();
        }
    }

    /**
     * Closes this task queue. Pending tasks will not be executed.
     */
    public void close() {
        synchronized (mTaskQueue) {
            if (!mClosed) {
                // Pending tasks stay in the queue but never run, because executeNextTask refuses
                // once mClosed is set. An executing task can still report completion.
                mClosing = true;
                quit();
            }
        }
    }

    /**
     * Begin closing this task queue when all pending tasks have been completed.
     */
    public void closeWhenEmpty() {
        synchronized (mTaskQueue) {
            mClosing = true;
            // If work remains, executeNextTask calls quit() once the queue is empty and the last
            // task has finished.
            if (mExecutingTask == null && mTaskQueue.isEmpty()) {
                quit();
            }
        }
    }

    /**
     * Returns true if the queue has been closed or is closing (see {@link #closeWhenEmpty()}).
     */
    public boolean isClosed() {
        synchronized (mTaskQueue) {
            return mClosing || mClosed;
        }
    }

    /**
     * Post a task to execute in this task queue.
     */
    public void post(T task) {
        post(null, task, QUEUE_PRIORITY_NORMAL);
    }

    /**
     * Post a task to execute in this task queue.
     */
    public void post(T task, int queuePriority) {
        post(null, task, queuePriority);
    }

    /**
     * Post a task to execute in this task queue, with a name for easy identification.
     */
    public void post(String name, T task) {
        post(name, task, QUEUE_PRIORITY_NORMAL);
    }

    /**
     * Post a task to execute in this task queue, with a name for easy identification.
     */
    public void post(String name, T task, int queuePriority) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot post null task.");
        }

        final TaskWrapper<T> tt = new TaskWrapper<T>(name, task);
        tt.mCanceled = false;
        tt.mQueuePriority = queuePriority;
        synchronized (mTaskQueue) {
            // The sequence number is taken before the duplicate check, so a rejected post still
            // consumes one. Only relative order matters.
            tt.mSequence = mSequenceIndex++;
            // A task equal to one already queued is dropped, and the queued one keeps its position
            // and priority. The executing task is not checked, so an equal task can be queued
            // while it runs.
            if (!hasTask(task)) {
                mTaskQueue.add(tt);
            }
        }
        executeNextTask();
    }

    /**
     * Cancel a task. It will not be executed if it hasn't left the queue.
     * This method assumes that the task is present in this queue.
     */
    public void cancel(TaskWrapper<T> task) {
        if (task == null) {
            throw new IllegalArgumentException("Cannot cancel null task.");
        }
        // Only sets a flag and interrupts nothing. A queued entry is skipped at dispatch. An
        // executing one gets onCancel instead of onFinish when it finishes.
        task.mCanceled = true;
    }

    /**
     * Cancel all tasks that have the specified id.
     * The name is used for task ids (see {@link #post(String, Object)}).
     */
    public void cancel(Object taskId) {
        synchronized (mTaskQueue) {
            // The executing task and all queued tasks are checked, and ids are matched with
            // equals.
            if (mExecutingTask != null && Objects.equals(taskId, mExecutingTask.mId)) {
                cancel(mExecutingTask);
            }
            for (TaskWrapper<T> task : mTaskQueue) {
                if (Objects.equals(taskId, task.mId)) {
                    cancel(task);
                }
            }
        }
    }

    /**
     * Cancels all pending tasks. The currently executing task will not be interrupted.
     */
    public void cancelAll() {
        synchronized (mTaskQueue) {
            if (mExecutingTask != null) {
                cancel(mExecutingTask);
            }
            for (TaskWrapper<T> task : mTaskQueue) {
                cancel(task);
            }
        }
    }

    /**
     * Notify this task queue that the executing task is finished.
     * Implementors should call this when a (long-running) task is done.
     */
    public void notifyTaskFinished() {
        notifyTaskFinished(null);
    }

    /**
     * Notify this task queue that the specified task is finished.
     * Implementors should call this when a (long-running) task is done.
     * @param task The task to explicitly notify is done (should be the currently
     * running task), or null.
     */
    public void notifyTaskFinished(T task) {
        synchronized (mTaskQueue) {
            // A null task finishes whatever is executing. A non-null task must be the same
            // instance, otherwise the call is ignored. The call is also ignored when nothing is
            // executing.
            if (mExecutingTask != null && (task == null || task == mExecutingTask.mTask)) {
                if (mExecutingTask.isCanceled()) {
                    onCancel(mExecutingTask.mTask);
                } else {
                    onFinish(mExecutingTask.mTask);
                }
                mExecutingTask = null;
                // Runs under the lock, so the next task is set up and executed on this thread
                // before this call returns.
                executeNextTask();
            }
        }
    }

    /**
     * Sets the name of this task queue.
     */
    public void setName(String name) {
        if (name != null) {
            mQueueName = name;
        } else {
            mQueueName = "TaskQueue";
        }
    }

    /**
     * Returns the name of this task queue.
     */
    public String getName() {
        return mQueueName;
    }

    /**
     * Returns the number of tasks in this task queue.
     */
    public int getQueueSize() {
        synchronized (mTaskQueue) {
            return mTaskQueue.size();
        }
    }

    /**
     * Returns true if this task queue is empty.
     */
    public boolean isQueueEmpty() {
        synchronized (mTaskQueue) {
            return mTaskQueue.isEmpty();
        }
    }

    /**
     * Returns true if this task queue contains a task with the
     * specified id.
     * @param id the id to look for
     */
    public boolean hasTaskWithId(Object id) {
        synchronized (mTaskQueue) {
            for (TaskWrapper<T> tt : mTaskQueue) {
                // id must not be null. Only queued tasks are searched, not the executing one.
                if (id.equals(tt.mId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true if this task queue contains a task that equals
     * the one specified.
     * @param task the task to look for
     */
    public boolean hasTask(T task) {
        synchronized (mTaskQueue) {
            for (TaskWrapper<T> tt : mTaskQueue) {
                // Matches the wrapped task with equals. The executing task is not included.
                if (task.equals(tt.mTask)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected void executeNextTask() {
        if (!mPaused) {
            synchronized (mTaskQueue) {
                if (mExecutingTask == null && !mClosed && !mTaskQueue.isEmpty()) {
                    TaskWrapper<T> nextTask;
                    // Discards canceled entries. If the last entry left is canceled, the loop ends
                    // on it and the check below drops it.
                    do {
                        nextTask = mTaskQueue.remove();
                    } while (nextTask.isCanceled() && !mTaskQueue.isEmpty());

                    if (!nextTask.isCanceled()) {
                        // onSetup runs before the task becomes mExecutingTask.
                        onSetup(nextTask.mTask);
                        mExecutingTask = nextTask;

                        // Execution is synchronous on the caller's thread under the lock. A task
                        // that is both Runnable and Task runs both, and onExecute always runs
                        // afterwards. A task that calls notifyTaskFinished from inside starts the
                        // next task recursively before onExecute is reached.
                        if (nextTask.mTask instanceof Runnable) {
                            ((Runnable) nextTask.mTask).run();
                        }
                        if (nextTask.mTask instanceof Task) {
                            ((Task)nextTask.mTask).onExecute(this);
                        }
                        onExecute(nextTask.mTask, nextTask.mName);
                    }
                }
                // Closing completes once the queue is empty and the last task has finished.
                if (mClosing && mExecutingTask == null && mTaskQueue.isEmpty()) {
                    quit();
                }
            }
        }
    }

    protected void quit() {
        synchronized (mTaskQueue) {
            // The flag check makes onQuit run at most once.
            if (!mClosed) {
                mClosed = true;
                onQuit();
            }
        }
    }

    @SuppressWarnings("unused")
    protected void onSetup(T task) {
    }

    @SuppressWarnings("unused")
    protected void onFinish(T task) {
    }

    @SuppressWarnings("unused")
    protected void onCancel(T task) {
    }

    protected void onQuit() {
    }

    /**
     * Called for every dispatched task, after any Runnable or Task execution. name may be null.
     */
    protected abstract void onExecute(T task, String name);

    @Override
    public String toString() {
        if (mQueueName != null) {
            return mQueueName + " (" + super.toString() + ")";
        }
        return super.toString();
    }

    /**
     * A queue task.
     */
    public interface Task {
        /**
         * Executes the task.
         * Implementors should call {@link TaskQueue#notifyTaskFinished(Object)} when
         * the task ends.
         */
        public void onExecute(@SuppressWarnings("rawtypes") TaskQueue taskQueue);
    }

    /**
     * Queue entry that holds a task with its priority, sequence and cancel flag. mId starts out
     * equal to the name.
     */
    private static class TaskWrapper<T> {
        final String mName;
        Object mId;
        private T mTask;
        int mQueuePriority;
        int mSequence;
        boolean mCanceled;

        public TaskWrapper(T task) {
            this(null, task);
        }

        public TaskWrapper(String name, T task) {
            mName = name;
            mId = name;
            mTask = task;
        }

        public void setId(Object id) {
            mId = id;
        }

        public Object getId() {
            return mId;
        }

        public boolean isCanceled() {
            return mCanceled;
        }

        @Override
        public String toString() {
            if (mName != null) {
                return mName + " (" + super.toString() + ")";
            }
            return super.toString();
        }
    }

}
