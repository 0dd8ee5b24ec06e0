/*
 * Keeps a per-user teen mode flag and a hashed PIN in shared preferences and runs the dialogs that
 * switch the mode on or off. Both values are keyed by the current user id, so each account has its
 * own state, and reads report off and writes do nothing while the uid is empty. Feature code calls
 * isEnabled or a blockIfEnabled variant before acting, while settings code calls requestToggle,
 * which chains confirm, set-PIN and verify-PIN dialogs into applyEnabled. Results reach the caller
 * through ToggleCallback, which is always given the stored flag read back, not the requested
 * value.
 */
package com.chat.base.teemode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.config.WKConfig;
import com.chat.base.config.WKSharedPreferencesUtil;
import com.chat.base.utils.WKToastUtils;

/**
 * 青少年模式本地状态和确认流程。
 */
public final class TeenModeManager {

    /**
     * Suffixes joined to the user id by storageKey; changing them makes previously saved flags and
     * PIN hashes unreachable.
     */
    private static final String ENABLED_KEY = "teen_mode_enabled_v1";
    private static final String PIN_HASH_KEY = "teen_mode_pin_hash_v1";

    /**
     * Receives the stored flag when a toggle flow applies a change or any of its dialogs is
     * dismissed, so the caller learns the state even when the user cancels.
     */
    public interface ToggleCallback {
        void onFinished(boolean enabled);
    }

    private TeenModeManager() {
    }

    /**
     * The holder class relies on JVM class initialisation to construct the single instance once,
     * on first use.
     */
    public static TeenModeManager getInstance() {
        return TeenModeBinder.INSTANCE;
    }

    /**
     * With an empty uid this reports false, so the mode counts as off for everything that checks
     * it.
     */
    public boolean isEnabled() {
        String uid = currentUid();
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        return WKSharedPreferencesUtil.getInstance().getBoolean(storageKey(uid, ENABLED_KEY), false);
    }

    /**
     * Null means nothing is blocked: the mode is off or context is null. Otherwise returns a
     * localized message, using the generic text when actionLabel is empty.
     */
    public String blockedReason(Context context, String actionLabel) {
        if (!isEnabled() || context == null) {
            return null;
        }
        if (TextUtils.isEmpty(actionLabel)) {
            return context.getString(R.string.teen_mode_blocked_message_default);
        }
        return context.getString(R.string.teen_mode_blocked_message, actionLabel);
    }

    /**
     * Returns true whenever the mode is on, even when showBlockedDialog skips the dialog for a
     * finishing or destroyed activity; callers should abort the action on true.
     */
    public boolean blockIfEnabled(Activity activity, String actionLabel) {
        if (!isEnabled()) {
            return false;
        }
        showBlockedDialog(activity, actionLabel);
        return true;
    }

    /**
     * Shows a toast instead of a dialog; a null context still blocks, but shows nothing because
     * blockedReason returns null.
     */
    public boolean blockIfEnabled(Context context, String actionLabel) {
        if (!isEnabled()) {
            return false;
        }
        String reason = blockedReason(context, actionLabel);
        if (reason != null) {
            WKToastUtils.getInstance().showToastNormal(reason);
        }
        return true;
    }

    /**
     * A PIN counts as set when any non-empty hash string is stored under this user's key.
     */
    public boolean hasPin() {
        String uid = currentUid();
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        return !TextUtils.isEmpty(WKSharedPreferencesUtil.getInstance().getSP(storageKey(uid, PIN_HASH_KEY)));
    }

    /**
     * Loads the stored hash and defers to TeenModePolicy, which rejects a missing hash or a
     * malformed PIN before hashing.
     */
    public boolean verifyPin(String pin) {
        String uid = currentUid();
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        String stored = WKSharedPreferencesUtil.getInstance().getSP(storageKey(uid, PIN_HASH_KEY));
        return TeenModePolicy.verifyPin(stored, pin, uid);
    }

    /**
     * Requests on an unusable activity are dropped without calling the callback, because every
     * flow below builds dialogs on it.
     */
    public void requestToggle(Activity activity, boolean targetEnabled, ToggleCallback callback) {
        if (activity == null || activity.isFinishing() || isDestroyed(activity)) {
            return;
        }
        if (targetEnabled) {
            confirmEnable(activity, callback);
        } else {
            confirmDisable(activity, callback);
        }
    }

    private void confirmEnable(Activity activity, ToggleCallback callback) {
        AlertDialog confirmDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.teen_mode_enable_confirm_title)
                .setMessage(R.string.teen_mode_enable_confirm_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.teen_mode_confirm, (dialogView, which) -> {
                    // The PIN check runs when the user confirms, not when the dialog opens; a user
                    // without a PIN must create one before the flag is written.
                    if (hasPin()) {
                        applyEnabled(activity, true, callback);
                    } else {
                        showSetPinDialog(activity, () -> applyEnabled(activity, true, callback), callback);
                    }
                })
                .create();
        // Any dismissal, whether from a button press or a cancel, reports the stored flag to the
        // callback.
        confirmDialog.setOnDismissListener(dialog -> notifyFinished(callback));
        confirmDialog.show();
    }

    private void confirmDisable(Activity activity, ToggleCallback callback) {
        if (!hasPin()) {
            // Turning off always requires verification, so a user who never set a PIN first
            // creates one and is then asked to enter it.
            showSetPinDialog(activity, () -> showVerifyPinDialog(activity, callback), callback);
            return;
        }
        showVerifyPinDialog(activity, callback);
    }

    private void showVerifyPinDialog(Activity activity, ToggleCallback callback) {
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_teen_mode_pin, null);
        TextView messageView = content.findViewById(R.id.teenModePinMessageTv);
        EditText pinEt = content.findViewById(R.id.teenModePinEt);
        EditText confirmEt = content.findViewById(R.id.teenModePinConfirmEt);
        messageView.setText(R.string.teen_mode_verify_message);
        // The shared layout has a confirmation field that only the set-PIN flow uses.
        confirmEt.setVisibility(View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.teen_mode_verify_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.teen_mode_confirm, null)
                .create();

        // The click handler is replaced once the dialog is shown, which bypasses the builder's
        // auto-dismiss and keeps the dialog open on invalid or wrong input.
        dialog.setOnShowListener(shown -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String pin = pinEt.getText().toString();
            if (!TeenModePolicy.isValidPin(pin)) {
                WKToastUtils.getInstance().showToastFail(activity.getString(R.string.teen_mode_pin_invalid));
                return;
            }
            if (!verifyPin(pin)) {
                WKToastUtils.getInstance().showToastFail(activity.getString(R.string.teen_mode_pin_wrong));
                // A wrong PIN clears the field for the next attempt, while a malformed entry is
                // left in place for editing.
                pinEt.setText("");
                return;
            }
            dialog.dismiss();
            applyEnabled(activity, false, callback);
        }));
        dialog.setOnDismissListener(where -> notifyFinished(callback));
        dialog.show();
    }

    private void showSetPinDialog(Activity activity, Runnable onDone, ToggleCallback callback) {
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_teen_mode_pin, null);
        TextView messageView = content.findViewById(R.id.teenModePinMessageTv);
        EditText pinEt = content.findViewById(R.id.teenModePinEt);
        EditText confirmEt = content.findViewById(R.id.teenModePinConfirmEt);
        messageView.setText(R.string.teen_mode_set_pin_message);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.teen_mode_set_pin_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.teen_mode_confirm, null)
                .create();

        // The same auto-dismiss bypass as the verify dialog: the PIN must be four digits and must
        // match the confirmation field before it is saved.
        dialog.setOnShowListener(shown -> dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            String pin = pinEt.getText().toString();
            String confirmation = confirmEt.getText().toString();
            if (!TeenModePolicy.isValidPin(pin)) {
                WKToastUtils.getInstance().showToastFail(activity.getString(R.string.teen_mode_pin_invalid));
                return;
            }
            if (!TeenModePolicy.isValidConfirmation(pin, confirmation)) {
                WKToastUtils.getInstance().showToastFail(activity.getString(R.string.teen_mode_pin_mismatch));
                return;
            }
            // Saving before onDone matters for the disable path, whose follow-up verify dialog
            // checks input against this new hash.
            savePin(pin);
            dialog.dismiss();
            if (onDone != null) {
                onDone.run();
            }
        }));
        dialog.setOnDismissListener(where -> notifyFinished(callback));
        dialog.show();
    }

    /**
     * Writes the flag, shows a toast for the requested state, and then reports the flag read back,
     * which is unchanged if the uid was empty.
     */
    private void applyEnabled(Activity activity, boolean enabled, ToggleCallback callback) {
        setEnabled(enabled);
        WKToastUtils.getInstance().showToastNormal(activity.getString(
                enabled ? R.string.teen_mode_enabled_toast : R.string.teen_mode_disabled_toast));
        notifyFinished(callback);
    }

    private void notifyFinished(ToggleCallback callback) {
        if (callback != null) {
            callback.onFinished(isEnabled());
        }
    }

    private void setEnabled(boolean enabled) {
        String uid = currentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        WKSharedPreferencesUtil.getInstance().putBoolean(storageKey(uid, ENABLED_KEY), enabled);
    }

    private void savePin(String pin) {
        String uid = currentUid();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Only the salted SHA-256 hex of the PIN is stored, never the digits themselves.
        WKSharedPreferencesUtil.getInstance().putSP(
                storageKey(uid, PIN_HASH_KEY),
                TeenModePolicy.hashPin(pin, uid)
        );
    }

    private void showBlockedDialog(Activity activity, String actionLabel) {
        if (activity == null || activity.isFinishing() || isDestroyed(activity)) {
            return;
        }
        // With a non-null activity, blockedReason returns null only if the mode has been turned
        // off in the meantime, so the default message is the fallback.
        String message = blockedReason(activity, actionLabel);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.teen_mode_blocked_title)
                .setMessage(message == null ? activity.getString(R.string.teen_mode_blocked_message_default) : message)
                .setPositiveButton(R.string.teen_mode_known, null)
                .show();
    }

    private static boolean isDestroyed(Activity activity) {
        return activity.isDestroyed();
    }

    private static String currentUid() {
        return WKConfig.getInstance().getUid();
    }

    /**
     * Example: uid "42" with ENABLED_KEY gives "42_teen_mode_enabled_v1".
     */
    private static String storageKey(String uid, String key) {
        return uid + "_" + key;
    }

    private static class TeenModeBinder {
        private static final TeenModeManager INSTANCE = new TeenModeManager();
    }
}
