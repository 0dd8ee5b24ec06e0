/*
 * Holds sticker state shared across chat screens in a lazily created singleton, and connects it to
 * the rest of the app through EndpointManager names registered in init, which must run before
 * those names are invoked. Category and custom-sticker loads go through two presenters whose
 * callbacks store the results here (titleList directly, customList through CustomStickerPresenter
 * calling setCustomRef) and then broadcast payload-free update events. Keyboard taps are routed to
 * whichever activity is in front, if it is a conversation. Images are bound through Glide, and
 * raw-resource bitmaps are decoded once and cached by key.
 */
package com.chat.uikit.chat.sticker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChatToolBarMenu;
import com.chat.base.glide.GlideUtils;
import com.chat.base.msg.IConversationContext;
import com.chat.base.utils.ActManagerUtils;
import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.sticker.entity.Sticker;
import com.chat.uikit.chat.sticker.entity.StickerDetail;
import com.chat.uikit.chat.sticker.entity.StoreEntity;
import com.chat.uikit.chat.sticker.service.CustomStickerPresenter;
import com.chat.uikit.chat.sticker.service.StickerContract;
import com.chat.uikit.chat.sticker.service.StickerPresenter;
import com.chat.uikit.chat.sticker.views.StickersKeyboardView;
import com.lorvevan.wukongim.msgmodel.WKCustomStickerContent;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.SmartGlideImageLoader;

import org.telegram.ui.Components.RLottieImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sticker side of the chat: the user's categories and custom stickers as last loaded, the
 * sticker keyboard as a chat toolbar entry, and the endpoints the sticker screens invoke. Sticker
 * images are shown as still images.
 */
public class StickerManager {
    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
     * initialization guarantees it is created only once.
     */
    private static final class Holder {
        private static final StickerManager INSTANCE = new StickerManager();
    }

    public static StickerManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Replaced wholesale on each category load. A list already handed out by getTitleListRef is
     * not changed by a later load.
     */
    private ArrayList<StoreEntity> titleList;
    /**
     * Set only through setCustomRef; CustomStickerPresenter puts the add cell at index 0.
     */
    private ArrayList<Sticker> customList;
    /**
     * Keyed by the caller-given key, not by resource id or size, so the first bitmap stored under
     * a key is what that key returns afterwards. Nothing in this class removes entries.
     */
    private final Map<String, Bitmap> rawBitmaps = new ConcurrentHashMap<>();
    /** The open store screen, told when a category is added or removed. */
    StickerContract.IStickerView storeView;

    /**
     * Receives results for categoryPresenter. Only category changes matter here; the store and
     * detail callbacks stay empty because this class never calls getStoreList or getStickerDetail
     * on that presenter.
     */
    private final StickerContract.IStickerView categoryView = new StickerContract.IStickerView() {
        @Override
        public void onGetCategories(List<StoreEntity> list) {
            // The cast holds because StickerPresenter.getCategoryList always passes a new
            // ArrayList.
            titleList = (ArrayList<StoreEntity>) list;
            // The event carries no payload; listeners read the new list through getTitleListRef.
            EndpointManager.getInstance().invoke("sticker_category_updated", null);
        }

        @Override
        public void onGetStories(List<StoreEntity> list) {
        }

        @Override
        public void onStickerDetail(String category, StickerDetail stickerDetail) {
        }

        @Override
        public void onAdd(String category) {
            // After the server accepts the change, the user's categories are reloaded, which later
            // fires sticker_category_updated. The open store screen is told at once so it can
            // update that row before the reload returns.
            categoryPresenter.getCategoryList();
            // storeView is null when no store screen has registered, or after it has been
            // destroyed.
            if (storeView != null) storeView.onAdd(category);
        }

        @Override
        public void onRemove(String category) {
            categoryPresenter.getCategoryList();
            if (storeView != null) storeView.onRemove(category);
        }
    };
    /**
     * Fields initialize in textual order, so categoryView exists when this presenter captures it.
     * categoryView reads categoryPresenter only when a callback runs, after construction.
     */
    private final StickerPresenter categoryPresenter = new StickerPresenter(categoryView);
    /**
     * These callbacks only announce. CustomStickerPresenter has already stored the list through
     * setCustomRef before onGetCustomStickers runs. Add and remove results are not acted on here.
     */
    private final CustomStickerPresenter customPresenter = new CustomStickerPresenter(new StickerContract.ICustomStickerView() {
        @Override
        public void onGetCustomStickers(ArrayList<Sticker> list) {
            // Neither event carries the list; listeners read it through getCustomRef.
            EndpointManager.getInstance().invoke("sticker_custom_update", null);
            EndpointManager.getInstance().invoke("sticker_custom_manager_update", null);
        }

        @Override
        public void onAddCustomSticker() {
        }

        @Override
        public void onRemoveCustomSticker() {
        }
    });

    private StickerManager() {
    }

    public void init() {
        EndpointManager endpoints = EndpointManager.getInstance();
        // The argument must be the category String; any other type throws ClassCastException.
        endpoints.setMethod("sticker_add_by_category", object -> {
            categoryPresenter.addByCategory((String) object);
            return null;
        });
        endpoints.setMethod("sticker_remove_by_category", object -> {
            categoryPresenter.removeByCategory((String) object);
            return null;
        });
        endpoints.setMethod("sticker_category_load", object -> {
            // Nothing is returned to the caller; the list arrives later through
            // categoryView.onGetCategories.
            categoryPresenter.getCategoryList();
            return null;
        });
        endpoints.setMethod("sticker_custom_load", object -> {
            customPresenter.getCustomStickers();
            return null;
        });
        // The keyboard's taps act on the chat in front.
        endpoints.setMethod("emoji_click", object -> {
            // Does nothing unless the front activity is a conversation whose view tree contains
            // chatInputEt.
            EditText editText = currentChat() == null ? null
                    : currentChat().getChatActivity().findViewById(R.id.chatInputEt);
            if (editText == null) return null;
            String emoji = (String) object;
            // A null or empty string means backspace. A KEYCODE_DEL key-down is dispatched so the
            // field deletes as it would for a hardware key.
            if (TextUtils.isEmpty(emoji)) {
                editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            } else {
                // Replaces the selection, or inserts at the cursor when the selection is
                // collapsed. Selection indexes are -1 when the field has none, so both are clamped
                // to 0; for example, -1,-1 becomes an insert at the start.
                editText.getText().replace(Math.max(editText.getSelectionStart(), 0),
                        Math.max(editText.getSelectionEnd(), 0), emoji);
            }
            return null;
        });
        // Both kinds of sticker send the same message; sendSticker ignores any argument that is
        // not a Sticker.
        endpoints.setMethod("sticker_click", this::sendSticker);
        endpoints.setMethod("custom_sticker_click", this::sendSticker);
        // Registered under the wk_chat_tool_bar group. Each call builds a new StickersKeyboardView
        // for the given chat, and any context that is not a ChatActivity gets null.
        endpoints.setMethod("chat_sticker", "wk_chat_tool_bar", object -> {
            Activity activity = object instanceof IConversationContext
                    ? ((IConversationContext) object).getChatActivity() : null;
            if (!(activity instanceof ChatActivity)) return null;
            return new ChatToolBarMenu("wk_chat_toolbar_sticker", R.mipmap.icon_chat_toolbar_sticker,
                    R.mipmap.icon_chat_toolbar_sticker_selected, new StickersKeyboardView(activity), null);
        });
    }

    /**
     * Uses the activity ActManagerUtils reports as current, so a tap goes to that screen only if
     * it is a conversation, and otherwise nowhere.
     */
    private static IConversationContext currentChat() {
        Activity activity = ActManagerUtils.getInstance().getCurrentActivity();
        return activity instanceof IConversationContext ? (IConversationContext) activity : null;
    }

    private Object sendSticker(Object object) {
        IConversationContext chat = currentChat();
        if (chat == null || !(object instanceof Sticker)) return null;
        Sticker sticker = (Sticker) object;
        WKCustomStickerContent content = new WKCustomStickerContent();
        // The path goes into the message url as stored, without WKApiConfig.getShowUrl.
        content.url = sticker.path;
        content.category = sticker.category;
        content.width = sticker.width;
        content.height = sticker.height;
        chat.sendMessage(content);
        return null;
    }

    /** The user's custom stickers, the add cell first; null until loaded. */
    public ArrayList<Sticker> getCustomRef() {
        // Returns the shared list itself, so a change made through this reference is seen by every
        // other reader.
        return customList;
    }

    public void setCustomRef(ArrayList<Sticker> list) {
        customList = list;
    }

    /** The user's categories; null until loaded. */
    public ArrayList<StoreEntity> getTitleListRef() {
        return titleList;
    }

    public void bindLottieAsBitmap(Context context, RLottieImageView imageView, String url) {
        // The url is passed through WKApiConfig.getShowUrl and loaded as a still bitmap via Glide,
        // even though the target is an RLottieImageView.
        GlideUtils.getInstance().showImgAsBitmap(context, WKApiConfig.getShowUrl(url), imageView);
    }

    /** A picture from res/raw, decoded once per key and scaled to sizePx. */
    public void bindLottieAsBitmap(Context context, RLottieImageView imageView, int rawRes, String key, int sizePx) {
        // A cache hit skips decoding, so sizePx is ignored for a key that is already stored: a key
        // first cached at 48 px stays 48 px when later asked for at 96.
        Bitmap bitmap = rawBitmaps.get(key);
        if (bitmap == null) {
            try (InputStream in = context.getResources().openRawResource(rawRes)) {
                Bitmap decoded = BitmapFactory.decodeStream(in);
                // An undecodable resource leaves the view unchanged and caches nothing, so the
                // next call tries again.
                if (decoded == null) return;
                // Scaled to a sizePx square with filtering, whatever the source aspect ratio. A
                // sizePx of zero or less makes createScaledBitmap throw, and the catch below then
                // returns silently.
                bitmap = Bitmap.createScaledBitmap(decoded, sizePx, sizePx, true);
                rawBitmaps.put(key, bitmap);
            } catch (Exception e) {
                return;
            }
        }
        imageView.setImageBitmap(bitmap);
    }

    public void bindLottie(Context context, RLottieImageView imageView, String category, String path, int widthPx) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // The view is resized only when it has layout params and widthPx is positive, and then it
        // becomes a widthPx square.
        if (params != null && widthPx > 0) {
            params.width = widthPx;
            params.height = widthPx;
            imageView.setLayoutParams(params);
        }
        GlideUtils.getInstance().showImg(context, WKApiConfig.getShowUrl(path), imageView);
    }

    /** Full-screen viewer of the stickers, starting at index. */
    public void showCustomStickerPopup(Context context, int index, List<Object> stickers, ImageView anchor) {
        List<String> urls = new ArrayList<>();
        for (Object item : stickers) {
            // Only Sticker entries contribute urls; other objects in the list are dropped.
            if (item instanceof Sticker) urls.add(WKApiConfig.getShowUrl(((Sticker) item).path));
        }
        if (urls.isEmpty()) return;
        // The start index is clamped into the url list: with 3 urls, index 5 opens the third and
        // -1 opens the first.
        new XPopup.Builder(context).asImageViewer(anchor, Math.max(0, Math.min(index, urls.size() - 1)), urls,
                (popupView, position) -> {
                }, new SmartGlideImageLoader()).show();
    }
}
