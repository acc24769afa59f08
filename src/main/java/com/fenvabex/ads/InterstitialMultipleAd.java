/*
 * Combines interstitial elements under their priority keys, and a LinkedHashMap keeps them in
 * insertion order. A show first checks the shared cooldown, then walks AdManager's priority string
 * and shows the first ready element; readiness, destroy and cache checks go to every element.
 */
package com.fenvabex.ads;

import android.text.TextUtils;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.InterstitialRulesBean;
import com.fenvabex.utils.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several interstitials behind one: it shows the first ready element in the order of AdManager's
 * interstitial priority (e.g. "SDK_VIDEO|NATIVE"), and all of them share one cooldown of the
 * rules' show interval, which each element restarts when its show finishes.
 */
public class InterstitialMultipleAd implements IGameInterstitial {
    private final Map<String, IGameInterstitial> elements = new LinkedHashMap<>();
    private CDCalculator cdCalculator;

    public InterstitialMultipleAd() {
        // The interval is read once here, so the rules must be handed to AdManager before this
        // object is built; with no rules the default bean gives 0 ms and the cooldown never
        // blocks.
        setCDCalculator(new CDCalculator(AdManager.get().getInterstitialRules().getInterShowInterval()));
    }

    /**
     * @param key the element's name in the priority string, e.g. "SDK_VIDEO" or "NATIVE"
     */
    public void addAdElement(String key, IGameInterstitial ad) {
        // An element added later also gets the current calculator, so all elements share one
        // cooldown.
        ad.setCDCalculator(cdCalculator);
        elements.put(key, ad);
    }

    @Override
    public void showInterstitial() {
        if (cdCalculator != null && cdCalculator.isInCD()) {
            LogUtils.D("Interstitial isn't cd finish.");
            return;
        }
        InterstitialRulesBean rules = AdManager.get().getInterstitialRules();
        String priority = rules.getInterPriority() == null ? "" : rules.getInterPriority();
        // With priority "SDK_VIDEO|NATIVE", a not-ready SDK_VIDEO is skipped and a ready NATIVE
        // shows; an empty priority splits into one empty key, finds no element and only logs.
        for (String key : priority.split("\\|")) {
            IGameInterstitial ad = elements.get(key.trim());
            if (ad != null && ad.isInterstitialReady()) {
                LogUtils.D("Interstitial show: " + key);
                ad.showInterstitial();
                return;
            }
        }
        LogUtils.D("No interstitial ready in order: " + (TextUtils.isEmpty(priority) ? "(none)" : priority));
    }

    @Override
    public boolean isInterstitialReady() {
        boolean ready = false;
        // Every element is asked, so each not-ready one starts its load.
        for (IGameInterstitial ad : elements.values()) {
            ready |= ad.isInterstitialReady();
        }
        return ready;
    }

    @Override
    public void destroyInterstitial() {
        for (IGameInterstitial ad : elements.values()) {
            ad.destroyInterstitial();
        }
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {
        // A new calculator replaces the shared one in every element that is already added.
        this.cdCalculator = calculator;
        for (IGameInterstitial ad : elements.values()) {
            ad.setCDCalculator(calculator);
        }
    }

    @Override
    public void doCacheCheck() {
        for (IGameInterstitial ad : elements.values()) {
            ad.doCacheCheck();
        }
    }
}
