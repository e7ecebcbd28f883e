package com.welviro.oetouch.ui.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.ui.MainActivity;
import com.welviro.oetouch.ui.ProductSearchPage;
import com.welviro.sdk.push.PushMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intents that bring MainActivity to the front with a request for it: a login prompt
 * (with its ship-tos or search info), or a push message. MainActivity reads them back with the
 * getters here.
 */
public final class ActivityNavigator {

    public enum LoginPrompt {
        SelectCustomer,
        SelectShipTo,
        PromptForLogout,
        RelogUser,
        AutoLogOut,
        AddOrderComment,
        SearchForProducts
    }

    private static final String EXTRA_LOGIN_PROMPT = "com.welviro.extra.login_prompt";
    /**
     * The key CustomerSearchActivity reads its ship-to list from.
     */
    public static final String EXTRA_SHIP_TOS = "cust_search.ship_addrs";
    private static final String EXTRA_SEARCH_INFO = "com.welviro.extra.search_info";
    private static final String EXTRA_PUSH_MESSAGE = "com.welviro.extra.push_message";

    private ActivityNavigator() {
    }

    /**
     * MainActivity is brought back on top of its task. A context that is not an activity (the
     * application, a service) starts it in a new task.
     */
    public static Intent createIntent(LoginPrompt prompt, Context context) {
        Intent intent = mainIntent(context);
        intent.putExtra(EXTRA_LOGIN_PROMPT, prompt.name());
        return intent;
    }

    @Nullable
    public static LoginPrompt getLoginPrompt(Intent intent) {
        String name = intent != null ? intent.getStringExtra(EXTRA_LOGIN_PROMPT) : null;
        return name != null ? LoginPrompt.valueOf(name) : null;
    }

    public static void putShipTos(Intent intent, List<Customer> shipTos) {
        intent.putParcelableArrayListExtra(EXTRA_SHIP_TOS, shipTos != null ? new ArrayList<>(shipTos) : new ArrayList<Customer>());
    }

    @Nullable
    public static ArrayList<Customer> getShipTos(Intent intent) {
        return intent.getParcelableArrayListExtra(EXTRA_SHIP_TOS);
    }

    public static void attachSearchInfo(Intent intent, ProductSearchPage.SearchInfo info) {
        intent.putExtra(EXTRA_SEARCH_INFO, info);
    }

    @Nullable
    public static ProductSearchPage.SearchInfo getSearchInfo(Intent intent) {
        return intent.getParcelableExtra(EXTRA_SEARCH_INFO);
    }

    /**
     * The intent a push notification opens.
     */
    public static Intent buildIntent(PushMessage message, Context context) {
        Intent intent = mainIntent(context);
        intent.putExtra(EXTRA_PUSH_MESSAGE, message);
        return intent;
    }

    @Nullable
    public static PushMessage getPushMessage(Intent intent) {
        return intent != null ? (PushMessage) intent.getParcelableExtra(EXTRA_PUSH_MESSAGE) : null;
    }

    /**
     * Removes the request, so a recreated MainActivity doesn't act on it twice.
     */
    public static void clearRequest(Intent intent) {
        intent.removeExtra(EXTRA_LOGIN_PROMPT);
        intent.removeExtra(EXTRA_PUSH_MESSAGE);
    }

    private static Intent mainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
