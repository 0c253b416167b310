/*
 * Plain holder with no logic: the strings start null and the count 0 until set. Nothing checks
 * that the count, top picture and path agree with one another or with the disk.
 */
package com.evlevo.m6park.utils;

/**
 * An album folder: its name, how many pictures it holds, its first picture and its path.
 */
public class ImageBean {
    private String folderName;
    private int imageCounts;
    private String topImagePath;
    private String fa_filepath;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getImageCounts() {
        return imageCounts;
    }

    public void setImageCounts(int imageCounts) {
        this.imageCounts = imageCounts;
    }

    public String getTopImagePath() {
        return topImagePath;
    }

    public void setTopImagePath(String topImagePath) {
        this.topImagePath = topImagePath;
    }

    public String getFa_filepath() {
        return fa_filepath;
    }

    public void setFa_filepath(String fa_filepath) {
        this.fa_filepath = fa_filepath;
    }
}
