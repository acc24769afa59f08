/*
 * Holds the splash countdown, which is 0 until set.
 */
package com.fenvabex.ads.manager;

/**
 * Splash ad rules. The countdown is set in seconds and read in milliseconds.
 */
public class SplashRulesBean {
    private int splashCountdown;

    /**
     * @param splashCountdown how long the splash ad stays, in seconds
     */
    public void setSplashCountdown(int splashCountdown) {
        this.splashCountdown = splashCountdown;
    }

    /**
     * @return how long the splash ad stays, in milliseconds
     */
    public long getSplashCountdown() {
        // Converted in long: a countdown of 5 s reads as 5000 ms.
        return splashCountdown * 1000L;
    }
}
