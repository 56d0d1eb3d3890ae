package com.drarilio.gamepay;

/**
 * Tells the game how a purchase ended
 */
public interface PurchaseCompleteListener {
    void Unfinish();

    void Sucess();

    void Fail();

    void Cancel();
}
