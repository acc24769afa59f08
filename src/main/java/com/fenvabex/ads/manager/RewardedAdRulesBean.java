/*
 * Holds one rewarded-ad flag that starts false, so a bean built without calling the setter keeps
 * the flag off.
 */
package com.fenvabex.ads.manager;

/**
 * Rewarded ad rules.
 */
public class RewardedAdRulesBean {
    private boolean enableRewardImmediately;

    /**
     * @param enableRewardImmediately true grants the reward at once, without showing an ad
     */
    public void setEnableRewardImmediately(boolean enableRewardImmediately) {
        this.enableRewardImmediately = enableRewardImmediately;
    }

    public boolean isEnableRewardImmediately() {
        return enableRewardImmediately;
    }
}
