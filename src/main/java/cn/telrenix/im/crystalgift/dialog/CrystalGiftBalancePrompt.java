/*
 * Shows a balance-shortfall dialog when an error message reports insufficient funds, offering a
 * button that opens BrickAccountActivity. showIfNeeded returns true only when the dialog was
 * actually shown, so a false result leaves the caller to report the error some other way.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import cn.telrenix.im.crystalgift.view.BrickAccountActivity;

import com.chat.base.utils.ActivityContext;

final class CrystalGiftBalancePrompt {
    private CrystalGiftBalancePrompt() {
    }

    static boolean showIfNeeded(Context context, String message) {
        // Matching is by substring against a fixed set of markers, so a message with extra text
        // around a marker still counts. A null message returns false.
        if (message == null || !(message.contains("红包余额不足")
                || message.contains("金豆余额不足")
                || message.contains("可用金豆不足")
                || message.contains("晶石余额不足")
                || message.contains("可用晶石不足")
                || message.contains("BRICK_INSUFFICIENT_AVAILABLE")
                || message.contains("CRYSTAL_INSUFFICIENT_BALANCE"))) {
            return false;
        }
        Activity activity = ActivityContext.find(context);
        if (!ActivityContext.isAlive(activity)) {
            return false;
        }
        // A window token that is no longer valid makes show throw BadTokenException, which is
        // reported as not shown.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle("金豆余额不足")
                    .setMessage("当前可用金豆不足，请联系运营充值或调整数量后重试。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("查看账户", (dialog, which) -> context.startActivity(
                            new Intent(context, BrickAccountActivity.class)))
                    .show();
        } catch (WindowManager.BadTokenException ignored) {
            return false;
        }
        return true;
    }
}
