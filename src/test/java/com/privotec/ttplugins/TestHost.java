/*
 * Stands in for the host: it implements both Analytics and PopupNotifier, records every call in
 * public fields, and owns a Robolectric activity. start() builds and sets up a service manager
 * with itself in both roles and counts completions. The form helpers find the web view laid over
 * the content and invoke its bridge as the page script would.
 */
package com.privotec.ttplugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's side in tests: an activity, recording analytics and popup notifier, and the page's
 * side of a form web view.
 */
public class TestHost implements Analytics, PopupNotifier {
    /**
     * Robolectric's setup() drives the activity to resumed, so its content view exists for
     * addContentView.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final Map<String, String> userProperties = new HashMap<>();
    public final List<String> events = new ArrayList<>();
    public final List<Action> popupActions = new ArrayList<>();
    public int setupCompleteCount = 0;

    public TTPServiceManager start(String settings) throws Exception {
        TTPServiceManager serviceManager = new TTPServiceManager(activity, new JSONObject(settings), this, this);
        // Added before setup() so that a completion inside setup() is counted.
        serviceManager.addSetupListener(serviceMap -> setupCompleteCount++);
        serviceManager.setup();
        return serviceManager;
    }

    public void goOffline() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The form web view on top of the activity's content, or null. */
    public WebView formWebView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // addContentView appends, so the newest form is the last child; an empty content view
        // gives getChildAt(-1), which is null.
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof WebView ? (WebView) top : null;
    }

    public String formUrl() {
        return shadowOf(formWebView()).getLastLoadedUrl();
    }

    /** What the page's script does: TTPFormBridge.postMessage(action, options). */
    public void postMessage(String action, String options) throws Exception {
        Object bridge = shadowOf(formWebView()).getJavascriptInterface("TTPFormBridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class, String.class);
        // The bridge is an anonymous class, not public, so reflection must be granted access
        // before invoking.
        postMessage.setAccessible(true);
        postMessage.invoke(bridge, action, options);
    }

    @Override
    public void setUserProperties(Map<String, String> properties) {
        userProperties.putAll(properties);
    }

    @Override
    public void logEvent(long eventType, String eventName, JSONObject params, boolean immediately) {
        // Stored as the name followed by the params JSON, for example
        // "ttpGdprExplicitConsentForm{}".
        events.add(eventName + params);
    }

    @Override
    public void requestPopupAction(Action action, String requester) {
        // Only the action is kept; the requester is dropped.
        popupActions.add(action);
    }
}
