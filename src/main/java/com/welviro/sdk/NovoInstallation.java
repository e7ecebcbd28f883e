/*
 * Registers this device and app with the platform as an installation record under
 * /productInstallations, keyed by an installation id that is generated per appId and kept in the
 * session store. registerInstallation skips the simulator and users who are missing, id-less,
 * anonymous or reserved. It then creates a record when no id is stored, or otherwise syncs.
 * Syncing queries by appId, userId and installationId, updates the first match, and creates a
 * record when nothing is found or the query fails. refreshInstallation stores a changed push
 * registration id and, for a logged-in user with a stored id, writes it into the existing record.
 * Create and update both copy current device, OS, app and SDK versions and the stored push id, and
 * send their requests with no completion.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Build;

import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.util.AppUtils;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.DebugUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class NovoInstallation {

    private static final AtomicBoolean registrationInProgress = new AtomicBoolean(false);

    /**
     * JSON body for creating and updating installations, and the element type of installation
     * query results.
     */
    @JsonModel
    public static class InstallationInfo {
        public String model;
        public String modelDescription;
        public String name;
        public String systemName;
        public String systemVersion;
        public String appId;
        public String userId;
        public String installationId;

        /**
         * Server-side record key, serialized as _id; createInstallation leaves it unset and
         * updateInstallation uses it as the PUT path segment.
         */
        @JsonProperty(value = "_id")
        public String id;

        public String appVersion;
        public String sdkVersion;
        public InstallationUser user;
        public String deviceToken;
    }

    /**
     * Snapshot of the user sent inside the installation record; userType holds the numeric value
     * of the user's type.
     */
    @JsonModel
    public static class InstallationUser {
        public String username;
        public String name;
        public String email;
        public int userType;
        public InstallationAlias alias;
    }

    /**
     * Carries the user's alias and identity, copied from NovoUser.getAlias and getIdentity.
     */
    @JsonModel
    public static class InstallationAlias {
        public String username;
        public String userId;
    }

    public static void registerInstallation(Context context, String appId, NovoUser currentUser) {
        if (DebugUtils.isSimulator()) {
            // No registration on the simulator
            return;
        }

        // Only signed-in users with a real id get a record; a null user is checked first so the
        // later calls cannot hit it.
        if (currentUser == null || StringUtils.isNullOrEmpty(currentUser.getUserId()) ||
                currentUser.isAnonymousUser() || currentUser.isReservedUser()) {
            return;
        }
        // A null stored id means this device never generated an installation id for this app, so
        // the query step is skipped and a new id is created and stored.
        if (getStoredInstallationId(appId) == null) {
            // Create a new installation record
            createInstallation(context, currentUser, appId, createInstallationId(appId));
        } else {
            // Need to determine if this is a relaunch or login
            syncInstallation(context, currentUser, appId);
        }

    }

    public static void syncInstallation(final Context context, final NovoUser currentUser, final String appId) {

        registrationInProgress.set(true);

        final String installationIdFinal = getStoredInstallationId(appId);
        // registerInstallation only calls here with an id already stored, but a direct call with
        // none stored generates and stores a fresh one.
        final String installationId = (installationIdFinal == null) ? createInstallationId(appId) : installationIdFinal;

        PlatformCall.executeAsync(context, buildInstallationQuery(appId, currentUser.getUserId(), installationId),
                new Completion<List<InstallationInfo>, Exception>() {
                    @Override
                    public void onComplete(List<InstallationInfo> installations, Exception exception) {
                        // A query error is handled like no match, so creation is attempted even
                        // when the lookup itself failed.
                        if (exception == null) {
                            // If this is new, then create a new install record
                            if (CollectionUtils.isEmpty(installations)) {
                                // A null or empty list creates a record with the same installation
                                // id; otherwise only the first match is updated and any others are
                                // left as they are.
                                createInstallation(context, currentUser, appId, installationId);
                            } else {
                                // Otherwise, update the existing record
                                updateInstallation(context, installations.get(0));
                            }
                        } else {
                            // On error, create a new install record
                            createInstallation(context, currentUser, appId, installationId);
                        }
                    }
                });

    }

    public static String getStoredInstallationId(String appId) {
        // The appId itself is the session-store key, so each app id keeps its own installation id;
        // registerInstallation treats null as none stored.
        return NovoSdk.getSessionStore().getString(appId);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static void refreshInstallation(final Context context, final String registrationId, final String appId) {
        // If we're running in the simulator, then no installation is possible
        if (DebugUtils.isSimulator()) {
            return;
        }

        // Now check if we have a new push registration id
        String curRegId = NovoSdk.getSessionStore().getPushRegistrationId();
        // A null or empty stored id, or any difference, counts as changed. Example: a stored id
        // equal to registrationId returns early without touching the store or the server.
        boolean needToUpdate = StringUtils.isNullOrEmpty(curRegId) || !curRegId.equals(registrationId);
        if (needToUpdate) {
            // Stored before the login check, so a logged-out user's new id is still kept and later
            // copied into the record by createInstallation.
            NovoSdk.getSessionStore().setPushRegistrationId(registrationId);
        } else {
            // Registration has not changed, so nothing to update
            return;
        }

        // If user is not logged in, then we can't update installation info.
        if (!NovoUser.isLoggedIn()) {
            return;
        }

        String installationId = getStoredInstallationId(appId);
        // With no stored installation id nothing is sent; the stored push id reaches the server
        // later when registerInstallation creates the record.
        if (!StringUtils.isNullOrEmpty(installationId)) {
            // Find the previous installation info to update it
            PlatformCall.executeAsync(context, buildInstallationQuery(appId, NovoUser.getCurrentUser().getUserId(), installationId), new Completion<List<InstallationInfo>, Exception>() {
                @Override
                public void onComplete(List<InstallationInfo> installations, Exception exception) {
                    if (exception == null) {
                        // Update the existing record, if any
                        if (CollectionUtils.hasItems(installations)) {
                            // No match means nothing is created here; records are created only
                            // through registerInstallation or syncInstallation.
                            updateInstallation(context, installations.get(0));
                        }
                    } else {
                        // Errors are only printed; the push id has already been stored, so a later
                        // call with the same id will not retry the update.
                        exception.printStackTrace();
                    }
                }
            });
        }
    }

    private static String createInstallationId(String appId) {
        if (DebugUtils.isSimulator()) {
            // Returns a fixed constant without storing it. registerInstallation and
            // refreshInstallation stop early on the simulator, so only a direct syncInstallation
            // call reaches this.
            return "00000000-0000-0000-000000000000";
        }

        // Create an Installation Id and store it
        String installationId = UUID.randomUUID().toString();
        // Stored before any request is sent, so later calls find this id even if the create
        // request fails.
        NovoSdk.getSessionStore().putString(appId, installationId);
        return installationId;
    }

    private static void createInstallation(Context context, NovoUser currentUser, String appId, String installationId) {
        registrationInProgress.set(true);

        InstallationInfo installInfo = new InstallationInfo();
        installInfo.model = NovoInstallation.getDeviceModel();
        // Manufacturer and brand joined by " - ", the same format updateInstallation writes.
        installInfo.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        installInfo.systemName = "Android";
        installInfo.systemVersion = Build.VERSION.RELEASE;
        installInfo.name = Build.MODEL;
        installInfo.installationId = installationId;
        installInfo.appId = appId;
        installInfo.userId = currentUser.getUserId();

        installInfo.appVersion = AppUtils.appVersion(context).name;
        // The SDK version is a fixed string here and in updateInstallation; both places must
        // change together.
        installInfo.sdkVersion = "2.2";
        installInfo.user = new InstallationUser();
        installInfo.user.username = currentUser.getUsername();
        installInfo.user.email = currentUser.getEmail();
        installInfo.user.name = currentUser.getName();
        installInfo.user.alias = new InstallationAlias();
        // The enum is sent as its numeric value, not its name.
        installInfo.user.userType = currentUser.getUserType().getValue();
        installInfo.user.alias.username = currentUser.getAlias();
        installInfo.user.alias.userId = currentUser.getIdentity();

        // Now pull in the push registrationId, if it's available
        String pushId = NovoSdk.getSessionStore().getPushRegistrationId();
        // deviceToken stays null when no push id is stored yet; refreshInstallation fills it in
        // later through an update.
        if (!StringUtils.isNullOrEmpty(pushId)) {
            installInfo.deviceToken = pushId;
        }

        ObjectRequest<Void> objectRequest = ObjectRequest.POST("/productInstallations", Void.class).setRequestObject(installInfo);
        // Null completion: the outcome of the POST is not reported to any caller.
        PlatformCall.executeAsync(context, objectRequest, null);
    }

    /**
     * Mutates the record returned by the query, overwriting the device, OS and version fields
     * while keeping its id, installationId, appId and user as the server sent them. It then PUTs
     * the record to /productInstallations followed by that id.
     */
    private static void updateInstallation(Context context, NovoInstallation.InstallationInfo installationInfo) {

        // Use the latest info
        installationInfo.appVersion = AppUtils.appVersion(context).name;
        installationInfo.systemVersion = Build.VERSION.RELEASE;
        installationInfo.sdkVersion = "2.2";
        installationInfo.model = Build.MODEL;
        installationInfo.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        installationInfo.name = Build.MODEL;

        // Update current push registration id, if it's available
        String pushId = NovoSdk.getSessionStore().getPushRegistrationId();
        // An empty stored push id leaves the server's existing deviceToken in the record rather
        // than clearing it.
        if (!StringUtils.isNullOrEmpty(pushId)) {
            installationInfo.deviceToken = pushId;
        }

        ObjectRequest<InstallationInfo> objectRequest = ObjectRequest.PUT("/productInstallations", InstallationInfo.class).appendPathComponent(installationInfo.id).setRequestObject(installationInfo);
        PlatformCall.executeAsync(context, objectRequest, null);
    }

    /**
     * Filters by app, user and installation id together; each caller uses only the first element
     * of the result.
     */
    private static ObjectRequest<List<InstallationInfo>> buildInstallationQuery(String appId, String userId, String installationId) {
        return new ObjectRequest<>(ObjectRequest.HttpMethod.GET, "/productInstallations",
                RestResultType.<InstallationInfo>arrayMapping(InstallationInfo.class))
                .addQueryParam("appId", appId)
                .addQueryParam("userId", userId)
                .addQueryParam("installationId", installationId);
    }
}
