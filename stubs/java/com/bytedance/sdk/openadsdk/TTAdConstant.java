// Stand-in for the Pangle (穿山甲/CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Written from the project's calls, with only the members it uses; no ad service is rebuilt.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;
    /** Interaction type of an ad whose click opens a web page. */
    public static final int INTERACTION_TYPE_BROWSER = 2;
    /** Interaction type of an ad whose click downloads an app. */
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;

    public enum RitScenes {
        GAME_GIFT_BONUS,
        CUSTOMIZE_SCENES
    }
}
