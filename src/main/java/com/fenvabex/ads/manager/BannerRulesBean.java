/*
 * Holds the banner timings and a click-refresh flag; all of them start at zero or false until set.
 */
package com.fenvabex.ads.manager;

/**
 * Banner rules. Intervals are set in seconds and read in milliseconds.
 */
public class BannerRulesBean {
    private int bannerShowInterval;
    private int bannerRefreshInterval;
    private boolean enableBannerClickRefresh;

    /**
     * @param bannerShowInterval least time between two banner shows, in seconds
     */
    public void setBannerShowInterval(int bannerShowInterval) {
        this.bannerShowInterval = bannerShowInterval;
    }

    /**
     * @return least time between two banner shows, in milliseconds
     */
    public long getBannerShowInterval() {
        // The multiplication is done in long, so 30 s gives 30000 ms and a large count of seconds
        // can't overflow an int.
        return bannerShowInterval * 1000L;
    }

    /**
     * @param bannerRefreshInterval time between two banner ads in the slot, in seconds
     */
    public void setBannerRefreshInterval(int bannerRefreshInterval) {
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    /**
     * @return time between two banner ads in the slot, in milliseconds
     */
    public long getBannerRefreshInterval() {
        // Same conversion: a refresh interval of 60 s reads as 60000 ms.
        return bannerRefreshInterval * 1000L;
    }

    public void setEnableBannerClickRefresh(boolean enableBannerClickRefresh) {
        this.enableBannerClickRefresh = enableBannerClickRefresh;
    }

    /**
     * False unless set, so click refresh is off by default.
     */
    public boolean isEnableBannerClickRefresh() {
        return enableBannerClickRefresh;
    }
}
