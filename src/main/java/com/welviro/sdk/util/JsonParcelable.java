/*
 * Base class that parcels a subclass by serializing the whole object to one JSON string with the
 * SDK's shared ObjectMapper, then rebuilding it from that string on read. Subclasses get a
 * Parcelable.Creator from createCreator, which reads the string back with the same mapper into the
 * given class. Both directions wrap any mapping failure in IllegalArgumentException.
 */
package com.welviro.sdk.util;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.sdk.NovoSdk;

import java.lang.reflect.Array;

import org.codehaus.jackson.map.ObjectMapper;

@SuppressLint("ParcelCreator")
public class JsonParcelable implements Parcelable
{
    @Override
    public int describeContents ()
    {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel out, int flags)
    {
        ObjectMapper objectMapper = NovoSdk.getObjectMapper();
        String jsonStr;
        try
        {
            jsonStr = objectMapper.writeValueAsString(this);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Object is not JSON serializable", e);
        }
        out.writeString(jsonStr);
    }

    /**
     * Subclasses expose the result as their static CREATOR field. clazz must be readable by the
     * shared mapper, since the parcel holds only the JSON text.
     */
    protected static <T> Creator<T> createCreator (final Class<T> clazz)
    {
        return new Creator<T>()
        {
            @Override
            public T createFromParcel (Parcel in)
            {
                ObjectMapper objectMapper = NovoSdk.getObjectMapper();
                String jsonStr = in.readString();
                try
                {
                    return objectMapper.readValue(jsonStr, clazz);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Object is not JSON serializable", e);
                }
            }

            @Override
            public T[] newArray (int size)
            {
                // Array.newInstance builds a real array of clazz, so the cast holds at runtime.
                return (T[])Array.newInstance(clazz, size);
            }
        };
    }
}
