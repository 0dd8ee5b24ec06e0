/*
 * Checks the group manage and blacklist screens for an owner and a manager. setUp makes a fresh
 * group of three new accounts on the shared backend server, marking one as manager and one as
 * blacklisted; each test signs in and moves between screens with open, which builds the last
 * started activity from its intent. rows waits for a list to reach a given count, and confirm
 * accepts the latest dialog.
 */
package com.chat.uikit.group;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.group.mange.GroupBlackListActivity;
import com.chat.uikit.group.mange.GroupManageActivity;
import com.elvirex.im.local.AppTestRunner;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.server.Accounts;
import stub.server.BackendServer;
import stub.server.Groups;

/** A group's manage screen, opened from the group chat's title: its managers and its blacklist. */
@RunWith(AppTestRunner.class)
public class GroupManageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Three new accounts per test: the owner, a member made manager and a member put on the
     * blacklist.
     */
    private Accounts.Account owner, manager, banned;
    private Groups.Group group;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.shared();
        owner = account();
        manager = account();
        banned = account();
        // System.nanoTime gives each test its own group on the server shared across tests; the
        // managers and blacklist sets are edited directly on the server's group.
        group = server.im.groups.create("g" + System.nanoTime(), "群", List.of(owner.uid, manager.uid, banned.uid));
        group.managers.add(manager.uid);
        group.blacklist.add(banned.uid);
    }

    @Test
    public void theOwnerRemovesAManagerAndTakesAMemberOffTheBlacklist() throws Exception {
        signIn(owner);
        // The chat is opened with the group's number and type; tapping its title must start the
        // manage screen.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("channelID", group.groupNo).putExtra("channelType", WKChannelType.GROUP)).setup().get();
        chat.findViewById(com.chat.base.R.id.titleCenterTv).performClick();
        GroupManageActivity manage = open(GroupManageActivity.class, chat);
        // Two manager rows are expected: the first hides its delete action, the second, removed
        // here, shows it.
        RecyclerView managers = rows(manage, 2);
        assertEquals(View.GONE, managers.getChildAt(0).findViewById(R.id.ivActionDel).getVisibility());
        managers.getChildAt(1).findViewById(R.id.ivActionDel).performClick();
        confirm();
        // Removal is checked on the server and in the list, and the former manager's local member
        // record must then have role 0.
        await(() -> !group.managers.contains(manager.uid) && managers.getAdapter().getItemCount() == 1);
        assertEquals(0, WKIM.getInstance().getChannelMembersManager()
                .getMember(group.groupNo, WKChannelType.GROUP, manager.uid).role);

        manage.findViewById(R.id.blackListLayout).performClick();
        // One blacklisted member is expected; removing it must empty both the server's blacklist
        // and the list.
        RecyclerView blacklist = rows(open(GroupBlackListActivity.class, manage), 1);
        blacklist.getChildAt(0).findViewById(R.id.ivActionDel).performClick();
        confirm();
        await(() -> group.blacklist.isEmpty() && blacklist.getAdapter().getItemCount() == 0);
    }

    @Test
    public void aManagerSeesNoRemoveButton() throws Exception {
        signIn(manager);
        // The manage screen is built straight from an intent with the group id, without the chat.
        GroupManageActivity manage = Robolectric.buildActivity(GroupManageActivity.class,
                new Intent(app, GroupManageActivity.class).putExtra("groupId", group.groupNo)).setup().get();
        RecyclerView managers = rows(manage, 2);
        // Signed in as a manager, the second row's delete action is hidden as well.
        assertEquals(View.GONE, managers.getChildAt(1).findViewById(R.id.ivActionDel).getVisibility());
    }

    /**
     * Asserts the last started activity is of the expected class before building it, so a wrong
     * navigation fails here.
     */
    private <T extends Activity> T open(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Waits for the list to get an adapter with exactly count items.
     */
    private static RecyclerView rows(Activity activity, int count) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    /**
     * Presses the positive button of the latest platform AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
