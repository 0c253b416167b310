/*
 * Declares HTTP access in two steps: open a connection for a URL string, then read its body either
 * as bytes or decoded as a Bitmap.
 */
package com.evlevo.m6park.utils;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public interface HttpApi {
    public HttpURLConnection getConnection(String url) 
            throws MalformedURLException, IOException;
    
    public byte[] download(HttpURLConnection conn) throws IOException;
    public Bitmap downloadImage(HttpURLConnection conn) throws IOException;

}
