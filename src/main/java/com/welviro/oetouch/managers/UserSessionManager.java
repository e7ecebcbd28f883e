/*
 * Tracks the logged-in user and the selected ship-to in a static SessionState, and persists the
 * ship-to and last-interaction time in one content-provider row. LoginTask runs the login in the
 * background: it loads that row, checks authorizations for non-customer logins, picks a ship-to,
 * fetches the user, and then resets or reprices the cart. Afterwards it reports to a weakly held
 * listener and starts the inactivity session. ReloginTask clears the stored ship-to and replaces
 * the session, and AuthCheckTask rechecks authorizations once a day.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.welviro.oetouch.util.AppLog;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.model.UserAuthorizations;
import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.sdk.BaseNovoApplication;
import com.welviro.sdk.BaseNovoApplication.ContextCallback;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestCall.Response;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.johnstonesupply.oetouch.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UserSessionManager
{
	public static enum LoginType
	{
		NewLogin,
		RecalledSession,
		ShipToChange
	}
	
	public static interface SessionListener
	{
		public void onLoginStarted(LoginType loginType);
		public void onLoginFinished();
		public void onShipTosLoaded(List<Customer> shipTos);
		public void onError(Exception error);
		public void onShipToRequired();
	}
	
	/**
	 * Held weakly so the listener is not kept alive; once it is collected, getListener returns
	 * null and every callback is skipped.
	 */
	private static WeakReference<SessionListener> listener;
	private static final String TAG = AppLog.makeLogTag("UserSessionManager");
	/**
	 * Replaced by startSession and after a relogin; loginNewUser and the tasks dereference it
	 * directly, so startSession must run first.
	 */
	private static SessionState session;
	
	private interface SessionColumns
	{
		/**
		 * Order matters: loadSessionRow reads these columns by position 0, 1 and 2.
		 */
		String[] COLUMNS = new String[] { "_id", "sel_shipto", "last_interaction" };
	}
	
	public synchronized static User getUser()
	{
		return session != null ? session.user : null;
	}
	
	public static boolean isLoggedOut()
	{
		// Reports false while the SDK SessionManager has no instance.
		return SessionManager.getInstance() == null ? false : !NovoUser.isLoggedIn();
	}
	
	public static void startSession(Context context, SessionListener newListener, boolean useCachedSession)
	{
		listener = new WeakReference<SessionListener>(newListener);
		// A fresh state has rowId -1, which makes the login task read or create the stored row
		// again.
		session = new SessionState();
		if (newListener != null)
		{
			newListener.onLoginFinished();
		}
		
		LoginType loginType = useCachedSession ? LoginType.RecalledSession : LoginType.NewLogin;
		LoginTask loginTask = new LoginTask();
		loginTask.setLoginType(loginType);
		// A recalled session suppresses server messages, so fetchUser adds no.msg=1.
		loginTask.setShowMessages(!useCachedSession);
		loginTask.execute(context.getApplicationContext());
	}
	
	public synchronized static void checkSessionTimeout(Context context)
	{
		if (session == null)
		{
			return;
		}
		Date currentTime = new Date();
		// lastAuthFetch starts at 0, so a session whose authorizations were never fetched passes
		// this check at once.
		if (currentTime.getTime() - session.lastAuthFetch > DateUtils.HOUR_IN_MILLIS * 24)
		{
			new AuthCheckTask().execute(context);
		}
	}
	
	public static void loginNewUser(Context context, String username)
	{
		// Clearing the user forces fetchUser to request it again instead of reusing the cached
		// one.
		session.user = null;
		SessionListener l = getListener();
		if (l != null)
		{
			l.onLoginFinished();
		}
		LoginTask loginTask = new LoginTask();
		// The username is passed to the task as its ship-to id, so it is saved as the selected
		// ship-to before the user fetch.
		loginTask.setShipToId(username);
		loginTask.setLoginType(LoginType.NewLogin);
		loginTask.setShowMessages(false);
		loginTask.execute(context.getApplicationContext());
	}
	
	public static void loginWithShipTo(Context context, String shipToId, boolean isPreLogout)
	{
		SessionListener l = getListener();
		if (l != null)
		{
			l.onLoginFinished();
		}
		// A pre-logout change counts as a new login, which resets the local cart; otherwise it
		// counts as a ship-to change, and with syncData set the cart is repriced and order
		// overrides are cleared.
		LoginType loginType = isPreLogout ? LoginType.NewLogin : LoginType.ShipToChange;
		LoginTask loginTask = new LoginTask();
		loginTask.setShipToId(shipToId);
		loginTask.setLoginType(loginType);
		loginTask.setShowMessages(false);
		loginTask.setSyncData(true);
		loginTask.execute(context.getApplicationContext());
	}
	
	public synchronized static String getCustomerId()
	{
		return session != null ? session.shipToId : null;
	}
	
	public synchronized static Customer getSelectedCustomer()
	{
		if (session == null || StringUtils.isNullOrEmpty(session.shipToId))
		{
			return null;
		}
		
		// Returns null when there is no user, no ship-to list, or no entry whose customer id
		// matches.
		List<Customer> billTos = session.user != null ? session.user.getShipTos() : null;
		if (CollectionUtils.hasItems(billTos))
		{
			for (Customer billTo : billTos)
			{
				if (billTo.getCustomerId().equals(session.shipToId))
				{
					return billTo;
				}
			}
		}
		return null;
	}
	
	public static void relog(Context context)
	{
		relogAs(context, null);
	}
	
	public synchronized static void relogAs(Context context, String message)
	{
		// Without a session there is nothing to reset, so the call is ignored.
		if (session == null)
		{
			return;
		}
		SessionListener l = getListener();
		if (l != null)
		{
			l.onLoginFinished();
		}
		new ReloginTask(message).execute(context.getApplicationContext());
	}
	
	public static boolean isCustomerLogin()
	{
		NovoUser user = NovoUser.getCurrentUser();
		// With no current user, the login is treated as a customer login.
		return user == null || user.getUserType() == NovoUser.UserType.Customer;
	}
	
	public static boolean canUseCredits()
	{
		User user = getUser();
		return user != null && user.getCreditsAllowed();
	}

    public static boolean canChangePrice()
    {
        User user = getUser();
        return user != null && user.getPriceChangeAllowed();
    }

	public static void updateLastInteraction(Context context, long timestamp)
	{
		if (session == null)
		{
			return;
		}
		// The time is stored in memory at once, but written on a background thread;
		// saveSessionState also writes the current ship-to id.
		session.lastInteraction = timestamp;
		new AsyncTask<Context, Void, Void>()
		{
			@Override
			protected Void doInBackground(Context... params)
			{
				saveSessionState(params[0]);
				return null;
			}
		}.execute(context.getApplicationContext());
	}
	
	public static boolean hasAuthorizedBuyers()
	{
		if (isCustomerLogin())
		{
			return false;
		}
		User user = getUser();
		return user != null && CollectionUtils.hasItems(user.getAuthorizedBuyers());
	}
	
	private static SessionListener getListener()
	{
		WeakReference<SessionListener> l = listener;
		return l != null ? l.get() : null;
	}
	
	/**
	 * rowId stays -1 until the stored row is read or inserted; lastAuthFetch is 0 until the first
	 * authorization fetch.
	 */
	private static class SessionState
	{
		public User user;
		public String shipToId;
		public long rowId = -1;
		public long lastInteraction;
		public long lastAuthFetch;
	}
	
	/**
	 * Returns the context so onPostExecute can use it on the main thread; the flags set in the
	 * background decide which listener callback runs.
	 */
	private static class LoginTask extends AsyncTask<Context, Void, Context>
	{
		private String shipToId;
		private boolean showMessages;
		private LoginType loginType;
		private boolean syncData;
		private boolean showShipTos;
		private boolean needsShipToSelection;
		private Exception error;
		private UserAuthorizations authorizations;
		
		public void setShipToId(String shipToId)
		{
			this.shipToId = shipToId;
		}
		
		public void setShowMessages(boolean showMessages)
		{
			this.showMessages = showMessages;
		}
		
		public void setLoginType(LoginType loginType)
		{
			this.loginType = loginType;
		}
		
		public void setSyncData(boolean syncData)
		{
			this.syncData = syncData;
		}
		
		@Override
		protected Context doInBackground(Context... params)
		{
			return runLogin(params);
		}
		
		protected Context runLogin(Context... params)
		{
			Context context = params[0];
			loadSessionRow(context);
			if (!isCustomerLogin())
			{
				authorizations = fetchAuthorizations(context);
				// Returns before any ship-to or user work, with error still null; onLoginComplete
				// then logs out with a message.
				if (!authorizations.isAuthorizedForLogin())
				{	// not allowed to proceed with login
					return context;
				}
			}
			// An explicit ship-to is saved before the user fetch, so the fetch sends it as cn.
			if (!StringUtils.isNullOrEmpty(shipToId))
			{
				selectShipTo(context, shipToId);
			}
			
			// For a non-customer with no ship-to, the user is not fetched; onLoginComplete calls
			// onShipToRequired instead.
			if (!isCustomerLogin() && StringUtils.isNullOrEmpty(session.shipToId))
			{	// no ship-to selected yet; the listener is asked to pick one
				needsShipToSelection = true;
			}
			else
			{
				fetchUser(showMessages, context);
				if (error == null)
				{
					chooseShipTo(context);
				}
			}
			
			// A new login empties the local cart; otherwise, with syncData set, the repricing
			// result is stored in error, replacing whatever fetchUser set.
			if (loginType == LoginType.NewLogin)
			{
				CartManager.resetLocalCart(context);
			}
			else if (syncData)
			{
				error = CartManager.repriceCart(context);
			}
			
			if (loginType == LoginType.ShipToChange)
			{
				OrderManager.clearOverrides(context);
			}
			
			return context;
		}
		
		@Override
		protected void onPostExecute(Context result)
		{
			onLoginComplete(result);
		}
		
		protected void onLoginComplete(Context context)
		{
			final SessionListener l = getListener();
			if (l == null)
			{
				return;
			}
			
			// onError is called first in every case, with null when no step failed.
			l.onError(error);
			
			if (authorizations != null && !authorizations.isAuthorizedForLogin())
			{
				Resources resources = context.getResources();
				String errorMsg = resources.getString(R.string.msg_user_no_auth);
				relogAs(context, errorMsg);
				return;
			}
			
			if (error == null)
			{
				// Precedence runs as follows: first ship-to required, then a choice among several
				// ship-tos, and only then the session start and onLoginStarted.
				if (needsShipToSelection)
				{
					l.onShipToRequired();
				}
				else if (showShipTos)
				{
					l.onShipTosLoaded(session.user.getShipTos());
				}
				else
				{
					final boolean newLogin = loginType == LoginType.NewLogin;
					BaseNovoApplication app = BaseNovoApplication.getInstance(context);
					// Deferred until an activity is ready; the timeout defaults to 0 when the user
					// has none, and a new login stamps lastInteraction with the current time
					// before the inactivity session starts.
					app.runWhenActivityReady(new ContextCallback()
					{
						@Override
						public void onContextReady(Context context)
						{
							long timeout = 0;
							if (session.user != null && session.user.getSessionTimeout() != null)
							{
								timeout = session.user.getSessionTimeout();
							}
							if (newLogin)
							{
								updateLastInteraction(context, System.currentTimeMillis());
							}
							com.welviro.oetouch.managers.SessionManager.start(context, session.lastInteraction, timeout);
						}
					});
					l.onLoginStarted(loginType);
				}
			}
			// Runs in every case except a missing listener or a failed authorization, both of
			// which return early.
			CartManager.notifyCountChanged();
		}
		
		private void loadSessionRow(Context context)
		{
			// The row is read once per SessionState; later logins in the same session reuse the
			// loaded values.
			if (session.rowId >= 0)
			{
				return;
			}
			
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(OetouchContract.SessionSettings.CONTENT_URI, SessionColumns.COLUMNS, null, null, null);
			// Only the first row is used. If there is none, a row with an empty ship-to and time 0
			// is inserted, and shipToId stays null in memory.
			if (cursor.moveToNext())
			{
				session.rowId = cursor.getLong(0);
				session.shipToId = cursor.getString(1);
				session.lastInteraction = cursor.getLong(2);
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("sel_shipto", "");
				values.put("last_interaction", 0L);
				Uri newRowUri = resolver.insert(OetouchContract.SessionSettings.CONTENT_URI, values);
				session.rowId = OetouchContract.SessionSettings.parseItemId(newRowUri);
				session.lastInteraction = 0;
			}
			cursor.close();
		}
		
		private void fetchUser(boolean showMessages, Context context)
		{
			// A cached user is reused, so error is left unchanged and the pricing digits are not
			// reset.
			if (session.user != null)
			{	// already have the user, so we're done
				return;
			}
			ObjectRequest<User> request = ObjectRequest.GET("/commerce/users", User.class);
			if (!isCustomerLogin())
			{
				// Customer logins send no cn; other logins send the selected ship-to.
				request.addQueryParam("cn", session.shipToId);
			}
			if (!showMessages)
			{
				request.addQueryParam("no.msg", "1");
			}
			NovoRestCall<User> call = new NovoRestCall<User>(request);
			Response<User> response = call.execute(context);
			session.user = response.result;
            int pricingDigits = (session != null && session.user != null) ? session.user.getPricingDigits() : 3;
			// Pricing digits of 0 or above 3 fall back to 3: 2 stays 2, 5 becomes 3, and with no
			// user 3 is used.
			DateFormatter.setPricingDigits(pricingDigits == 0 || pricingDigits > 3 ? 3 : pricingDigits);
			error = response.error;
		}
		
		private void chooseShipTo(Context context)
		{
			// A ship-to that is already selected is kept; only its branch is applied.
			if (!StringUtils.isNullOrEmpty(session.shipToId))
			{
				applyDefaultShipBranch();
				return;
			}
			
			Resources resources = context.getResources();
			int shiptoIndex = session.user.getDefaultShipToIndex();
			List<Customer> shipTos = session.user.getShipTos();
			if (shipTos == null)
			{
				shipTos = Collections.emptyList();
			}
			
			// If the default index is out of range, the list size decides. With no ship-tos the
			// login fails with an error, with one ship-to index 0 is used, and with several the
			// list goes to the listener.
			if (shiptoIndex < 0 || shiptoIndex >= shipTos.size())
			{
				switch (shipTos.size())
				{
					case 0:
						error = new Exception(resources.getString(R.string.msg_no_auth_shiptos));
						return;
					case 1:
						shiptoIndex = 0;
						break;
					default:
						showShipTos = true;
						return;
				}
			}
			
			selectShipTo(context, shipTos.get(shiptoIndex).getCustomerId());
		}
		
		private void selectShipTo(Context context, String newShipTo)
		{
			// The choice is written to the stored row before the branch is applied, so it survives
			// a restart.
			session.shipToId = newShipTo;
			saveSessionState(context);
			applyDefaultShipBranch();
		}
	}
	
	private static void applyDefaultShipBranch()
	{
		// Applies only to customer logins, and only when the selected customer has a non-empty
		// ship branch.
		if (isCustomerLogin())
		{
			Customer selectedCustomer = UserSessionManager.getSelectedCustomer();
			if (selectedCustomer != null && !StringUtils.isNullOrEmpty(selectedCustomer.getShipBranch()))
			{
				session.user.updateDefaultShipBranch(selectedCustomer.getShipBranch());
			}
		}
	}
	
	private static void saveSessionState(Context context)
	{
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("sel_shipto", session.shipToId);
		values.put("last_interaction", session.lastInteraction);
		String[] rowId = new String[] { Long.toString(session.rowId) };
		// Writes only the row whose id was loaded or inserted by loadSessionRow.
		resolver.update(OetouchContract.SessionSettings.CONTENT_URI, values, "_id = ?", rowId);
	}
	
	private static class ReloginTask extends AsyncTask<Context, Void, Void>
	{
		private final String message;
		
		public ReloginTask(String message)
		{
			this.message = message;
		}
		
		@Override
		protected Void doInBackground(Context... params)
		{
			return runRelogin(params);
		}
		
		protected Void runRelogin(Context... params)
		{
			try
			{
				// Clears the ship-to and the interaction time and writes them, so the next login
				// must select a ship-to again.
				session.shipToId = null;
				session.lastInteraction = 0;
				saveSessionState(params[0]);
				if (!isLoggedOut())
				{
					// The local cart is reset only while the user is still logged in; any
					// exception is logged so that onPostExecute still runs.
					CartManager.resetLocalCart(params[0]);
				}
			}
			catch (Exception e)
			{
				AppLog.logError(TAG, "Error during relog", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			onReloginComplete(result);
		}
		
		protected void onReloginComplete(Void result)
		{
			SessionListener l = getListener();
			if (l != null)
			{
				l.onError(null);
			}
			CartManager.notifyCountChanged();
			// Replaced after the listener and cart notifications, so the next login reloads the
			// stored row.
			session = new SessionState();
			
			com.welviro.oetouch.managers.SessionManager.stop();
			
			SessionManager sessionManager = SessionManager.getInstance();
			if (sessionManager != null)
			{
				sessionManager.restart(message);
			}
		}
	}
	
	private static class AuthCheckTask extends AsyncTask<Context, Void, UserAuthorizations>
	{
		/**
		 * Kept from the background call so onAuthChecked has a context on the main thread.
		 */
		private Context context;
		
		@Override
		protected UserAuthorizations doInBackground(Context... params)
		{
			return runAuthCheck(params);
		}
		
		@Override
		protected void onPostExecute(UserAuthorizations result)
		{
			onAuthChecked(result);
		}
		
		protected UserAuthorizations runAuthCheck(Context... params)
		{
			this.context = params[0];
			if (!isCustomerLogin())
			{
				return fetchAuthorizations(context);
			}
			// Customer logins skip the check, and a null result never triggers a relogin.
			return null;
		}
		
		protected void onAuthChecked(UserAuthorizations authorizations)
		{
			if (authorizations != null && !authorizations.isAuthorizedForLogin())
			{
				Resources resources = context.getResources();
				String errorMsg = resources.getString(R.string.msg_user_no_auth);
				relogAs(context, errorMsg);
			}
		}
	}
	
	private static UserAuthorizations fetchAuthorizations(Context context)
	{
		UserAuthorizations authorizations = AuthorizationLoader.load(context);
		// Stamping the fetch time restarts the 24-hour window used by checkSessionTimeout.
		if (session != null)
		{
			Date currentTime = new Date();
			session.lastAuthFetch = currentTime.getTime();
		}
		return authorizations;
	}
}
