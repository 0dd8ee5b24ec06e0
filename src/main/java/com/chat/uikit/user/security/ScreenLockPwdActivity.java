/*
 * Serves three modes from one activity, chosen by the "type" extra, and getViewBinding picks the
 * manage layout for 3 or the input layout otherwise. Setting and checking read six digits from an
 * EditText added at runtime. Each full entry is judged by onInput, which compares the digest of
 * PIN plus uid with the stored one. Managing and setting both store through savePwd. watch is
 * registered on the Application and counts started and stopped screens to tell when the app leaves
 * and returns, opening the checking mode over it.
 */
package com.chat.uikit.user.security;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.utils.WKCommonUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActInputLockScreenPwdLayoutBinding;
import com.chat.uikit.databinding.ActLockScreenPwdManageLayoutBinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen-lock password: extra "type" 0 sets it (six digits, entered twice), 3 manages a set one (change, lock
 * time or turn off), 1 asks for it and covers the app until it is right. It is kept, digested with the uid, in the
 * stored user info with the lock time; "user_info_refresh" tells the screens that show it.
 */
public class ScreenLockPwdActivity extends WKBaseActivity<ViewBinding> {
    /** The lock times offered, in minutes. */
    private static final int[] LOCK_MINUTES = {0, 1, 5, 60, 300};
    /**
     * The first of the two entries while setting; null means the next six digits are the first
     * entry.
     */
    private String firstInput;

    /**
     * Both mode checks reread the intent on each call, so they hold for the life of the screen.
     */
    private boolean isManage() {
        return getIntent().getIntExtra("type", 0) == 3;
    }

    private boolean isChecking() {
        return getIntent().getIntExtra("type", 0) == 1;
    }

    /**
     * With a lock password set, the app coming back to the foreground after more than its lock time in the
     * background opens the checking screen over it (a screen closing onto the one below, with no time between its
     * stop and the other's start, is no return).
     */
    public static void watch(Application app) {
        // The callbacks keep state only in this anonymous object, so watch is meant to run once;
        // each call would add another independent counter.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /** The screens started and not stopped since the watch began (one started before it is not counted). */
            private final Set<Activity> started = new HashSet<>();
            private long backgroundAt = -1;

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                UserInfoEntity user = WKConfig.getInstance().getUserInfo();
                // A return means every counted screen had stopped and a background time was
                // recorded; the first start after watch sees backgroundAt -1 and never locks.
                boolean returning = started.isEmpty() && backgroundAt >= 0;
                started.add(activity);
                // The elapsed background time must exceed the lock time in milliseconds: with 5
                // minutes the limit is 300000, so 301000 ms away locks and 299000 does not. With
                // 0, any measured gap locks. An empty stored password, which is what turning the
                // lock off saves, never locks.
                if (returning && !TextUtils.isEmpty(user.lock_screen_pwd)
                        && SystemClock.elapsedRealtime() - backgroundAt > user.lock_after_minute * 60_000L
                        && !(activity instanceof ScreenLockPwdActivity && ((ScreenLockPwdActivity) activity).isChecking())) {
                    activity.startActivity(new Intent(activity, ScreenLockPwdActivity.class).putExtra("type", 1));
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // The background time is taken only when the last counted screen stops and not for
                // a rotation or other configuration change, since the screen is recreated right
                // after.
                if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
                    backgroundAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    @Override
    protected ViewBinding getViewBinding() {
        // Types 0 and 1 share the input layout, so initView's casts must follow this same choice.
        return isManage() ? ActLockScreenPwdManageLayoutBinding.inflate(getLayoutInflater())
                : ActInputLockScreenPwdLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.lock_screen_pwd_title);
    }

    @Override
    protected void initView() {
        if (isManage()) {
            ActLockScreenPwdManageLayoutBinding binding = (ActLockScreenPwdManageLayoutBinding) wkVBinding;
            binding.updateLayout.setOnClickListener(v -> {
                // Changing the password opens the setting mode fresh, and this screen finishes so
                // Back does not return to the management page.
                startActivity(new Intent(this, ScreenLockPwdActivity.class).putExtra("type", 0));
                finish();
            });
            binding.closeTv.setOnClickListener(v -> {
                // Turning the lock off stores an empty digest, which watch treats as no password.
                savePwd("");
                finish();
            });
            // The lock time is read from the stored user info each time, and each choice in the
            // sheet writes it back at once.
            binding.lockTimeTv.setText(lockTimeText(WKConfig.getInstance().getUserInfo().lock_after_minute));
            binding.chooseTimeLayout.setOnClickListener(v -> {
                List<BottomSheetItem> items = new ArrayList<>();
                for (int minutes : LOCK_MINUTES) {
                    items.add(new BottomSheetItem(lockTimeText(minutes), 0, () -> {
                        UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
                        userInfo.lock_after_minute = minutes;
                        WKConfig.getInstance().saveUserInfo(userInfo);
                        binding.lockTimeTv.setText(lockTimeText(minutes));
                    }));
                }
                WKDialogUtils.getInstance().showBottomSheet(this, getString(R.string.lock_screen_time), false, items);
            });
            return;
        }
        ActInputLockScreenPwdLayoutBinding binding = (ActInputLockScreenPwdLayoutBinding) wkVBinding;
        binding.lockScreenPwdTv.setText(isChecking() ? R.string.lock_screen_pwd_input : R.string.lock_screen_pwd_set);
        // The field is built in code and limited to six numeric characters, and the watcher acts
        // only when all six are in.
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        input.setHint(R.string.lock_screen_pwd_input);
        binding.getRoot().addView(input);
        input.requestFocus();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 6) onInput(s.toString(), binding, input);
            }
        });
    }

    private void onInput(String pwd, ActInputLockScreenPwdLayoutBinding binding, EditText input) {
        // The clear is posted so it runs after the current afterTextChanged returns instead of
        // re-entering it; the clear's own callback sees length 0 and is ignored.
        input.post(() -> input.setText(""));
        if (isChecking()) {
            if (WKCommonUtils.digest(pwd + WKConfig.getInstance().getUid()).equals(WKConfig.getInstance().getUserInfo().lock_screen_pwd)) {
                finish();
            } else {
                showToast(R.string.lock_screen_pwd_wrong);
            }
            return;
        }
        if (firstInput == null) {
            firstInput = pwd;
            binding.lockScreenPwdTv.setText(R.string.lock_screen_pwd_again);
            return;
        }
        // A mismatch throws away the first entry too, so setting starts over from the first
        // prompt.
        if (!firstInput.equals(pwd)) {
            firstInput = null;
            binding.lockScreenPwdTv.setText(R.string.lock_screen_pwd_set);
            showToast(R.string.lock_screen_pwd_mismatch);
            return;
        }
        savePwd(WKCommonUtils.digest(pwd + WKConfig.getInstance().getUid()));
        finish();
    }

    private String lockTimeText(int minutes) {
        // Examples: 0 gives the immediate text, 5 the minutes text with 5, 60 and 300 the hours
        // text with 1 and 5. Hours use integer division, so a value such as 90 would show 1.
        if (minutes == 0) return getString(R.string.lock_screen_time_now);
        return minutes < 60 ? getString(R.string.lock_screen_time_minutes, minutes)
                : getString(R.string.lock_screen_time_hours, minutes / 60);
    }

    /** Checking, neither Back, the title bar's back nor a swipe passes the screen. */
    @Override
    public void onBackPressed() {
        if (!isChecking()) super.onBackPressed();
    }

    @Override
    protected void backListener(int type) {
        if (!isChecking()) super.backListener(type);
    }

    @Override
    protected boolean supportSlideBack() {
        return !isChecking();
    }

    /**
     * Saving writes the digest into the stored user info and then invokes "user_info_refresh" with
     * no argument so that showing screens reload.
     */
    private void savePwd(String digest) {
        UserInfoEntity userInfo = WKConfig.getInstance().getUserInfo();
        userInfo.lock_screen_pwd = digest;
        WKConfig.getInstance().saveUserInfo(userInfo);
        EndpointManager.getInstance().invoke("user_info_refresh", null);
    }
}
