/*
 * Renders a crystal gift chat message as a card: it styles the bubble and fills the title,
 * subtitle and type labels from the message content. It then resolves the current user's gift
 * status, either from the local state store or from a detail request whose result is saved back to
 * the store, and routes taps to the detail screen or a receive dialog. Content that fails the
 * compatibility check gets fixed legacy labels and a tap that only shows a toast. A second path
 * shows send progress from the shared send tracker in an optional text view, refreshed every
 * second while visible, and lets the user retry a pending send through a password confirm dialog.
 * The progress fields hold only the most recently bound card's target, and the ticker and retry
 * flags stop duplicate loops and overlapping retries.
 */
package cn.telrenix.im.crystalgift.provider;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.dialog.ConfirmCrystalGiftDialog;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.entity.CrystalGiftCardPresentation;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.entity.CrystalGiftStatus;
import cn.telrenix.im.crystalgift.entity.GoldBeanLabels;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftInteractionPolicy;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.service.CrystalGiftSendTracker;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgBgType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.views.BubbleLayout;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Date;

public class CrystalGiftMessageProvider extends WKChatBaseProvider {
    /**
     * Delay before the first progress refresh and between later refreshes.
     */
    private static final long PROGRESS_TICK_MS = 1000L;
    /**
     * Window used when the tracker has no gift id yet. Example: a message timestamp of 100 and a
     * send started at 104500 ms gives 104 seconds, and 100 + 5 >= 104 matches; a start at 106000
     * ms gives 106 and does not match.
     */
    private static final long NEW_CARD_WINDOW_SECONDS = 5L;
    /**
     * Resolved by name at runtime, so a layout without this view simply skips progress display.
     */
    private static final String PROGRESS_VIEW_ID = "messageCrystalGiftStatusTv";

    /**
     * Progress state describes the last bound card that had a progress view; each such bind
     * overwrites it, and the ticker and retry callbacks read it.
     */
    private TextView progressTextView;
    private String progressChannelId;
    private int progressChannelType;
    private long progressMessageTimestamp;
    private String progressGiftId;
    /**
     * True while a retry request is outstanding, so another confirm in that time is ignored.
     */
    private boolean retryInFlight;
    /**
     * Keeps a single ticker loop per provider; it is cleared when the row detaches or the progress
     * view is hidden.
     */
    private boolean progressTickerRunning;

    /**
     * Zeroes only the horizontal margins and only when the params support margins; vertical
     * margins are kept.
     */
    private void clearBubbleOuterMargin(BubbleLayout bubbleLayout) {
        ViewGroup.LayoutParams params = bubbleLayout.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.leftMargin = 0;
            margins.rightMargin = 0;
            bubbleLayout.setLayoutParams(margins);
        }
    }

    /**
     * The background shape comes from getMsgBgType comparing the previous, current and next
     * messages; margins and padding are then stripped so the card image fills the bubble.
     */
    private void applyBubbleBackground(View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
        BubbleLayout bubbleLayout = parentView.findViewById(R.id.crystal_gift_bubble_layout);
        if (bubbleLayout == null) {
            return;
        }
        WKMsgBgType bgType = getMsgBgType(uiChatMsgItemEntity.previousMsg, uiChatMsgItemEntity.wkMsg, uiChatMsgItemEntity.nextMsg);
        bubbleLayout.setAll(bgType, from, getItemViewType());
        clearBubbleOuterMargin(bubbleLayout);
        bubbleLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    protected View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from) {
        // Inflated against the parent only for its layout params, without attaching it.
        return LayoutInflater.from(context).inflate(R.layout.chat_item_crystal_gift, parentView, false);
    }

    
    /**
     * Holds the status last resolved by any card, written by cache hits and detail callbacks
     * alike.
     */
    int myGiftStatus = 1;
    /**
     * Time of the last accepted tap, shared by all cards. Example: a tap at 5000 is accepted, one
     * at 5800 is dropped, and one at 6000 is accepted because 1000 is not below 1000.
     */
    public long lastRequestTime = 0;
    @Override
    protected void setData(int position, View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
        BubbleLayout bubbleLayout = parentView.findViewById(R.id.crystal_gift_bubble_layout);
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from);
        bubbleLayout.setBubbleSelectedColor(R.color.white);
        CrystalGiftContent crystalGiftContent = (CrystalGiftContent) uiChatMsgItemEntity.wkMsg.baseContentMsgModel;
        TextView crystalGiftTitleTv = parentView.findViewById(R.id.crystal_gift_title_tv);
        ImageView crystalGiftBgbIV = parentView.findViewById(R.id.crystal_gift_bg_i_v);
        // Rows are recycled, so async detail results repaint the image and subtitle only while the
        // image tag still equals this gift and message key.
        String boundCrystalGiftKey = crystalGiftContent.giftId + ":" + uiChatMsgItemEntity.wkMsg.messageID;
        crystalGiftBgbIV.setTag(boundCrystalGiftKey);
        // Defaults are set before the status is known, so a recycled row does not keep the
        // previous card's look.
        crystalGiftBgbIV.setImageResource(R.drawable.crystal_gift_message_active);
        crystalGiftTitleTv.setText(crystalGiftContent.describe);
        TextView crystalGiftSubTitleTv = parentView.findViewById(R.id.crystal_gift_sub_title_tv);
        crystalGiftSubTitleTv.setText(crystalGiftContent.myGiftStatusName);
        TextView crystalGiftTypeTv = parentView.findViewById(R.id.crystal_gift_type_tv);
        crystalGiftTypeTv.setText(GoldBeanLabels.systemLabel(crystalGiftContent.giftTypeName));
        // Incompatible content gets fixed labels and a toast-only tap; no status lookup or
        // progress binding happens.
        if (!crystalGiftContent.isBrickCompatible()) {
            crystalGiftTitleTv.setText("旧版红包");
            crystalGiftTypeTv.setText("已停用");
            crystalGiftSubTitleTv.setText("按原现金红包记录保留");
            bubbleLayout.setOnClickListener(v -> Toast.makeText(context, "旧版现金红包不会转换为金豆", Toast.LENGTH_SHORT).show());
            return;
        }
        CrystalGiftModel.getInstance().restorePendingTracker();
        CrystalGiftState cachedState = CrystalGiftStateStore.getInstance().getState(crystalGiftContent.giftId, uiChatMsgItemEntity.wkMsg.messageID);
        // The cache is used only when its status does not need a refresh; otherwise, or when
        // nothing is stored, the detail is fetched and saved under the gift id and message id.
        if (cachedState != null && !CrystalGiftStatus.needsRefresh(cachedState.status)) {
            myGiftStatus = cachedState.status;
            CrystalGiftCardPresentation presentation = CrystalGiftCardPresentation.forStatus(myGiftStatus);
            crystalGiftBgbIV.setImageResource(presentation.inactive ? R.drawable.crystal_gift_message_inactive : R.drawable.crystal_gift_message_active);
            crystalGiftSubTitleTv.setText(presentation.statusName);
            // A processing status starts settlement watching for this gift on both paths.
            if (cachedState.status == CrystalGiftStatus.PROCESSING) {
                CrystalGiftModel.getInstance().watchSettlement(crystalGiftContent.giftId);
            }
        } else {
            CrystalGiftModel.getInstance().crystalGiftDetail(crystalGiftContent.giftId, ((code, msg, giftDetail) -> {
                // Any non-200 response leaves the default active image and the content's status
                // name on screen.
                if (code == 200) {
                    myGiftStatus = giftDetail.my_gift_status;
                    CrystalGiftCardPresentation presentation = CrystalGiftCardPresentation.forStatus(myGiftStatus);
                    CrystalGiftStateStore.getInstance().save(crystalGiftContent.giftId, myGiftStatus, presentation.statusName, uiChatMsgItemEntity.wkMsg.messageID);
                    if (boundCrystalGiftKey.equals(crystalGiftBgbIV.getTag())) {
                        crystalGiftBgbIV.setImageResource(presentation.inactive ? R.drawable.crystal_gift_message_inactive : R.drawable.crystal_gift_message_active);
                        crystalGiftSubTitleTv.setText(presentation.statusName);
                    }
                    if (giftDetail.my_gift_status == CrystalGiftStatus.PROCESSING) {
                        CrystalGiftModel.getInstance().watchSettlement(crystalGiftContent.giftId);
                    }
                }
            }));
        }
        // Progress is bound whichever status path ran; the detail request may still be pending.
        bindLocalProgress(parentView, crystalGiftContent, uiChatMsgItemEntity);
        
        String fromUID = uiChatMsgItemEntity.wkMsg.fromUID;
        String loginUid = WKConfig.getInstance().getUid();
        WKChannel channel = uiChatMsgItemEntity.wkMsg.getChannelInfo();
        // Marks the current user as the sender; the click policy and the receive dialog both take
        // it.
        boolean isSend = fromUID.equals(loginUid);
        bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTime = new Date().getTime();
                // Taps less than a second after the last accepted one are ignored.
                if (currentTime - lastRequestTime < 1000) {
                    return;
                }
                lastRequestTime = currentTime;
                CrystalGiftState state = CrystalGiftStateStore.getInstance().getState(crystalGiftContent.giftId, uiChatMsgItemEntity.wkMsg.messageID);
                // The policy combines the stored status, or null when nothing is cached, with the
                // status carried in the message content.
                int status = CrystalGiftInteractionPolicy.statusForClick(state == null ? null : state.status, crystalGiftContent.status);
                String exclusiveToUid = crystalGiftContent.exclusiveUid;
                // A gift of type 4 whose exclusive uid is set to another user counts as reserved
                // for someone else.
                boolean exclusiveToDifferentUser = crystalGiftContent.giftType == 4 &&
                        exclusiveToUid != null && !exclusiveToUid.equals(loginUid);
                // The policy can send the tap to detail; failing that, any cached status other
                // than claimable also opens detail; only a missing or claimable cached state shows
                // the receive dialog.
                if (CrystalGiftInteractionPolicy.shouldOpenDetail(status, isSend, exclusiveToDifferentUser)) {
                    Intent intent = new Intent(context, CrystalGiftDetailActivity.class);
                    intent.putExtra("giftId", crystalGiftContent.giftId);
                    intent.putExtra("messageID", uiChatMsgItemEntity.wkMsg.messageID);
                    context.startActivity(intent);
                } else if (state != null && state.status != CrystalGiftStatus.CLAIMABLE) {
                    Intent intent = new Intent(context, CrystalGiftDetailActivity.class);
                    intent.putExtra("giftId", crystalGiftContent.giftId);
                    intent.putExtra("messageID", uiChatMsgItemEntity.wkMsg.messageID);
                    context.startActivity(intent);
                } else {
                    ReceiveCrystalGiftDialog dialog = new ReceiveCrystalGiftDialog(context, crystalGiftContent, isSend, uiChatMsgItemEntity.wkMsg.messageID, channel);
                    // After receiving, the stored state is read again: when none exists the detail
                    // is fetched and saved as in binding; otherwise the card is repainted from the
                    // stored status.
                    dialog.crystalGiftReceiveListener = receiveCode -> {
                        CrystalGiftState currentState = CrystalGiftStateStore.getInstance().getState(crystalGiftContent.giftId, uiChatMsgItemEntity.wkMsg.messageID);
                        if (currentState == null) {
                            CrystalGiftModel.getInstance().crystalGiftDetail(crystalGiftContent.giftId, ((code, msg, giftDetail) -> {
                                if (code == 200) {
                                    myGiftStatus = giftDetail.my_gift_status;
                                    CrystalGiftCardPresentation presentation = CrystalGiftCardPresentation.forStatus(myGiftStatus);
                                    CrystalGiftStateStore.getInstance().save(crystalGiftContent.giftId, myGiftStatus, presentation.statusName, uiChatMsgItemEntity.wkMsg.messageID);
                                    if (boundCrystalGiftKey.equals(crystalGiftBgbIV.getTag())) {
                                        crystalGiftBgbIV.setImageResource(presentation.inactive ? R.drawable.crystal_gift_message_inactive : R.drawable.crystal_gift_message_active);
                                        crystalGiftSubTitleTv.setText(presentation.statusName);
                                    }
                                }
                            }));
                        } else {
                            CrystalGiftCardPresentation presentation = CrystalGiftCardPresentation.forStatus(currentState.status);
                            crystalGiftBgbIV.setImageResource(presentation.inactive ? R.drawable.crystal_gift_message_inactive : R.drawable.crystal_gift_message_active);
                            crystalGiftSubTitleTv.setText(presentation.statusName);
                        }
                    };
                    dialog.show();
                }
            }
        });
    }

    @Override
    public int getItemViewType() {
        // View type reported for these rows; applyBubbleBackground also passes it to setAll.
        return 9;
    }

    @Override
    public void resetCellBackground(View parentView, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType from) {
        // Reapplies only the bubble styling, leaving the content and listeners as bound.
        applyBubbleBackground(parentView, uiChatMsgItemEntity, from);
    }

    /**
     * Without a progress view nothing is recorded and no ticker starts, so an earlier card's
     * progress target stays in place.
     */
    private void bindLocalProgress(View parentView, CrystalGiftContent crystalGiftContent, WKUIChatMsgItemEntity uiChatMsgItemEntity) {
        TextView progress = findProgressTextView(parentView);
        if (progress == null) {
            return;
        }
        progressTextView = progress;
        progressChannelId = uiChatMsgItemEntity.wkMsg.channelID;
        progressChannelType = uiChatMsgItemEntity.wkMsg.channelType;
        progressMessageTimestamp = uiChatMsgItemEntity.wkMsg.timestamp;
        progressGiftId = crystalGiftContent.giftId;
        updateProgressText();
        startProgressTicker(parentView);
    }

    private TextView findProgressTextView(View parentView) {
        // getIdentifier returns 0 when the package has no id with this name.
        int resourceId = parentView.getResources().getIdentifier(PROGRESS_VIEW_ID, "id", parentView.getContext().getPackageName());
        if (resourceId == 0) {
            return null;
        }
        View view = parentView.findViewById(resourceId);
        return view instanceof TextView ? (TextView) view : null;
    }

    /**
     * An exact gift id match wins once the tracker knows the id; before that, the card matches by
     * the time window. With no bound channel it never matches.
     */
    private boolean progressBelongsToThisCard(CrystalGiftSendTracker tracker) {
        if (progressChannelId == null) {
            return false;
        }
        String giftId = tracker.giftId(progressChannelId, progressChannelType);
        if (giftId != null && !giftId.isEmpty()) {
            return giftId.equals(progressGiftId);
        }
        // startedAt is divided by 1000 to compare with the message timestamp, which the comparison
        // treats as seconds.
        long pendingStartedAtSeconds = tracker.startedAt(progressChannelId, progressChannelType) / 1000L;
        return progressMessageTimestamp + NEW_CARD_WINDOW_SECONDS >= pendingStartedAtSeconds;
    }

    private void updateProgressText() {
        TextView progress = progressTextView;
        if (progress == null) {
            return;
        }
        CrystalGiftSendTracker tracker = CrystalGiftSendTracker.getInstance();
        // Text appears only when a channel is bound, the tracker has an entry for it and that
        // entry belongs to this card.
        String text = progressChannelId != null
                && tracker.hasEntry(progressChannelId, progressChannelType)
                && progressBelongsToThisCard(tracker)
                ? tracker.progressText(progressChannelId, progressChannelType)
                : null;
        // Null or empty text hides the view and drops any retry listener, so a hidden view cannot
        // trigger a retry.
        if (text == null || text.isEmpty()) {
            progress.setText("");
            progress.setVisibility(View.GONE);
            progress.setOnClickListener(null);
            progress.setClickable(false);
            return;
        }
        // The view is clickable for retry only when the tracker reports retry as visible.
        boolean retryVisible = tracker.retryVisible(progressChannelId, progressChannelType);
        progress.setText(text);
        progress.setVisibility(View.VISIBLE);
        progress.setClickable(retryVisible);
        progress.setOnClickListener(retryVisible ? v -> promptRetryPendingEnvelope() : null);
    }

    private void startProgressTicker(View parentView) {
        if (progressTickerRunning) {
            return;
        }
        progressTickerRunning = true;
        // Each tick reschedules itself only while the row is attached and progress is visible;
        // otherwise it clears the flag so a later bind can start a new loop.
        parentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!parentView.isAttachedToWindow()) {
                    progressTickerRunning = false;
                    return;
                }
                updateProgressText();
                if (progressTextView != null && progressTextView.getVisibility() == View.VISIBLE) {
                    parentView.postDelayed(this, PROGRESS_TICK_MS);
                } else {
                    progressTickerRunning = false;
                }
            }
        }, PROGRESS_TICK_MS);
    }

    private void promptRetryPendingEnvelope() {
        if (retryInFlight) {
            return;
        }
        CrystalGiftModel model = CrystalGiftModel.getInstance();
        // With no pending request, a toast is shown and no dialog opens.
        JSONObject pending = model.pendingRequest();
        if (pending == null) {
            Toast.makeText(context, "没有待确认的赠送请求", Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing total_quantity shows as an empty total in the confirm dialog.
        String total = pending.getString("total_quantity");
        ConfirmCrystalGiftDialog dialog = new ConfirmCrystalGiftDialog(context, total == null ? "" : total);
        dialog.confirmListener = password -> {
            retryInFlight = true;
            model.retryPendingSend(password, (status, msg, giftResponse) -> {
                // The in-flight flag clears in the callback whatever the result, and the message,
                // or an empty string, is shown as a toast.
                retryInFlight = false;
                Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
                // Unless the send was rejected, a crystal_gift_sent event is raised for the bound
                // channel, with the channel type narrowed to a byte.
                if (status != CrystalGiftModel.SEND_REJECTED && progressChannelId != null) {
                    EndpointManager.getInstance().invoke("crystal_gift_sent",
                            new WKChannel(progressChannelId, (byte) progressChannelType));
                }
                // Refreshes at once instead of waiting for the next tick.
                updateProgressText();
            });
        };
        dialog.show();
    }
}
