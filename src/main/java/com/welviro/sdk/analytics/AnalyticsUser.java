/*
 * Builds a JSON-ready copy of the logged-in user's profile fields. AnalyticsTracker.attachMetadata
 * attaches it to every tracked item.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.NovoUser;
import com.welviro.sdk.util.JsonModel;

@JsonModel
public class AnalyticsUser {

    private String username;
    private String email;
    private String name;
    private Integer userType;
    private String subDomain;

    /**
     * Returns null when no user is logged in; attachMetadata then sets a null user on the item.
     */
    public static AnalyticsUser currentUser(){

        AnalyticsUser user = null;
       NovoUser currentUser = NovoUser.getCurrentUser();

        if(currentUser != null){
            user = new AnalyticsUser();
            user.setUsername(currentUser.getUsername());
            user.setName(currentUser.getName());
            user.setEmail(currentUser.getEmail());
            // Stores the user type's numeric value, not the type object, so the JSON holds an
            // integer.
            user.setUserType(currentUser.getUserType().getValue());
            user.setSubDomain(currentUser.getSubDomain());
        }

        return user;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }
}
