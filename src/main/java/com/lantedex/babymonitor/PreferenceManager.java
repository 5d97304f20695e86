package com.lantedex.babymonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps pictures in the app's private storage, one PNG file per key.
 */
public class PreferenceManager {

    private static PreferenceManager mInstance = null;

    private final Context mContext;

    private PreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * One instance for the application that the context belongs to.
     */
    public static synchronized PreferenceManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (mInstance == null || mInstance.mContext != app) {
            mInstance = new PreferenceManager(app);
        }
        return mInstance;
    }

    public void SaveImage(Bitmap bitmap, String key) {
        try (FileOutputStream out = mContext.openFileOutput(key + ".png", Context.MODE_PRIVATE)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(MainActivity.DEBUG_TAG, "SaveImage " + key, e);
        }
    }

    /**
     * The picture saved under the key, or null when there is none.
     */
    public Bitmap GetImage(String key) {
        File file = mContext.getFileStreamPath(key + ".png");
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }
}
