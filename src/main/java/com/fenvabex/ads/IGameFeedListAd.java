/*
 * Feed ad placement as one string: for example "0.5|||0.5|||600|||300" centres a 600 by 300 px ad
 * on the screen.
 */
package com.fenvabex.ads;

/**
 * A feed-list (native express) ad placed by the game.
 */
public interface IGameFeedListAd {
    /**
     * @param param "left|||bottom|||width|||height": the centre as fractions of the screen, the size in px
     */
    void showFeedListAd(String param);

    void hideFeedListAd();

    void destroyFeedListAd();
}
