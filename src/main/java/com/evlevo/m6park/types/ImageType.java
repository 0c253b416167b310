/*
 * Plain serializable bean pairing a picture's local path with its upload state. The setters do no
 * checks, and type reads 0 until it is set.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

/**
 * A picture of a thread being written: its local path and its upload state
 * (0 uploading, 1 uploaded, 2 failed).
 */
public class ImageType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String path;
    private int type;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
