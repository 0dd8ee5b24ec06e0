/*
 * UI tests of the me page's user screens under Robolectric, each activity opened through
 * UserTestSupport against the backend server, with a signed-in account in support.me. Tests click
 * real views and then await the expected view state, toast, activity result or server-side account
 * flag, since the screens load and submit asynchronously. The blacklist test chains screens: it
 * blocks from a user's detail, finds that user in the list, opens the detail from the list and
 * unblocks. The gift test switches sign-in between a sender and support.me around the
 * verification.
 */
package com.chat.uikit.user;

import static com.chat.uikit.user.UserTestSupport.open;
import static com.chat.uikit.user.UserTestSupport.toast;
import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.PersonalInfoMenu;
import com.chat.base.teemode.TeenModeManager;
import com.chat.uikit.R;
import com.chat.uikit.setting.SettingActivity;
import com.chat.uikit.user.security.MyBlackListUsersActivity;
import com.chat.uikit.user.security.MySecuritySettingActivity;
import com.chat.uikit.user.security.RealNameVerificationActivity;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stub.server.Accounts;

/** The me page's user screens against the backend stand-in: help, invite, blacklist, real name, settings. */
@RunWith(AppTestRunner.class)
public class UserScreensTest {
    private UserTestSupport support;

    @Before
    public void setUp() throws Exception {
        // A new support per test gives each test its own accounts and sign-in.
        support = new UserTestSupport();
    }

    @Test
    public void mePageRowsOpenTheScreens() {
        Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
        // The "personal_center" endpoint returns the me page's menu rows for this host activity;
        // the security row is found by its label text and clicked.
        List<PersonalInfoMenu> rows = EndpointManager.getInstance().invokes("personal_center", tab);
        for (PersonalInfoMenu row : rows) {
            if (row.text.equals(tab.getString(R.string.setting_security))) row.iPersonalInfoMenuClick.onClick();
        }
        // The click starts the security settings screen from the host activity.
        assertEquals(MySecuritySettingActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpCenterRefusesOneCharacterAndAnswersAQuestion() throws Exception {
        HelpCenterActivity help = open(HelpCenterActivity.class);
        LinearLayout suggestions = help.findViewById(R.id.suggestionContainer);
        // Four suggestion views appear once the help content has loaded.
        await(() -> suggestions.getChildCount() == 4);
        LinearLayout conversation = help.findViewById(R.id.conversationContainer);
        EditText question = help.findViewById(R.id.questionEt);
        question.setText("密");
        help.findViewById(R.id.sendBtn).performClick();
        // A one-character question is refused with a toast, and the conversation keeps its single
        // starting child.
        assertEquals(help.getString(R.string.help_question_too_short), toast());
        assertEquals(1, conversation.getChildCount());

        question.setText("怎么修改登录密码");
        help.findViewById(R.id.sendBtn).performClick();
        // A valid question adds two children, the question and then the answer, so the answer is
        // the child at index 2.
        await(() -> conversation.getChildCount() == 3);
        assertTrue(((TextView) conversation.getChildAt(2)).getText().toString().contains("安全设置-登录密码"));
    }

    @Test
    public void inviteCodeTurnsOffAndOn() throws Exception {
        VercodeActivity invite = open(VercodeActivity.class);
        TextView code = invite.findViewById(R.id.vercodeTv);
        // The expected text formats this account's invite code as stored on the server.
        String shown = invite.getString(R.string.invite_code_format, support.me.settings.get("my_invite_code"));
        await(() -> shown.contentEquals(code.getText()));
        invite.findViewById(R.id.jzTV).performClick();
        // Turning the code off masks it with asterisks and disables sharing; turning it on again
        // restores both.
        await(() -> code.getText().toString().contains("******"));
        assertFalse(invite.findViewById(R.id.shareInviteBtn).isEnabled());
        invite.findViewById(R.id.jzTV).performClick();
        await(() -> shown.contentEquals(code.getText()));
        assertTrue(invite.findViewById(R.id.shareInviteBtn).isEnabled());
    }

    @Test
    public void blacklistListsAndOpensAUserWhoIsUnblocked() throws Exception {
        Accounts.Account other = support.account();
        other.name = "Blocked One";
        UserDetailActivity detail = open(new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
                .putExtra("uid", other.uid), UserDetailActivity.class);
        View block = detail.findViewById(R.id.blackListBtn);
        await(block::isEnabled);
        block.performClick();
        // Blocking finishes with RESULT_OK once the server call returns.
        await(() -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);

        MyBlackListUsersActivity list = open(MyBlackListUsersActivity.class);
        RecyclerView users = list.findViewById(R.id.recyclerView);
        await(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1);
        // Clicking the only row starts the user detail for a result, carrying the blocked uid.
        users.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(other.uid, opened.getStringExtra("uid"));

        UserDetailActivity again = open(opened, UserDetailActivity.class);
        // Opened from the list, the button reads as remove-from-blacklist; clicking it unblocks,
        // and a freshly opened list shows its empty view.
        await(() -> again.getString(R.string.remove_from_black_list).contentEquals(((TextView) again.findViewById(R.id.blackListBtn)).getText()));
        again.findViewById(R.id.blackListBtn).performClick();
        await(() -> shadowOf(again).getResultCode() == Activity.RESULT_OK);
        MyBlackListUsersActivity empty = open(MyBlackListUsersActivity.class);
        await(() -> empty.findViewById(R.id.emptyTv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void realNameVerificationLetsAGiftBeClaimed() throws Exception {
        Accounts.Account sender = support.account();
        // The sender needs a pay password and a credited balance of 10 to send a gift of 5.
        sender.setPayPassword("246810");
        support.server.gift.credit(sender.uid, "10");
        // The gift is sent as the sender; sign-in returns to support.me before verification and
        // claiming.
        support.signIn(sender);
        JSONObject request = new JSONObject();
        request.put("request_id", UUID.randomUUID().toString());
        request.put("channel_id", support.me.uid);
        request.put("channel_type", 1);
        request.put("envelope_type", 1);
        request.put("total_quantity", "5");
        request.put("count", 1);
        request.put("recipient_uid", support.me.uid);
        request.put("pay_password", "246810");
        AtomicReference<CrystalGiftDetail> sent = new AtomicReference<>();
        CrystalGiftModel.getInstance().sendCrystalGift(request, (code, msg, detail) -> sent.set(detail));
        // The send callback delivers the gift detail whose gift_id is claimed later.
        await(() -> sent.get() != null);

        support.signIn(support.me);
        RealNameVerificationActivity verify = open(RealNameVerificationActivity.class);
        // The page starts unverified; submitting a name and id number hides the form, shows the
        // identity and marks the server account verified.
        await(() -> "未认证".contentEquals(((TextView) verify.findViewById(R.id.statusTv)).getText()));
        ((EditText) verify.findViewById(R.id.realNameEt)).setText("张三");
        ((EditText) verify.findViewById(R.id.idNumberEt)).setText("11010519491231002X");
        verify.findViewById(R.id.submitBtn).performClick();
        await(() -> verify.findViewById(R.id.identityTv).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, verify.findViewById(R.id.formLayout).getVisibility());
        assertTrue(support.me.realNameVerified);

        AtomicReference<Integer> claimed = new AtomicReference<>();
        CrystalGiftModel.getInstance().openCrystalGiftWithDetail(sent.get().gift_id, (code, msg, detail) -> claimed.set(code));
        await(() -> claimed.get() != null);
        // After verification the claim answers with code 200.
        assertEquals(200, (int) claimed.get());
    }

    @Test
    public void teenModeTurnsOnWithAPinAndOffOnlyWithIt() throws Exception {
        SettingActivity settings = open(SettingActivity.class);
        SwitchCompat teen = settings.findViewById(R.id.teenModeSwitch);
        teen.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        pin("1357", "1357");
        assertTrue(TeenModeManager.getInstance().isEnabled());
        assertTrue(teen.isChecked());

        teen.performClick();
        // A wrong PIN leaves teen mode on; only the PIN it was set with turns it off and unchecks
        // the switch.
        pin("2468", null);
        assertTrue(TeenModeManager.getInstance().isEnabled());
        pin("1357", null);
        assertFalse(TeenModeManager.getInstance().isEnabled());
        assertFalse(teen.isChecked());
    }

    /** Types the PIN (and its confirmation) into the open PIN dialog and confirms. */
    private static void pin(String pin, String confirmation) throws Exception {
        await(() -> true);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.chat.base.R.id.teenModePinEt)).setText(pin);
        // Pass null when turning teen mode off; the confirmation field is then left unfilled.
        if (confirmation != null) ((EditText) dialog.findViewById(com.chat.base.R.id.teenModePinConfirmEt)).setText(confirmation);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }
}
