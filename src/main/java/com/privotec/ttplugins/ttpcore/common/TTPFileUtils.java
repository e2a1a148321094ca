/*
 * Returns an activity's AssetManager, the type TTPUtils.fileExistsInAssets takes.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.res.AssetManager;

public class TTPFileUtils {

    public static AssetManager getAssetManager(Activity activity) {
        return activity.getAssets();
    }
}
