/*
 * Lays a JavaScript-enabled WebView over the activity's content and routes each bridge message to
 * the action mapped under its name, with the options parsed into a JSON object. Actions should be
 * mapped before start() so they exist when the page posts. Mapping an existing name replaces its
 * action, including the built-in close. Closing detaches and destroys the view, then tells the
 * delegate.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web form laid over the activity's content. The page calls
 * TTPFormBridge.postMessage(actionName, optionsJson), which runs the action mapped to that name.
 */
public class TTPFormWebView {
    private static final String TAG = TTPFormWebView.class.getSimpleName();
    private static final String BRIDGE_NAME = "TTPFormBridge";
    private final String mStore;
    private final Map<String, Action> mActions = new HashMap<>();
    private WebView mWebView;
    private Delegate mDelegate;

    public interface Action {
        void run(@Nullable JSONObject options);
    }

    public interface Delegate {
        void onClose(TTPFormWebView formWebView);
    }

    public static class TTPFormAction {
        public final String actionName;
        public final Action action;

        public TTPFormAction(String actionName, Action action) {
            this.actionName = actionName;
            this.action = action;
        }
    }

    public TTPFormWebView(String store) {
        mStore = store;
        mapAction("close", this::closeWebView);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void mapAction(String actionName, Action action) {
        mActions.put(actionName, action);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void start(String url, Activity activity) {
        Log.d(TAG, "start: url=" + url + ", store=" + mStore);
        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void postMessage(String actionName, String options) {
                // Bridge methods run off the UI thread, so the action is posted to it; actions
                // such as close change the view tree.
                activity.runOnUiThread(() -> runAction(actionName, options));
            }
        }, BRIDGE_NAME);
        activity.addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.loadUrl(url);
    }

    private void runAction(String actionName, String options) {
        Action action = mActions.get(actionName);
        if (action == null) {
            Log.e(TAG, "runAction: no action named " + actionName);
            return;
        }
        try {
            // Null or empty options become an empty object, so actions never receive null; text
            // that is not JSON, such as "{not", is logged and the action does not run.
            action.run(options == null || options.isEmpty() ? new JSONObject() : new JSONObject(options));
        } catch (JSONException e) {
            Log.e(TAG, "runAction: bad options for " + actionName + ": " + options);
        }
    }

    public void closeWebView(@Nullable JSONObject options) {
        Log.d(TAG, "closeWebView");
        // Before start() or after a first close the view has no parent, so a repeated close
        // returns here without destroying the view again or calling the delegate.
        if (mWebView == null || mWebView.getParent() == null) {
            return;
        }
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        if (mDelegate != null) {
            mDelegate.onClose(this);
        }
    }
}
