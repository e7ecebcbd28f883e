/*
 * Null-tolerant helpers for collections and maps: emptiness checks and counts that treat null as
 * empty, joining elements into a comma string, refilling an ArrayAdapter, and building or merging
 * lists. Each method is static and stands alone, except mergedList, which reuses hasItems so that
 * null inputs are simply skipped.
 */
package com.welviro.sdk.util;

import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class CollectionUtils
{
    public static boolean hasItems (Collection<?> collection)
    {
        return collection != null && collection.size() > 0;
    }

    public static boolean hasItems (Map<?,?> map)
    {
        return map != null && map.size() > 0;
    }

    public static boolean isEmpty (Collection<?> collection)
    {
        return !hasItems(collection);
    }

    public static boolean isEmpty (Map<?,?> map)
    {
        return !hasItems(map);
    }

    public static int itemCount (Collection<?> collection)
    {
        return (collection == null) ? 0 : collection.size();
    }

    /**
     * Joins non-null elements with commas and no spaces, using each element's toString. Null
     * elements are skipped without leaving an empty slot, so [a, null, b] gives "a,b". A null or
     * empty collection gives "".
     */
    public static String toCommaDelimitedString (Collection<?> collection)
    {
        StringBuilder buffer = new StringBuilder();
        if (collection != null)
        {
            boolean isFirst = true;
            for (Object obj : collection)
            {
                if (obj == null)
                {
                    continue;
                }
                if (!isFirst)
                {
                    buffer.append(',');
                }
                isFirst = false;
                buffer.append(obj.toString());
            }
        }
        return buffer.toString();
    }

    public static <T> void setArrayAdapterItems (ArrayAdapter<T> adapter, Collection<T> items)
    {
        adapter.clear();
        adapter.addAll(items);
    }

    /**
     * Returns the caller's own list when it already is an ArrayList, so later changes through
     * either reference are shared. Any other list is copied, and null gives a new empty list.
     */
    public static <T> ArrayList<T> asArrayList (List<T> collection)
    {
        if (collection == null)
        {
            return new ArrayList<T>();
        }
        else if (collection instanceof ArrayList)
        {
            return (ArrayList<T>)collection;
        }
        else
        {
            return new ArrayList<T>(collection);
        }
    }

    @SafeVarargs
    public static <T> List<T> listOf (T... items)
    {
        List<T> list = new ArrayList<T>();
        // A null varargs array yields an empty mutable list rather than failing.
        if (items != null)
        {
            Collections.addAll(list, items);
        }
        return list;
    }

    /**
     * Always returns a new list holding a's elements and then b's, keeping duplicates; null or
     * empty inputs add nothing.
     */
    public static <T> List<T> mergedList (Collection<T> a, Collection<T> b)
    {
        List<T> merged = new ArrayList<T>();
        if (hasItems(a))
        {
            merged.addAll(a);
        }
        if (hasItems(b))
        {
            merged.addAll(b);
        }
        return merged;
    }
}
