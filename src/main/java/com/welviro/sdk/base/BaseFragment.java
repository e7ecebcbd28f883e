/*
 * Base fragment that gives each instance its own TaskManager and keeps it across recreation. It
 * does this by saving the manager's tag in the instance state. It pauses and resumes that manager
 * with the fragment, and clears the manager's callbacks on destroy. It also keeps at most one
 * cancelable toast on screen and hides it when the fragment pauses.
 */
package com.welviro.sdk.base;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.LoadingDialog;

import java.util.UUID;

public class BaseFragment extends Fragment implements TaskManager.TaskManagerTagSource {

    private static final String
            PKEY_TASK_MANAGER_TAG="tm_tag";

    private TaskManager taskManager;
    private boolean destroyed;
    /**
     * Created on first use and restored in onCreate, so a recreated fragment looks up the same
     * TaskManager instead of starting a new one.
     */
    private String taskManagerTag;
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            taskManagerTag=savedInstanceState.getString(PKEY_TASK_MANAGER_TAG);
        }
        destroyed=false;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The tag is saved only if it was created, so a fragment that never used a TaskManager
        // saves nothing.
        if(taskManagerTag!=null){
            outBundle.putString(PKEY_TASK_MANAGER_TAG,taskManagerTag);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(taskManager!=null)taskManager.pauseTasks();
        // Only toasts shown as cancelable are tracked here, so those are the only ones hidden on
        // pause.
        if(toast!=null){
            toast.cancel();
            toast=null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(taskManager!=null)taskManager.resumeTasks();
    }

    @Override
    public void onDestroy() {
        destroyed=true;
        //detach task manager callbacks
        if(taskManager!=null)taskManager.clearManagerCallbacks();
        super.onDestroy();
    }

    protected void showToastResource(@StringRes int messageId){
        showToastResource(messageId,true);
    }

    /**
     * The previous tracked toast is cancelled first. A non-cancelable toast is never stored, so a
     * later call cannot cancel it.
     */
    protected void showToastResource(@StringRes int messageId,boolean cancelable){
        if(toast!=null){
            toast.cancel();
            toast=null;
        }
        Toast temp=Toast.makeText(getActivity(),messageId,Toast.LENGTH_SHORT);
        if(cancelable)toast=temp;
        temp.show();
    }

    protected void showToast(String message){
        showToast(message,true);
    }

    protected void showToast(String message,boolean cancelable){
        if(toast!=null){
            toast.cancel();
            toast=null;
        }
        Toast temp=Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT);
        if(cancelable)toast=temp;
        temp.show();

    }
    protected void showMessageDialog(int resId){
        if(!destroyed)
            LoadingDialog.showLoadingWithMessageId(getFragmentManager() ,resId);
    }
    protected void showLoadingDialog(){
        if(!destroyed)LoadingDialog.showLoading(getFragmentManager());
    }

    protected TaskManager getTaskManager() {
        if(taskManager==null) {
            taskManager=TaskManager.findOrCreate(getTaskManagerTag(),this);
        }
        return taskManager;
    }

    @Override
    public String getTaskManagerTag() {
        if(taskManagerTag==null){
            // The random UUID makes the tag unique per fragment instance, so two fragments of the
            // same class do not share a manager. An example is "ListFragment-TaskManager:"
            // followed by the UUID.
            taskManagerTag=String.format("%s-TaskManager:%s",getClass().getSimpleName(), UUID.randomUUID().toString());
        }
        return taskManagerTag;
    }


}
