package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.welviro.sdk.util.StringUtils;
import com.johnstonesupply.oetouch.R;

/**
 * Hosts one BaseFragment whose class name arrives in the "root_page" extra. It finishes with
 * RESULT_CANCELED when that page can't be built.
 */
public class BasicModalActivity extends NavigationActivity {
    private String rootPage;

    public BasicModalActivity() {
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        getNavigator().setContainerId(R.id.content_frame);

        boolean validState = true;

        // After recreation the saved name wins over the launching intent.
        if (savedInstanceState == null) {
            rootPage = getIntent().getStringExtra("root_page");
        } else {
            rootPage = savedInstanceState.getString("root_page");
        }

        if (StringUtils.isNullOrEmpty(rootPage)) {
            validState = false;
        } else {
            try {
                // The class must be a BaseFragment with a public no-argument constructor. Any
                // failure here, including a bad name or a wrong type, cancels the activity.
                Class<?> rootClass = Class.forName(rootPage);
                BaseFragment fragment = (BaseFragment)rootClass.newInstance();

                // All intent extras, "root_page" included, become the fragment's arguments, but
                // only when there is at least one.
                Bundle args = getIntent().getExtras();
                if ((args != null) && (args.size() > 0)) {
                    fragment.setArguments(args);
                }

                getNavigator().showRootPage(fragment);
            } catch (Throwable ignored) {
                validState = false;
            }
        }

        if (!validState) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (rootPage != null) {
            outState.putString("root_page", rootPage);
        }
    }
}
