package com.welviro.oetouch.testing;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost puts each tab's indicator on the TabHost itself, while the real
 * clearAllTabs only empties the TabWidget: a page that rebuilds its tabs (order detail after each
 * load) then adds an indicator that already has a parent. Clearing here takes them off again.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

    @Implementation
    @SuppressWarnings("unchecked")
    protected void clearAllTabs() throws Exception {
        Field f = ShadowTabHost.class.getDeclaredField("tabSpecs");
        f.setAccessible(true);
        List<TabHost.TabSpec> specs = (List<TabHost.TabSpec>) f.get(this);
        for (TabHost.TabSpec spec : specs) {
            View indicator = shadowOf(spec).getIndicatorAsView();
            if (indicator != null && indicator.getParent() instanceof ViewGroup) {
                ((ViewGroup) indicator.getParent()).removeView(indicator);
            }
        }
        specs.clear();
    }
}
