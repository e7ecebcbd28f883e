/*
 * Debug-only helpers: detecting an emulator from the build fingerprint, and pretty-printing any
 * object as JSON to standard output.
 */
package com.welviro.sdk.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.text.SimpleDateFormat;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public abstract class DebugUtils
{
    public static boolean isSimulator ()
    {
        // True when the device fingerprint contains "generic" in any letter case.
        return StringUtils.containsIgnoreCase(Build.FINGERPRINT, "generic");
    }

    @SuppressLint("SimpleDateFormat")
    public static void dumpJson (Object object)
    {
        try
        {
            JsonFactory factory = new JsonFactory();
            // Keeps the generator from closing System.out after writing, so later console output
            // still works.
            factory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
            ObjectMapper objectMapper = new ObjectMapper(factory);
            objectMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
            // Dates are written as MM/dd/yyyy text. Any serialization failure is only printed,
            // never thrown.
            objectMapper.setDateFormat(new SimpleDateFormat("MM/dd/yyyy"));
            objectMapper.writeValue(System.out, object);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
