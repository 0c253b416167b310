/*
 * Each instance picks its file name once, when it is built, so calling start() again on the same
 * object records into the same file. start must come before stop; a failed start leaves mRecorder
 * null, so stop then does nothing.
 */
package com.evlevo.m6park.utils;

import android.media.MediaRecorder;

import com.evlevo.m6park.COM;

import java.io.File;

/**
 * Records the microphone as AMR into a new file in the cache folder; path names that file.
 */
public class MyRecorder {
    private static final String TAG = "MyRecorder";

    public String path = COM.FOLDER_NAME + TimeUtils.createAudioFileNameByDate();
    private MediaRecorder mRecorder;

    public void start() {
        // Creates the cache folder first, because the recorder does not create missing folders for
        // its output file.
        new File(path).getParentFile().mkdirs();
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start; any other order throws IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(path);
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            COM.LOGE(TAG, "start:" + e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * A stop right after start, before any audio came in, throws; the file is then unusable.
     */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            COM.LOGE(TAG, "stop:" + e);
        }
        // Released even when stop threw, so the microphone is always let go.
        mRecorder.release();
        mRecorder = null;
    }
}
