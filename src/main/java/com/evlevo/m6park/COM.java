/*
 * Static helpers shared by the app, with no state beyond constants: logging with a default tag,
 * lenient number parsing, network checks through ConnectivityManager, a hashed device id, keyboard
 * show and hide, and file helpers. The bitmap helpers decode in two passes: first only the bounds,
 * then pixels subsampled by sampleSize. EXIF rotation and scaling each build a new bitmap from a
 * Matrix. The folder paths are built once, when the class loads, from the external storage
 * directory, and the cache pruner and downloader work on files under them.
 */
package com.evlevo.m6park;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.news.NewsDetailActivity;
import com.evlevo.m6park.utils.DownloadTask;
import com.evlevo.m6park.utils.HotDetailCacheUtils;
import com.evlevo.m6park.utils.MD5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Constants and helpers the whole app shares: logging, network state, device and version,
 * folders on external storage, bitmap decoding and file helpers.
 */
public class COM {
    static final String TAG = "M6PARK";

    /** The app's folder on external storage; paths end in "/" since callers concatenate them. */
    public static final String FOLDER_NAME = Environment.getExternalStorageDirectory().getPath() + "/m6park/";
    public static final String FOLDER_SAVED_PIC = FOLDER_NAME + "saved/";
    public static final String FOLDER_CAMERA_PHOTO_NAME = FOLDER_NAME + "camera/";
    public static final String FOLDER_WEBVIEW_NAME = FOLDER_NAME + "webview/";
    /** The local copy of the article and thread pages' script. */
    public static final String JS_JQUERY_PATH = FOLDER_WEBVIEW_NAME + "jquery.js";

    /**
     * Default bounds used by the decode helpers below when no size is given.
     */
    public static final int BIG_PIC_MAX_WIDTH = 800;
    public static final int BIG_PIC_MAX_HEIGHT = 800;
    public static final int BIG_CHAT_PIC_MAX_WIDTH = 400;
    public static final int BIG_CHAT_PIC_MAX_HEIGHT = 400;

    /** deleteOldestCacheFile keeps at most this many files in FOLDER_NAME. */
    static final int MAX_CACHE_FILES = 500;

    /**
     * A null tag falls back to TAG, and String.valueOf turns a null message into the text "null",
     * so Log never gets a null.
     */
    public static void LOGE(String tag, String msg) {
        Log.e(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void LOGI(String tag, String msg) {
        Log.i(tag == null ? TAG : tag, String.valueOf(msg));
    }

    public static void LOGW(String tag, String msg) {
        Log.w(tag == null ? TAG : tag, String.valueOf(msg));
    }

    /**
     * 0 for null, "" or text that is no number.
     */
    public static int getInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Trimming lets " 12 " parse as 12, while "12a" or a value past the int range such as
            // "3000000000" throws and gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getReads(int views) {
        return String.valueOf(views);
    }

    /**
     * Null when the system service is missing or there is no active network; both callers treat
     * null as not connected.
     */
    static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean CheckNetworkState(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetWorkAvailable() {
        // Uses the application instance, so it returns a usable answer only after MyApp.onCreate
        // has run.
        return CheckNetworkState(MyApp.getContext());
    }

    public static boolean isWifiConnect() {
        NetworkInfo info = getActiveNetwork(MyApp.getContext());
        // True only when the active network is Wi-Fi; a connected mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The phone's device id joined with its Android id, as an MD5 so it is never empty.
     */
    public static String getDeviceIdAll(Context context) {
        String imei = null;
        try {
            // Any failure, such as a missing phone service or permission, leaves imei null, and
            // the hashed text then holds the word "null" in its place.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            LOGW(TAG, "getDeviceId: " + e);
        }
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        // The three parts are joined with "|" before hashing, so the Build.SERIAL value also
        // changes the id.
        return MD5Utils.MD5(imei + "|" + androidId + "|" + Build.SERIAL);
    }

    /**
     * The version name, e.g. "1.0.0".
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name rather than null, so callers can concatenate or compare without a null
            // check.
            return "";
        }
    }

    public static void login(Context context) {
        LoginActivity.startActivity(context);
    }

    public static void showInputMethod(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideInputMethod(EditText editText, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * The sample size that brings width x height within maxWidth x maxHeight.
     */
    static int sampleSize(int width, int height, float maxWidth, float maxHeight) {
        // Doubles a power-of-two sample while half the current size still reaches the bound, then
        // doubles once more if the result is still over it. For 2000x1000 with 800x800 the loop
        // stops at 2, and because 2000/2 = 1000 > 800 the result is 4, giving 500x250. For
        // 1600x1200 it gives 2, giving 800x600.
        int sample = 1;
        // Integer division is compared against float bounds, so the remainder is dropped before
        // the comparison.
        while (width / (sample * 2) >= maxWidth || height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        if (width / sample > maxWidth || height / sample > maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    public static Bitmap BitmapPathToSamllBitmap(String path) {
        return BitmapPathToSamllBitmap(path, BIG_PIC_MAX_WIDTH, BIG_PIC_MAX_HEIGHT);
    }

    /**
     * The picture at path, subsampled to fit maxWidth x maxHeight; null when undecodable.
     */
    public static Bitmap BitmapPathToSamllBitmap(String path, float maxWidth, float maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, opts);
        // A width or height that is not positive means the file could not be read as a picture.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, maxWidth, maxHeight);
        // The same Options object is reused for the real decode, so inJustDecodeBounds must be
        // switched off here or no bitmap would be returned.
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * The same two-pass decode as the path variant, always bounded by BIG_PIC_MAX_WIDTH x
     * BIG_PIC_MAX_HEIGHT.
     */
    public static Bitmap BitmapByteArrayToSmallBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, BIG_PIC_MAX_WIDTH, BIG_PIC_MAX_HEIGHT);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    /**
     * Two-pass decode of a drawable resource with the default bounds; null when the resource
     * yields no size.
     */
    public static Bitmap BitmapResToSamllBitmap(Resources res, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inSampleSize = sampleSize(opts.outWidth, opts.outHeight, BIG_PIC_MAX_WIDTH, BIG_PIC_MAX_HEIGHT);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, opts);
    }

    /**
     * Turns bitmap upright by the EXIF orientation of the file at path.
     */
    public static Bitmap rotateBitmapByPath(Bitmap bitmap, String path) {
        // The input bitmap is returned as it is whenever no rotation applies, so callers may
        // receive either the same object or a new one.
        if (bitmap == null || path == null) {
            return bitmap;
        }
        int degree = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degree = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degree = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degree = 270;
            }
        } catch (IOException e) {
            LOGW(TAG, "rotateBitmapByPath: " + e);
        }
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // A new rotated bitmap is returned, and the original is left for the caller to release.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // Scales width and height separately, so the aspect ratio is not kept. For example,
        // 400x300 to 200x200 uses factors 0.5 and about 0.667.
        matrix.postScale((float) newWidth / bitmap.getWidth(), (float) newHeight / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 0 when copied, -1 when not.
     */
    public static int copyFile(String fromPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File to = new File(toPath);
            // Creates any missing folders of the target before opening it.
            to.getParentFile().mkdirs();
            in = new FileInputStream(fromPath);
            out = new FileOutputStream(to);
            byte[] buf = new byte[8192];
            int n;
            // Copies until read returns -1 at end of stream, writing only the n bytes actually
            // read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return 0;
        } catch (IOException e) {
            LOGE(TAG, "copyFile: " + e);
            return -1;
        } finally {
            // Close errors are swallowed; the return value was already decided by the copy.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Keeps the newest MAX_CACHE_FILES files of FOLDER_NAME and deletes the older ones.
     */
    public static void deleteOldestCacheFile() {
        // listFiles gives null when the folder is missing; with 500 entries or fewer nothing is
        // pruned.
        File[] files = new File(FOLDER_NAME).listFiles();
        if (files == null || files.length <= MAX_CACHE_FILES) {
            return;
        }
        // Sorts newest first by modification time, so every index from MAX_CACHE_FILES on is older
        // than the kept ones.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (int i = MAX_CACHE_FILES; i < files.length; i++) {
            // Folders take up a slot in the count but are never deleted. For example, 520 entries
            // lose their 20 oldest plain files.
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
    }

    /**
     * Downloads url to path in the background.
     */
    public static void downloadJSCSSFile(String url, final String path) {
        // Nothing is written when the download ends without data; a finished download replaces the
        // whole file at path.
        DownloadTask task = new DownloadTask(url);
        task.addListener(new DownloadTask.DownloadListener() {
            @Override
            public void onFinish(String u, byte[] data) {
                if (data == null) {
                    return;
                }
                try {
                    File file = new File(path);
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    LOGE(TAG, "downloadJSCSSFile: " + e);
                }
            }

            @Override
            public void onError(String u, Exception ex) {
                LOGE(TAG, "downloadJSCSSFile: " + ex);
            }
        });
        task.start();
    }

    /**
     * Prefetches the article page of nid into the page cache, under the URL NewsDetailActivity
     * loads.
     */
    public static void getHotDetailCache(String nid) {
        HotDetailCacheUtils.getHotDetailCache(NewsDetailActivity.getUrl(nid), 0, null);
    }
}
