package com.welviro.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamUtils
{
    /**
     * Reads the stream to its end and decodes it as UTF-8. The stream is not closed.
     */
    public static String readAsString (InputStream stream) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = stream.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }
}
