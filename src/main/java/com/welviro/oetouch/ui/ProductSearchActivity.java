/*
 * Forwards an incoming intent to another screen and closes itself at once, so it never shows its
 * own UI. The comment action passes the intent's data string as EXTRA_TEXT to the order-comment
 * login prompt. Every other action takes a SearchInfo from the APP_DATA bundle, or a fresh one,
 * and sets its barcode flag and query from the intent. Non-barcode queries are saved as recent
 * searches, and the SearchInfo is attached to the product-search login prompt.
 */
package com.welviro.oetouch.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welviro.oetouch.ui.navigation.ActivityNavigator;
import com.welviro.oetouch.ui.search.SearchHelper;

/**
 * The activity used to interpret local product search intents, whether they be standard or barcode scan, as well
 * as add-as-comment intents.
 */
public class ProductSearchActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startIntent = getIntent();
		// The start intent is read before finish(), so closing first still lets the forwarding
		// below run.
		finish();

		if (startIntent != null) {

			String action = startIntent.getAction();
			if ("com.welviro.actions.add_as_cmt".equals(action)) {
				String cmtValue = startIntent.getDataString();
				Intent loginIntent = ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.AddOrderComment, this);
				loginIntent.putExtra(Intent.EXTRA_TEXT, cmtValue);
				startActivity(loginIntent);
				return;
			}

			ProductSearchPage.SearchInfo info = null;
			Bundle appData = startIntent.getBundleExtra(SearchManager.APP_DATA);
			if (appData != null) {
				info = appData.getParcelable("com.welviro.extra.search_info");
			}

			if (info == null) {
				info = new ProductSearchPage.SearchInfo();
			}

			// Any barcode flag carried in the bundle is overwritten: only the scan action turns
			// capture mode on.
			info.setCaptureBarcode("com.welviro.actions.scan_barcode".equals(action));
			info.setSearchString(startIntent.getStringExtra(SearchManager.QUERY));

			if (!info.isCaptureBarcode()) {
				SearchHelper.saveRecentSearch(SearchHelper.ListSection.Products, info.getSearchString());
			}

			Intent activity = ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.SearchForProducts, this);
			ActivityNavigator.attachSearchInfo(activity, info);
			startActivity(activity);
		}
	}
}
