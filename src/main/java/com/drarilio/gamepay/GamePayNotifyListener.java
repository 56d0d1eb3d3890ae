package com.drarilio.gamepay;

/**
 * Tells GamePayProcess how a third-party payment ended
 */
public interface GamePayNotifyListener {
    enum NotifyStatus {
        SUCCESS,
        CANCEL,
        ERROR,
        UNFINISH
    }

    void Notify(NotifyStatus status);
}
