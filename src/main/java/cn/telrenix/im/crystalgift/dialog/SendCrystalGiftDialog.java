/*
 * Collects a gift quantity and an optional remark, checks the quantity, then asks for confirmation
 * through ConfirmCrystalGiftDialog, whose password callback builds the JSON send request. The
 * sendInFlight flag and the disabled send button block a second submission while a request is
 * pending. A confirmed result fires the "crystal_gift_sent" endpoint with the channel and closes
 * the dialog. Any other result leaves the form in place for a retry, and a balance-related
 * rejection may show a balance prompt instead of a toast.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Objects;
import java.util.UUID;

public class SendCrystalGiftDialog extends Dialog {

    public SendCrystalGiftDialog(Context context, WKChannel channel) {
        super(context);
        dialogContext = context;
        selectChannel = channel;
    }
    /**
     * Used as a log tag.
     */
    public String TAG = "SendCrystalGiftDialog";
    public Context dialogContext;
    public WKChannel selectChannel;
    /**
     * Set only when a password is confirmed and cleared in the send callback; the send tap and the
     * confirm listener both return early while it is true.
     */
    private boolean sendInFlight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_send_crystal_gift_view_dialog);
        EditText quantityEditView = findViewById(R.id.quantity_et);
        EditText remarkEditView = findViewById(R.id.remark_et);
        TextView quantityTextView = findViewById(R.id.quantity_t_v);
        TextView sendButton = findViewById(R.id.send_button);
        ImageView closeImageView = findViewById(R.id.close_i_v);

        quantityEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the raw typed text into the label as it is typed, without validation;
                // checking happens only on send.
                quantityTextView.setText(s.toString());
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendInFlight) return; // guard against rapid double-tap
                // An empty field shows a single-button dialog and never reaches the confirmation
                // step.
                if(Objects.requireNonNull(quantityEditView.getText()).toString().isEmpty()){
                    WKDialogUtils.getInstance().showSingleBtnDialog(dialogContext,
                            "", dialogContext.getString(R.string.crystal_gift_quantity_empty), "", null);
                    return;
                }
                // Returns null for input it rejects, which stops here with a toast; an accepted
                // string is sent unchanged as total_quantity.
                String totalQuantity = BrickQuantity.positiveDecimal(
                        quantityEditView.getText().toString());
                if (totalQuantity == null) {
                    WKToastUtils.getInstance().showToast("金豆数量必须是正整数且不能超过上限");
                    return;
                }

                ConfirmCrystalGiftDialog dialogView = new ConfirmCrystalGiftDialog(dialogContext, totalQuantity);
                // One request id per send attempt, reused if the confirmation is retried.
                final String requestId = UUID.randomUUID().toString();
                final String finalTotalQuantity = totalQuantity;
                dialogView.confirmListener = password -> {
                    if (sendInFlight) return;
                    // The flag is set and the button disabled before the request, so a second
                    // confirmation or a tap on send during the request does nothing.
                    sendInFlight = true;
                    sendButton.setEnabled(false);
                    sendButton.setText("发送中…");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("request_id", requestId);
                    jsonObject.put("business_no", "android-brick-" + requestId);
                    jsonObject.put("channel_id", selectChannel.channelID);
                    jsonObject.put("channel_type", selectChannel.channelType);
                    // An empty remark is replaced by the default remark string resource, so the
                    // request always carries a non-empty remark.
                    jsonObject.put("remark", StringUtils.isEmpty(remarkEditView.getText().toString()).booleanValue()? dialogContext.getString(R.string.crystal_gift_input_remark) : remarkEditView.getText().toString());
                    jsonObject.put("envelope_type", 1);
                    jsonObject.put("total_quantity", finalTotalQuantity);
                    jsonObject.put("count", 1);
                    jsonObject.put("pay_password", password);
                    // The recipient is the channel itself.
                    jsonObject.put("recipient_uid", selectChannel.channelID);

                    CrystalGiftModel.getInstance().sendCrystalGift(jsonObject, (result, msg, wkCrystalGiftDetail) -> {
                        // Flag and button are reset before any branching, so every result,
                        // including a failure, allows another attempt.
                        sendInFlight = false;
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.crystal_gift_send_button);
                        // 余额不足（结果码 3）时交给余额提示处理
                        if (result == CrystalGiftModel.SEND_REJECTED
                                && CrystalGiftBalancePrompt.showIfNeeded(dialogContext, msg)) {
                            return;
                        }
                        // Reached by every result except a handled balance prompt, so success also
                        // shows the server's message.
                        WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                        if (result != CrystalGiftModel.SEND_CONFIRMED) return; // failure keeps the form and requestId for retry
                        // Success only: notify the endpoint, then close.
                        EndpointManager.getInstance().invoke("crystal_gift_sent", selectChannel);
                        dismiss();
                    });
                };
                dialogView.show();
            }
        });
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCrystalGiftDialog.this.dismiss();
            }
        });

        View view = findViewById(R.id.crystal_gift_layout);
        // Returns false, so it never consumes touches and the layout's normal touch handling goes
        // on.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                return false;
            }
        });


        // 让对话框全屏显示
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            // A transparent window background removes the default dialog frame behind the layout.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

}
