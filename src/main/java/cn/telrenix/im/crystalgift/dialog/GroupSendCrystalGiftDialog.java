/*
 * Collects a group gift (lucky, custom-per-share or exclusive-to-one-member), validates it, asks
 * for a password in a confirmation dialog and posts the order through
 * CrystalGiftModel.sendCrystalGift. The crystalGiftType string is the shared state that the text
 * watchers, the send checks and getGiftType all branch on. showBottomDialog changes it and resets
 * the inputs. The host must assign crystalGiftGroupListener before the user edits the amount or
 * taps the member picker, because the watchers and the picker call it without a null check.
 * setMaxCrystalGiftCount and selectMember touch views bound in onCreate, so they only work once
 * the dialog has been shown.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelMember;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 群发送水晶礼物弹窗
 *
 */
public class GroupSendCrystalGiftDialog extends Dialog {
    public String TAG = "SendCrystalGiftDialog";
    public Context dialogContext;
    /**
     * Holds one of "luckCrystalGift", "customCrystalGift" or "exclusiveCrystalGift". onCreate
     * resets it to the lucky type, and only the bottom sheet changes it afterwards.
     */
    public String crystalGiftType;
    public WKChannel selectChannel;
    /**
     * Receives "crystalGiftNum" when the share count or the custom total is recalculated, and
     * "selectMember" when the exclusive recipient field is tapped.
     */
    public CrystalGiftGroupListener crystalGiftGroupListener;
    TextView selectCrystalGiftTV;
    EditText crystalGiftNumET;
    EditText quantityEditView;
    TextView quantityLeftDescTV;
    TextView numDwTV;
    TextView crystalGiftExclusiveTV;
    EditText crystalGiftDescribeET;
    ImageView pingshouqiIV;
    /**
     * Shows the running total. For the custom type it is the per-share amount times the count; for
     * the other types it is the typed amount as entered.
     */
    TextView quantityTextView;
    LinearLayout customLayout;
    LinearLayout exclusiveLayout;
    /**
     * Set only through selectMember. The exclusive type needs it before sending, and its memberUID
     * becomes recipient_uid.
     */
    WKChannelMember selectChannelMember;
    /** 防重复提交：一次发送回调返回前按钮禁用 + 文案变化 */
    boolean sendInFlight = false;

    /**
     * Only stores the context and channel. No views exist until onCreate runs.
     */
    public GroupSendCrystalGiftDialog(Context context, WKChannel channel) {
        super(context);
        dialogContext = context;
        selectChannel = channel;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        crystalGiftType = "luckCrystalGift";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_group_send_crystal_gift_view_dialog);
        quantityEditView = findViewById(R.id.crystal_gift_quantity_et);
        customLayout = findViewById(R.id.custom_layout);
        exclusiveLayout = findViewById(R.id.exclusive_layout);
        crystalGiftExclusiveTV = findViewById(R.id.crystal_gift_exclusive_t_v);
        pingshouqiIV = findViewById(R.id.pingshouqi_i_v);
        crystalGiftDescribeET = findViewById(R.id.crystal_gift_describe_e_t);
        quantityLeftDescTV = findViewById(R.id.quantity_left_desc_t_v);
        numDwTV = findViewById(R.id.num_dw_t_v);
        crystalGiftNumET = findViewById(R.id.crystal_gift_num_e_t);
        selectCrystalGiftTV = findViewById(R.id.select_crystal_gift_t_v);
        quantityTextView = findViewById(R.id.crystal_gift_quantity_t_v);
        TextView sendButton = findViewById(R.id.send_button);
        ImageView closeImageView = findViewById(R.id.close_i_v);

        // Done hides the keyboard and returns true so the action is consumed. Any other IME action
        // returns false and keeps its default handling.
        crystalGiftDescribeET.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) dialogContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && v.getWindowToken() != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        });
        quantityEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is ignored, and so is text that BigDecimal cannot parse (such as
                // "."). In both cases the last shown total stays on screen.
                String quantity = editable.toString();
                if (!StringUtils.isEmpty(quantity)) {
                    BigDecimal quantityF;
                    try {
                        quantityF = new BigDecimal(quantity);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // For the custom type the typed value is a per-share amount. For example,
                    // "0.5" with a count of "3" displays "1.5". The other types show the typed
                    // amount directly as the total.
                    if (crystalGiftType.equals("customCrystalGift")) {
                        String value = crystalGiftNumET.getText().toString();
                        if (!StringUtils.isEmpty(value)) {
                            crystalGiftGroupListener.onResult("crystalGiftNum");
                            int num = Integer.parseInt(value);
                            quantityF = quantityF.multiply(new BigDecimal(num));
                            quantityTextView.setText(quantityF.toPlainString());
                        }
                    } else {
                        quantityTextView.setText(editable.toString());
                    }
                }
            }
        });
        crystalGiftNumET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty text that int parsing rejects is replaced by "0" with the cursor
                // after it. This covers a lone "-" or a value above 2147483647. The replacement
                // re-enters this watcher with valid text.
                String value = charSequence.toString();
                if (value.length() > 0) {
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        crystalGiftNumET.setText("0");
                        crystalGiftNumET.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                if (!StringUtils.isEmpty(value)) {
                    // Only optionally signed digit strings go on. The parse below is still
                    // guarded, so a failure leaves the total unchanged.
                    Pattern pattern = Pattern.compile("^-?\\d+$");
                    Matcher matcher = pattern.matcher(value);
                    if (matcher.matches()) {
                        // The listener is notified before the total is recomputed. This gives the
                        // host a chance to trim the count through setMaxCrystalGiftCount.
                        crystalGiftGroupListener.onResult("crystalGiftNum");
                        int num;
                        try {
                            num = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        String quantity = quantityEditView.getText().toString();
                        if (!StringUtils.isEmpty(quantity)) {
                            BigDecimal quantityF;
                            try {
                                quantityF = new BigDecimal(quantity);
                            } catch (NumberFormatException e) {
                                return;
                            }
                            // Only the custom total depends on the count. Lucky and exclusive
                            // totals follow the amount field alone.
                            if (crystalGiftType.equals("customCrystalGift")) {
                                quantityF = quantityF.multiply(new BigDecimal(num));
                                quantityTextView.setText(quantityF.toPlainString());

                            }
                        }
                    }
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps while a previous send is waiting for its callback.
                if (sendInFlight) return; // 防重复提交
                String num = crystalGiftNumET.getText().toString();
                // A count is required except for the exclusive type, which always sends one share.
                if (StringUtils.isEmpty(num) && !crystalGiftType.equals("exclusiveCrystalGift")) {
                    WKDialogUtils.getInstance().showSingleBtnDialog(dialogContext, "", dialogContext.getString(R.string.send_error_num), "", null);
                    return;
                }
                if (selectChannelMember == null && crystalGiftType.equals("exclusiveCrystalGift")) {
                    WKToastUtils.getInstance().showToast(dialogContext.getString(R.string.send_error_member));
                    return;
                }
                if (Objects.requireNonNull(quantityEditView.getText()).toString().isEmpty()) {
                    WKDialogUtils.getInstance().showSingleBtnDialog(dialogContext, "", dialogContext.getString(R.string.crystal_gift_quantity_empty), "", null);
                    return;
                }
                String quantity = quantityEditView.getText().toString();
                int giftCount;
                try {
                    // An exclusive gift is forced to a count of 1. For the other types the count
                    // text must parse as an int.
                    giftCount = crystalGiftType.equals("exclusiveCrystalGift") ? 1 : Integer.parseInt(num);
                } catch (NumberFormatException e) {
                    WKToastUtils.getInstance().showToast("金豆份数必须是整数");
                    return;
                }
                // Every type needs at least one share, and only the lucky type is capped here, at
                // 200. The custom count is bounded only by setMaxCrystalGiftCount trimming the
                // field.
                if (giftCount <= 0 || (crystalGiftType.equals("luckCrystalGift") && giftCount > 200)) {
                    WKToastUtils.getInstance().showToast("拼手气金豆份数需在1至200之间");
                    return;
                }
                // The custom type multiplies the per-share amount by the count. The other types
                // send the typed amount as the total. A null from BrickQuantity is treated as an
                // invalid amount, and nothing is sent.
                String totalQuantity = crystalGiftType.equals("customCrystalGift")
                        ? BrickQuantity.multiplyPositiveDecimal(quantity, giftCount)
                        : BrickQuantity.positiveDecimal(quantity);
                if (totalQuantity == null) {
                    WKToastUtils.getInstance().showToast("金豆总数量需大于0，最多支持8位小数");
                    return;
                }
                // 二次确认：金额 + 密码
                ConfirmCrystalGiftDialog dialogView = new ConfirmCrystalGiftDialog(dialogContext, totalQuantity);
                // 同一确认弹窗内多次重试沿用同一 request_id 作为幂等键
                final String requestId = UUID.randomUUID().toString();
                // The total and count are frozen at tap time. By contrast, the remark, recipient
                // and envelope type below are read when the password is confirmed.
                final String finalTotalQuantity = totalQuantity;
                final int count = giftCount;
                dialogView.confirmListener = password -> {
                    // Setting the flag and disabling the button before the request makes a second
                    // confirmation a no-op until the callback clears it.
                    if (sendInFlight) return; // 防重复：第一次已在飞行中
                    sendInFlight = true;
                    sendButton.setEnabled(false);
                    sendButton.setText("发送中…");
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("request_id", requestId);
                    jsonObject.put("business_no", "android-brick-" + requestId);
                    if (crystalGiftType.equals("exclusiveCrystalGift")) {
                        jsonObject.put("recipient_uid", selectChannelMember.memberUID);
                    }
                    jsonObject.put("channel_id", selectChannel.channelID);
                    jsonObject.put("channel_type", selectChannel.channelType);
                    // An empty remark is replaced by the default remark string resource.
                    jsonObject.put("remark", StringUtils.isEmpty(crystalGiftDescribeET.getText().toString()) ? dialogContext.getString(R.string.crystal_gift_input_remark) : crystalGiftDescribeET.getText().toString());
                    // Sends 2, 3 or 4 depending on the selected type.
                    jsonObject.put("envelope_type", getGiftType());
                    jsonObject.put("total_quantity", finalTotalQuantity);
                    jsonObject.put("count", count);
                    jsonObject.put("pay_password", password);
                    // Whatever the result, the callback first clears the in-flight flag and
                    // restores the button, so the user can retry after a failure.
                    CrystalGiftModel.getInstance().sendCrystalGift(jsonObject, (result, msg, detail) -> {
                        sendInFlight = false;
                        sendButton.setEnabled(true);
                        sendButton.setText(R.string.crystal_gift_send_button);
                        // result 为 3 时按需弹出余额不足引导
                        if (result == CrystalGiftModel.SEND_REJECTED && CrystalGiftBalancePrompt.showIfNeeded(dialogContext, msg)) {
                            return;
                        }
                        WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                        // Only a confirmed send publishes "crystal_gift_sent" with the channel and
                        // closes the dialog. Every other result leaves the form filled in for
                        // another attempt.
                        if (result != CrystalGiftModel.SEND_CONFIRMED) return;
                        EndpointManager.getInstance().invoke("crystal_gift_sent", selectChannel);
                        GroupSendCrystalGiftDialog.this.dismiss();
                    });
                };
                dialogView.show();
            }
        });
        crystalGiftExclusiveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen member is recorded through selectMember.
                crystalGiftGroupListener.onResult("selectMember");
            }
        });
        selectCrystalGiftTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBottomDialog();
            }
        });
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        View view = findViewById(R.id.crystal_gift_layout);
        // Returning false leaves every touch unconsumed, so it still reaches the normal view
        // handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                return false;
            }
        });

        // The window fills the screen with no status bar, and its background is transparent.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }


    /**
     * Dialog receives touches that no view consumed. A press there hides the keyboard for
     * whichever input is focused. The result of the default handling is then returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (crystalGiftDescribeET.isFocused()) {
                hideKeyboard(crystalGiftDescribeET);
            }
            if (crystalGiftNumET.isFocused()) {
                hideKeyboard(crystalGiftNumET);
            }
            if (quantityEditView.isFocused()) {
                hideKeyboard(quantityEditView);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hides the keyboard and then drops focus, but only if the field is still focused at the time
     * of the call.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) dialogContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText.isFocused()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.clearFocus();
        }
    }


    /**
     * Maps the type string to the envelope_type code. Any other string gives -1.
     */
    private int getGiftType() {
        if (crystalGiftType.equals("luckCrystalGift")) return 2;
        else if (crystalGiftType.equals("customCrystalGift")) return 3;
        else if (crystalGiftType.equals("exclusiveCrystalGift")) return 4;
        return -1;
    }

    /**
     * Trims the count field to the smaller of maxCount and the type cap: 200 for lucky, 1000
     * otherwise. For example, a lucky gift with maxCount 500 and 350 typed becomes "200". Writing
     * the text re-runs the count watcher, which notifies the listener again, but the value is now
     * within the limit, so no further change follows. Empty or unparseable text is left alone.
     */
    public void setMaxCrystalGiftCount(int maxCount) {
        String num = crystalGiftNumET.getText().toString();
        if (StringUtils.isEmpty(num)) return;
        int numCount;
        try {
            numCount = Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return; // 用户输入非数字（如 "-"）时跳过这轮修剪
        }
        int limit = Math.min(maxCount, crystalGiftType.equals("luckCrystalGift") ? 200 : 1000);
        if (numCount > limit) {
            crystalGiftNumET.setText(String.valueOf(limit));
        }
    }

    /**
     * Records the exclusive recipient and shows its memberName in the picker field.
     */
    public void selectMember(WKChannelMember wkChannelMember) {
        selectChannelMember = wkChannelMember;
        crystalGiftExclusiveTV.setText(wkChannelMember.memberName);
    }


    /**
     * Callback to the host. The action string is "crystalGiftNum" or "selectMember".
     */
    public interface CrystalGiftGroupListener {
        void onResult(String action);
    }


    /**
     * Each option stores its type and swaps the custom and exclusive sections. It clears the
     * amount and sets the total to "0" explicitly, because the amount watcher ignores empty text
     * and would otherwise leave the old total showing. Lucky and custom also clear the count.
     * Exclusive keeps the count text and any previously selected member.
     */
    private void showBottomDialog() {
        List<BottomSheetItem> list = new ArrayList<>();
        list.add(new BottomSheetItem(dialogContext.getString(R.string.crystal_gift_type_luck), R.drawable.ic_crystal_gift, () -> {
            crystalGiftType = "luckCrystalGift";
            customLayout.setVisibility(View.VISIBLE);
            exclusiveLayout.setVisibility(View.GONE);
            numDwTV.setVisibility(View.GONE);
            selectCrystalGiftTV.setText(R.string.crystal_gift_type_luck);
            // This line leaves the unit label visible for the lucky type.
            numDwTV.setVisibility(View.VISIBLE);
            pingshouqiIV.setVisibility(View.VISIBLE);
            quantityLeftDescTV.setText(R.string.crystal_gift_type_luck_quantity_desc);
            quantityEditView.setText("");
            quantityEditView.setHint(R.string.crystal_gift_input_placeholder);
            crystalGiftNumET.setText("");
            quantityTextView.setText("0");
        }));
        list.add(new BottomSheetItem(dialogContext.getString(R.string.crystal_gift_type_custom), R.drawable.ic_crystal_gift, () -> {
            crystalGiftType = "customCrystalGift";
            customLayout.setVisibility(View.VISIBLE);
            exclusiveLayout.setVisibility(View.GONE);
            numDwTV.setVisibility(View.VISIBLE);
            selectCrystalGiftTV.setText(R.string.crystal_gift_type_custom);
            quantityLeftDescTV.setText(R.string.crystal_gift_type_custom_quantity_desc);
            pingshouqiIV.setVisibility(View.GONE);
            quantityEditView.setText("");
            quantityEditView.setHint(R.string.crystal_gift_input_placeholder);
            crystalGiftNumET.setText("");
            quantityTextView.setText("0");
        }));
        list.add(new BottomSheetItem(dialogContext.getString(R.string.crystal_gift_type_exclusive), R.drawable.ic_crystal_gift, () -> {
            crystalGiftType = "exclusiveCrystalGift";
            customLayout.setVisibility(View.GONE);
            exclusiveLayout.setVisibility(View.VISIBLE);
            selectCrystalGiftTV.setText(R.string.crystal_gift_type_exclusive);
            quantityLeftDescTV.setText(R.string.crystal_gift_type_exclusive_quantity_desc);
            quantityTextView.setText("0");
            quantityEditView.setText("");
            quantityEditView.setHint(R.string.crystal_gift_input_placeholder);
        }));
        WKDialogUtils.getInstance().showBottomSheet(dialogContext, "选择金豆类型", false, false, list);
    }
}
