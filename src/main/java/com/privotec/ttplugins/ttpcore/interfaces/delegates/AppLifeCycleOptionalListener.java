package com.privotec.ttplugins.ttpcore.interfaces.delegates;

/**
 * Services that want the host's life cycle events extend this and override what they use.
 */
public abstract class AppLifeCycleOptionalListener {

    /**
     * Returns true when the back press was used.
     */
    public boolean onBackPressed() {
        // Not used by default, so the service manager moves on to the next service.
        return false;
    }
}
