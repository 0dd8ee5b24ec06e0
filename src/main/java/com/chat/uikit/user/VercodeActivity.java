/*
 * Shows the signed-in user's invite code as text, as a QR code and on a poster, and lets the user
 * copy, share or save it, or switch the code between enabled and disabled. initData fetches invite
 * data through UserModel into vercodeEntity, and renderInviteData uses it to set what is shown and
 * which buttons work; each action checks canShareInvite again when clicked. The poster background
 * is one of three built-in drawables, picked by tapping a theme or swiping the poster, or an image
 * from the device that is checked for type and size and then decoded at reduced size.
 * selectedBackgroundIndex and backgroundLoading link the background code to the save and share
 * button state.
 */
package com.chat.uikit.user;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.ImageUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActVercodeLayoutBinding;
import com.chat.uikit.enity.VercodeEntity;
import com.chat.uikit.user.service.UserModel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.io.IOException;
import java.io.InputStream;

public class VercodeActivity extends WKBaseActivity<ActVercodeLayoutBinding> {
    public VercodeEntity vercodeEntity;
    /**
     * Parallel to posterBackgroundNames: the same index selects a drawable here and its label
     * there, so both arrays must keep the same length and order.
     */
    private final int[] posterBackgrounds = new int[]{R.drawable.invite_poster_community, R.drawable.invite_poster_dawn, R.drawable.invite_poster_lake};
    private final int[] posterBackgroundNames = new int[]{R.string.invite_background_community, R.string.invite_background_dawn, R.string.invite_background_lake};
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the largest custom background accepted.
     */
    private static final long MAX_CUSTOM_BACKGROUND_BYTES = 10L * 1024L * 1024L;
    private ActivityResultLauncher<String> backgroundPicker;
    /**
     * Values 0 to 2 mean a built-in background; posterBackgrounds.length (3) means the custom
     * image, which matches the custom chip's position in updateThemeSelection.
     */
    private int selectedBackgroundIndex;
    /**
     * Set while the enable/disable request is in flight so repeated taps send only one request.
     */
    private boolean inviteActionLoading;
    private boolean backgroundLoading;
    private float posterTouchStartX;

    @Override
    protected ActVercodeLayoutBinding getViewBinding() {
        return ActVercodeLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        wkVBinding.topLayout.titleCenterTv.setText(R.string.invite_friends);
    }

    @Override
    protected void initView() {
        // Registered during setup because an activity result launcher must be registered before
        // the activity is started.
        backgroundPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::handleCustomBackground);
        // The action buttons stay disabled until invite data arrives and renderInviteData enables
        // them.
        wkVBinding.copyLinkBtn.setEnabled(false);
        wkVBinding.savePosterBtn.setEnabled(false);
        wkVBinding.shareInviteBtn.setEnabled(false);
        selectBuiltInBackground(0);
        // Posted so the sizes are read after layout, when the scroll view and content widths are
        // no longer zero.
        wkVBinding.inviteScrollView.post(this::applyResponsivePosterSize);
    }

    @Override
    protected void initPresenter() {
        wkVBinding.avatarView.setSize(32f);
    }

    /**
     * Fits a 3:4 poster into the visible area, with dp bounds converted to pixels. For example,
     * with density 3, viewport 2000 and width 1000: target height max(720, 2000 − 828) = 1172,
     * width min(1000, 900, 879) = 879, height 1172, and QR min(360, 378) = 360.
     */
    private void applyResponsivePosterSize() {
        float density = getResources().getDisplayMetrics().density;
        int viewportHeight = wkVBinding.inviteScrollView.getHeight();
        int availableWidth = wkVBinding.inviteContent.getWidth()
                - wkVBinding.inviteContent.getPaddingLeft()
                - wkVBinding.inviteContent.getPaddingRight();

        int posterChromeHeight = Math.round(276f * density);
        int minimumPosterHeight = Math.round(240f * density);
        int maximumPosterWidth = Math.round(300f * density);
        int minimumPosterWidth = Math.round(190f * density);
        int qrMaximumSize = Math.round(120f * density);
        float posterAspectRatio = 3f / 4f;
        int posterHeightTarget = Math.max(minimumPosterHeight, viewportHeight - posterChromeHeight);
        int posterWidth = Math.min(availableWidth, maximumPosterWidth);
        posterWidth = Math.min(posterWidth, Math.round(posterHeightTarget * posterAspectRatio));
        // The minimum width is applied last, so it wins even when the height-based width is
        // smaller.
        posterWidth = Math.max(minimumPosterWidth, posterWidth);
        int posterHeight = Math.round(posterWidth * 4f / 3f);

        android.view.ViewGroup.LayoutParams posterParams = wkVBinding.posterView.getLayoutParams();
        posterParams.width = posterWidth;
        posterParams.height = posterHeight;
        wkVBinding.posterView.setLayoutParams(posterParams);

        int qrSize = Math.min(qrMaximumSize, Math.round(posterWidth * 0.43f));
        android.view.ViewGroup.LayoutParams qrParams = wkVBinding.qrIv.getLayoutParams();
        qrParams.width = qrSize;
        qrParams.height = qrSize;
        wkVBinding.qrIv.setLayoutParams(qrParams);
    }

    @Override
    protected void initListener() {
        // Asks the server to flip the code's enabled state; a 200 result reloads invite data to
        // refresh the display, and any other code shows the message. The button is enabled again
        // either way.
        wkVBinding.jzTV.setOnClickListener(v -> {
            if (inviteActionLoading) return;
            inviteActionLoading = true;
            wkVBinding.jzTV.setEnabled(false);
            UserModel.getInstance().inviteAction((code, msg) -> {
                inviteActionLoading = false;
                wkVBinding.jzTV.setEnabled(true);
                if (code == 200) {
                    initVercode();
                } else {
                    WKToastUtils.getInstance().showToast(msg);
                }
            });
        });
        wkVBinding.copyTV.setOnClickListener(v -> copyInviteCode());
        wkVBinding.copyLinkBtn.setOnClickListener(v -> copyInviteLink());
        wkVBinding.savePosterBtn.setOnClickListener(v -> savePoster());
        wkVBinding.shareInviteBtn.setOnClickListener(v -> shareInvite());
        wkVBinding.themeCommunityTv.setOnClickListener(v -> selectBuiltInBackground(0));
        wkVBinding.themeDawnTv.setOnClickListener(v -> selectBuiltInBackground(1));
        wkVBinding.themeLakeTv.setOnClickListener(v -> selectBuiltInBackground(2));
        wkVBinding.themeCustomTv.setOnClickListener(v -> backgroundPicker.launch("image/*"));
        // A horizontal swipe of more than 80 pixels changes the background: swiping left goes to
        // the next one and swiping right to the previous one, wrapping around. From index 0 a
        // right swipe gives (0 + 3 − 1) % 3 = 2; from the custom index 3 a left swipe gives (3 +
        // 1) % 3 = 1.
        wkVBinding.posterView.setOnTouchListener((view, event) -> {
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                posterTouchStartX = event.getX();
                return true;
            }
            if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                float delta = event.getX() - posterTouchStartX;
                if (Math.abs(delta) > 80f) {
                    int nextIndex = delta < 0
                            ? (selectedBackgroundIndex + 1) % posterBackgrounds.length
                            : (selectedBackgroundIndex + posterBackgrounds.length - 1) % posterBackgrounds.length;
                    selectBuiltInBackground(nextIndex);
                }
                // Reported as a click on release for accessibility; the listener returns true for
                // every event, so it consumes all touches on the poster.
                view.performClick();
                return true;
            }
            return true;
        });
    }


    @Override
    protected void initData() {
        super.initData();
        // The name and avatar come from the locally stored user, not from the invite response.
        wkVBinding.nameTv.setText(WKConfig.getInstance().getUserInfo().name);
        wkVBinding.avatarView.showAvatar(WKConfig.getInstance().getUid(), WKChannelType.PERSONAL);
        initVercode();
    }

    public void initVercode() {
        // On a non-200 code the previous vercodeEntity and screen are kept, and only the message
        // is shown.
        UserModel.getInstance().invite((code, msg, data) -> {
            if (code != 200) {
                WKToastUtils.getInstance().showToast(msg);
                return;
            }
            vercodeEntity = data;
            renderInviteData();
        });
    }

    /**
     * Effective status 2 is treated as disabled: the code is masked, the QR is hidden and the
     * toggle offers to allow the code again.
     */
    private void renderInviteData() {
        if (vercodeEntity == null) return;
        boolean disabled = vercodeEntity.getEffectiveStatus() == 2;
        String displayCode = disabled ? "******" : vercodeEntity.invite_code;
        wkVBinding.vercodeTv.setText(getString(R.string.invite_code_format, displayCode));
        wkVBinding.posterCodeTv.setText(getString(R.string.invite_code_format, displayCode));

        wkVBinding.jzTV.setText(disabled ? R.string.allow : R.string.forbid);
        wkVBinding.jzTV.setTextColor(ContextCompat.getColor(this, disabled ? R.color.colorAccent : R.color.reminderColor));
        // INVISIBLE rather than GONE keeps the poster layout unchanged when the QR is hidden.
        wkVBinding.qrIv.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        boolean canShare = !disabled && !TextUtils.isEmpty(vercodeEntity.invite_code);
        wkVBinding.copyLinkBtn.setEnabled(canShare);
        wkVBinding.copyLinkBtn.setAlpha(1f);
        wkVBinding.shareInviteBtn.setEnabled(canShare);
        wkVBinding.shareInviteBtn.setAlpha(1f);
        // Called after the share button is set, so the share button also stays disabled while a
        // custom background is loading.
        updateSaveActionState();

        if (!disabled && !TextUtils.isEmpty(vercodeEntity.invite_code)) {
            // The QR bitmap comes from the "create_qrcode" endpoint for the invite URL. When the
            // code is disabled the old bitmap is not replaced, only hidden.
            Bitmap qrBitmap = (Bitmap) EndpointManager.getInstance().invoke("create_qrcode", getInviteURL());
            wkVBinding.qrIv.setImageBitmap(qrBitmap);
        }
    }

    private void copyInviteCode() {
        if (!canShareInvite()) return;
        copyText(vercodeEntity.invite_code);
        WKToastUtils.getInstance().showToast(getString(com.chat.base.R.string.toast_invite_code_copied));
    }

    private void copyInviteLink() {
        if (!canShareInvite()) return;
        copyText(getInviteURL());
        WKToastUtils.getInstance().showToast(getString(R.string.invite_link_copied));
    }

    private void shareInvite() {
        if (!canShareInvite()) return;
        // The share text combines the raw code and the full invite URL.
        String text = getString(R.string.invite_share_text, vercodeEntity.invite_code, getInviteURL());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_friends));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.invite_share_now)));
    }

    private void savePoster() {
        if (!canShareInvite()) return;
        // Captures the poster as drawn, including the chosen background, code and QR.
        Bitmap bitmap = ImageUtils.getInstance().loadBitmapFromView(wkVBinding.posterView);
        if (bitmap == null) {
            WKToastUtils.getInstance().showToast(getString(R.string.invite_save_failed));
            return;
        }
        // An empty path from the save callback is treated as failure.
        ImageUtils.getInstance().saveBitmap(this, bitmap, true, path -> {
            if (TextUtils.isEmpty(path)) {
                WKToastUtils.getInstance().showToast(getString(R.string.invite_save_failed));
            } else {
                WKToastUtils.getInstance().showToast(getString(R.string.saved_album));
            }
        });
    }

    /**
     * Checked again at click time and shows a toast saying why an action is refused, either
     * because there is no data or code or because the code is disabled.
     */
    private boolean canShareInvite() {
        if (vercodeEntity == null || TextUtils.isEmpty(vercodeEntity.invite_code)) {
            WKToastUtils.getInstance().showToast(getString(R.string.invite_data_unavailable));
            return false;
        }
        if (vercodeEntity.getEffectiveStatus() == 2) {
            WKToastUtils.getInstance().showToast(getString(com.chat.base.R.string.toast_invite_code_disabled));
            return false;
        }
        return true;
    }

    private void copyText(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("invite", text));
        }
    }

    /**
     * Uses the server's invite_url when present; otherwise it builds a web URL with the code
     * URL-encoded, so "ab c" becomes "ab%20c". With no entity the query value is empty.
     */
    private String getInviteURL() {
        if (vercodeEntity != null && !TextUtils.isEmpty(vercodeEntity.invite_url)) {
            return vercodeEntity.invite_url;
        }
        String code = vercodeEntity == null ? "" : Uri.encode(vercodeEntity.invite_code);
        return WKApiConfig.baseWebUrl + "invite_friend.html?invite_code=" + code;
    }

    /**
     * Only indices 0 to 2 are valid here, because both arrays have three entries.
     */
    private void selectBuiltInBackground(int index) {
        selectedBackgroundIndex = index;
        wkVBinding.posterBackgroundIv.setImageResource(posterBackgrounds[index]);
        wkVBinding.backgroundNameTv.setText(posterBackgroundNames[index]);
        updateThemeSelection(index);
    }

    private void updateThemeSelection(int selectedIndex) {
        // The order of these four chips must match the background indices, with the custom chip at
        // index 3.
        TextView[] themes = new TextView[]{
                wkVBinding.themeCommunityTv,
                wkVBinding.themeDawnTv,
                wkVBinding.themeLakeTv,
                wkVBinding.themeCustomTv
        };
        for (int i = 0; i < themes.length; i++) {
            boolean selected = i == selectedIndex;
            themes[i].setBackgroundResource(selected ? R.drawable.invite_theme_selected : R.drawable.invite_theme_normal);
            themes[i].setTextColor(ContextCompat.getColor(this, selected ? R.color.colorAccent : R.color.black));
        }
    }

    private void handleCustomBackground(Uri uri) {
        // GetContent returns null when the user cancels the picker.
        if (uri == null) return;
        String mimeType = getContentResolver().getType(uri);
        // Only JPEG, PNG and WebP are accepted, judged by the MIME type the content resolver
        // reports.
        if (mimeType == null || !(mimeType.equals("image/jpeg") || mimeType.equals("image/png") || mimeType.equals("image/webp"))) {
            WKToastUtils.getInstance().showToast(getString(R.string.invite_background_format_error));
            return;
        }
        // An unknown or unreadable size counts as over the limit, so such files are rejected here.
        if (getContentLength(uri) > MAX_CUSTOM_BACKGROUND_BYTES) {
            WKToastUtils.getInstance().showToast(getString(R.string.invite_background_size_error));
            return;
        }
        // The custom chip is selected and the loading state is shown before decoding, which
        // disables saving and sharing.
        selectedBackgroundIndex = posterBackgrounds.length;
        wkVBinding.backgroundNameTv.setText(R.string.invite_background_album);
        updateThemeSelection(selectedBackgroundIndex);
        setBackgroundLoading(true);
        // Posted so the loading state can be drawn first; the decode still runs on the UI thread.
        wkVBinding.posterBackgroundIv.post(() -> {
            try {
                Bitmap background = decodeSampledBackground(uri, 2048);
                if (background == null) {
                    // A failed decode falls back to the first built-in background so the poster is
                    // never left without a matching label.
                    selectBuiltInBackground(0);
                    WKToastUtils.getInstance().showToast(getString(R.string.invite_background_load_failed));
                } else {
                    wkVBinding.posterBackgroundIv.setImageBitmap(background);
                }
            } catch (RuntimeException ignored) {
                selectBuiltInBackground(0);
                WKToastUtils.getInstance().showToast(getString(R.string.invite_background_load_failed));
            } finally {
                // Runs on success and on failure, so the save and share buttons are always
                // re-evaluated.
                setBackgroundLoading(false);
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only the size, then a power-of-two sample size is
     * chosen so both sides fit maxDimension. For example, a 5000×3000 image gives 2500 (too
     * large), then 1250, so the sample size is 4 and the result is about 1250×750.
     */
    private Bitmap decodeSampledBackground(Uri uri, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException ignored) {
            return null;
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > maxDimension || bounds.outHeight / sampleSize > maxDimension) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // RGB_565 uses two bytes per pixel instead of four and drops transparency, which is
        // acceptable for an opaque background.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            return input == null ? null : BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | OutOfMemoryError ignored) {
            return null;
        }
    }

    private void setBackgroundLoading(boolean loading) {
        backgroundLoading = loading;
        wkVBinding.backgroundLoadingTv.setVisibility(loading ? View.VISIBLE : View.GONE);
        updateSaveActionState();
    }

    private void updateSaveActionState() {
        // Saving needs usable, enabled invite data and no background load in progress; the share
        // button is tied to the same condition.
        boolean enabled = !backgroundLoading
                && vercodeEntity != null
                && vercodeEntity.getEffectiveStatus() != 2
                && !TextUtils.isEmpty(vercodeEntity.invite_code);
        wkVBinding.savePosterBtn.setEnabled(enabled);
        wkVBinding.savePosterBtn.setAlpha(1f);
        wkVBinding.shareInviteBtn.setEnabled(enabled);
        wkVBinding.shareInviteBtn.setAlpha(1f);
    }

    /**
     * Returns the byte size from the file descriptor when it is known; a negative stat size means
     * unknown and leads to counting bytes. A stream that cannot be opened or read returns the
     * limit plus one, so the caller rejects it.
     */
    private long getContentLength(Uri uri) {
        try (android.os.ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r")) {
            long size = descriptor == null ? -1L : descriptor.getStatSize();
            if (size >= 0L) return size;
        } catch (IOException ignored) {
        }
        // Fall back to counting bytes, stopping once the limit is exceeded
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return MAX_CUSTOM_BACKGROUND_BYTES + 1L;
            byte[] buffer = new byte[8192];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                // Returns as soon as the count passes the limit, so the value is only a partial
                // count but is still over the limit, which is all the caller checks.
                if (total > MAX_CUSTOM_BACKGROUND_BYTES) return total;
            }
            return total;
        } catch (IOException ignored) {
            return MAX_CUSTOM_BACKGROUND_BYTES + 1L;
        }
    }

}
