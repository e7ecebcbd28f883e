package com.welviro.sdk.rest;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Novo REST call implementation which is used to create a call to POST a single file to an endpoint.  To upload
 * a file, create an {@link ObjectRequest} with the {@link Uri} which will be used to return the new resource.
 * Then call {@link #setFileToUpload(String, String, Uri)} with the name of the field being uploaded, the name of the file being uploaded
 * and the {@link Uri} of the file to upload.
 */
public class NovoFileUploadCall<T> extends NovoRestCall<T>
{
    private String fieldName;
    private String fileName;
    private Uri fileUri;
    private String boundary;

    public NovoFileUploadCall(ObjectRequest<T> request)
    {
        super(request);
        // The boundary is a run of dashes followed by the current time in hex. For example, 255 ms
        // gives "ff".
        boundary = "------------------------" + Long.toString(System.currentTimeMillis(), 16);
        // The content type must carry the same boundary string that writeBody uses as a separator.
        setRequestContentType("multipart/form-data; boundary=" + boundary);
    }

    /**
     * Set the file to upload.  This can be either a file or a content Uri
     * @param fieldName
     *  The form field name to associate with the file.
     * @param fileName
     *  The file name to associate with this file.
     * @param uri
     *  The Uri of the file to upload.
     */
    public void setFileToUpload(String fieldName, String fileName, Uri uri)
    {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.fileUri = uri;
    }

    @Override
    protected boolean hasRequestBody()
    {
        // With no Uri set there is no body, and writeBody is not meant to run.
        return (fileUri != null);
    }

    @Override
    protected void writeBody(OutputStream out, Context context) throws IOException
    {
        // Write the separator field
        String header = "--" + boundary + "\r\n" +
                "Content-Disposition: form-data; name=\""+ fieldName +"\"; filename=\""+ fileName +"\"\r\n" +
                "Content-Type: image/png\r\n" +
                "Content-Transfer-Encoding: binary\r\n\r\n";

        // The part headers must end with a blank line (CRLF CRLF) before the raw file bytes start.
        out.write(header.getBytes("UTF-8"));

        // Write the file to the output stream
        InputStream is = null;
        try
        {
            String scheme = fileUri.getScheme();
            // Content Uris must be opened through the resolver. Any other scheme is treated as a
            // local file path.
            if ("content".equals(scheme))
            {
                // Obtain the File input stream from the provider
                ContentResolver resolver = context.getContentResolver();
                is = resolver.openInputStream(fileUri);
            }
            else
            {
                // Create a File input stream from the file path
                is = new FileInputStream(new File(fileUri.getPath()));
            }

            // Copy bytes from the file into the output stream
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            // read returns -1 only at end of stream. Only bytesRead bytes of the buffer are valid
            // on each pass.
            while ((bytesRead = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
            }
        }
        finally
        {
            // The input is closed even if a read or write fails. The output stream is left to the
            // caller.
            if (is != null)
                is.close();
        }

        // Add the closing boundary
        String endBoundary = "\r\n--" + boundary + "--\r\n";

        // The closing boundary ends with "--" to mark the last part of the multipart body.
        out.write(endBoundary.getBytes("UTF-8"));
        out.flush();
    }
}
