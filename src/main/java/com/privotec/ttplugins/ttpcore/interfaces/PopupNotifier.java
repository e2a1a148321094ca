package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Asks the host to pause or resume the game while a popup is shown.
 */
public interface PopupNotifier {
    enum Action {
        PAUSE,
        RESUME
    }

    /**
     * requester names the asker; the test host records only the action.
     */
    void requestPopupAction(Action action, String requester);
}
