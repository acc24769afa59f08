/*
 * Callbacks for the promotion dialog's show, click and close events.
 */
package com.fenvabex.libpromo;

/**
 * Events of a {@link PromoteInterstitialAd}, on the main thread.
 */
public interface IPromoteAdListener {

    void onClose();

    void onShown();

    void onClick();
}
