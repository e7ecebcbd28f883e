/*
 * Builds the loaders and tasks behind the product-group screens, all addressed to
 * /commerce/groups. Loading, creating and adding items pass the current customer id from
 * UserSessionManager as the cn query parameter, read when each request is built. Adding items can
 * chain two calls in one task: it creates the group when it has no id yet, then posts the items to
 * that id. Server errors are handed to the task with setError, while a created group that comes
 * back without an id throws.
 */
package com.welviro.oetouch.managers;

import android.content.Context;
import android.support.v4.content.Loader;

import com.welviro.oetouch.analytics.AnalyticsTracker;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.ProductGroupItem;
import com.welviro.oetouch.model.User;
import com.welviro.sdk.rest.NovoObjectListLoader;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectListRequest;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The customer's saved product groups (lists of products to reorder): loading them, creating,
 * renaming and deleting groups, and adding products to a group.
 */
public class ProductGroupManager {

    /**
     * Characters the server does not accept in a group name.
     */
    private static final String BAD_NAME_CHARS = "/\\?%*:|\"<>";

    /**
     * What the user may change; null leaves groups unrestricted.
     */
    public static GroupViewOnlyStatus getViewOnlyStatus() {
        // With no signed-in user this gives null instead of failing.
        User user = UserSessionManager.getUser();
        return user != null ? user.getGroupViewOnlyStatus() : null;
    }

    public static boolean isBadGroupName(String name) {
        // Checks each character against the set: "Tools/Misc" stops at the slash and returns true,
        // an empty name returns false, and a null name throws.
        for (int i = 0; i < name.length(); i++) {
            if (BAD_NAME_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The current customer's groups; showAll includes the groups of the other customers the user
     * can see, ownOnly keeps only the user's own, and editableOnly leaves out view-only groups
     * (for picking a group to add to).
     */
    public static Loader<List<ProductGroup>> createGroupsLoader(Context context, boolean showAll, boolean ownOnly, final boolean editableOnly) {
        ObjectListRequest<ProductGroup, ProductGroup.ProductGroupList> request =
                ObjectListRequest.GET("/commerce/groups", ProductGroup.class, ProductGroup.ProductGroupList.class);
        // The flags go as the strings "true" or "false"; the customer id is read now, when the
        // loader is made, not each time it loads.
        request.addQueryParam("cn", UserSessionManager.getCustomerId());
        request.addQueryParam("showall", Boolean.toString(showAll));
        request.addQueryParam("own", Boolean.toString(ownOnly));
        return new NovoObjectListLoader<ProductGroup, ProductGroup.ProductGroupList>(context, request) {
            @Override
            public List<ProductGroup> loadInBackground() {
                // A null result from the base loader passes through untouched; filtering narrows
                // the returned list in place.
                List<ProductGroup> groups = super.loadInBackground();
                if (editableOnly && groups != null) {
                    // Removing through the iterator allows changing the list while walking it;
                    // removing from the list inside a for-each loop could throw
                    // ConcurrentModificationException.
                    for (Iterator<ProductGroup> it = groups.iterator(); it.hasNext(); ) {
                        if (it.next().isViewOnly()) {
                            it.remove();
                        }
                    }
                }
                return groups;
            }
        };
    }

    public static NovoTask createAddGroupTask(String name) {
        return new NovoRestTask<>(newGroupRequest(name));
    }

    public static NovoTask createRenameTask(String id, String name) {
        // Sends PUT /commerce/groups/{id} with a body holding only the new name, and no customer
        // id.
        ObjectRequest<Void> request = ObjectRequest.PUT("/commerce/groups", Void.class)
                .appendPathComponent(id)
                .setRequestObject(Collections.singletonMap("name", name));
        return new NovoRestTask<>(request);
    }

    public static NovoTask createDeleteTask(List<String> ids) {
        return new DeleteGroupsTask(ids);
    }

    /**
     * Adds the items to the group. A group picked as new (a name but no id) is created first.
     */
    public static NovoTask addToGroupTask(List<ProductGroupItem> items, ProductGroup group) {
        return new AddItemsTask(items, group);
    }

    /**
     * Shared by createAddGroupTask and AddItemsTask, so a group made while adding items is created
     * the same way as one made on its own.
     */
    private static ObjectRequest<ProductGroup> newGroupRequest(String name) {
        return ObjectRequest.POST("/commerce/groups", ProductGroup.class)
                .addQueryParam("cn", UserSessionManager.getCustomerId())
                .setRequestObject(Collections.singletonMap("name", name));
    }

    /**
     * One request per group; stops at the first failure, keeping the deletions already made.
     */
    private static class DeleteGroupsTask extends NovoAsyncTask<Void> {
        private final List<String> ids;

        DeleteGroupsTask(List<String> ids) {
            this.ids = ids;
        }

        @Override
        protected Void doWork(Context context) throws Exception {
            // With ids [a, b, c] where b fails, a stays deleted, c is never tried, and b's error
            // becomes the task's error.
            for (String id : ids) {
                ObjectRequest<Void> request = ObjectRequest.DELETE("/commerce/groups").appendPathComponent(id);
                NovoRestCall.Response<Void> response = new NovoRestCall<>(request).execute(context);
                if (response.error != null) {
                    setError(response.error);
                    break;
                }
            }
            return null;
        }
    }

    private static class AddItemsTask extends NovoAsyncTask<Void> {
        private final List<ProductGroupItem> items;
        private final ProductGroup group;

        AddItemsTask(List<ProductGroupItem> items, ProductGroup group) {
            this.items = items;
            this.group = group;
        }

        @Override
        protected Void doWork(Context context) throws Exception {
            String groupId = group.getId();
            // A null id marks a group the user named that the server does not have yet; it is
            // created first and the id it comes back with is used below.
            if (groupId == null) {
                NovoRestCall.Response<ProductGroup> created = new NovoRestCall<>(newGroupRequest(group.getName())).execute(context);
                if (created.error != null) {
                    setError(created.error);
                    return null;
                }
                // A success with no body or no id leaves nothing to post the items to, so it ends
                // the task by throwing.
                groupId = created.result != null ? created.result.getId() : null;
                if (groupId == null) {
                    throw new IllegalStateException("The server returned no id for the new group " + group.getName());
                }
            }
            // Sends POST /commerce/groups/{groupId}/items with the customer id and the whole item
            // list as the body, in one call.
            ObjectRequest<Void> request = ObjectRequest.POST("/commerce/groups", Void.class)
                    .appendPathComponent(groupId)
                    .appendPathComponent("items")
                    .addQueryParam("cn", UserSessionManager.getCustomerId())
                    .setRequestObject(items);
            NovoRestCall.Response<Void> response = new NovoRestCall<>(request).execute(context);
            if (response.error != null) {
                setError(response.error);
            } else {
                // Only a successful add is tracked, counting every item sent; if the group was
                // just created and this post fails, the new empty group remains.
                AnalyticsTracker.trackSaveToGroup(group.getName(), items.size(), context);
            }
            return null;
        }
    }
}
