/*
 * Gives ad code the layer to place ad views in and moves a banner container between the top and
 * bottom of that layer. The frame comes from the running WJUtils instance, so it exists only after
 * WJUtils.start has laid it over the game and is null again once no instance is running.
 */
package com.fenvabex.utils;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import wj.utils.WJUtils;

/**
 * Where ads are laid out over the game.
 */
public class AdsUtils {

    private AdsUtils() {
    }

    /** The ad frame over the game view: WJUtils's {@code getAbsLayout()}, or null before the game starts. */
    public static RelativeLayout getSDKViewFrame() {
        WJUtils utils = WJUtils.getInstance();
        return utils == null ? null : utils.getAbsLayout();
    }

    /** Puts the banner container at the top of the frame for "-1", otherwise at the bottom; centred. */
    public static void changeBannerTopOrBottomAlign(String align, RelativeLayout container) {
        if (container == null) {
            return;
        }
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        // Keeps the container's own RelativeLayout params when it has them; otherwise it builds
        // new ones from its old width and height, or WRAP_CONTENT when there were none, because
        // the rules below only exist on RelativeLayout params.
        RelativeLayout.LayoutParams params = lp instanceof RelativeLayout.LayoutParams
                ? (RelativeLayout.LayoutParams) lp
                : new RelativeLayout.LayoutParams(lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both vertical rules are cleared first, so repeated calls never leave top and bottom set
        // together.
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule("-1".equals(align) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.setLayoutParams(params);
    }
}
