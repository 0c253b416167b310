/*
 * Implements HttpApi with HttpURLConnection. getConnection only creates the connection object.
 * download and downloadImage then set GET, read the response body and close their streams in
 * finally blocks, ignoring close errors. download buffers the whole body in memory and checks its
 * size against the Content-Length header when one is given.
 */
package com.evlevo.m6park.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpApiImpl implements HttpApi {

    public HttpApiImpl() {
    }

    @Override
    public HttpURLConnection getConnection(String url)
            throws MalformedURLException, IOException {
        HttpURLConnection conn = null;
        
        URL u = new URL(url);
        // openConnection does not connect yet, so callers can still set request properties before
        // calling download or downloadImage.
        conn = (HttpURLConnection) u.openConnection();
        
        return conn;
    }

    @Override
    public byte[] download(HttpURLConnection conn) throws IOException {
        if (conn == null) {
            throw new NullPointerException("conn is null");
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            // Request method and input flag must be set before getContentLength, which connects;
            // setting them after the connection is made throws.
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // This is -1 when the server sends no length, which skips the size check below.
            int contentLen = conn.getContentLength();
            is = conn.getInputStream();

            if (is == null) {
                throw new IOException("Can not open input stream");
            }
            baos = new ByteArrayOutputStream();
            int readLen = 0;
            byte[] buf = new byte[10240];

            try {
                // An OutOfMemoryError ends the download as a failure, whether or not the length is
                // known.
                while ((readLen = is.read(buf)) >= 0) {
                    // Writes only the readLen bytes just read; read returns -1 at end of stream,
                    // which ends the loop.
                    baos.write(buf, 0, readLen);
                }
            } catch (OutOfMemoryError e) {
                // 下载的文件大于堆内存，出现异常
                throw new IOException("Out of memory after " + baos.size() + " bytes", e);
            }
            // 读取和预期不一致，抛出异常
            if (contentLen > 0 && baos.size() != contentLen) {
                // A known length that differs from the bytes read, e.g. 5000 of an announced 8000,
                // fails the download.
                throw new IOException(String.format(
                        "Expected len[%s], but readlen[%s]", contentLen,
                        baos.size()));
            }

            // Returns a copy of everything read.
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public Bitmap downloadImage(HttpURLConnection conn) throws IOException {
        if (conn == null) {
            throw new NullPointerException("conn is null");
        }

        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            is = conn.getInputStream();

            if (is == null) {
                throw new IOException("Can not open input stream");
            }

            // decodeStream returns null when the bytes are not a decodable image, so callers get
            // null rather than an exception.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            return bitmap;
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            // The stream is closed even when decoding throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
