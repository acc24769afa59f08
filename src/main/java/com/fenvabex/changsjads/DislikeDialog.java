/*
 * Wraps the ad SDK's dislike dialog base with the ad's DislikeInfo, which is fixed at
 * construction, and with two listeners that stay null until set and can be replaced at any time.
 */
package com.fenvabex.changsjads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;

/**
 * Custom "dislike" dialog for an express ad: it holds the ad's dislike reasons and the callbacks
 * for a chosen reason and for the personalization prompt.
 */
public class DislikeDialog extends TTDislikeDialogAbstract {
    /**
     * Final, so one dialog serves one ad's dislike info.
     */
    private final DislikeInfo dislikeInfo;
    private OnDislikeItemClick onDislikeItemClick;
    private OnPersonalizationPromptClick onPersonalizationPromptClick;

    public DislikeDialog(Context context, DislikeInfo dislikeInfo) {
        super(context);
        this.dislikeInfo = dislikeInfo;
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        this.onDislikeItemClick = onDislikeItemClick;
    }

    public void setOnPersonalizationPromptClick(OnPersonalizationPromptClick onPersonalizationPromptClick) {
        this.onPersonalizationPromptClick = onPersonalizationPromptClick;
    }

    /**
     * Receives the FilterWord of the dislike reason the user picks.
     */
    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }

    /**
     * Receives the PersonalizationPrompt when the user taps it.
     */
    public interface OnPersonalizationPromptClick {
        void onClick(PersonalizationPrompt personalizationPrompt);
    }
}
