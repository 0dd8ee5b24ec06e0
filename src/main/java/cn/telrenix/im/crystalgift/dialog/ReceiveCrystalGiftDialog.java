/*
 * Shows a full-screen dialog for a received crystal gift and lets the current user open it. On
 * creation it fetches the gift's detail, and the open button is enabled only when the user's
 * status is CLAIMABLE; any other status is shown as text and saved to CrystalGiftStateStore.
 * Tapping the open image, or the action text while the image is enabled, spins the image and
 * requests the open. A 200 result starts CrystalGiftDetailActivity, notifies the optional listener
 * and dismisses the dialog. Every network callback first checks isShowing() so a late response
 * does not update a dismissed dialog.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftRealNamePolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftReceiptHandoff;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.config.WKApiConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

public class ReceiveCrystalGiftDialog extends Dialog {

    /**
     * Used for string lookups, image loading and starting activities, so it must stay valid for as
     * long as callbacks can arrive.
     */
    public Context currentContext;
    CrystalGiftContent wkCrystalGiftContent;
    /**
     * Optional and assigned by the caller after construction; it is called only after a successful
     * open, with code 200.
     */
    public CrystalGiftReceiveListener crystalGiftReceiveListener;
    public String quantityCrystalGift;
    boolean isSend;
    /**
     * Passed to the detail activity as "messageID" and saved with any non-claimable status, tying
     * the stored state to this chat message.
     */
    public String messageId;
    WKChannel wkChannel;
    int keyboardHeight;
    private LinearLayout rootLayout;

    public ReceiveCrystalGiftDialog(Context context, CrystalGiftContent content, boolean isS, String messageID, WKChannel channel) {
        super(context);
        currentContext = context;
        wkCrystalGiftContent = content;
        wkChannel = channel;
        isSend = isS;
        messageId = messageID;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_receive_crystal_gift_dialog);
        TextView receiveTitleTV = findViewById(R.id.receive_title_t_v);
        TextView receiveDescribeTV = findViewById(R.id.receive_describe_t_v);
        TextView goldBeanActionTV = findViewById(R.id.gold_bean_action_t_v);
        ImageView openCrystalGiftIV = findViewById(R.id.open_crystal_gift_i_v);
        ImageView closeCrystalGiftIV =findViewById(R.id.close_crystal_gift_i_v);
        ImageView userImageAvIV = findViewById(R.id.user_image_av_i_v);
        // Starts disabled so a tap before the detail response arrives cannot send an open request;
        // only bindGiftDetail enables it.
        openCrystalGiftIV.setEnabled(false);
        // Placeholder text that stays in place if the detail request returns a non-200 code,
        // because bindGiftDetail changes nothing in that case.
        goldBeanActionTV.setText(R.string.crystal_gift_no_receive);
        CrystalGiftModel.getInstance().crystalGiftDetail(wkCrystalGiftContent.giftId, (code, msg, wkCrystalGiftDetail) ->
                bindGiftDetail(openCrystalGiftIV, goldBeanActionTV, receiveTitleTV,
                        receiveDescribeTV, userImageAvIV, code, msg, wkCrystalGiftDetail));


        openCrystalGiftIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while the open request is pending so repeated taps, direct or forwarded
                // from the action text, cannot send a second request.
                openCrystalGiftIV.setEnabled(false);
                // Keyframes 360 → 180 → 0 degrees over 1000 ms, and a repeat count of -1 loops it
                // until one of the cancel calls runs.
                ObjectAnimator rotationYAnim = ObjectAnimator.ofFloat(openCrystalGiftIV, "rotationY", new float[]{360, 180, 0});
                rotationYAnim.setDuration(1000);
                rotationYAnim.setRepeatCount(-1);
                rotationYAnim.start();
                if (!isShowing()) {
                    rotationYAnim.cancel();
                    return;
                }
                CrystalGiftModel.getInstance().openCrystalGiftWithDetail(wkCrystalGiftContent.giftId, (code, msg, detail) -> {
                    rotationYAnim.cancel();
                    // The animation is cancelled before this check, so it also stops when the
                    // dialog was closed while waiting.
                    if (!isShowing()) return;
                    // Re-enabled before the result check so a failed open can be retried; on
                    // success the dialog is dismissed anyway.
                    openCrystalGiftIV.setEnabled(true);
                    if (code != 200) {
                        if (code == CrystalGiftRealNamePolicy.VERIFICATION_REQUIRED) {
                            showRealNameRequiredDialog();
                        } else {
                            WKToastUtils.getInstance().showToast(GoldBeanLabels.notice(msg));
                        }
                        return;
                    }
                    Intent intent = new Intent(currentContext, CrystalGiftDetailActivity.class);
                    intent.putExtra("giftId", wkCrystalGiftContent.giftId);
                    intent.putExtra("messageID", messageId);
                    // When encode returns null, no receipt extras are added and the activity gets
                    // only giftId and messageID. Otherwise the receipt goes with a session value
                    // built from the current uid and token, plus elapsedRealtime, which is
                    // monotonic time since boot and does not change with the wall clock.
                    String crystalClaimReceipt = CrystalGiftReceiptHandoff.encode(detail, wkCrystalGiftContent.giftId);
                    if (crystalClaimReceipt != null) {
                        intent.putExtra("crystal_claim_receipt", crystalClaimReceipt);
                        intent.putExtra("crystal_claim_session", CrystalGiftReceiptHandoff.session(
                                com.chat.base.config.WKConfig.getInstance().getUid(),
                                com.chat.base.config.WKConfig.getInstance().getToken()));
                        intent.putExtra("crystal_claim_at", android.os.SystemClock.elapsedRealtime());
                    }
                    // The activity starts before the listener is notified and before the dismiss.
                    currentContext.startActivity(intent);
                    if (crystalGiftReceiveListener != null) {
                        crystalGiftReceiveListener.onResult(code);
                    }
                    ReceiveCrystalGiftDialog.this.dismiss();
                });

            }
        });
        // Forwards to the open image only while it is enabled, so the action text obeys the same
        // CLAIMABLE gate and in-flight lock.
        goldBeanActionTV.setOnClickListener(v -> {if(openCrystalGiftIV.isEnabled())openCrystalGiftIV.performClick();});

        closeCrystalGiftIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceiveCrystalGiftDialog.this.dismiss();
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
            // A transparent window background removes the default dialog frame, so only the
            // layout's own drawing shows.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Binds the detail response to the views, and acts only on code 200. CLAIMABLE enables
     * opening, shows the claim action text and the gift's description. Any other status shows
     * my_gift_status_name in both the action text and the description, and saves that status with
     * giftId and messageId.
     */
    private void bindGiftDetail(ImageView openCrystalGiftIV, TextView goldBeanActionTV,
                                TextView receiveTitleTV, TextView receiveDescribeTV,
                                ImageView userImageAvIV, int code, String msg, CrystalGiftDetail wkCrystalGiftDetail) {
        if (!isShowing()) return;
        if(code == 200){
            openCrystalGiftIV.setEnabled(wkCrystalGiftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE);
            goldBeanActionTV.setText(wkCrystalGiftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE
                    ? currentContext.getString(R.string.gold_bean_claim_action)
                    : wkCrystalGiftDetail.my_gift_status_name);
            String title = wkCrystalGiftDetail.title;
            String describe = wkCrystalGiftDetail.describe;
            receiveTitleTV.setText(title);
            receiveDescribeTV.setText(wkCrystalGiftDetail.my_gift_status == CrystalGiftStatus.CLAIMABLE ? describe : wkCrystalGiftDetail.my_gift_status_name);
            if (wkCrystalGiftDetail.my_gift_status != CrystalGiftStatus.CLAIMABLE) {
                CrystalGiftStateStore.getInstance().save(wkCrystalGiftContent.giftId,
                        wkCrystalGiftDetail.my_gift_status, wkCrystalGiftDetail.my_gift_status_name, messageId);
            }
            // An empty uid falls back to the default avatar. Otherwise the avatar URL gets a fixed
            // size query, for example getAvatarUrl(uid) + "?width=24&height=24".
            if (TextUtils.isEmpty(wkCrystalGiftDetail.uid)) {
                GlideUtils.getInstance().showAvatarImg(currentContext,  "", "", userImageAvIV);
            } else {
                String url = WKApiConfig.getAvatarUrl(wkCrystalGiftDetail.uid);
                GlideUtils.getInstance().showImg(currentContext,  url + "?width=24&height=24", userImageAvIV, 5);
            }


        }

    }
    /**
     * Callback for the outcome of opening; the dialog only invokes it with 200.
     */
    public interface CrystalGiftReceiveListener {
        void onResult(int code);

    }
    /**
     * Called when opening returns CrystalGiftRealNamePolicy.VERIFICATION_REQUIRED. The negative
     * button only closes the alert.
     */
    private void showRealNameRequiredDialog() {
        new AlertDialog.Builder(currentContext)
                .setMessage(R.string.crystal_gift_real_name_required)
                .setNegativeButton(R.string.crystal_gift_real_name_cancel, null)
                .setPositiveButton(R.string.crystal_gift_go_to_real_name, (dialog, which) -> {
                    Intent intent = new Intent();
                    // The verification screen is resolved by class name within this app's package
                    // at runtime, so this module needs no compile-time reference to it.
                    intent.setClassName(currentContext.getPackageName(),
                            "com.chat.uikit.user.security.RealNameVerificationActivity");
                    currentContext.startActivity(intent);
                    // This dismiss() belongs to the receive dialog, not the alert, so both close
                    // once the user goes to verification.
                    dismiss();
                })
                .show();
    }


}
