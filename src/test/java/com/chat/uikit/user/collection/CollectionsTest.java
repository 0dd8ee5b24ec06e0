/*
 * Seeds three collection items through CollectionModel, then drives MyCollectionsActivity as a
 * user would. A search filters the visible tab's list, the long-press menu deletes one row and
 * converts another into a note, and the note editor saves new text that a later server query
 * finds. The helpers find the current ViewPager2 page's RecyclerView through its fragment and
 * return null or -1 until that page exists, so every check runs inside await instead of being
 * asserted once. Each expected count builds on the previous step's removals, so the steps only
 * hold in this order.
 */
package com.chat.uikit.user.collection;

import static com.chat.uikit.user.UserTestSupport.open;
import static com.elvirex.im.local.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chat.uikit.R;
import com.chat.uikit.user.UserTestSupport;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** My collections against the backend stand-in: tabs and search, delete, convert to a note and edit it. */
@RunWith(AppTestRunner.class)
public class CollectionsTest {

    @Test
    public void tabsSearchDeleteAndConvertToANoteThatIsEdited() throws Exception {
        UserTestSupport support = new UserTestSupport();
        AtomicInteger added = new AtomicInteger();
        // Each row gives a number parsed as the third argument, a second string and the JSON
        // payload. There are two type-1 text items and one type-2 image item, and only "hello
        // world" contains the search word.
        String[][] items = {{"1", "t1", "{\"type\":1,\"content\":\"hello world\"}"}, {"1", "t2", "{\"type\":1,\"content\":\"another\"}"},
                {"2", "i1", "{\"type\":2,\"url\":\"a.png\"}"}};
        for (String[] item : items) {
            CollectionModel.getInstance().collectionsAdd(support.me.uid, (byte) 1, Integer.parseInt(item[0]), item[1], "me", support.me.uid,
                    item[2], (code, msg) -> added.incrementAndGet());
        }
        // collectionsAdd answers asynchronously, so the screen is opened only after all three
        // callbacks have run; otherwise its first load could see fewer items.
        await(() -> added.get() == 3);

        MyCollectionsActivity screen = open(MyCollectionsActivity.class);
        // The first tab is expected to list the two type-1 items, not the image.
        await(() -> count(screen) == 2);
        EditText search = screen.findViewById(R.id.searchEt);
        search.setText("hello");
        // The search runs on the IME search action, not on text change; with "hello" only one item
        // stays (2 → 1).
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> count(screen) == 1);
        // A tab opened after the search shows its result too: the image tab holds no "hello".
        ((ViewPager2) screen.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        // list() is null until the third page's fragment exists, and the null check runs before
        // the adapter is read.
        await(() -> list(screen) != null && list(screen).getAdapter().getItemCount() == 0);
        ((ViewPager2) screen.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // Clearing the text and searching again after returning to tab 0 restores its unfiltered
        // list of 2.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> count(screen) == 2);

        // The last menu item, delete, removes row 0 (2 → 1).
        menu(screen, 0, 1).performClick();
        await(() -> count(screen) == 1);

        // Converting the remaining row takes it off this tab (1 → 0), and the screen starts the
        // note editor with the converted entity in the "entity" extra.
        menu(screen, 0, 2).performClick();
        await(() -> count(screen) == 0);
        Intent editor = shadowOf(screen).getNextStartedActivity();
        CollectionEntity note = (CollectionEntity) editor.getSerializableExtra("entity");
        assertEquals(CollectionFragment.TYPE_NOTE, note.type);
        // Robolectric only records the started intent, so it is replayed into a real
        // NoteEditActivity.
        NoteEditActivity edit = open(editor, NoteEditActivity.class);
        ((EditText) edit.findViewById(R.id.contentEt)).setText("edited note");
        edit.findViewById(com.chat.base.R.id.titleRightBtn).performClick();
        // The editor finishing marks that its save has completed.
        await(edit::isFinishing);

        // Starts at -1 so that a server answer of 0 notes can be told apart from no answer yet.
        AtomicInteger notes = new AtomicInteger(-1);
        CollectionModel.getInstance().getCollections("edited", CollectionFragment.TYPE_NOTE, "1", "20",
                (code, msg, result) -> notes.set(result.result.size()));
        // Exactly one note matching "edited" shows that the edited text reached the server.
        await(() -> notes.get() == 1);
    }

    /**
     * ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is the
     * position by default.
     */
    private static RecyclerView list(MyCollectionsActivity screen) {
        ViewPager2 pager = screen.findViewById(R.id.viewpager);
        // The fragment is looked up twice so that a page not yet created yields null instead of a
        // dereference of a missing fragment.
        View page = screen.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()) == null ? null
                : screen.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem()).getView();
        return page == null ? null : page.findViewById(R.id.recyclerView);
    }

    /**
     * Returns -1 when no list or adapter exists yet, so that a wait for 0 cannot pass before the
     * page has loaded.
     */
    private static int count(MyCollectionsActivity screen) {
        RecyclerView list = list(screen);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Long-presses the row and returns the item of its menu counted from the end (1 = delete, 2 = convert). */
    private static View menu(MyCollectionsActivity screen, int row, int fromEnd) {
        // The row at that adapter position must already be bound, or
        // findViewHolderForAdapterPosition returns null.
        RecyclerView list = list(screen);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.itemRoot).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = (ViewGroup) popup.getContentView();
        // Counts from the end of the popup's children: with 3 items, fromEnd 2 picks index 1.
        return items.getChildAt(items.getChildCount() - fromEnd);
    }
}
