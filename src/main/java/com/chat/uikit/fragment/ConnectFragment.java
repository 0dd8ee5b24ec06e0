/*
 * Shows a module map and an asset-balance strip, visible only when both the app config and the
 * user's setting turn the tab on. render() rebuilds module configs from the app config, binds
 * seven touch hotspots and posts layout passes. Those passes place icon tiles cut from one map
 * bitmap, and the hotspots, into a four-row grid, while a main-thread handler loop lifts the tiles
 * one at a time whenever the fragment is resumed. A tap opens a web activity, except for
 * dream_factory, which first runs an account-status check, then a real-name check, then a node
 * selection. Each of those stages is dropped if a newer attempt, a pause or a session change has
 * replaced it. onResume refreshes settings, config and balances, and onPause and onDestroyView
 * cancel any pending entry and stop the motion.
 */
package com.chat.uikit.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.act.WKWebViewActivity;
import com.chat.base.base.WKBaseFragment;
import com.chat.base.common.DreamH5NodeSelector;
import com.chat.base.common.WKCommonModel;
import com.chat.base.config.AccountStatusGate;
import com.chat.base.config.WKConfig;
import com.chat.base.config.ZhiwangPreference;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.entity.WKAPPConfig;
import com.chat.base.entity.ZhiwangModuleConfig;
import com.chat.base.live.LiveEntryGate;
import com.chat.base.net.AccountStatusCheck;
import com.chat.base.player.ShortDramaEntryGate;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragConnectLayoutBinding;
import com.chat.uikit.user.security.RealNameVerificationActivity;
import com.chat.uikit.user.service.DreamAccountModel;
import com.chat.uikit.user.service.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectFragment extends WKBaseFragment<FragConnectLayoutBinding> {
    /**
     * Pairs each module key with its fallback display name. The index order must match
     * MOTION_CROPS' insertion order, because createMotionLayers reads DEFAULT_MODULES[index][1] as
     * the title of the index-th crop. resolvedModules also uses the index to derive legacy sort
     * values 10, 20, … 70.
     */
    private static final String[][] DEFAULT_MODULES = new String[][]{
            {"dream_factory", "云川梦工厂"}, {"star_chain", "云川星链"}, {"drama", "云川短剧"},
            {"zhixuan", "云川智选"}, {"live", "云川直播"}, {"business_alliance", "云川商盟"},
            {"international", "云川国际"}
    };
    /**
     * Order in which the lift animation visits tiles, wrapping around. A key with no layer is
     * skipped after a 240 ms wait instead of stopping the loop.
     */
    private static final String[] MOTION_ORDER = new String[]{
            "dream_factory", "star_chain", "drama", "zhixuan", "live",
            "business_alliance", "international"
    };
    /**
     * Each value is {left, top, width, height} in pixels of the decoded map bitmap, clamped to its
     * bounds when used. LinkedHashMap insertion order sets both the default title pairing and the
     * grid slot: the first entry gets the centred top row and its badge.
     */
    private static final Map<String, int[]> MOTION_CROPS = new LinkedHashMap<>();
    static {
        MOTION_CROPS.put("dream_factory", new int[]{468, 6, 257, 175});
        MOTION_CROPS.put("star_chain", new int[]{164, 304, 269, 165});
        MOTION_CROPS.put("drama", new int[]{749, 298, 269, 170});
        MOTION_CROPS.put("zhixuan", new int[]{170, 585, 275, 179});
        MOTION_CROPS.put("live", new int[]{749, 585, 269, 180});
        MOTION_CROPS.put("business_alliance", new int[]{164, 889, 269, 165});
        MOTION_CROPS.put("international", new int[]{749, 872, 269, 181});
    }

    /**
     * Key to touch target. Cleared in onDestroyView and refilled by initView for each new view.
     */
    private final Map<String, View> hotspots = new LinkedHashMap<>();
    /**
     * Rebuilt on every render from the sorted config list. A duplicate key keeps the later module
     * in that sorted order, since put overwrites.
     */
    private final Map<String, ZhiwangModuleConfig> modulesByKey = new HashMap<>();
    /**
     * Insertion order follows MOTION_CROPS, and positionHotspots turns that order into grid slots.
     */
    private final Map<String, MotionLayer> motionLayers = new LinkedHashMap<>();
    /**
     * Main-looper handler shared by motion steps, the dream-entry timeout and the session
     * callback, so all three change fragment state on the UI thread.
     */
    private final Handler motionHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered as a business-session listener that may fire on any thread, so it hops to the
     * handler. It cancels an in-flight dream entry only when that check no longer reports itself
     * current.
     */
    private final Runnable dreamSessionInvalidated = () -> motionHandler.post(() -> {
        if (this.dreamEntryCheck != null && !this.dreamEntryCheck.isCurrent()) cancelDreamEntry();
    });
    /**
     * Not persisted: each new fragment instance starts with amounts shown.
     */
    private boolean balanceVisible = true;
    private boolean dreamEntryForeground;
    /**
     * Stops overlapping balance requests. The callback clears it even when the view is already
     * gone.
     */
    private boolean balanceLoading;
    /**
     * Raw available amounts. Both are null until loaded or after a failed request.
     */
    private String crystalBalance;
    private String emberBalance;
    /**
     * The dream entry attempt in flight. Every async callback compares its own check with this
     * field and stops if they differ, which is how newer attempts and cancellations win.
     */
    private AccountStatusCheck dreamEntryCheck;
    /**
     * Non-null only while node selection is pending. The 30-second timeout leaves an attempt alone
     * once this is set.
     */
    private DreamH5NodeSelector.Selection dreamSelection;
    /**
     * Counts animation steps. It is used modulo MOTION_ORDER.length both to pick the next tile and
     * to detect the end of a full round.
     */
    private int motionIndex;
    private boolean motionRunning;
    /**
     * The sequence currently playing, kept so stopModuleMotion can cancel it.
     */
    private Animator activeMotion;

    @Override
    protected FragConnectLayoutBinding getViewBinding() {
        return FragConnectLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        // Paired with the removal in onDestroyView, so each view lifetime holds exactly one
        // registration of this fragment's listener.
        WKConfig.getInstance().addBusinessSessionListener(dreamSessionInvalidated);
        hotspots.put("dream_factory", wkVBinding.hotspotDream);
        hotspots.put("star_chain", wkVBinding.hotspotStar);
        hotspots.put("drama", wkVBinding.hotspotDrama);
        hotspots.put("zhixuan", wkVBinding.hotspotZhixuan);
        hotspots.put("live", wkVBinding.hotspotLive);
        hotspots.put("business_alliance", wkVBinding.hotspotAlliance);
        hotspots.put("international", wkVBinding.hotspotInternational);
        // A clickable view consumes the touches that reach it, so taps on empty map space stop
        // here instead of reaching views underneath.
        wkVBinding.getRoot().setClickable(true);
        wkVBinding.ecosystemContent.setClickable(true);
        wkVBinding.mapFrame.setClickable(true);
        // Must run before the bringToFront loop and before render(): bindHotspot writes titles
        // into these layers, and positionHotspots iterates them.
        createMotionLayers();
        // 热区置于动图图层之上，保证可以点击。
        for (View hotspot : hotspots.values()) hotspot.bringToFront();
        // Flips only the display of the amounts; it does not reload balances.
        wkVBinding.balanceToggle.setOnClickListener(v -> {
            balanceVisible = !balanceVisible;
            updateBalanceState();
        });
        wkVBinding.crystalBalanceValue.setOnClickListener(v ->
                EndpointManager.getInstance().invoke("open_brick_account", requireContext()));
        wkVBinding.crystalBalanceValue.setContentDescription("查看金豆账户");
        wkVBinding.exchangeEntry.setOnClickListener(v ->
                EndpointManager.getInstance().invoke("open_crystal_exchange", requireContext()));
        // Only a change of the map's size moves the tiles: positioning them lays the map out again.
        wkVBinding.mapFrame.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                       oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) positionHotspots();
        });
        // Recomputes overlay positions from the image matrix every time the balance image is laid
        // out, so the amounts follow the drawn image.
        wkVBinding.balanceImage.addOnLayoutChangeListener((v, left, top, right, bottom,
                                                            oldLeft, oldTop, oldRight, oldBottom) ->
                positionBalanceValues());
        // The first render happens before the fragment is resumed, so it binds content but does
        // not start motion.
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before any async work so that isDreamEntryVisible can succeed for taps made after
        // resume.
        dreamEntryForeground = true;
        render();
        // Copies only zhiwang_pro_on into the cached user info. If the cached setting object is
        // null, nothing is saved or re-rendered.
        UserModel.getInstance().getMySetting(setting -> {
            if (!isAdded() || setting == null) return;
            UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
            if (userInfo.setting != null) {
                userInfo.setting.zhiwang_pro_on = setting.zhiwang_pro_on;
                WKConfig.getInstance().saveUserInfo(userInfo);
                render();
            }
        });
        // Re-renders on any non-null response, whatever the code, because render reads the cached
        // app config.
        WKCommonModel.getInstance().getAppConfig((code, msg, response) -> {
            if (isAdded() && response != null) render();
        });
        loadDreamAssetBalances();
    }

    @Override
    public void onPause() {
        // Cleared before cancelling so that any entry callback already queued sees
        // isDreamEntryVisible() false and stops.
        dreamEntryForeground = false;
        cancelDreamEntry();
        stopModuleMotion();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The maps are cleared because their layers and hotspots belong to the old binding. The
        // next initView rebuilds them for the new view.
        cancelDreamEntry();
        WKConfig.getInstance().removeBusinessSessionListener(dreamSessionInvalidated);
        stopModuleMotion();
        motionLayers.clear();
        hotspots.clear();
        modulesByKey.clear();
        super.onDestroyView();
    }

    private void render() {
        if (wkVBinding == null) return;
        UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
        WKAPPConfig appConfig = WKConfig.getInstance().getAppConfig();
        // The module area needs all three: the config flag equal to 1, a non-null user setting and
        // ZhiwangPreference enabling it.
        boolean showPro = appConfig != null && appConfig.zhiwang_tab_on == 1
                && userInfo.setting != null && ZhiwangPreference.isEnabled(userInfo);
        wkVBinding.titleText.setText("云川智网");
        wkVBinding.ecosystemContent.setVisibility(showPro ? View.VISIBLE : View.GONE);
        // When hidden, hotspots keep their old bindings and no layout or motion is scheduled.
        if (!showPro) return;

        modulesByKey.clear();
        for (ZhiwangModuleConfig module : resolvedModules(appConfig)) {
            if (!TextUtils.isEmpty(module.key)) modulesByKey.put(module.key, module);
        }
        // Only the seven known keys get a hotspot. Config modules with other keys stay in
        // modulesByKey without any view.
        for (String[] defaultModule : DEFAULT_MODULES) {
            bindHotspot(defaultModule[0], defaultModule[1]);
        }
        updateBalanceState();
        // Posted so that both passes run after layout, when the views have non-zero sizes and the
        // image matrix is set. Otherwise the size guards in both methods would return early.
        wkVBinding.balanceImage.post(this::positionBalanceValues);
        wkVBinding.mapFrame.post(this::positionHotspots);
        // Only a resumed fragment animates, so renders from initView or from async callbacks after
        // pause leave the motion stopped.
        if (isResumed()) startModuleMotion();
    }

    private void bindHotspot(String key, String defaultName) {
        View hotspot = hotspots.get(key);
        if (hotspot == null) return;
        ZhiwangModuleConfig module = modulesByKey.get(key);
        // A module opens only with enabled == 1 and a non-empty url. Example: enabled 1 with an
        // empty url is treated as under construction.
        boolean open = module != null && module.enabled == 1 && !TextUtils.isEmpty(module.url);
        String name = module != null && !TextUtils.isEmpty(module.name) ? module.name : defaultName;
        MotionLayer motionLayer = motionLayers.get(key);
        // The title text set here feeds measureText in positionHotspots, which render posts after
        // this binding.
        if (motionLayer != null) motionLayer.title.setText(name);
        // 热区始终可点，是否可打开在点击时判断。
        hotspot.setClickable(true);
        hotspot.setFocusable(true);
        hotspot.setEnabled(true);
        hotspot.setContentDescription(open ? name : name + "，建设中");
        // Returns false on every event so the click listener still fires; this listener only
        // shrinks and restores the icon. The layer is looked up at touch time, so it sees the
        // current map.
        hotspot.setOnTouchListener((v, event) -> {
            MotionLayer activeMotion = motionLayers.get(key);
            if (activeMotion == null) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) showPressedState(activeMotion, true);
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                showPressedState(activeMotion, false);
            }
            return false;
        });
        hotspot.setOnClickListener(v -> {
            // A closed drama module still opens the page in its unopened state, while every other
            // closed module only shows a toast.
            if (!open) {
                if ("drama".equals(key)) {
                    openUnopenedModule(name);
                } else {
                    Toast.makeText(getContext(), "服务建设中", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // module cannot be null here, because open is true only for a non-null module.
            openModule(key, module.url, name);
        });
    }

    private void updateBalanceState() {
        wkVBinding.balanceImage.setImageResource(balanceVisible
                ? R.drawable.net01_balance_visible : R.drawable.net01_balance_hidden);
        // Formatting of both amounts is left to DreamAssetBalancePresentation, and this method
        // only applies its texts.
        DreamAssetBalancePresentation presentation = DreamAssetBalancePresentation.from(
                crystalBalance, emberBalance);
        // 金额由覆盖在资产图片上的文本显示。
        wkVBinding.crystalBalanceValue.setVisibility(balanceVisible ? View.VISIBLE : View.GONE);
        // The second balance view is always hidden, but its text is still kept current.
        wkVBinding.emberBalanceValue.setVisibility(View.GONE);
        wkVBinding.crystalBalanceValue.setText(presentation.crystalText);
        wkVBinding.emberBalanceValue.setText(presentation.emberText);
        wkVBinding.balanceImage.setContentDescription(balanceVisible
                ? "智网资产：金豆 " + presentation.crystalText + "，兑换入口"
                : "智网资产金额已隐藏");
        wkVBinding.balanceToggle.setContentDescription(balanceVisible ? "隐藏资产金额" : "显示资产金额");
    }

    private void loadDreamAssetBalances() {
        if (balanceLoading) return;
        balanceLoading = true;
        // Hidden when a request starts; nothing in this class shows it again.
        wkVBinding.balanceDataState.setVisibility(View.GONE);
        DreamAccountModel.getInstance().getDreamAssetBalances((code, msg, balances) -> {
            balanceLoading = false;
            if (!isAdded() || wkVBinding == null) return;
            // Both values are reset before reading, so a failed request shows the empty state
            // rather than stale amounts.
            crystalBalance = null;
            emberBalance = null;
            if (balances != null) {
                crystalBalance = balances.available("CRYSTAL");
                emberBalance = balances.available("EMBER");
            }
            updateBalanceState();
        });
    }

    /**
     * Skips the pass until the image is laid out and has a drawable with positive intrinsic size,
     * because the mapping below needs both.
     */
    private void positionBalanceValues() {
        if (wkVBinding == null || wkVBinding.balanceImage.getWidth() == 0
                || wkVBinding.balanceImage.getHeight() == 0) return;
        Drawable drawable = wkVBinding.balanceImage.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;

        // 按图片经 ImageMatrix 映射后的实际显示区域，以 336x68 的设计坐标定位金额和兑换入口。
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // mapRect turns intrinsic bounds into on-screen bounds. Example: an image mapped to left
        // 10, width 672 (twice 336) puts the crystal value at margin 10 + 672·58/336 = 126 with
        // width 200.
        wkVBinding.balanceImage.getImageMatrix().mapRect(image);
        positionBalanceValue(wkVBinding.crystalBalanceValue, image, 58f, 31f, 100f, 31f);
        positionBalanceValue(wkVBinding.emberBalanceValue, image, 211f, 31f, 65f, 31f);
        positionBalanceValue(wkVBinding.exchangeEntry, image, 165f, 5f, 111f, 58f);
    }

    /**
     * Scales a box given in the 336×68 design grid into the mapped image rectangle. Sizes are at
     * least 1 px, and fresh params replace any earlier layout params on the view.
     */
    private void positionBalanceValue(View view, RectF image, float x, float y, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(1, Math.round(image.width() * width / 336f)),
                Math.max(1, Math.round(image.height() * height / 68f)));
        params.leftMargin = Math.round(image.left + image.width() * x / 336f);
        params.topMargin = Math.round(image.top + image.height() * y / 68f);
        view.setLayoutParams(params);
    }

    /**
     * Waits for a measured map frame. Everything below derives from its size, so the layout-change
     * listener re-runs this pass only when that size changes.
     */
    private void positionHotspots() {
        if (wkVBinding == null || wkVBinding.mapFrame.getWidth() == 0
                || wkVBinding.mapFrame.getHeight() == 0) return;

        int width = wkVBinding.mapFrame.getWidth();
        int height = wkVBinding.mapFrame.getHeight();
        // Example with width 1080 and density 3: the padding is round(45.36) = 45 within [42, 78],
        // the gap is 32 within [24, 48], and the tile is (1080 − 90 − 32) / 2 = 479.
        int horizontalPadding = clamp(Math.round(width * 0.042f), dp(14), dp(26));
        int columnGap = clamp(Math.round(width * 0.030f), dp(8), dp(16));
        int contentWidth = Math.max(1, width - horizontalPadding * 2);
        int tileWidth = Math.max(1, (contentWidth - columnGap) / 2);
        // 高度均分为四行；首个模块单独占首行并居中，其余模块两列排布。
        float topInset = clamp(height * 0.015f, dp(4), dp(10));
        float bottomInset = clamp(height * 0.018f, dp(5), dp(12));
        float rowStep = (height - topInset - bottomInset) / 4f;
        // Compares the frame with a 360×520 dp reference. The smaller ratio, clamped to 0.88–1.12,
        // scales labels and the icon cap. Example: 1080×1560 at density 3 gives 1.0.
        float densityFactor = width / (360f * getResources().getDisplayMetrics().density);
        float verticalFactor = height / (520f * getResources().getDisplayMetrics().density);
        float contentScale = clamp(Math.min(densityFactor, verticalFactor), 0.88f, 1.12f);
        int index = 0;
        for (Map.Entry<String, MotionLayer> entry : motionLayers.entrySet()) {
            MotionLayer layer = entry.getValue();
            // Index 0 takes row 0 centred. Indexes 1–2, 3–4 and 5–6 fill rows 1–3, with odd
            // indexes on the left. Seven layers therefore fill exactly four rows.
            int row = index == 0 ? 0 : 1 + (index - 1) / 2;
            float left = index == 0
                    ? (width - tileWidth) / 2f
                    : horizontalPadding + ((index - 1) % 2 == 0 ? 0 : tileWidth + columnGap);
            float rowTop = topInset + row * rowStep;
            float labelHeight = dp(34) * contentScale;
            // The icon gets the row height minus the label and a 4 dp gap, but never less than 24
            // dp. It is also capped at 68% of the tile width and at 102 dp × scale. Example: a 377
            // px row with 102 px labels at density 3 gives min(325.7, 306, 263.1) = 263.1.
            float maxIcon = Math.max(dp(24), rowStep - labelHeight - dp(4));
            float iconSize = Math.min(
                    tileWidth * 0.68f,
                    Math.min(dp(102) * contentScale, maxIcon));
            // The label is pulled up 6 dp over the icon's bottom edge. The icon-plus-label block
            // is then centred vertically in its row.
            float occupiedHeight = iconSize + labelHeight - dp(6);
            float top = rowTop + Math.max(0, (rowStep - occupiedHeight) / 2f);
            float iconLeft = left + (tileWidth - iconSize) / 2f;
            float labelTop = top + iconSize - dp(6);
            setFrame(layer.icon, iconLeft, top, iconSize, iconSize);
            setFrame(layer.card, left + dp(2), labelTop, tileWidth - dp(4), labelHeight);

            float textMeasured = layer.title.getPaint().measureText(layer.title.getText().toString());
            // The title fits its text plus 4 dp, at least 60 dp but at most 56% of the card. The
            // subtitle takes the remaining width, at least 1 px.
            float titleWidth = clamp(textMeasured + dp(4), dp(60),
                    (tileWidth - dp(4)) * 0.56f);
            setFrame(layer.title, left + dp(10), labelTop, titleWidth, labelHeight);
            float subtitleLeft = left + dp(12) + titleWidth;
            float subtitleRight = left + tileWidth - dp(7);
            setFrame(layer.subtitle, subtitleLeft, labelTop,
                    Math.max(1, subtitleRight - subtitleLeft), labelHeight);
            if (layer.badge != null) {
                setFrame(layer.badge, left + tileWidth - dp(43), top + dp(2), dp(36), dp(18));
            }
            View hotspot = hotspots.get(entry.getKey());
            // The hotspot covers the whole tile width and row height, which is larger than the
            // drawn icon and card.
            if (hotspot != null) setFrame(hotspot, left, rowTop, tileWidth, rowStep);
            index++;
        }
    }

    /**
     * 按 MOTION_CROPS 从生态地图中裁出各模块图标，并创建路线、卡片、标题、副标题和推荐徽标图层。
     */
    private void createMotionLayers() {
        Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.net01_ecosystem_map_clean);
        // Without the bitmap no layers exist. positionHotspots then places nothing and leaves the
        // hotspots at their layout positions.
        if (source == null) return;

        // Added first so the dashed route draws beneath every tile view.
        RouteView routeView = new RouteView(requireContext());
        routeView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wkVBinding.mapFrame.addView(routeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int index = 0;
        for (Map.Entry<String, int[]> entry : MOTION_CROPS.entrySet()) {
            int[] crop = entry.getValue();
            // Each crop is clamped into the bitmap. Example: a left of 749 on a bitmap 700 px wide
            // becomes 699, and the width shrinks to min(1, 269) = 1.
            int left = Math.max(0, Math.min(source.getWidth() - 1, crop[0]));
            int top = Math.max(0, Math.min(source.getHeight() - 1, crop[1]));
            int slotWidth = Math.max(1, Math.min(source.getWidth() - left, crop[2]));
            int slotHeight = Math.max(1, Math.min(source.getHeight() - top, crop[3]));
            ImageView imageView = new ImageView(requireContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(Bitmap.createBitmap(source, left, top, slotWidth, slotHeight));
            imageView.setAlpha(1f);
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            wkVBinding.mapFrame.addView(imageView);
            View labelCard = new View(requireContext());
            GradientDrawable cardDrawable = new GradientDrawable();
            cardDrawable.setColor(Color.argb(237, 255, 255, 255));
            cardDrawable.setCornerRadius(dp(16));
            cardDrawable.setStroke(dp(1), Color.rgb(209, 222, 232));
            labelCard.setBackground(cardDrawable);
            // Cards sit at elevation 3 and labels at 4, so both draw over the icon where the label
            // overlaps its bottom.
            labelCard.setElevation(dp(3));
            labelCard.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            wkVBinding.mapFrame.addView(labelCard);
            // Uses the default name by index as a placeholder; bindHotspot replaces it with the
            // configured name.
            TextView title = moduleLabel(DEFAULT_MODULES[index][1], 14f, true, Color.rgb(20, 51, 87));
            TextView subtitle = moduleLabel(moduleSubtitle(entry.getKey()), 9f, false, Color.rgb(117, 138, 163));
            title.setElevation(dp(4));
            subtitle.setElevation(dp(4));
            wkVBinding.mapFrame.addView(title);
            wkVBinding.mapFrame.addView(subtitle);
            TextView badge = null;
            // Only the first crop, the centred top tile, gets the badge. MotionLayer.badge stays
            // null for every other tile.
            if (index == 0) {
                badge = moduleLabel("推荐", 9f, true, Color.rgb(140, 92, 20));
                badge.setGravity(Gravity.CENTER);
                GradientDrawable badgeBackground = new GradientDrawable();
                badgeBackground.setColor(Color.rgb(255, 235, 179));
                badgeBackground.setCornerRadius(dp(9));
                badge.setBackground(badgeBackground);
                badge.setElevation(dp(4));
                wkVBinding.mapFrame.addView(badge);
            }
            motionLayers.put(entry.getKey(), new MotionLayer(imageView, labelCard, title, subtitle, badge));
            index++;
        }
    }

    /**
     * Stops any earlier loop first, so repeated renders while resumed never run two step chains at
     * once.
     */
    private void startModuleMotion() {
        stopModuleMotion();
        if (!animationsEnabled() || wkVBinding == null
                || wkVBinding.ecosystemContent.getVisibility() != View.VISIBLE) return;
        motionRunning = true;
        motionIndex = 0;
        motionHandler.postDelayed(moduleMotionStep, 480);
    }

    private void stopModuleMotion() {
        // Cleared before cancel(): cancelling ends the sequence, which runs its completion
        // callback, and that callback then sees motionRunning false and schedules nothing.
        motionRunning = false;
        motionHandler.removeCallbacks(moduleMotionStep);
        if (activeMotion != null) activeMotion.cancel();
        activeMotion = null;
        // Puts every icon back to rest in case a cancel left one partway through the lift.
        for (MotionLayer layer : motionLayers.values()) resetLayer(layer);
    }

    private final Runnable moduleMotionStep = new Runnable() {
        @Override
        public void run() {
            // Also stops the loop if system animations are turned off while it is running.
            if (!motionRunning || !animationsEnabled()) {
                stopModuleMotion();
                return;
            }
            String key = MOTION_ORDER[motionIndex % MOTION_ORDER.length];
            MotionLayer layer = motionLayers.get(key);
            // Incremented before animating, so the completion check already counts this step.
            // Example: after the seventh tile motionIndex is 7, 7 % 7 == 0, so the pause is 1700
            // ms instead of 420 ms.
            motionIndex++;
            if (layer == null) {
                motionHandler.postDelayed(this, 240);
                return;
            }
            animateLayer(layer, () -> {
                if (motionRunning) {
                    motionHandler.postDelayed(moduleMotionStep,
                            motionIndex % MOTION_ORDER.length == 0 ? 1700 : 420);
                }
            });
        }
    };

    private void animateLayer(MotionLayer layer, Runnable onComplete) {
        resetLayer(layer);
        layer.icon.setAlpha(1f);
        // Negative because translationY grows downward: the icon rises 6 dp.
        float lift = -6f * getResources().getDisplayMetrics().density;
        // Quartic ease-out. Example: halfway through time (0.5) the motion is 1 − 0.5⁴ = 0.9375
        // done.
        Interpolator easeOut = input -> (float) (1 - Math.pow(1 - input, 4));

        // An animator from 0 to 0 changes nothing and serves only as a 90 ms pause. ready below
        // does the same at the end.
        ValueAnimator idle = ValueAnimator.ofFloat(0f, 0f);
        idle.setDuration(90);

        AnimatorSet rise = new AnimatorSet();
        rise.playTogether(
                ObjectAnimator.ofFloat(layer.icon, View.TRANSLATION_Y, 0f, lift),
                ObjectAnimator.ofFloat(layer.icon, View.SCALE_X, 1f, 1.025f),
                ObjectAnimator.ofFloat(layer.icon, View.SCALE_Y, 1f, 1.025f));
        rise.setDuration(330);
        rise.setInterpolator(easeOut);

        AnimatorSet settle = new AnimatorSet();
        settle.playTogether(
                ObjectAnimator.ofFloat(layer.icon, View.TRANSLATION_Y, lift, 0f),
                ObjectAnimator.ofFloat(layer.icon, View.SCALE_X, 1.025f, 1f),
                ObjectAnimator.ofFloat(layer.icon, View.SCALE_Y, 1.025f, 1f));
        settle.setStartDelay(80);
        settle.setDuration(250);
        settle.setInterpolator(easeOut);

        ValueAnimator ready = ValueAnimator.ofFloat(0f, 0f);
        ready.setDuration(90);

        AnimatorSet sequence = new AnimatorSet();
        // One lift takes 90 + 330 + (80 delay + 250) + 90 = 840 ms before onComplete runs.
        sequence.playSequentially(idle, rise, settle, ready);
        sequence.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still refers to this sequence, so a newer sequence
                // is not lost.
                if (activeMotion == animation) activeMotion = null;
                resetLayer(layer);
                onComplete.run();
            }
        });
        activeMotion = sequence;
        sequence.start();
    }

    private void showPressedState(MotionLayer layer, boolean pressed) {
        // With system animations off, the press scale is set directly.
        if (!animationsEnabled()) {
            layer.icon.setScaleX(pressed ? 0.96f : 1f);
            layer.icon.setScaleY(pressed ? 0.96f : 1f);
            return;
        }
        // Cancels the running press or release so a quick tap does not leave two scale animations
        // competing.
        layer.icon.animate().cancel();
        layer.icon.animate()
                .scaleX(pressed ? 0.96f : 1f)
                .scaleY(pressed ? 0.96f : 1f)
                .setDuration(pressed ? 90 : 140)
                .start();
    }

    private boolean animationsEnabled() {
        // areAnimatorsEnabled exists only from API 26. Older devices are treated as always
        // animating.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    private void resetLayer(MotionLayer layer) {
        layer.icon.setAlpha(1f);
        layer.icon.setTranslationY(0f);
        layer.icon.setScaleX(1f);
        layer.icon.setScaleY(1f);
    }

    private TextView moduleLabel(String text, float sp, boolean semibold, int color) {
        TextView label = new TextView(requireContext());
        label.setText(text);
        label.setTextColor(color);
        label.setTextSize(sp);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (semibold) label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return label;
    }

    private String moduleSubtitle(String key) {
        switch (key) {
            case "dream_factory": return "创意共创";
            case "star_chain": return "联结服务";
            case "drama": return "好故事随时看";
            case "zhixuan": return "品质好物";
            case "live": return "实时内容";
            case "business_alliance": return "合作与服务";
            case "international": return "连接更远世界";
            default: return "";
        }
    }

    /**
     * Rounds to whole pixels. Example: dp(34) at density 2.625 is round(89.25) = 89.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * When min exceeds max the result is min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Positions a child by left and top margins within the map frame. Width and height are rounded
     * with a 1 px minimum.
     */
    private void setFrame(View view, float left, float top, float width, float height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, Math.round(width)), Math.max(1, Math.round(height)));
        params.leftMargin = Math.round(left);
        params.topMargin = Math.round(top);
        view.setLayoutParams(params);
    }

    private List<ZhiwangModuleConfig> resolvedModules(WKAPPConfig appConfig) {
        List<ZhiwangModuleConfig> modules = new ArrayList<>();
        // A non-empty module list from config wins; the legacy link table is read only when that
        // list is missing or empty.
        if (appConfig != null && appConfig.zhiwang_modules != null) modules.addAll(appConfig.zhiwang_modules);
        if (modules.isEmpty() && appConfig != null && appConfig.zhiwang_links != null) {
            // 没有模块配置时，按旧版链接表生成默认模块；有链接的模块才启用。
            for (int i = 0; i < DEFAULT_MODULES.length; i++) {
                ZhiwangModuleConfig module = new ZhiwangModuleConfig();
                module.key = DEFAULT_MODULES[i][0];
                module.name = DEFAULT_MODULES[i][1];
                module.icon = module.key;
                // Example: if only drama has a link, seven modules are built with sorts 10 to 70,
                // and only drama is enabled.
                module.sort = (i + 1) * 10;
                module.url = appConfig.zhiwang_links.get(module.key);
                module.enabled = !TextUtils.isEmpty(module.url) ? 1 : 0;
                modules.add(module);
            }
        }
        // Collections.sort is stable, so modules with equal sort keep their config order.
        Collections.sort(modules, (left, right) -> Integer.compare(left.sort, right.sort));
        return modules;
    }

    private void openModule(String key, String url, String moduleName) {
        // The url is checked again here because openModule is also reachable with a url that must
        // not be empty.
        if (TextUtils.isEmpty(url) || getActivity() == null) return;
        if ("dream_factory".equals(key)) {
            // A repeated tap while the current check is still pending is ignored rather than
            // starting a second attempt.
            if (!isDreamEntryVisible()) return;
            if (dreamEntryCheck != null && dreamEntryCheck.isCurrent()) return;
            cancelDreamEntry();
            AccountStatusCheck check = new AccountStatusCheck();
            dreamEntryCheck = check;
            // Cancels the attempt after 30 s only if it is still the same one and node selection
            // has not begun.
            motionHandler.postDelayed(() -> {
                if (dreamEntryCheck == check && dreamSelection == null) cancelDreamEntry();
            }, 30_000L);
            check.start(decision -> {
                if (!isAdded() || getActivity() == null) return;
                // The decision may arrive off the main thread, so state is read and changed only
                // inside runOnUiThread.
                getActivity().runOnUiThread(() -> {
                    if (dreamEntryCheck != check || !isDreamEntryVisible()) return;
                    // The field is cleared before logout() so later callbacks of this attempt see
                    // it as superseded.
                    if (decision == AccountStatusGate.Decision.LOGOUT) {
                        dreamEntryCheck = null;
                        check.logout();
                        return;
                    }
                    // Any decision other than ALLOW, or a check that is no longer current, ends
                    // the attempt. Only RETRY tells the user why.
                    if (decision != AccountStatusGate.Decision.ALLOW || !check.isCurrent()) {
                        dreamEntryCheck = null;
                        if (decision == AccountStatusGate.Decision.RETRY) {
                            Toast.makeText(getContext(), "账号状态暂时无法核验，请重试", Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    openDreamModule(key, url, moduleName, check);
                });
            });
            return;
        }
        launchModule(key, url, moduleName);
    }

    private void openDreamModule(String key, String url, String moduleName, AccountStatusCheck check) {
        // 进入梦工厂前校验实名认证状态，企业账号无需个人实名。
        UserModel.getInstance().getRealNameStatus((code, msg, status) -> {
            if (!isAdded() || getActivity() == null) return;
            getActivity().runOnUiThread(() -> {
                // Re-checks visibility and currency after the network call, because the user may
                // have left or started another attempt meanwhile.
                if (!isDreamEntryVisible() || dreamEntryCheck != check || !check.isCurrent()) return;
                if (code != 200 || status == null) {
                    dreamEntryCheck = null;
                    Toast.makeText(getContext(), "实名认证状态暂时无法核实，请稍后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Entry is allowed for real-name status 2 or for an account_type of "business";
                // every other case gets the verification prompt.
                if (status.status != 2 && !"business".equals(status.account_type)) {
                    dreamEntryCheck = null;
                    new AlertDialog.Builder(getActivity())
                            .setMessage("进入梦工厂前请先在云川完成实名认证")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("去实名", (d, w) -> startActivity(new Intent(getActivity(), RealNameVerificationActivity.class)))
                            .show();
                    return;
                }
                // The handle is kept so cancelDreamEntry can stop the selection. While it is
                // non-null the 30 s timeout no longer applies.
                dreamSelection = DreamH5NodeSelector.select(url, (selectedUrl, measured) -> {
                    if (!isDreamEntryVisible() || dreamEntryCheck != check || !check.isCurrent()) return;
                    dreamSelection = null;
                    dreamEntryCheck = null;
                    if (TextUtils.isEmpty(selectedUrl)) {
                        Toast.makeText(getContext(), "梦工厂入口暂时无法连接，请稍后重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The selected node is registered with WKWebViewActivity only when measured is
                    // true.
                    if (measured) WKWebViewActivity.trustDreamH5Node(selectedUrl);
                    launchModule(key, selectedUrl, moduleName);
                });
            });
        });
    }

    /**
     * isShown() also needs the root and all its ancestors visible and attached. A hidden tab
     * therefore counts as not visible even while resumed.
     */
    private boolean isDreamEntryVisible() {
        return dreamEntryForeground && isAdded() && getActivity() != null
                && wkVBinding != null && wkVBinding.getRoot().isShown();
    }

    /**
     * Safe to call repeatedly: each handle is cancelled only if present, and then dropped.
     */
    private void cancelDreamEntry() {
        if (dreamSelection != null) dreamSelection.cancel();
        dreamSelection = null;
        if (dreamEntryCheck != null) dreamEntryCheck.cancel();
        dreamEntryCheck = null;
    }

    private void launchModule(String key, String url, String moduleName) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), WKWebViewActivity.class);
        // The url is trimmed before launch, and the live token below is issued for that same
        // trimmed url.
        intent.putExtra("url", url.trim());
        intent.putExtra("simple_navigation", true);
        intent.putExtra("module_name", moduleName);
        intent.putExtra("dream_factory_entry", "dream_factory".equals(key));
        // 直播与短剧入口附带入口令牌。
        if ("live".equals(key)) {
            String entryToken = LiveEntryGate.issue(url.trim());
            intent.putExtra("live_entry_token", entryToken);
        }
        if ("drama".equals(key)) {
            intent.putExtra("short_drama_entry_token", ShortDramaEntryGate.issue());
        }
        startActivity(intent);
    }

    /**
     * No url extra is sent. The page receives only the module name, a drama token and the unopened
     * state.
     */
    private void openUnopenedModule(String moduleName) {
        // 短剧未开通时，以 unopened 状态打开页面。
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), WKWebViewActivity.class);
        intent.putExtra("simple_navigation", true);
        intent.putExtra("module_name", moduleName);
        intent.putExtra("short_drama_entry_token", ShortDramaEntryGate.issue());
        intent.putExtra("initial_business_state", "unopened");
        startActivity(intent);
    }

    /**
     * Views built for one module tile; badge is null for every tile but the first.
     */
    private static final class MotionLayer {
        final ImageView icon;
        final View card;
        final TextView title;
        final TextView subtitle;
        final TextView badge;

        MotionLayer(ImageView icon, View card, TextView title, TextView subtitle, TextView badge) {
            this.icon = icon;
            this.card = card;
            this.title = title;
            this.subtitle = subtitle;
            this.badge = badge;
        }
    }

    /**
     * Draws a dashed guide path across the map frame, scaled to its current size.
     */
    private static final class RouteView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        RouteView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(188, 215, 232));
            // Stroke and dash sizes scale with density: a 1 dp line with 5 dp dashes and 8 dp
            // gaps.
            paint.setStrokeWidth(density);
            paint.setPathEffect(new DashPathEffect(new float[]{5f * density, 8f * density}, 0f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            // Splits the height into four rows, as positionHotspots does but without its insets.
            // The curve starts at the top-centre tile and passes the left column at row 1.55, the
            // right column at 2.55 and the centre at 3.55.
            float row = getHeight() / 4f;
            path.reset();
            path.moveTo(width * 0.50f, row * 0.58f);
            path.cubicTo(width * 0.55f, row * 0.95f, width * 0.30f, row * 1.05f, width * 0.25f, row * 1.55f);
            path.cubicTo(width * 0.18f, row * 2.05f, width * 0.82f, row * 2.05f, width * 0.75f, row * 2.55f);
            path.cubicTo(width * 0.80f, row * 3.05f, width * 0.48f, row * 3.10f, width * 0.50f, row * 3.55f);
            canvas.drawPath(path, paint);
        }
    }
}
