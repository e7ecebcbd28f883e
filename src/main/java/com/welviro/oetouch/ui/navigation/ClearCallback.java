package com.welviro.oetouch.ui.navigation;

import android.support.annotation.StringRes;

import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.sdk.tasks.NovoTask;

/**
 * The consent a page gives before it is left. NavigationController hands one to the current page's
 * onClearRequested and then reads the result: continue, cancel, or run a task first (the activity
 * runs it and then calls NavigationController.continueNavigation with this callback).
 * A page that answers nothing lets the navigation continue.
 */
public class ClearCallback {

    public enum Result {
        ContinueNavigation,
        CancelNavigation,
        RunTaskBeforeContinuing
    }

    /**
     * The step that is waiting for the page's consent.
     */
    public enum Action {
        PushFromHome,
        PushFromCurrent,
        DismissCurrent,
        DismissToHome
    }

    private final Action action;
    private final HomeItem item;
    private final BaseFragment page;
    private Result result = Result.ContinueNavigation;
    private NovoTask task;
    private boolean continueOnError;
    @StringRes private int errorTitleId = -1;
    @StringRes private int errorMessageId = -1;

    private ClearCallback(Action action, HomeItem item, BaseFragment page) {
        this.action = action;
        this.item = item;
        this.page = page;
    }

    /**
     * The page being left answers the callback; it is not kept in it.
     */
    public static ClearCallback forDismissCurrent(BaseFragment current) {
        return new ClearCallback(Action.DismissCurrent, null, null);
    }

    public static ClearCallback forDismissToHome(BaseFragment current) {
        return new ClearCallback(Action.DismissToHome, null, null);
    }

    /**
     * Opening a drawer or home item replaces everything above the root page, so it counts as a
     * push from home.
     */
    public static ClearCallback forOpenItem(BaseFragment current, HomeItem item) {
        return new ClearCallback(Action.PushFromHome, item, null);
    }

    public static ClearCallback forPushFromCurrent(BaseFragment current, BaseFragment next) {
        return new ClearCallback(Action.PushFromCurrent, null, next);
    }

    public static ClearCallback forPushFromHome(BaseFragment current, BaseFragment next) {
        return new ClearCallback(Action.PushFromHome, null, next);
    }

    public Result getResult() {
        return result;
    }

    public Action getAction() {
        return action;
    }

    /**
     * The item to open, or null when a page is pushed or dismissed.
     */
    public HomeItem getItem() {
        return item;
    }

    /**
     * The page to push, or null for items and dismissals.
     */
    public BaseFragment getPage() {
        return page;
    }

    public void proceed() {
        result = Result.ContinueNavigation;
    }

    public void cancel() {
        result = Result.CancelNavigation;
    }

    /**
     * Asks the activity to run the task before the navigation continues. When the task fails, the
     * error is shown with the given title and message (-1: none, the task's own error is shown),
     * and the navigation stops unless continueOnError is set.
     */
    public void submit(NovoTask task, boolean continueOnError, @StringRes int errorTitleId, @StringRes int errorMessageId) {
        this.task = task;
        this.continueOnError = continueOnError;
        this.errorTitleId = errorTitleId;
        this.errorMessageId = errorMessageId;
        result = Result.RunTaskBeforeContinuing;
    }

    public NovoTask getTask() {
        return task;
    }

    public boolean isContinueOnError() {
        return continueOnError;
    }

    @StringRes
    public int getErrorTitleId() {
        return errorTitleId;
    }

    @StringRes
    public int getErrorMessageId() {
        return errorMessageId;
    }
}
