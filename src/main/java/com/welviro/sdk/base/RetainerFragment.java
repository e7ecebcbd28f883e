/*
 * Fragment with no UI that survives configuration changes. It holds one object across activity
 * recreation and passes on its own lifecycle steps to that object when the object implements
 * RetainerCallbacks. getOrCreate looks up the fragment by tag and adds a new one if none is found,
 * so the same tag returns the same retainer after recreation. Callbacks reach only the most recent
 * object given to setRetained.
 */
package com.welviro.sdk.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class RetainerFragment extends Fragment {

    private RetainerCallbacks callbacks;
    private Object retained;
    public static RetainerFragment getOrCreate(String tag, FragmentManager fm){
        RetainerFragment retainer=(RetainerFragment)fm.findFragmentByTag(tag);
        if(retainer==null){
            retainer = new RetainerFragment();
            // The new instance has no callbacks yet, so onAttach and onCreate report nothing
            // unless setRetained is called before the transaction runs.
            fm.beginTransaction().add(retainer,tag).commit();
        }
        return retainer;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callbacks!=null)callbacks.onRetainerAttached(this,context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the retained field and the callbacks stay in place
        // across configuration changes.
        setRetainInstance(true);
        if(callbacks!=null)callbacks.onRetainerCreated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(callbacks!=null)callbacks.onRetainerStarted(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(callbacks!=null)callbacks.onRetainerResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(callbacks!=null)callbacks.onRetainerPaused(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(callbacks!=null)callbacks.onRetainerStopped(this);
    }

    @Override
    public void onDestroy() {
        // The callback runs before super, so the listener sees the fragment while it is still in
        // its pre-destroy state.
        if(callbacks!=null)callbacks.onRetainerDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if(callbacks!=null)callbacks.onRetainerDetached(this);
        super.onDetach();
    }

    public Object getRetained() {
        return retained;
    }

    public void setRetained(Object retained) {
        this.retained = retained;
        // Setting a value that is not a RetainerCallbacks, including null, removes the previous
        // listener.
        if(retained instanceof RetainerCallbacks){
            callbacks=(RetainerCallbacks)retained;
        }else{
            callbacks=null;
        }
    }


    public interface RetainerCallbacks{

        void onRetainerAttached(RetainerFragment f, Context context);
        void onRetainerCreated(RetainerFragment f);
        void onRetainerStarted(RetainerFragment f);
        void onRetainerResumed(RetainerFragment f);
        void onRetainerPaused(RetainerFragment f);
        void onRetainerStopped(RetainerFragment f);
        void onRetainerDestroyed(RetainerFragment f);
        void onRetainerDetached(RetainerFragment f);

    }
}
