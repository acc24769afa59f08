/*
 * A single shared instance answers ad-removal questions by reading the purchased product set from
 * preferences on every call. A purchase recorded through addPurchased therefore counts from the
 * next query on, and the object caches no state.
 */
package com.fenvabex.iap;

import com.fenvabex.utils.SPUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which ads a purchase removes. It answers from the stored purchase state: the product ids in the
 * preferences "purchase_rule", key "purchased", where each confirmed purchase records its product id.
 * Any purchased product removes the splash, interstitial and banner ads; rewarded ads stay, since the
 * player asks for them to earn a reward.
 */
public class PurchaseRule {
    private static final PurchaseRule INSTANCE = new PurchaseRule();
    private static final String SP_NAME = "purchase_rule";
    private static final String KEY_PURCHASED = "purchased";

    private PurchaseRule() {
    }

    public static PurchaseRule getInstance() {
        return INSTANCE;
    }

    public boolean isPurchased() {
        // The empty default makes a key that was never written read as not purchased.
        Set<String> purchased = SPUtils.getInstance(SP_NAME).getStringSet(KEY_PURCHASED, Collections.<String>emptySet());
        // Any product id counts; the stored ids are never compared against a list.
        return purchased != null && !purchased.isEmpty();
    }

    /** Records a product whose payment was confirmed. */
    public void addPurchased(String productId) {
        SPUtils sp = SPUtils.getInstance(SP_NAME);
        // getStringSet hands back a copy, so it can be added to.
        Set<String> purchased = sp.getStringSet(KEY_PURCHASED, new HashSet<String>());
        // Adding an id that is already in the set leaves it unchanged, so recording the same
        // product twice stores one entry.
        purchased.add(productId);
        sp.put(KEY_PURCHASED, purchased);
    }

    public boolean isDisableInterstitial() {
        return isPurchased();
    }

    public boolean isDisableBanner() {
        return isPurchased();
    }

    public boolean isDisableRewardedAd() {
        return false;
    }
}
