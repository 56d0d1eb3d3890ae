package com.drarilio.gamepay;

/**
 * Holds the game's purchase listener for GamePayProcess. Set it before starting the screen.
 */
public class GamePay {
    private static GamePay instance = null;
    private PurchaseCompleteListener listener;

    public static GamePay getInstance() {
        if (instance == null) {
            instance = new GamePay();
        }
        return instance;
    }

    public void setListener(PurchaseCompleteListener listener) {
        this.listener = listener;
    }

    public PurchaseCompleteListener getListener() {
        return listener;
    }
}
