/*
 * Signs in on this device by QR code. It fetches a QR payload for `uid`, turns it into a bitmap
 * through the `create_qrcode` endpoint, then polls its status every 500 ms. An authed status with
 * an auth code is exchanged for user info, after which `completeLogin` either opens profile
 * completion or runs the login menu callbacks and finishes. Expiry or any error stops polling and
 * shows a refresh button. The `active` and `completing` flags gate the polling loop, and delayed
 * polls run through a main-looper handler that is cleared on destroy. Without a `uid` it shows
 * only a prompt whose button closes the screen.
 */
package com.chat.login.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.ui.Theme;
import com.chat.login.R;
import com.chat.login.databinding.ActDeviceQrLoginBinding;
import com.chat.login.entity.DeviceLoginQrResult;
import com.chat.login.entity.DeviceLoginQrStatus;
import com.chat.login.service.LoginModel;

import java.util.List;

public class DeviceQrLoginActivity extends WKBaseActivity<ActDeviceQrLoginBinding> {
    private String uid;
    /**
     * Identifies the QR being polled. It is cleared on reload and set only after the bitmap is
     * shown.
     */
    private String qrUuid;
    /**
     * True from a successful QR display until expiry, failure, reload or destroy. Callbacks check
     * it so that responses arriving after that point are dropped.
     */
    private boolean active;
    /**
     * Set once the status is authed so no further polls are scheduled while the auth code is
     * exchanged. It is reset if that exchange fails.
     */
    private boolean completing;
    /**
     * Tied to the main looper, so delayed `pollStatus` calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected ActDeviceQrLoginBinding getViewBinding() {
        return ActDeviceQrLoginBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.qr_login_title);
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    protected void initView() {
        uid = getIntent().getStringExtra("uid");
        wkVBinding.refreshBtn.getBackground().setTint(Theme.colorAccount);
        if (TextUtils.isEmpty(uid)) {
            showIdentityRequired();
        } else {
            loadQrCode();
        }
    }

    @Override
    protected void initListener() {
        wkVBinding.refreshBtn.setOnClickListener(v -> {
            // With no `uid`, this button reads "return to login" and closes the screen instead of
            // reloading.
            if (TextUtils.isEmpty(uid)) {
                finish();
            } else {
                loadQrCode();
            }
        });
        wkVBinding.switchMethodBtn.setOnClickListener(v -> finish());
    }

    private void loadQrCode() {
        if (TextUtils.isEmpty(uid)) {
            showIdentityRequired();
            return;
        }
        // Resets all QR state first, so a poll already waiting for a response sees `active` false
        // and returns.
        active = false;
        completing = false;
        qrUuid = null;
        wkVBinding.refreshBtn.setVisibility(View.GONE);
        // Restores the refresh label, which `showIdentityRequired` may have replaced.
        wkVBinding.refreshBtn.setText(R.string.device_qr_refresh);
        wkVBinding.switchMethodBtn.setVisibility(View.VISIBLE);
        wkVBinding.qrIv.setImageDrawable(null);
        wkVBinding.qrIv.setAlpha(1f);
        wkVBinding.qrStatusTv.setText(R.string.device_qr_loading);
        LoginModel.getInstance().getDeviceLoginQr(uid, (code, msg, result) -> {
            if (isFinishing() || isDestroyed()) return;
            // Needs a 200 code, a result and a non-empty payload. Otherwise `showQrFailure` takes
            // the server message.
            if (code == 200 && result != null && !TextUtils.isEmpty(result.qrcode)) {
                showQr(result);
            } else {
                showQrFailure(msg);
            }
        });
    }

    private void showIdentityRequired() {
        active = false;
        qrUuid = null;
        // Prefer the app's launch logo, fall back to the module icon
        int logoId = getResources().getIdentifier("launch_logo", "mipmap", getPackageName());
        // `getIdentifier` returns 0 when no such resource exists, which selects the module icon.
        wkVBinding.qrIv.setImageResource(logoId != 0 ? logoId : R.mipmap.icon_login_auth);
        // Dims the logo so it reads as a placeholder rather than a scannable code.
        wkVBinding.qrIv.setAlpha(0.22f);
        wkVBinding.qrStatusTv.setText(R.string.qr_login_identity_required);
        wkVBinding.refreshBtn.setText(R.string.qr_login_return_to_login);
        wkVBinding.refreshBtn.setVisibility(View.VISIBLE);
        wkVBinding.switchMethodBtn.setVisibility(View.GONE);
    }

    private void showQr(DeviceLoginQrResult result) {
        Object generated = EndpointManager.getInstance().invoke("create_qrcode", result.qrcode);
        // Any result other than a `Bitmap`, including null, counts as a generation failure.
        if (!(generated instanceof Bitmap)) {
            showQrFailure(getString(R.string.device_qr_generate_failed));
            return;
        }
        qrUuid = result.uuid;
        wkVBinding.qrIv.setImageBitmap((Bitmap) generated);
        wkVBinding.qrStatusTv.setText(R.string.device_qr_waiting);
        // `active` is set just before the first poll, because `pollStatus` returns at once while
        // it is false.
        active = true;
        pollStatus();
    }

    private void pollStatus() {
        if (!active || completing || TextUtils.isEmpty(qrUuid)) return;
        LoginModel.getInstance().getDeviceLoginQrStatus(qrUuid, (code, msg, result) -> {
            // Drops the response if polling was stopped or the screen is closing while the request
            // was in flight.
            if (!active || isFinishing() || isDestroyed()) return;
            if (code == 200 && result != null) {
                handleStatus(result);
            } else {
                showQrFailure(msg);
            }
        });
    }

    private void handleStatus(DeviceLoginQrStatus result) {
        String status = result.status == null ? "" : result.status;
        // Example: status "authed" with an empty `auth_code` skips this branch and matches neither
        // "scanned" nor "expired". It therefore shows the waiting text and polls again after 500
        // ms.
        if ("authed".equals(status) && !TextUtils.isEmpty(result.auth_code)) {
            completing = true;
            wkVBinding.qrStatusTv.setText(R.string.device_qr_approved);
            loginWithAuthCode(result.auth_code);
            return;
        }
        if ("scanned".equals(status)) {
            wkVBinding.qrStatusTv.setText(R.string.device_qr_scanned);
        } else if ("expired".equals(status)) {
            // Expiry ends the loop: no further poll is posted and refresh is offered.
            active = false;
            wkVBinding.qrStatusTv.setText(R.string.device_qr_expired);
            wkVBinding.refreshBtn.setVisibility(View.VISIBLE);
            return;
        } else {
            wkVBinding.qrStatusTv.setText(R.string.device_qr_waiting);
        }
        // "scanned" and every other status keep polling every 500 ms.
        handler.postDelayed(this::pollStatus, 500);
    }

    private void loginWithAuthCode(String authCode) {
        LoginModel.getInstance().loginWithDeviceAuthCode(authCode, (code, msg, userInfo) -> {
            if (isFinishing() || isDestroyed()) return;
            if (code == 200 && userInfo != null) {
                completeLogin(userInfo);
            } else {
                // Clears `completing` on failure. `showQrFailure` also clears `active`, so polling
                // resumes only after a refresh.
                completing = false;
                showQrFailure(msg);
            }
        });
    }

    private void completeLogin(UserInfoEntity userInfo) {
        if (TextUtils.isEmpty(userInfo.name)) {
            startActivity(new Intent(this, PerfectUserInfoActivity.class));
        } else {
            List<LoginMenu> menus = EndpointManager.getInstance().invokes("login_menus", null);
            if (menus != null) {
                for (LoginMenu menu : menus) {
                    if (menu.iMenuClick != null) menu.iMenuClick.onClick();
                }
            }
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showQrFailure(String msg) {
        active = false;
        // Without a message the status shows the load-failed text. With one, it shows a retry hint
        // and toasts the message.
        wkVBinding.qrStatusTv.setText(TextUtils.isEmpty(msg) ? getString(R.string.device_qr_load_failed) : getString(R.string.device_qr_retry_hint));
        wkVBinding.refreshBtn.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(msg)) showToast(msg);
    }

    private void showError(String msg) {
        // Unlike `showQrFailure`, this puts the message straight into the status text and shows no
        // toast.
        active = false;
        wkVBinding.qrStatusTv.setText(msg);
        wkVBinding.refreshBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        active = false;
        // Clears `active` and removes any pending delayed poll so the loop does not outlive the
        // screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
