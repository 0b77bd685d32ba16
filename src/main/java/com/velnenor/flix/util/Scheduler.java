package com.velnenor.flix.util;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A task scheduler. Regular tasks are updated each time {@link #update()} is called, while
 * delayed tasks are executed periodically through a {@link DelayHandler}. This class might
 * be suitable for objects that need frequent active updates, as a replacement to their usage
 * of {@link Handler#postDelayed(Runnable,long)}.
 *
 * Tasks can be added and removed while tasks in the scheduler are being executed.
 */
public class Scheduler {

    /**
     * A task that is scheduled for execution.
     */
    public interface Task {
        /**
         * Performs the task. If the method returns false, the task will be removed from the
         * scheduler.
         * @param time the current scheduler time (or last update time if updating)
         * @return true to keep task scheduled, otherwise false
         */
        boolean onUpdate(long time);
    }

    /**
     * An extended task interface which has additional methods to receive notifications about when
     * it is added and removed from schedulers.
     */
    public interface ExtendedTask extends Task {
        /**
         * Called when the task is added to a scheduler.
         * @param scheduler the scheduler it was added to
         */
        void onAddedTo(Scheduler scheduler);

        /**
         * Called when the task has been removed from a scheduler. It might have been called due to
         * any situation, including having returned false during update
         * @param scheduler the scheduler it was removed from
         */
        void onRemovedFrom(Scheduler scheduler);
    }

    /**
     * Interface used to let the scheduler post delayed tasks with a custom solution, such
     * as a Handler or a Timer. If not set, the scheduler will create and use a Handler.
     */
    public interface DelayHandler {
        /**
         * Posts a runnable to execute at the specified time.
         * @param runnable the runnable to post
         * @param scheduledTime the time to execute the runnable
         */
        void postRunnable(Runnable runnable, long scheduledTime);

        /**
         * Removes a previously posted runnable.
         * @param runnable the runnable to remove
         */
        void removeRunnable(Runnable runnable);
    }

    /**
     * Used as default implementation if no DelayHandler is set to the scheduler.
     */
    public static class DefaultPostHandler implements DelayHandler {
        /**
         * Handler() binds to the Looper of the thread creating the scheduler. postAtTime uses the
         * uptime clock, the same base as getRealTime().
         */
        private Handler mHandler = new Handler();

        @Override
        public void postRunnable(Runnable runnable, long scheduledTime) {
            mHandler.postAtTime(runnable, scheduledTime);
        }

        @Override
        public void removeRunnable(Runnable runnable) {
            mHandler.removeCallbacks(runnable);
        }
    }



    /**
     * -1 marks that the scheduler clock is running.
     */
    private static final long NOT_PAUSED = -1L;

    protected final Object mTaskLock = new Object();

    protected final Object mDelayHandlerLock = new Object();
    /**
     * Handler implementation used as callbacks for delayed tasks
     */
    protected DelayHandler mDelayHandler = new DefaultPostHandler();

    /**
     * Non-periodic tasks
     */
    protected final List<Task> mRegularTasks = new ArrayList<>();

    /**
     * List filled with non-periodic tasks being updated
     */
    protected final List<Task> mUpdatingTasks = Collections.synchronizedList(new ArrayList<Task>());

    /**
     * Periodic tasks
     */
    protected final HashMap<Task, HandlerTask> mDelayedTasks = new HashMap<>();

    protected final ArrayList<HandlerTask> mHandlerTaskPool = new ArrayList<>();

    protected final ArrayList<RunnableContainer> mRunnableContainerPool = new ArrayList<>();

    /**
     * Maps between tasks and group names
     */
    protected final Map<Task, Object> mTaskToName = new HashMap<>();

    /**
     * Maps between group names and tasks.
     */
    protected final Map<Object, List<Task>> mNamedTasks = new HashMap<>();

    /**
     * Used to indicate if the scheduler has been blocked
     */
    protected boolean mBlocked;

    /**
     * Used to tell if updates are paused or not
     */
    protected boolean mUpdatesPaused;

    /**
     * Used to indicate if the current update is clean in the sense that no tasks have
     * been removed during it, in order to avoid some lookups to see if any interference
     * has occurred.
     */
    protected boolean mCleanUpdate;

    protected boolean mUpdating;

    protected long mPauseTime = NOT_PAUSED;
    protected long mLastUpdateTime;
    protected long mTotalPauseDuration;

    protected boolean mDebugTaskOrigins;

    /**
     * Used only when debug tasks origins are enabled, otherwise keep null. Contains the throwable
     * that was made during task schedule to trace origins.
     */
    protected Map<Task, Throwable> mTaskOriginsDebugList;

    /**
     * Regular task addition.
     * @param task task to add
     * @return true if the same task was already scheduled and has been replaced
     */
    public boolean addTask(Task task) {
        assertTaskNotNull(task);
        boolean found = false;
        synchronized (mTaskLock) {
            // While blocked, returns false without adding.
            if (mBlocked) {
                return found;
            }
            // A task that is already scheduled is removed and appended again, so it moves to the
            // end of the order and gets onRemovedFrom before onAddedTo.
            found = mRegularTasks.contains(task);
            if (found && removeRegularTask(task, true)) {
                mCleanUpdate = false;
            }
        }
        synchronized (mTaskLock) {
            mRegularTasks.add(task);
        }
        // Also added to the running snapshot, so it is updated later in the current update.
        if (mUpdating) {
            mUpdatingTasks.add(task);
        }
        onTaskAdded(task);
        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return found;
    }

    /**
     * Regular task addition with a group name.
     * @param taskName the group name
     * @param task the task to add
     * @see #addTask(Task)
     */
    public boolean addTask(Object taskName, Task task) {
        boolean found = addTask(task);
        if (taskName != null) {
            addNamedTask(taskName, task);
        }
        return found;
    }

    /**
     * Delayed task addition. The provided task will be updated periodically.
     * @param task task to add
     * @param delay the value that will be used as the delay before the first update of the
     *            task and as the interval between consecutive updates.
     */
    public boolean addDelayedTask(Task task, long delay) {
        return addDelayedTask(task, delay, delay);
    }

    /**
     * Delayed task addition with a group name.
     * @param taskName the group name
     * @param task the task to add
     * @param delay see {@link #addDelayedTask(Task,long)}
     * @see #addDelayedTask(Task,long)
     */
    public boolean addDelayedTask(Object taskName, Task task, long delay) {
        boolean exists = addDelayedTask(task, delay);
        if (taskName != null) {
            addNamedTask(taskName, task);
        }
        return exists;
    }


    /**
     * Delayed task addition with a custom delay for the first update.
     * @param task task to add
     * @param timeStamp the delay before the first update
     * @param delay the following time stamps of the task will be made by adding this +
     *            the previous time stamp.
     */
    public boolean addDelayedTask(Task task, long timeStamp, long delay) {
        assertTaskNotNull(task);
        boolean exists = false;
        synchronized (mTaskLock) {
            // While blocked, returns false without adding.
            if (mBlocked) {
                return false;
            }
            // Re-adding replaces the old schedule; timing restarts from now.
            if (mDelayedTasks.containsKey(task)) {
                removeDelayedTask(task, true);
                exists = true;
            }
            // Started under mTaskLock so pause() and resume() cannot run while the task is
            // recorded and posted.
            obtainHandlerTask().start(task, timeStamp, delay);
        }
        onDelayedTaskAdded(task);
        if (task instanceof ExtendedTask) {
            ((ExtendedTask) task).onAddedTo(this);
        }
        return exists;
    }

    /**
     * Delayed task addition with group name and a custom delay for the first update.
     * @param taskName the group name
     * @param task the task to add
     * @param timeStamp the delay before the first update
     * @param delay see {@link #addDelayedTask(Task,long,long)}
     * @see #addDelayedTask(Task,long,long)
     */
    public boolean addDelayedTask(Object taskName, Task task, long timeStamp, long delay) {
        boolean exists = addDelayedTask(task, timeStamp, delay);
        addNamedTask(taskName, task);
        return exists;
    }

    /**
     * Removes a task from regular task list or delayed task map.
     * @param task the task to remove
     * @return true if the task was found
     */
    public boolean removeTask(Task task) {
        return removeTask(task, true);
    }

    /**
     * Used internally to avoid removing named tasks.
     */
    protected boolean removeTask(Task task, boolean removeNamed) {
        // Delayed tasks are tried first; a task found there is not also looked for among regular
        // tasks.
        if (removeDelayedTask(task, removeNamed)) {
            return true;
        }
        boolean removed = removeRegularTask(task, removeNamed);
        if (removed) {
            // Tells a running update to check each following snapshot entry.
            mCleanUpdate = false;
        }
        return removed;
    }

    protected boolean removeDelayedTask(Task task, boolean removeNamed) {
        HandlerTask timer;
        synchronized (mTaskLock) {
            // Taking the entry out of the map under the lock means only one caller gets the
            // HandlerTask and runs the removal callbacks.
            timer = mDelayedTasks.remove(task);
        }
        if (timer != null) {
            timer.remove();
            taskRemoved(task);
            if (removeNamed) {
                removeTaskFromNamed(task);
            }
            onDelayedTaskRemoved(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
        } else {
            return false;
        }
        return true;
    }

    protected boolean removeRegularTask(Task task, boolean removeNamed) {
        boolean removed;
        synchronized (mTaskLock) {
            removed = mRegularTasks.remove(task);
        }
        if (removed) {
            taskRemoved(task);
            if (removeNamed) {
                removeTaskFromNamed(task);
            }
            onTaskRemoved(task);
            if (task instanceof ExtendedTask) {
                ((ExtendedTask) task).onRemovedFrom(this);
            }
        }
        return removed;
    }

    /**
     * Containers go back to the pool on removal, with the runnable cleared.
     */
    private void taskRemoved(Task task) {
        if (task instanceof RunnableContainer) {
            ((RunnableContainer) task).reset();
            recycleRunnableContainer((RunnableContainer) task);
        }
    }

    /**
     * Removes all tasks that have a name matching on the given task name.
     * @return true if a task was removed
     */
    public boolean removeTasks(Object taskName) {
        return removeNamedTasks(taskName);
    }

    /**
     * Regular task posting. The provided runnable will be wrapped inside
     * a task and the wrapper task will be returned.
     * @param runnable the runnable to post
     * @return a task containing the provided runnable
     */
    public Task postTask(Runnable runnable) {
        Task task = obtainRunnableContainer(runnable);
        addTask(task);
        return task;
    }

    /**
     * Regular task posting with task name. See {@link #postTask(Runnable)}
     * @param taskName the task name
     * @param runnable the runnable to post
     */
    public Task postTask(Object taskName, Runnable runnable) {
        Task task = obtainRunnableContainer(runnable);
        addTask(taskName, task);
        return task;
    }

    /**
     * Delayed task posting. The provided runnable will be wrapped inside
     * a task and the wrapper task will be returned. The runnable will be posted
     * and executed after the provided delay.
     * @param runnable the runnable to post
     * @param timeStamp the delay after which the runnable will be executed
     * @return a task containing the provided runnable
     */
    public Task postDelayedTask(Runnable runnable, long timeStamp) {
        // The delay is also the interval, but the container returns false, so the runnable runs
        // once.
        Task task = obtainRunnableContainer(runnable);
        addDelayedTask(task, timeStamp);
        return task;
    }

    /**
     * Delayed task posting with a task name. See {@link #postDelayedTask(Runnable, long)}
     * @param taskName the task name
     * @param runnable the runnable to post
     * @param delay the delay of the task
     */
    public Task postDelayedTask(Object taskName, Runnable runnable, long delay) {
        Task task = obtainRunnableContainer(runnable);
        addDelayedTask(taskName, task, delay);
        return task;
    }

    /**
     * Looks for a wrapped runnable matching the specified one in both regular and delayed tasks and
     * remove it.
     */
    public boolean removeTask(Runnable runnable) {
        // Matches by identity and removes only the first container wrapping the runnable,
        // searching regular tasks before delayed ones.
        synchronized (mTaskLock) {
            for (int i = 0, count = mRegularTasks.size(); i < count; i++) {
                Task task = mRegularTasks.get(i);
                if (task instanceof RunnableContainer) {
                    if (((RunnableContainer) task).mRunnable == runnable) {
                        return removeRegularTask(task, true);
                    }
                }
            }
            for (Task task : mDelayedTasks.keySet()) {
                if (task instanceof RunnableContainer) {
                    if (((RunnableContainer) task).mRunnable == runnable) {
                        return removeDelayedTask(task, true);
                    }
                }
            }
        }
        return false;
    }


    /**
     * Removes all non-periodic tasks and periodic.
     */
    public void clearTasks() {
        // Works on a copy so the removals don't disturb the iteration.
        List<Task> tasks = getAllTasks();
        for (int i = 0, count = tasks.size(); i < count; i++) {
            removeTask(tasks.get(i));
        }
    }

    /**
     * Check if a task is scheduled.
     * @param task the task to look for
     * @return true if it exists among periodic or non-periodic tasks
     */
    public boolean hasTask(Task task) {
        synchronized (mTaskLock) {
            return mDelayedTasks.containsKey(task) || mRegularTasks.contains(task);
        }
    }

    /**
     * Check if any tasks with the given group exists.
     */
    public boolean hasTasks(Object taskName) {
        List<Task> tasks;
        synchronized (mTaskLock) {
            tasks = mNamedTasks.get(taskName);
        }
        return tasks != null && !tasks.isEmpty();
    }

    /**
     * Returns one of the tasks matching the given task name.
     */
    public Task getTask(Object taskName) {
        if (taskName != null) {
            List<Task> tasks;
            synchronized (mTaskLock) {
                tasks = mNamedTasks.get(taskName);
            }
            return tasks != null && !tasks.isEmpty() ? tasks.get(0) : null;
        }
        return null;
    }

    /**
     * Returns the name that had task been added to the scheduler with (if it was).
     */
    public Object getTaskName(Task task) {
        return mTaskToName.get(task);
    }

    /**
     * Check if any non-periodic tasks exists.
     */
    public boolean hasRegularTasks() {
        synchronized (mTaskLock) {
            return !mRegularTasks.isEmpty();
        }
    }

    /**
     * Check if any periodic tasks exists.
     */
    public boolean hasDelayedTasks() {
        synchronized (mTaskLock) {
            return !mDelayedTasks.isEmpty();
        }
    }

    /**
     * Check if any periodic or non-periodic tasks exist.
     */
    public boolean hasTasks() {
        synchronized (mTaskLock) {
            // The lock is reentrant, so the nested calls that take it again do not block.
            return hasRegularTasks() || hasDelayedTasks();
        }
    }

    /**
     * Blocks new tasks from being able to be added.
     */
    public void block() {
        synchronized (mTaskLock) {
            mBlocked = true;
        }
    }

    /**
     * Unblocks new tasks from being able to be added.
     */
    public void unblock() {
        synchronized (mTaskLock) {
            mBlocked = false;
        }
    }

    /**
     * Check if addition of new tasks is blocked or not.
     * @see #block()
     */
    public boolean isBlocked() {
        synchronized (mTaskLock) {
            return mBlocked;
        }
    }

    /**
     * Pauses all delayed updates.
     */
    public void pause() {
        // Both pause() and update() check mUpdatesPaused, so regular updates stop too, not only
        // delayed ones. This is separate from pauseTime(), which only freezes the clock.
        synchronized (mTaskLock) {
            if (!mUpdatesPaused) {
                mUpdatesPaused = true;
                for (HandlerTask task : mDelayedTasks.values()) {
                    task.pause();
                }
            }
        }
    }

    /**
     * Resumes updates.
     */
    public void resume() {
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                mUpdatesPaused = false;
                for (HandlerTask task : mDelayedTasks.values()) {
                    task.resume();
                }
            }
        }
    }

    /**
     * Check if updates are paused or not.
     * @see #pause()
     */
    public boolean isPaused() {
        synchronized (mTaskLock) {
            return mUpdatesPaused;
        }
    }

    public void setDelayHandler(DelayHandler delayHandler) {
        synchronized (mDelayHandlerLock) {
            mDelayHandler = delayHandler;
        }
    }

    /**
     * Update a task using the scheduler update timestamp.
     */
    public boolean updateTask(Task task) {
        return updateTask(task, getTime());
    }

    /**
     * Update a task using a custom timestamp.
     */
    public boolean updateTask(Task task, long time) {
        boolean keep = task.onUpdate(time);
        if (!keep) {
            // Only the regular list is searched. mCleanUpdate is cleared so a running update
            // checks the later entries.
            removeRegularTask(task, true);
            mCleanUpdate = false;
        }
        return keep;
    }

    /**
     * Update all regular tasks using the scheduler update timestamp. Note that ONLY regular
     * tasks will be updated, not delay tasks.
     */
    public void update() {
        update(getTime());
    }

    /**
     * Update all regular tasks using a custom timestamp.
     */
    public void update(long time) {
        // Tasks are copied into mUpdatingTasks under the lock and then run outside it. This lets
        // onUpdate add or remove tasks without touching the list being iterated.
        synchronized (mTaskLock) {
            if (mUpdatesPaused) {
                return;
            }
            for (int i = 0, count = mRegularTasks.size(); i < count; i++) {
                mUpdatingTasks.add(mRegularTasks.get(i));
            }
        }
        // This is the time every task receives in this pass and what getLastUpdateTime() returns.
        mLastUpdateTime = time;
        mUpdating = true;
        mCleanUpdate = true;
        // The bound is re-read on every pass because addTask appends to mUpdatingTasks while
        // mUpdating is set, so a task added from inside onUpdate still runs in this same update.
        for (int i = 0; i < mUpdatingTasks.size(); i++) {
            Task task = mUpdatingTasks.get(i);
            // While mCleanUpdate holds, nothing has been removed since the snapshot was taken, so
            // the lookup is skipped. Once a removal clears it, each remaining snapshot entry is
            // checked so that a task removed earlier in this pass is not updated.
            if (!mCleanUpdate && wasTaskRemoved(task, i)) {
                continue;
            }
            if (!task.onUpdate(time)) {
                removeRegularTask(task, true);
            }
        }
        mCleanUpdate = false;
        mUpdating = false;
        mUpdatingTasks.clear();
    }

    /**
     * Checks the positions around the given index first, then the whole list.
     */
    private boolean wasTaskRemoved(Task task, int index) {
        // A removal before the current position shifts later entries down by one, so the task is
        // looked for at index and index - 1 before falling back to a full scan. Example: with
        // snapshot [A, B, C], A is removed while updating. At index 1, B is now at position 0 of
        // [B, C] and is found by the second check.
        synchronized (mTaskLock) {
            int size = mRegularTasks.size();
            // An empty list means every snapshot entry has been removed.
            if (size <= 0) {
                return true;
            }
            // After several removals the index can run past the end. Clamping keeps get() in
            // range, and the contains() scan still decides.
            if (index > size - 1) {
                index = size - 1;
            }
            int check = index > 0 ? index - 1 : 0;
            return mRegularTasks.get(index) != task && mRegularTasks.get(check) != task
                && !mRegularTasks.contains(task);
        }
    }

    /**
     * Gets the (paused) scheduled time.
     */
    public long getTime() {
        // Scheduler time is uptime minus all time spent with the clock paused, and it stays frozen
        // at the pause instant while paused. Example: uptime 10000 with 2000 paused in total gives
        // 8000.
        return (mPauseTime == NOT_PAUSED) ?
                getRealTime() - mTotalPauseDuration :
                mPauseTime - mTotalPauseDuration;
    }

    /**
     * Gets the (non-paused) real time.
     */
    public long getRealTime() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Returns the time of the last update.
     */
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Affects only the scheduler time. Intended for time warping.
     */
    public void setTime(long time) {
        // Leaves the clock paused at the requested value. With uptime 5000, setTime(1000) stores
        // 4000 and 5000, so getTime() returns 1000 until resumeTime(); it then counts forward from
        // 1000.
        long realTime = getRealTime();
        mTotalPauseDuration = realTime - time;
        mPauseTime = realTime;
    }

    /**
     * Pauses the scheduler time.
     */
    public void pauseTime() {
        if (mPauseTime == NOT_PAUSED) {
            mPauseTime = getRealTime();
        }
    }

    /**
     * Resumes the scheduler time.
     */
    public void resumeTime() {
        if (mPauseTime != NOT_PAUSED) {
            // The length of this pause is added to the total, so getTime() continues from where it
            // froze instead of jumping ahead.
            mTotalPauseDuration += getRealTime() - mPauseTime;
            mPauseTime = NOT_PAUSED;
        }
    }

    protected void addNamedTask(Object taskName, Task task) {
        assertTaskNotNull(task);
        synchronized (mTaskLock) {
            List<Task> tasks = mNamedTasks.get(taskName);
            if (tasks != null) {
                tasks.add(task);
            } else {
                tasks = new ArrayList<>();
                tasks.add(task);
                mNamedTasks.put(taskName, tasks);
            }
            mTaskToName.put(task, taskName);
        }
    }

    protected boolean removeNamedTasks(Object taskName) {
        boolean removed = false;
        if (taskName != null) {
            List<Task> tasks;
            synchronized (mTaskLock) {
                tasks = mNamedTasks.remove(taskName);
            }
            if (tasks != null) {
                for (int i = 0, count = tasks.size(); i < count; i++) {
                    Task task = tasks.get(i);
                    mTaskToName.remove(task);
                    // removeNamed is false because this task's name entries were already removed
                    // above.
                    removed |= removeTask(task, false);
                }
            }
        } else {
            // A null name removes every task that was added without a name.
            List<Task> tasks = getAllTasks();
            for (int i = 0, count = tasks.size(); i < count; i++) {
                Task task = tasks.get(i);
                if (!mTaskToName.containsKey(task)) {
                    removed |= removeTask(task, false);
                }
            }
        }
        return removed;
    }

    protected void removeTaskFromNamed(Task task) {
        synchronized (mTaskLock) {
            // Skips the lookup when no task has a name.
            if (!mTaskToName.isEmpty()) {
                Object name = mTaskToName.remove(task);
                if (name != null) {
                    List<Task> tasks = mNamedTasks.get(name);
                    tasks.remove(task);
                    if (tasks.isEmpty()) {
                        mNamedTasks.remove(name);
                    }
                }
            }
        }
    }

    /**
     * Gets a list containing all non-periodic tasks.
     * Removing tasks from the list will NOT remove them from the scheduler and vice versa.
     */
    public List<Task> getRegularTasks() {
        List<Task> tasks;
        synchronized (mTaskLock) {
            tasks = new ArrayList<>(mRegularTasks.size());
        }
        synchronized (mTaskLock) {
            for (Task task : mRegularTasks) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Gets a list containing all periodic tasks.
     * Removing tasks from the list will NOT remove them from the scheduler and vice versa.
     */
    public List<Task> getDelayedTasks() {
        List<Task> tasks;
        synchronized (mTaskLock) {
            tasks = new ArrayList<>(mDelayedTasks.size());
        }
        synchronized (mTaskLock) {
            for (Task task : mDelayedTasks.keySet()) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    public List<Task> getTasks(Object taskName) {
        if (taskName != null) {
            List<Task> tasks;
            synchronized (mTaskLock) {
                tasks = mNamedTasks.get(taskName);
            }
            return tasks != null ? new ArrayList<>(tasks) : new ArrayList<Task>();
        }
        return null;
    }


    /**
     * Gets a list containing all periodic and non-periodic tasks.
     * Removing tasks from the list will NOT remove them from the scheduler and vice versa.
     */
    public List<Task> getAllTasks() {
        List<Task> tasks;
        synchronized (mTaskLock) {
            tasks = new ArrayList<>(mDelayedTasks.size() + mRegularTasks.size());
        }
        synchronized (mTaskLock) {
            for (Task task : mDelayedTasks.keySet()) {
                tasks.add(task);
            }
            for (Task task : mRegularTasks) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Returns a string containing all scheduled tasks.
     */
    public String tasksToString() {
        StringBuilder builder = new StringBuilder(128);
        synchronized (mTaskLock) {
            if (!mRegularTasks.isEmpty()) {
                builder.append("Scheduler running tasks:\n");
                for (Task task : mRegularTasks) {
                    builder.append("    ").append(taskToString(task)).append("\n");
                }
                builder.append("\n");
            }
            if (!mDelayedTasks.isEmpty()) {
                builder.append("Scheduler periodic tasks:\n");
                for (Task task : mDelayedTasks.keySet()) {
                    builder.append("    ").append(taskToString(task)).append("\n");
                }
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    private String taskToString(Task task) {
        return task instanceof RunnableContainer
                ? ((RunnableContainer) task).mRunnable.toString()
                : task.toString();
    }

    public void setDebugTaskOrigins(boolean debug) {
        mDebugTaskOrigins = debug;
        synchronized (mTaskLock) {
            mTaskOriginsDebugList = null;
        }
    }

    public Throwable getTaskOriginDebug(Task task) {
        throw new RuntimeException(
                "Task origins tracing must be enabled. Use Scheduler.setDebugTaskOrigins()");
    }

    /**
     * Drives one delayed task through the DelayHandler using two clocks. mSchedulerNext is in
     * scheduler time and is passed to onUpdate. mHandlerNext is in uptime and is used for posting.
     * Both advance by mDelay per run, so pausing the scheduler clock changes the time the task
     * sees but not when it fires.
     */
    private class HandlerTask implements Runnable {

        /**
         * The time set to the delayed task, advances on each execution during update
         */
        private long mSchedulerNext;

        /**
         * The time scheduled by the handler, advances on each execution before
         * scheduler update.
         */
        private long mHandlerNext;

        /**
         * Set true when update is paused
         */
        private boolean mPaused;
        private boolean mExecuting;
        private boolean mRemoved;
        private long mDelay;
        private Task mTask;

        /**
         * Sets the task, adds the HandlerTask to the delayed tasks map and posts it.
         */
        public HandlerTask start(Task task, long timeStamp, long delay) {
            long currentTime = getRealTime();
            synchronized (mTaskLock) {
                // The map entry is made before posting, so a removal, even one racing with the
                // first run, can find this HandlerTask.
                mDelayedTasks.put(task, this);
            }
            // Example: with uptime 1000, scheduler time 800, timeStamp 100 and delay 50, the task
            // is posted for 1100 and first sees 900. The next run is posted for 1150 and sees 950.
            mSchedulerNext = getTime() + timeStamp;
            mDelay = delay;
            synchronized (this) {
                mTask = task;
                mHandlerNext = currentTime + timeStamp;
                // While the scheduler is paused the task is not posted; resume() posts it.
                mPaused = mUpdatesPaused;
                if (!mPaused) {
                    synchronized (mDelayHandlerLock) {
                        mDelayHandler.postRunnable(this, mHandlerNext);
                    }
                }
            }
            return this;
        }

        /**
         * Clears the flags and task so the pooled object starts fresh. mDelay and both times are
         * set again by start().
         */
        protected void recycle() {
            synchronized (this) {
                mExecuting = false;
                mTask = null;
                mPaused = false;
                mRemoved = false;
            }
            recycleHandlerTask(this);
        }

        @Override
        public void run() {
            Task task;
            synchronized (this) {
                // mExecuting tells remove() not to recycle this object while onUpdate is running;
                // that recycle is then done at the end of this method.
                mExecuting = true;
                // A paused HandlerTask may still be run if its post was already dispatched. It
                // then does nothing, and if it was also removed, this is where it goes back to the
                // pool.
                if (mPaused) {
                    if (mRemoved) {
                        recycle();
                    }
                    return;
                }
                task = mTask;
                // A null task means the object was recycled after this run was posted.
                if (task == null) {
                    return;
                }
            }

            onDelayedTaskUpdated(task);

            // Runs without holding this object's lock, so onUpdate may remove or re-add tasks,
            // including its own.
            boolean keep = task.onUpdate(mSchedulerNext);
            if (keep) {
                mSchedulerNext += mDelay;
                synchronized (this) {
                    mHandlerNext += mDelay;
                    // If pause() ran during onUpdate, the runnable is not posted again; resume()
                    // reposts it.
                    if (mPaused) {
                        if (mRemoved) {
                            recycle();
                        }
                    } else {
                        synchronized (mDelayHandlerLock) {
                            mDelayHandler.postRunnable(this, mHandlerNext);
                        }
                    }
                }
                // A remove() during onUpdate only marks mRemoved because mExecuting is set; the
                // recycle it skipped happens here.
                synchronized (this) {
                    if (mRemoved) {
                        recycle();
                    } else {
                        mExecuting = false;
                    }
                }
            } else {
                // Locks are taken as mTaskLock then this object. removeDelayedTask calls remove(),
                // which sees mExecuting and leaves recycling to the following line. If the task
                // was already removed during onUpdate, it is not removed again.
                synchronized (mTaskLock) {
                    synchronized (this) {
                        if (!mRemoved) {
                            removeDelayedTask(task, true);
                            recycle();
                        }
                    }
                }
            }
        }

        public void pause() {
            synchronized (this) {
                if (!mPaused) {
                    mPaused = true;
                    synchronized (mDelayHandlerLock) {
                        mDelayHandler.removeRunnable(this);
                    }
                }
            }
        }

        public void resume() {
            synchronized (this) {
                if (mPaused && !mRemoved) {
                    mPaused = false;
                    long time = getRealTime();
                    // An overdue post time is moved up to now, and the following runs are spaced
                    // mDelay from that point. mSchedulerNext is left unchanged.
                    if (time > mHandlerNext) {
                        mHandlerNext = time;
                    }
                    synchronized (mDelayHandlerLock) {
                        mDelayHandler.postRunnable(this, mHandlerNext);
                    }
                }
            }
        }

        public void remove() {
            synchronized (this) {
                if (mRemoved) {
                    return;
                }
                mRemoved = true;
                // pause() takes the pending post off the DelayHandler, so no further run is
                // started.
                pause();
                // While run() is inside onUpdate the object must not be reused; run() recycles it
                // when it finishes.
                if (!mExecuting) {
                    recycle();
                }
            }
        }
    }

    private static class RunnableContainer implements Task {
        private Runnable mRunnable;

        public RunnableContainer set(Runnable runnable) {
            mRunnable = runnable;
            return this;
        }

        protected void reset() {
            mRunnable = null;
        }

        @Override
        public boolean onUpdate(long time) {
            if (mRunnable != null) {
                mRunnable.run();
            }
            // Always false, so a wrapped runnable runs once. Its removal resets the container and
            // returns it to the pool, so the task object returned by postTask can later wrap
            // another runnable.
            return false;
        }
    }

    protected final HandlerTask obtainHandlerTask() {
        synchronized (mHandlerTaskPool) {
            // The last entry is handed out, so taking it does not shift the list.
            return mHandlerTaskPool.isEmpty() ?
                    new HandlerTask() : mHandlerTaskPool.remove(mHandlerTaskPool.size() - 1);
        }
    }

    protected final void recycleHandlerTask(HandlerTask task) {
        synchronized (mHandlerTaskPool) {
            mHandlerTaskPool.add(task);
        }
    }

    protected final RunnableContainer obtainRunnableContainer(Runnable forRunnable) {
        synchronized (mRunnableContainerPool) {
            return mRunnableContainerPool.isEmpty()
                    ? new RunnableContainer().set(forRunnable)
                    : mRunnableContainerPool.remove(mRunnableContainerPool.size() - 1)
                    .set(forRunnable);
        }
    }

    protected final void recycleRunnableContainer(RunnableContainer container) {
        synchronized (mRunnableContainerPool) {
            mRunnableContainerPool.add(container);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Callback methods. Override to get notified
    ///////////////////////////////////////////////////////////////////////////////////////

    protected void onTaskAdded(Task task) {
    }

    protected void onTaskRemoved(Task task) {
    }

    protected void onDelayedTaskAdded(Task task) {
    }

    protected void onDelayedTaskRemoved(Task task) {
    }

    protected void onDelayedTaskUpdated(Task task) {
    }

    private void assertTaskNotNull(Task task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
    }

    public static class TaskSet {
        private List<Task> mTasks = new ArrayList<>();

        public int addTask(Task t) {
            mTasks.add(t);
            // Returns the index at which the task was added.
            return mTasks.size() - 1;
        }

        /**
         * Every task is updated on each call; the result is true if at least one of them returned
         * true.
         */
        public boolean onUpdate(long time) {
            boolean updated = false;
            for (int i = 0, count = mTasks.size(); i < count; i++) {
                updated |= mTasks.get(i).onUpdate(time);
            }
            return updated;
        }
    }

}
