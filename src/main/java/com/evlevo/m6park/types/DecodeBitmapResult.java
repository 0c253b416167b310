/*
 * Serializable pair of a file name, empty by default, and a large-image flag, false by default.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class DecodeBitmapResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public String fileName = "";
    public boolean largeImage = false;

}
