/*
 * Android UI helpers: reading app and device properties, converting and resolving dimensions,
 * managing focus and the soft keyboard, tinting icons and drawables, and injecting views into
 * annotated fields. connectUIOutlets wraps an Activity or View in the private ViewFinder and hands
 * it to injectOutlets. injectOutlets walks the target's class hierarchy and assigns found views to
 * UIOutlet fields. Most other helpers are independent and return a neutral default, or do nothing,
 * when given a null context or view.
 */
package com.welviro.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

public abstract class UIUtils
{
    /**
     * Returns the manifest versionName, or "Unknown" when context is null or the package lookup
     * fails.
     */
    public static String getAppVersion (@Nullable Context context)
    {
        String appVersion = "Unknown";
        if (context != null)
        {
            try
            {
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                appVersion = info.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
            }
        }
        return appVersion;
    }

    /**
     * Injects views from the container view into the target using [UIOutlet] annotated members
     *
     * @param containerView view to search for view components to inject into the target
     * @param target        object to inject view components into
     */
    public static void connectUIOutlets (View containerView, Object target)
    {
        ViewFinder finder = new ViewFinder(containerView);
        injectOutlets(finder, target);
    }

    /**
     * Injects views from the containing view into the target using [UIOutlet] annotated members
     *
     * @param target Activity to inject view components into
     */
    public static void connectUIOutlets (Activity target)
    {
        ViewFinder finder = new ViewFinder(target);
        injectOutlets(finder, target);
    }

    /**
     * For each field annotated with UIOutlet and a nonzero id, looks up the view and assigns it
     * when the field's type can hold it. Classes are scanned from the target's own class upward,
     * so outlets declared in app superclasses are filled too.
     */
    private static void injectOutlets (ViewFinder finder, Object target)
    {
        try
        {
            @SuppressWarnings("rawtypes")
            Class clazz = target.getClass();
            while (clazz != null)
            {
                for (Field field : clazz.getDeclaredFields())
                {
                    UIOutlet sdkUIOutlet = field.getAnnotation(UIOutlet.class);
                    if (sdkUIOutlet != null)
                    {
                        int viewId = sdkUIOutlet.value();
                        if (viewId != 0)
                        {
                            View view = finder.findView(viewId);
                            if (view != null)
                            {
                                // The field's declared type must be the view's class or a
                                // supertype. For example, a View or TextView field accepts an
                                // EditText, but an ImageView field does not.
                                if (field.getType().isAssignableFrom(view.getClass()))
                                {
                                    field.setAccessible(true);
                                    field.set(target, view);
                                }
                                else
                                {
                                    // This exception, like the one for a missing required view, is
                                    // caught by the outer catch and logged. Injection then stops,
                                    // fields not yet reached stay unassigned, and the caller
                                    // receives no error.
                                    throw new RuntimeException(String.format("Invalid component type for field: %s", field.getName()));
                                }
                            }
                            else if (sdkUIOutlet.required())
                            {
                                throw new RuntimeException(String.format("View component for Field: %s was not found", field.getName()));
                            }
                        }
                    }
                }
                clazz = clazz.getSuperclass();
                // getPackage can return null, in which case the walk simply continues to that
                // class.
                if (clazz != null)
                {
                    // Stop walking the hierarchy once framework classes are reached
                    Package classPackage = clazz.getPackage();
                    if (classPackage != null && classPackage.getName().startsWith("android"))
                    {
                        clazz = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("sdk-UIUtils", "Error connecting UIOutlets", e);
        }
    }

    /**
     * Fills in the default display size in pixels. Returns (0, 0) when context is null or no
     * window manager is available.
     */
    public static Point getScreenSize (@Nullable Context context)
    {
        Point size = new Point();
        if (context != null)
        {
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null)
            {
                windowManager.getDefaultDisplay().getSize(size);
            }
        }
        return size;
    }

    public static boolean isLandscape (@Nullable Context context)
    {
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait (Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, 3 dp gives 3 × 1.5 + 0.5 = 5.0, so 5 pixels.
     * Without a context the dp value is returned unchanged.
     */
    public static int dpToPixels (int dp, @Nullable Context context)
    {
        if (context != null)
        {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int)(dp * scale + 0.5f);
        }
        else
        {
            return dp;
        }
    }

    public static boolean hasJellyBean ()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasLollipop ()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True for the large and xlarge screen-size buckets, since the masked layout size is compared
     * as an ordered value.
     */
    public static boolean isTablet (Context context)
    {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Nullable
    public static String getText (TextView view)
    {
        return (view == null) ? null : view.getText().toString();
    }

    @Nullable
    public static String getText (EditText editText)
    {
        if (editText != null)
        {
            Editable editable = editText.getText();
            if (editable != null)
            {
                return editable.toString();
            }
        }
        return null;
    }

    /**
     * Focus is requested right away, but the soft keyboard is shown only after the platform's long
     * animation duration, posted on the field's own message queue.
     */
    public static void requestFocus (@Nullable final EditText editText, @Nullable final Context context)
    {
        if (editText != null && context != null)
        {
            editText.requestFocus();
            editText.postDelayed(new Runnable()
            {
                @Override
                public void run ()
                {
                    InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, context.getResources().getInteger(android.R.integer.config_longAnimTime));
        }
    }


    /**
     * For each field that currently has focus, hides the keyboard through that field's window
     * token and then clears its focus. Null entries and unfocused fields are skipped.
     */
    public static void clearFocusIfActive (@Nullable Context context, EditText... editTexts)
    {
        if ((context != null) && (editTexts != null) && (editTexts.length != 0))
        {
            for (EditText e : editTexts)
            {
                if (e != null && e.hasFocus())
                {
                    final InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(e.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    e.clearFocus();
                }
            }
        }
    }

    /**
     * Use {@link com.welviro.sdk.util.UIUtils#clearFocusIfActive(Context, EditText...)} instead
     */
    @Deprecated
    public static void clearFocus (@Nullable EditText editText, @Nullable Context context)
    {
        UIUtils.clearFocusIfActive(context, editText);
    }

    /**
     * Hides the keyboard using the window token of the fragment's root view. Does nothing unless
     * the fragment has both an activity and a view.
     */
    public static void hideKeyboard (Fragment f)
    {
        if (f != null && f.getActivity() != null && f.getView() != null)
        {
            final InputMethodManager mgr = (InputMethodManager)f.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(f.getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Walks the checked-state array from its last index down, unchecking each position still
     * marked true. Keys are list positions and values are their check state.
     */
    public static void uncheckAll (ListView listView)
    {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = checked.size() - 1; i >= 0; i--)
        {
            if (checked.valueAt(i))
            {
                listView.setItemChecked(checked.keyAt(i), false);
            }
        }
    }

    /**
     * Treats Enter as search. With IME_NULL and a key event, only the first Enter key-down counts,
     * not its key-up or auto-repeats. IME_NULL with no event counts as search, and otherwise only
     * IME_ACTION_SEARCH does.
     */
    public static boolean isSearchAction (int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_NULL)
        {
            if (event != null)
            {
                return ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getRepeatCount() == 0));
            }
            return true;
        }
        return actionId == EditorInfo.IME_ACTION_SEARCH;
    }

    /**
     * The id is resolved as a theme attribute, following references, and the dimension is
     * converted to pixels using the default display's metrics. The int cast truncates, so 56.7
     * becomes 56.
     */
    public static int getThemeDimension (Activity activity, int dimenResId)
    {
        TypedValue outValue = new TypedValue();
        activity.getTheme().resolveAttribute(dimenResId, outValue, true);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int)outValue.getDimension(metrics);
    }

    /**
     * Returns the pluralized version of the resource for {@code quantity} objects.
     * If quantity is 0, returns the {@code whenMany} string resource.
     */
    public static String getQuantityString (Resources resources, int whenOne, int whenMany, int quantity, Object... formatArgs)
    {
        // Quantity 0 reads whenMany as a plain string. Any other quantity, such as 1 or 5, reads
        // the plurals resource whenOne, which picks its form by quantity. formatArgs feed both
        // paths.
        if (quantity == 0)
        {
            return resources.getString(whenMany, formatArgs);
        }
        return resources.getQuantityString(whenOne, quantity, formatArgs);
    }

     /**
      * Returns a color associated with a particular resource ID and styled for the current theme.
      */
     public static int getColor (@Nullable Context context, @ColorRes int colorResId)
     {
         // A resource id of zero is never valid, so both cases fall back to black without a
         // resource lookup.
         if (context == null || colorResId == 0)
         {
             return Color.BLACK;
         }
         return ContextCompat.getColor(context, colorResId);
     }

    /**
     * Convenience method for tinting icons for menu items
     */
    public static void tintIcon (Fragment fragment, MenuItem item, @ColorRes int tintColorResId)
    {
        // getActivity returns null while the fragment is detached; the Context overload then does
        // nothing.
        tintIcon(fragment.getActivity(), item, tintColorResId);
    }

    /**
     * Convenience method for tinting icons for menu items
     */
    public static void tintIcon (Context context, MenuItem item, @ColorRes int tintColorResId)
    {
        if (context != null && item != null && tintColorResId != 0)
        {
            Drawable drawable = item.getIcon();
            if (drawable != null)
            {
                // wrap prepares the icon for DrawableCompat tinting on older platforms. mutate
                // gives it its own state, so the tint does not spread to other users of the same
                // drawable resource.
                drawable = DrawableCompat.wrap(drawable).mutate();
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, tintColorResId));
                item.setIcon(drawable);
            }
        }
    }

    public static void tintIcon (Fragment fragment, ImageView imageView, @ColorRes int tintColorResId)
    {
        tintIcon(fragment.getActivity(), imageView, tintColorResId);
    }

    public static void tintIcon (Context context, ImageView imageView, @ColorRes int tintColorResId)
    {
        if (context != null && imageView != null)
        {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint.
            int color = ContextCompat.getColor(context, tintColorResId);
            imageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    public static void tintIcon (Fragment fragment, ImageButton imageButton, @ColorRes int tintColorResId)
    {
        tintIcon(fragment.getActivity(), imageButton, tintColorResId);
    }

    public static void tintIcon (Context context, ImageButton imageButton, @ColorRes int tintColorResId)
    {
        if (context != null && imageButton != null && tintColorResId != 0)
        {
            int color = ContextCompat.getColor(context, tintColorResId);
            imageButton.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }


    public static Drawable tintDrawable (Fragment fragment, Drawable drawable, @ColorRes int tintColorResId)
    {
        return tintDrawable(fragment.getActivity(), drawable, tintColorResId);
    }

    /**
     * Returns a tinted, mutated wrapper, or null when the context, drawable or colour id is
     * missing.
     */
    public static Drawable tintDrawable (Context context, Drawable drawable, @ColorRes int tintColorResId)
    {
        if (context != null && drawable != null && tintColorResId != 0)
        {
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, tintColorResId));
            return drawable;
        }
        else
        {
            return null;
        }
    }

    public static void tintCompoundDrawables (Fragment fragment, TextView textView , @ColorRes int tintColorResId){

        tintCompoundDrawables(fragment.getActivity(),textView,tintColorResId);
    }
    public static void tintCompoundDrawables (Context context,TextView textView , @ColorRes int tintColorResId){
        // getCompoundDrawables returns left, top, right and bottom. Each slot is tinted and
        // written back in that order with intrinsic bounds, and empty slots stay empty because
        // tintDrawable returns null for them.
        Drawable drawables[]=textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(
                tintDrawable(context, drawables[0], tintColorResId),
                tintDrawable(context, drawables[1], tintColorResId),
                tintDrawable(context, drawables[2], tintColorResId),
                tintDrawable(context, drawables[3], tintColorResId));
    }

    /**
     * Removing the colour filter undoes the tintIcon overloads for ImageView and ImageButton,
     * since both set a colour filter.
     */
    public static void clearTint (ImageView imageView)
    {
        if (imageView != null)
        {
            imageView.setColorFilter(null);
        }
    }

    /**
     * Prints the density bucket, scale factors, physical DPI and pixel size to standard output.
     * Densities outside the six listed buckets, such as XXXHIGH, print "Unknown".
     */
    public static void dumpDisplayMetrics (Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        String densityDpi;
        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                densityDpi = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityDpi = "MDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityDpi = "TVDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityDpi = "HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityDpi = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityDpi = "XXHDPI";
                break;
            default:
                densityDpi = "Unknown";
                break;
        }

        float densityScaleFactor = metrics.density;
        float scaledDensity = metrics.scaledDensity;
        float xDpi = metrics.xdpi;
        float yDpi = metrics.ydpi;
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        System.out.println("******* Display Metrics **********");
        System.out.println("Density DPI: " + densityDpi +
                "\nDensity Scale Factor: " + densityScaleFactor +
                "\nScaled Density: " + scaledDensity +
                "\nActual DPI: (" + xDpi + ", " + yDpi + ")" +
                "\nScreen Size: (" + widthPixels + ", " + heightPixels + ")"
        );
        System.out.println("**********************************");
    }

    /**
     * Looks up views by id in either an Activity or a View, depending on which constructor was
     * used; the other reference stays null.
     */
    private static class ViewFinder
    {
        private Activity activity;
        private View view;

        public ViewFinder (Activity activity)
        {
            this.activity = activity;
            this.view = null;
        }

        public ViewFinder (View view)
        {
            this.view = view;
            this.activity = null;
        }

        public View findView (int viewId)
        {
            // An Activity lookup searches its whole window, while a View lookup searches only that
            // view and its descendants.
            if (activity != null)
            {
                return activity.findViewById(viewId);
            }
            else if (view != null)
            {
                return view.findViewById(viewId);
            }
            else
            {
                return null;
            }
        }
    }
}
