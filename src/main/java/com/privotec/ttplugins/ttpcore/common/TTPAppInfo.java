package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;

/**
 * The host's activity, handed to the services that need it.
 */
public class TTPAppInfo {
    private final Activity mActivity;

    /**
     * Holds the activity passed in; getActivity returns that same instance.
     */
    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }
}
