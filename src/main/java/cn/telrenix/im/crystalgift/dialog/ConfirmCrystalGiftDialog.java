/*
 * Builds a confirmation dialog that asks for a six-digit numeric password before a gift of the
 * given amount goes ahead, then hands the password to confirmListener. Once input is accepted, the
 * positive button marks the dialog as submitting, disables itself and dismisses before calling the
 * listener. finishRequest clears that state so the dialog can be used again.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ConfirmCrystalGiftDialog extends AlertDialog {

    private final EditText passwordInput;
    private boolean submitting;

    public interface CrystalGiftConfirmListener {
        void onConfirm(String transactionPassword);
    }

    public CrystalGiftConfirmListener confirmListener;

    public ConfirmCrystalGiftDialog(Context context, String amount) {
        super(context);

        passwordInput = new EditText(context);
        passwordInput.setHint("6位支付密码/聊天密码");
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setPadding(48, 8, 48, 0);
        wrapper.addView(passwordInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setView(wrapper);
        setTitle("确认赠送金豆");
        setMessage("赠送 " + amount + " 金豆。未领取的金豆24小时后退回。\n"
                + "已设置支付密码时请输入支付密码；未设置时请输入6位聊天密码。");
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
        // This empty handler only makes the button exist. onCreate replaces the Button's own click
        // listener, so invalid input leaves the dialog open instead of AlertDialog dismissing on
        // click.
        setButton(BUTTON_POSITIVE, "确认赠送", (dialog, which) -> {});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button positiveButton = getButton(BUTTON_POSITIVE);
        positiveButton.setOnClickListener(v -> {
            if (submitting) {
                return;
            }
            String password = passwordInput.getText().toString();
            // The pattern must match the whole string, so exactly six digits pass. Input such as
            // "12345" or "1234567" shows the toast and keeps the dialog open.
            if (!password.matches("\\d{6}")) {
                Toast.makeText(getContext(), "请输入6位支付密码或聊天密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // The flag and the disabled button stop a second tap from calling the listener twice
            // before the request completes.
            submitting = true;
            getButton(BUTTON_POSITIVE).setEnabled(false);
            dismiss();
            if (confirmListener != null) {
                confirmListener.onConfirm(password);
            }
        });
    }

    /**
     * Until this runs after the request started by onConfirm ends, the positive button stays
     * disabled and clicks are ignored. getButton needs the dialog to have been created.
     */
    public void finishRequest() {
        submitting = false;
        getButton(BUTTON_POSITIVE).setEnabled(true);
    }
}
