/*
 * Passes lifecycle steps to the application and to a lazily created TaskManager. onCreate reports
 * onActivityStarted, onResume reports onActivityResumed, and onPause reports through the
 * application's onActivityDestroyed hook. The TaskManager is paused and resumed only if
 * getTaskManager has already been called.
 */
package com.welviro.sdk.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welviro.sdk.BaseNovoApplication;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.LoadingDialog;

/**
 * Base class for activities.
 * Reports lifecycle events to the application and pauses/resumes its TaskManager.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private TaskManager taskManager;
    /**
     * Set in onDestroy so the dialog helpers do nothing once the activity is going away.
     */
    private boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed=false;
        BaseNovoApplication.getInstance(this).onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseNovoApplication.getInstance(this).onActivityDestroyed(this);
        if(taskManager!=null)taskManager.pauseTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseNovoApplication.getInstance(this).onActivityResumed(this);
        if(taskManager!=null)taskManager.resumeTasks();
    }

    @Override
    protected void onDestroy() {
        destroyed=true;
        //detach task manager callbacks
        if(taskManager!=null)taskManager.clearManagerCallbacks();
        super.onDestroy();
    }

    public void showMessageDialog(int resId){
        if(!destroyed)
            LoadingDialog.showLoadingWithMessageId(getSupportFragmentManager(),resId);
    }
    public void showLoadingDialog(){
        if(!destroyed)LoadingDialog.showLoading(getSupportFragmentManager());
    }

    protected TaskManager getTaskManager() {
        if(taskManager==null) {
            // The tag depends only on the class name, so every instance of the same activity
            // class, including one recreated after rotation, finds the same TaskManager.
            taskManager=TaskManager.findOrCreate(getTaskManagerTag(), this);
        }
        return taskManager;
    }

    private String getTaskManagerTag(){
        return String.format("%s-TaskManager",getClass().getSimpleName());
    }
}
