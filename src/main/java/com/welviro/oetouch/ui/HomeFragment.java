/*
 * Shows the home list of navigation items from the page registry, with the selected customer's
 * name above it and a cart count badge on the cart row. The list reloads on resume, after
 * navigation and on navigation reset, and a cart count change only redraws it. The toolbar offers
 * a change option that selects a ship-to for customer logins or changes customer otherwise. The
 * navigator listener is added in onActivityCreated and removed in onDetach.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.IconTitleViewHolder;
import com.welviro.oetouch.ui.navigation.HomeItem;
import com.welviro.oetouch.ui.navigation.NavigationController;
import com.welviro.oetouch.ui.navigation.PageRegistry;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.List;

/**
 * Provides access to different app features.
 *
 */
public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		CartManager.CartCountListener, NavigationController.NavigationListener {
	@UIOutlet(R.id.list_view)
	private ListView listView;

	@UIOutlet(R.id.cust_name_view)
	private TextView custNameView;

	private HomeAdapter adapter;
	/**
	 * Latest count from the cart listener; getView shows it on the cart row when above zero.
	 */
	private int cartCount;

	/**
	 * The cart listener is registered before the adapter exists, which is why cartCountChanged
	 * checks for a null adapter.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = createContentView(inflater, container, R.layout.page_home, R.id.content_host);
		CartManager.registerListener(this, getActivity());

		// Inflate the list and add the handler
		adapter = new HomeAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getNavigator().addListener(this);
	}

	/**
	 * The navigator may already be null by detach, so removal is guarded.
	 */
	@Override
	public void onDetach() {
		NavigationController nav = getNavigator();
		if (nav != null) {
			nav.removeListener(this);
		}

		super.onDetach();
	}

	/**
	 * Refreshes the name and the item list each time the page returns, since login or customer
	 * changes can alter both.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateWelcomeText();
		adapter.loadItems();
	}

	/**
	 * Customer logins see the change option only with more than one ship-to; other logins always
	 * see it. A user that is null leaves it hidden.
	 */
	@Override
	protected void configureToolbar(ActionBarState bar) {
		// Customer logins only get the change option with more than one ship-to
		boolean showChange = false;

		if (UserSessionManager.isCustomerLogin()) {
			User user = UserSessionManager.getUser();
			if (user != null) {
				showChange = CollectionUtils.itemCount(user.getShipTos()) > 1;
			}
		} else {
			showChange = true;
		}

		int menuId = (showChange) ? R.menu.home_change_cust : R.menu.search_only;
		bar.setTitleResId(R.string.app_name);
		bar.setHomeAsUp(true);
		bar.setShowTitle(false);
		bar.setShowLogo(false);
		bar.setShowSubtitle(false);
		bar.setThemeId(menuId);
		bar.setMode(SearchHelper.ListSection.Products);
	}

	/**
	 * The same menu item selects a ship-to for customer logins and changes customer for others; it
	 * returns true even when no main activity is available.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_change_cust) {
			MainActivity activity = getMainActivity();
			if (activity != null) {
				if (UserSessionManager.isCustomerLogin()) {
					activity.selectShipTo();
				} else {
					activity.changeCustomer(true);
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNavigated() {
		updateWelcomeText();
		resetNavigation();
		adapter.loadItems();
	}

	/**
	 * Rows are HomeItem objects from the registry, handed to the navigator to open.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Load the appropriate fragment
		HomeItem item = (HomeItem) listView.getItemAtPosition(position);
		getNavigator().navigateToItem(item);
	}

	/**
	 * Only redraws rows; the item list is not reloaded.
	 */
	@Override
	public void cartCountChanged(int itemCount) {
		cartCount = itemCount;

		// Refresh the home page
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onNavigationReset() {
		// Refresh the list to reflect changes
		adapter.loadItems();
	}

	/**
	 * If logged in but no customer is selected, the previous text is left as is.
	 */
	private void updateWelcomeText() {
		if (UserSessionManager.isLoggedOut()) {
			custNameView.setText(R.string.section_welcome_guest);
		} else {
			Customer cust = UserSessionManager.getSelectedCustomer();
			if (cust != null) {
				custNameView.setText(cust.getName());
			}
		}
	}

	/**
	 * The adapter which populates the list of actions.
	 */
	private class HomeAdapter extends BaseAdapter {
		private List<HomeItem> items;

		/**
		 * Items are cleared first, so a missing registry leaves an empty list rather than stale
		 * rows.
		 */
		public void loadItems() {
			items = null;

			// Load the visible pages from the registry
			PageRegistry registry = getNavigator().getPageProvider();
			if (registry != null) {
				items = registry.getVisibleItems();
			}

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return CollectionUtils.itemCount(items);
		}

		/**
		 * Positions outside the list give null.
		 */
		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			} else {
				return null;
			}
		}

		/**
		 * The holder is kept in the view tag so recycled rows skip the lookups.
		 */
		@SuppressLint({ "SetTextI18n", "InflateParams" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Initialize the view
			IconTitleViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_home, null);
				holder = new IconTitleViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (IconTitleViewHolder) convertView.getTag();
			}

			HomeItem item = items.get(position);

			holder.iconView.setImageResource(item.getIconRes());
			holder.titleView.setText(item.getTitle());
			holder.subtitleView.setText(item.getSubtitle());

			// Show the count on the cart
			if (item.getIconRes() == R.drawable.ic_shopping_cart && cartCount > 0) {
				holder.countView.setVisibility(View.VISIBLE);
				holder.countView.setText(Integer.toString(cartCount));
			} else {
				holder.countView.setVisibility(View.GONE);
			}

			UIUtils.tintIcon(getActivity(), holder.iconView, item.getTintColor());
			return convertView;
		}

		/**
		 * Positions double as ids since items carry no id of their own.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
