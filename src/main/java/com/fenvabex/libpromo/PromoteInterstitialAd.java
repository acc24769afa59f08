/*
 * Rotates through promotions read from an asset file and shows the chosen one in a full-screen
 * translucent dialog built in code. promotion holds the item that is waiting or on screen, dialog
 * is set only while shown, and nextIndex marks where the next search begins. loadAd must run
 * before show; after that, the dismiss listener reloads by itself, so every close advances the
 * rotation. All calls touch views, so they belong on the main thread.
 */
package com.fenvabex.libpromo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvabex.libpromo.utils.PromoteUtils;
import com.fenvabex.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The house-ad interstitial: promotes the studio's own games.
 * <p>
 * Promotions come from the data file shipped with the app, assets/promote/promote_inter.json:
 * {"promotions":[{"title","title_zh","desc","desc_zh","button","button_zh","linkType","url","package"}]},
 * linkType being "url" (web page), "app" (app store) or "download" (APK). {@link #loadAd()} takes
 * the next promotion in turn, skipping one whose "package" is already installed. {@link #show()}
 * puts it in a dialog over the game; a click opens its link through
 * {@link PromoteUtils#openUrl(String, String)} and closes it, and the close button (or back)
 * closes it. Each close loads the next promotion.
 */
public class PromoteInterstitialAd {

    static final String DATA_FILE = "promote/promote_inter.json";

    /** Tags of the dialog's views. */
    static final String TAG_CONTENT = "promote_content";
    static final String TAG_CLOSE = "promote_close";

    private final Activity activity;
    private IPromoteAdListener listener;
    /**
     * The item waiting to be shown or now on screen; it is null after a close until loadAd finds
     * another.
     */
    private JSONObject promotion;
    /**
     * May go past the list length; the modulo in loadAd wraps it, so 3 on a three-item list starts
     * the search at 0.
     */
    private int nextIndex;
    private Dialog dialog;

    public PromoteInterstitialAd(Activity activity) {
        this.activity = activity;
        // PromoteSDK gets this activity only when it has no context yet, so the first ad created
        // decides which activity it holds.
        if (PromoteSDK.getContext() == null) {
            PromoteSDK.init(activity);
        }
    }

    public void setPromoteAdListener(IPromoteAdListener listener) {
        this.listener = listener;
    }

    /** Takes the next promotion from the data file; isLoaded() tells whether there was one. */
    public void loadAd() {
        // A promotion that is held, whether loaded or on screen, is kept, so repeated calls do not
        // move the rotation.
        if (promotion != null) {
            return;
        }
        JSONArray list = readPromotions();
        for (int i = 0; list != null && i < list.length(); i++) {
            // The search starts at nextIndex and wraps once around: with four items and nextIndex
            // 2 it tries 2, 3, 0, 1.
            int index = (nextIndex + i) % list.length();
            JSONObject item = list.optJSONObject(index);
            // Items without a url or linkType are skipped, since a click would have nothing to
            // open.
            if (item == null || TextUtils.isEmpty(item.optString("url")) || TextUtils.isEmpty(item.optString("linkType"))) {
                continue;
            }
            String pkg = item.optString("package");
            if (!TextUtils.isEmpty(pkg) && PromoteUtils.isAlreadyInstall(pkg)) {
                continue;
            }
            promotion = item;
            nextIndex = index + 1;
            return;
        }
        LogUtils.D("promote inter: no promotion to load");
    }

    public boolean isLoaded() {
        // Returns false while the dialog is up, even though promotion still holds the shown item.
        return promotion != null && dialog == null;
    }

    /** Shows the loaded promotion over the game; does nothing when none is loaded. */
    public void show() {
        // A finishing activity cannot host the dialog, so show does nothing then.
        if (!isLoaded() || activity.isFinishing()) {
            LogUtils.D("promote inter: not loaded");
            return;
        }
        // Captured so the click handlers open this item's link even after the field is cleared on
        // dismiss.
        final JSONObject shown = promotion;
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildView(shown));
        Window window = dialog.getWindow();
        if (window != null) {
            // Dims the game behind the card with black at alpha 0x99, about 60 percent.
            window.setBackgroundDrawable(new ColorDrawable(0x99000000));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Runs on every way out: the close button, back, or a link click. The fields are cleared
        // before loadAd, which would otherwise return early on the old promotion.
        dialog.setOnDismissListener(d -> {
            dialog = null;
            promotion = null;
            if (listener != null) {
                listener.onClose();
            }
            loadAd();
        });
        dialog.show();
        if (listener != null) {
            listener.onShown();
        }
    }

    private void onPromotionClick(JSONObject item) {
        if (listener != null) {
            listener.onClick();
        }
        // The link opens before the dialog closes, so a click reports onClick, then onClose, and
        // then a new load follows.
        PromoteUtils.openUrl(item.optString("url"), item.optString("linkType"));
        close();
    }

    private void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private View buildView(final JSONObject item) {
        boolean zh = PromoteUtils.isChineseLocal();
        FrameLayout root = new FrameLayout(activity);

        LinearLayout card = new LinearLayout(activity);
        card.setTag(TAG_CONTENT);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(20);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(12));
        card.setBackground(bg);
        // The card and its button share one handler, so a tap anywhere on the card opens the link.
        card.setOnClickListener(v -> onPromotionClick(item));

        TextView title = new TextView(activity);
        title.setText(text(item, "title", zh));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.BLACK);
        card.addView(title);

        TextView desc = new TextView(activity);
        desc.setText(text(item, "desc", zh));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        desc.setTextColor(Color.DKGRAY);
        desc.setPadding(0, dp(12), 0, dp(16));
        card.addView(desc);

        Button action = new Button(activity);
        String label = text(item, "button", zh);
        // Falls back to a built-in label when the item gives none in either language.
        action.setText(TextUtils.isEmpty(label) ? (zh ? "打开" : "Open") : label);
        action.setOnClickListener(v -> onPromotionClick(item));
        card.addView(action);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(dp(300),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(card, cardParams);

        TextView closeButton = new TextView(activity);
        closeButton.setTag(TAG_CLOSE);
        closeButton.setText("\u2715");
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription(zh ? "关闭" : "Close");
        closeButton.setOnClickListener(v -> close());
        root.addView(closeButton, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.END));
        return root;
    }

    /** The Chinese text ("key_zh") in a Chinese locale when there is one, else the default. */
    private static String text(JSONObject item, String key, boolean zh) {
        // In a Chinese locale with "title_zh" empty, "title" is used; outside a Chinese locale the
        // "_zh" keys are never read.
        String value = zh ? item.optString(key + "_zh") : "";
        return TextUtils.isEmpty(value) ? item.optString(key) : value;
    }

    private int dp(int value) {
        // Scales by screen density and truncates: 20 dp at density 2.625 is 52.5, which gives 52
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    private JSONArray readPromotions() {
        try (InputStream in = activity.getAssets().open(DATA_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // A file without a "promotions" array yields null, which loadAd treats like an
            // unreadable file.
            return new JSONObject(out.toString("UTF-8")).optJSONArray("promotions");
        } catch (IOException | JSONException e) {
            LogUtils.E("promote inter: cannot read " + DATA_FILE + ": " + e);
            return null;
        }
    }
}
