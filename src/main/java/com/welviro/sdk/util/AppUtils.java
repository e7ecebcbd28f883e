package com.welviro.sdk.util;

import android.content.Context;

public abstract class AppUtils
{
    /**
     * The app's version as the package manager reports it.
     */
    public static class Version
    {
        public final String name;

        private Version (String name)
        {
            this.name = name;
        }
    }

    public static Version appVersion (Context context)
    {
        return new Version(UIUtils.getAppVersion(context));
    }
}
