/*
 * Signs in, initialises the UI kit and clears the cached custom stickers, then drives
 * `CustomStickerManagerActivity`. `pick` answers the picker with a file. A selection in the grid
 * followed by the top or delete action reorders or removes a sticker. Each step waits on the
 * adapter's data.
 */
package com.chat.uikit.chat.sticker;

import static com.elvirex.im.local.TestSupport.account;
import static com.elvirex.im.local.TestSupport.await;
import static com.elvirex.im.local.TestSupport.idle;
import static com.elvirex.im.local.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.R;
import com.chat.uikit.WKUIKitApplication;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The user's own stickers: picked and uploaded, moved to the top, deleted. */
@RunWith(AppTestRunner.class)
public class CustomStickerManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPickedImageIsUploadedThenMovedToTheTopThenDeleted() throws Exception {
        signIn(account());
        WKUIKitApplication.getInstance().init(app);
        StickerManager.getInstance().setCustomRef(null);
        // Granting the media permissions lets the add cell open the picker without a permission
        // prompt.
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED");

        CustomStickerManagerActivity activity = Robolectric.buildActivity(CustomStickerManagerActivity.class).setup().get();
        // With the cache cleared, the single item is the grid's add cell.
        await(() -> activity.adapter != null && activity.adapter.getData().size() == 1);
        pick(activity, "first");
        await(() -> activity.adapter.getData().size() == 2);
        pick(activity, "second");
        await(() -> activity.adapter.getData().size() == 3);
        // After two picks the data reads add cell, second, first, so index 2 is the first upload.
        String first = paths(activity.adapter.getData()).get(2);

        // `rightLayoutClick` comes before the cell taps, so those taps select a sticker for the
        // `tvAddTop` and `tvDelete` actions.
        activity.rightLayoutClick();
        RecyclerView grid = activity.findViewById(R.id.rcyStickerCustom);
        idle();
        grid.getChildAt(2).performClick();
        activity.findViewById(R.id.tvAddTop).performClick();
        // Moving to the top puts the first upload at index 1, right after the add cell.
        await(() -> first.equals(paths(activity.adapter.getData()).get(1)));

        grid.getChildAt(1).performClick();
        activity.findViewById(R.id.tvDelete).performClick();
        await(() -> activity.adapter.getData().size() == 2 && !paths(activity.adapter.getData()).contains(first));
        // The manager's custom list must match the reduced count after the delete.
        assertEquals(2, StickerManager.getInstance().getCustomRef().size());
    }

    /** Answers the system picker, which the screen's add cell opens, with a new image file. */
    private void pick(CustomStickerManagerActivity activity, String name) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.rcyStickerCustom);
        idle();
        grid.getChildAt(0).performClick();
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        File image = new File(app.getCacheDir(), name + ".png");
        Files.write(image.toPath(), ("png " + name).getBytes());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    private static List<String> paths(List<Sticker> stickers) {
        List<String> paths = new java.util.ArrayList<>();
        for (Sticker s : stickers) paths.add(s.path);
        return paths;
    }
}
