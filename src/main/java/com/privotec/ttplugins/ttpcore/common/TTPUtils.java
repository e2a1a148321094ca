/*
 * Static helpers that check whether an asset file opens and whether a network connection is
 * active.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

public class TTPUtils {

    public static boolean fileExistsInAssets(String path, AssetManager assetManager) {
        // Opening the file is the test: any IOException, such as one for a missing path, gives
        // false, and try-with-resources closes the stream.
        try (InputStream ignored = assetManager.open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
