/*
 * Runs NovoTask instances and hands their results to a TaskManagerCallbacks on the main thread,
 * holding finished results until a receiver is set and not paused. One manager is kept per tag
 * inside a RetainerFragment, so a recreated activity or fragment obtains the same instance and
 * re-registers its callbacks to collect results that arrived meanwhile. Every request is posted to
 * a main-looper Handler, so starting, finishing, pausing and setting callbacks run in posting
 * order on one thread. A manager created for a fragment also watches the back stack and removes
 * its retainer once no fragment reports its tag.
 */
package com.welviro.sdk.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welviro.sdk.base.RetainerCallbacksAdapter;
import com.welviro.sdk.base.RetainerFragment;
import com.welviro.sdk.util.Completion;

import java.util.ArrayList;
import java.util.List;

public class TaskManager extends RetainerCallbacksAdapter {

    /**
     * Callbacks for tasks completion
     */
    public interface TaskManagerCallbacks {
        /**
         * Called on the main thread with the id given to startTask or sendCallback; ids are chosen
         * by the caller and are not checked for duplicates.
         */
        void onTaskFinished(int taskId, NovoTaskResult result);
    }

    /**
     * Implement this on a Fragment to let the task manager find out whether any fragment still uses it
     * and therefore when the task manager retainer fragment needs to be removed
     */
    public interface TaskManagerTagSource {
        /**
         * Compared with the manager's tag on every back stack change; a match keeps the retainer
         * fragment alive.
         */
        String getTaskManagerTag();
    }

    /**
     * Links one started task to its id and acts as that task's completion listener, keeping the
     * result until notifyFinished delivers it.
     */
    private class TaskHolder implements NovoTask.OnTaskCompleteListener {
        public NovoTask task;
        public int taskId;
        public boolean finished;
        NovoTaskResult result;

        public TaskHolder(NovoTask task, int taskId) {
            this.task = task;
            this.taskId = taskId;
        }

        @Override
        public void onTaskComplete(NovoTask task, NovoTaskResult result) {
            this.result = result;
            post(new TaskFinishedRunnable(this));
        }
    }

    /**
     * Started tasks in start order, kept until their results are delivered; changed only on the
     * main looper, by posted runnables and by onRetainerDestroyed.
     */
    private final List<TaskHolder> taskHolders;
    private TaskManagerCallbacks callbacks;
    private Handler handler;
    private Context context;
    private RetainerFragment retainer;
    private boolean paused;
    private OrphanFragmentRemover fragmentWatcher;
    private final String tag;

    /**
     * This variant never installs the back stack watcher, so the retainer is not removed by orphan
     * checks.
     */
    public static TaskManager findOrCreate(String tag, FragmentActivity activity) {
        return obtainManager(tag, activity.getApplicationContext(), activity.getSupportFragmentManager(), false);
    }

    /**
     * Turns on orphan removal; the fragment must be attached, since its activity supplies the
     * application context.
     */
    public static TaskManager findOrCreate(String tag, Fragment fragment) {
        return obtainManager(tag, fragment.getActivity().getApplicationContext(), fragment.getFragmentManager(), true);
    }

    /**
     * Reuses the retained manager when present; only the first call for a tag creates one, so the
     * context and removeOrphan flag of later calls are ignored.
     */
    private static TaskManager obtainManager(String tag, Context context, FragmentManager fragmentManager, boolean removeOrphan) {
        RetainerFragment retainer = RetainerFragment.getOrCreate(tag, fragmentManager);
        TaskManager manager = (TaskManager)retainer.getRetained();
        if(manager == null) {
            manager = new TaskManager(retainer, tag, context, removeOrphan);
            retainer.setRetained(manager);
        }
        return manager;
    }

    private TaskManager(RetainerFragment retainer, String tag, Context context, boolean removeOrphan) {
        this.retainer = retainer;
        this.tag = tag;
        this.context = context;
        taskHolders = new ArrayList<TaskHolder>();
        // Bound to the main looper, so posted work and callbacks run on the UI thread regardless
        // of the calling thread.
        handler = new Handler(Looper.getMainLooper());
        paused = false;
        if(removeOrphan) {
            fragmentWatcher = new OrphanFragmentRemover();
        }
    }

    /**
     * Registered in onRetainerAttached; after each back stack change it checks whether any
     * fragment still reports this tag and, if none, unregisters itself and removes the retainer
     * fragment.
     */
    private class OrphanFragmentRemover implements FragmentManager.OnBackStackChangedListener {
        @Override
        public void onBackStackChanged() {
            if(retainer == null) {
                return;
            }
            // Check for fragment still using this task manager
            boolean exists = false;
            FragmentManager fragmentManager = retainer.getFragmentManager();
            for(Fragment frag : fragmentManager.getFragments()) {
                if(frag instanceof TaskManagerTagSource) {
                    TaskManagerTagSource tagSource = (TaskManagerTagSource)frag;
                    String tag = tagSource.getTaskManagerTag();
                    if(TaskManager.this.tag.equals(tag)) {
                        exists = true;
                        break;
                    }
                }
            }
            if(!exists) {
                // No other fragment exists, find and delete the retainer
                fragmentManager = retainer.getFragmentManager();
                if(fragmentWatcher != null) {
                    fragmentManager.removeOnBackStackChangedListener(fragmentWatcher);
                }
                Fragment fragment = fragmentManager.findFragmentByTag(TaskManager.this.tag);
                if(fragment != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(fragment);
                    // Allowing state loss lets the removal go through even after the activity has
                    // saved its state.
                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Searches only tasks whose results have not been delivered yet; a delivered task or an
     * unknown id yields null, and the error argument is always null.
     */
    private class FindTaskRunnable implements Runnable {
        private int taskId;
        private Completion<NovoTask,Throwable> completion;

        public FindTaskRunnable(int taskId, Completion<NovoTask,Throwable> completion) {
            this.taskId = taskId;
            this.completion = completion;
        }

        @Override
        public void run() {
            NovoTask task = null;
            for(TaskHolder holder : taskHolders) {
                if(holder.taskId == taskId) {
                    task = holder.task;
                    break;
                }
            }
            completion.onComplete(task, null);
        }
    }

    /**
     * Posted, so the callbacks take effect after already queued work; a non-null value immediately
     * flushes any finished results.
     */
    public void initManagerCallbacks(TaskManagerCallbacks callbacks) {
        post(new SetCallbacksRunnable(callbacks));
    }

    public void clearManagerCallbacks() {
        post(new SetCallbacksRunnable(null));
    }

    /**
     * A null task is ignored; otherwise the holder is listed and the task executed on the main
     * looper.
     */
    public void startTask(NovoTask task, int taskId) {
        if(task == null) {
            return;
        }
        TaskHolder holder = new TaskHolder(task, taskId);
        post(new StartTaskRunnable(holder));
    }

    public void pauseTasks() {
        post(new PauseResumeRunnable(false));
    }

    public void resumeTasks() {
        post(new PauseResumeRunnable(true));
    }

    /**
     * The completion runs later on the main looper, after every request posted before this one.
     */
    public void findPendingTask(int taskId, Completion<NovoTask,Throwable> completion) {
        post(new FindTaskRunnable(taskId, completion));
    }

    /**
     * Delivers straight to the current callbacks without a holder, so the result ignores pausing
     * and is dropped if no callbacks are set at that moment.
     */
    public void sendCallback(int taskId, Object result, Exception error) {
        NovoTaskResult taskResult = new NovoTaskResult(result, error, null);
        post(new SendCallbackRunnable(taskId, taskResult));
    }

    public void sendCallback(int taskId, Object result, Exception error, Object extraData) {
        NovoTaskResult taskResult = new NovoTaskResult(result, error, extraData);
        post(new SendCallbackRunnable(taskId, taskResult));
    }

    private class SendCallbackRunnable implements Runnable {
        private int taskId;
        private NovoTaskResult result;

        public SendCallbackRunnable(int taskId, NovoTaskResult result) {
            this.taskId = taskId;
            this.result = result;
        }

        @Override
        public void run() {
            if(callbacks != null) {
                callbacks.onTaskFinished(taskId, result);
            }
        }
    }

    private class SetCallbacksRunnable implements Runnable {
        private TaskManagerCallbacks callbacks;

        public SetCallbacksRunnable(TaskManagerCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            TaskManager.this.callbacks = callbacks;
            if(TaskManager.this.callbacks != null) {
                notifyFinished();
            }
        }
    }

    /**
     * The flag means resume: pauseTasks passes false and resumeTasks passes true, and run stores
     * the inverse into the manager's paused field.
     */
    private class PauseResumeRunnable implements Runnable {
        private boolean paused;

        public PauseResumeRunnable(boolean paused) {
            this.paused = paused;
        }

        @Override
        public void run() {
            TaskManager.this.paused = !paused;
            if(paused) {
                // Resuming delivers the results of tasks that finished while paused
                notifyFinished();
            }
        }
    }

    private class StartTaskRunnable implements Runnable {
        private TaskHolder holder;

        public StartTaskRunnable(TaskHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            taskHolders.add(holder);
            // The holder is passed as listener, so the task's completion reaches
            // TaskFinishedRunnable.
            holder.task.execute(context, holder);
        }
    }

    private class TaskFinishedRunnable implements Runnable {
        private final TaskHolder holder;

        public TaskFinishedRunnable(TaskHolder holder) {
            this.holder = holder;
        }

        @Override
        public void run() {
            holder.finished = true;
            notifyFinished();
        }
    }

    /**
     * Does nothing while no callbacks are set or while paused; finished holders stay listed for
     * the next call, e.g. a task finishing while paused is reported when resumeTasks runs.
     * Deliveries follow start order, and each delivered holder is removed so no result is sent
     * twice.
     */
    private void notifyFinished() {
        if(callbacks == null || paused) {
            return;
        }
        // Copy the list to allow additions and deletes during list scan
        List<TaskHolder> copy = new ArrayList<TaskHolder>(taskHolders);
        List<TaskHolder> markedForDelete = new ArrayList<TaskHolder>();
        for(TaskHolder holder : copy) {
            if(holder.finished) {
                callbacks.onTaskFinished(holder.taskId, holder.result);
                markedForDelete.add(holder);
            }
        }
        if(markedForDelete.size() > 0) {
            taskHolders.removeAll(markedForDelete);
        }
    }

    /**
     * All queued work shares this one handler, so requests run in the order they were posted.
     */
    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void onRetainerAttached(RetainerFragment retainer, Context context) {
        super.onRetainerAttached(retainer, context);
        this.retainer = retainer;
        if(fragmentWatcher != null) {
            FragmentManager fragmentManager = retainer.getFragmentManager();
            fragmentManager.addOnBackStackChangedListener(fragmentWatcher);
        }
    }

    @Override
    public void onRetainerDestroyed(RetainerFragment fragment) {
        super.onRetainerDestroyed(fragment);
        // With callbacks dropped, nothing is delivered until a new receiver calls
        // initManagerCallbacks.
        callbacks = null;
        // Clear tasks so that cached results are not delivered to a caller that may no longer exist
        taskHolders.clear();
    }

    @Override
    public void onRetainerDetached(RetainerFragment fragment) {
        super.onRetainerDetached(fragment);
        if(fragmentWatcher != null) {
            FragmentManager fragmentManager = fragment.getFragmentManager();
            fragmentManager.removeOnBackStackChangedListener(fragmentWatcher);
        }
    }
}
