/*
 * Output stream wrapper that writes each byte or byte range to the wrapped stream and then copies
 * the same bytes to System.out. Flush and close act on the wrapped stream only.
 */
package com.welviro.sdk.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

public class LoggingOutputStream extends OutputStream
{
    private final OutputStream wrapped;

    public LoggingOutputStream (OutputStream toWrap)
    {
        wrapped = toWrap;
    }

    @Override
    public void close () throws IOException
    {
        wrapped.close();
    }

    @Override
    public void flush () throws IOException
    {
        wrapped.flush();
    }

    @Override
    public void write (@NonNull byte[] buffer) throws IOException
    {
        // The wrapped write runs first, so if it throws, nothing is echoed for that call.
        wrapped.write(buffer);
        System.out.write(buffer);
    }

    @Override
    public void write (@NonNull byte[] buffer, int offset, int count) throws IOException
    {
        wrapped.write(buffer, offset, count);
        System.out.write(buffer, offset, count);
    }

    @Override
    public void write (int oneByte) throws IOException
    {
        wrapped.write(oneByte);
        System.out.write(oneByte);
    }
}
