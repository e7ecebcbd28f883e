/*
 * Input stream wrapper that passes every call through to the wrapped stream and echoes each byte
 * actually read to System.out, so a caller can watch raw data as it is consumed. Only the read
 * methods echo: skipped bytes are never printed, and bytes re-read after mark and reset are
 * printed again. Closing writes a newline to end the echoed block.
 */
package com.welviro.sdk.util;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends InputStream
{
    private final InputStream wrapped;

    public LoggingInputStream (InputStream toWrap)
    {
        wrapped = toWrap;
    }

    @Override
    public int available () throws IOException
    {
        return wrapped.available();
    }

    @Override
    public void close () throws IOException
    {
        wrapped.close();
        System.out.println();
    }

    @Override
    public void mark (int limit)
    {
        wrapped.mark(limit);
    }

    @Override
    public boolean markSupported ()
    {
        return wrapped.markSupported();
    }

    @Override
    public int read () throws IOException
    {
        int read = wrapped.read();
        // A result of -1 signals end of stream and is not echoed.
        if (read >= 0)
        {
            System.out.write(read);
        }
        return read;
    }

    @Override
    public int read (@NonNull byte[] buffer) throws IOException
    {
        int read = wrapped.read(buffer);
        if (read > 0)
        {
            System.out.write(buffer, 0, read);
        }
        return read;
    }

    @Override
    public int read (@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        int read = wrapped.read(buffer, byteOffset, byteCount);
        // Only the bytes actually filled, starting at byteOffset, are echoed, not the whole
        // requested range.
        if (read > 0)
        {
            System.out.write(buffer, byteOffset, read);
        }
        return read;
    }

    @Override
    public synchronized void reset () throws IOException
    {
        wrapped.reset();
    }

    @Override
    public long skip (long byteCount) throws IOException
    {
        return wrapped.skip(byteCount);
    }
}
