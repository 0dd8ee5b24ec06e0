/*
 * Builds the app's standard dialogs and menus from the framework's AlertDialog and PopupWindow and
 * the app's BottomSheet and BottomSheetCell views. Each method creates and shows its UI at once
 * and reports choices through callbacks: an index for button dialogs, the text for the input
 * dialog, and each item's own click for sheets and popups. Sheets and popups dismiss themselves
 * before running an item's action. Nothing is kept between calls.
 */
package com.chat.base.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.chat.base.R;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.entity.PopupMenuItem;
import com.chat.base.ui.components.BottomSheet;
import com.chat.base.ui.components.BottomSheetCell;

import java.util.List;

/** Confirmation, input and choice dialogs, and popup menus. */
public class WKDialogUtils {
    private WKDialogUtils() {
    }

    private static class Holder {
        private static final WKDialogUtils INSTANCE = new WKDialogUtils();
    }

    public static WKDialogUtils getInstance() {
        return Holder.INSTANCE;
    }

    /** Which button was tapped: 0 the left (cancel) one, 1 the right (confirm) one. */
    public interface IClickListener {
        void onClick(int index);
    }

    public interface IInputDialog {
        void onResult(String value);
    }

    /** Empty button texts become cancel/confirm; a colour of 0 keeps the default. */
    public void showDialog(Context context, String title, String content, boolean cancelable, String leftText,
                           String rightText, int leftColor, int rightColor, IClickListener listener) {
        // Closing the dialog with back or an outside tap calls no listener, since no cancel
        // listener is set.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setNegativeButton(TextUtils.isEmpty(leftText) ? context.getString(R.string.cancel) : leftText,
                        (d, w) -> {
                            if (listener != null) listener.onClick(0);
                        })
                .setPositiveButton(TextUtils.isEmpty(rightText) ? context.getString(R.string.sure) : rightText,
                        (d, w) -> {
                            if (listener != null) listener.onClick(1);
                        })
                .create();
        // The buttons exist only after show, so the tinting must come after it.
        dialog.show();
        tint(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), leftColor);
        tint(dialog.getButton(AlertDialog.BUTTON_POSITIVE), rightColor);
    }

    public void showSingleBtnDialog(Context context, String title, String content, String btnText, IClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(TextUtils.isEmpty(btnText) ? context.getString(R.string.sure) : btnText,
                        (d, w) -> {
                            // The single button reports 0, not 1, and dismissing the dialog
                            // without tapping reports nothing.
                            if (listener != null) listener.onClick(0);
                        })
                .show();
    }

    /** An input box of at most maxLength characters; confirm hands its text on. */
    public void showInputDialog(Context context, String title, String content, String defaultValue, String hint,
                                int maxLength, IInputDialog listener) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        // A maxLength of 0 or less sets no limit. Because the filter is set before setText, a
        // longer default value is cut to maxLength.
        if (maxLength > 0) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        editText.setText(defaultValue);
        int padding = AndroidUtilities.dp(20);
        LinearLayout box = new LinearLayout(context);
        box.setPadding(padding, 0, padding, 0);
        box.addView(editText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Cancel calls nothing. The listener is not null-checked, so it must be given, and an
        // empty box yields an empty string.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(TextUtils.isEmpty(content) ? null : content)
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, (d, w) -> listener.onResult(editText.getText().toString()))
                .show();
    }

    public void showBottomSheet(Context context, String title, boolean hasFilter, List<BottomSheetItem> list) {
        // Shows no cancel row.
        showBottomSheet(context, title, hasFilter, false, list);
    }

    /** A sheet of rows (icons tinted when hasFilter), under an optional title, with a cancel row when asked. */
    public void showBottomSheet(Context context, String title, boolean hasFilter, boolean showCancel, List<BottomSheetItem> list) {
        BottomSheet sheet = new BottomSheet(context, false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(title)) {
            BottomSheetCell titleCell = new BottomSheetCell(context, 1);
            titleCell.setText(title);
            layout.addView(titleCell);
        }
        for (BottomSheetItem item : list) {
            BottomSheetCell cell = new BottomSheetCell(context, 0, hasFilter);
            cell.setTextAndIcon(item.text, item.icon);
            cell.setOnClickListener(v -> {
                // The sheet closes before the item's action runs; an item with no action just
                // closes it.
                sheet.dismissInternal();
                if (item.iClick != null) item.iClick.onClick();
            });
            layout.addView(cell);
        }
        if (showCancel) {
            BottomSheetCell cancel = new BottomSheetCell(context, 2);
            cancel.setText(context.getString(R.string.cancel));
            cancel.setOnClickListener(v -> sheet.dismissInternal());
            layout.addView(cancel);
        }
        sheet.setCustomView(layout);
        sheet.show();
    }

    /** A long press on the view opens the menu beside it. */
    public void setViewLongClickPopup(View view, List<PopupMenuItem> list) {
        // Returning true consumes the long press, so no click fires after it.
        view.setOnLongClickListener(v -> {
            showScreenPopup(v, list);
            return true;
        });
    }

    /** A menu below the anchor; a tap runs the item and closes the menu. */
    public void showScreenPopup(View anchor, List<PopupMenuItem> list) {
        showScreenPopup(anchor, null, list);
    }

    /** The menu with a view (or null) above its items. */
    public void showScreenPopup(View anchor, View header, List<PopupMenuItem> list) {
        Context context = anchor.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (header != null) layout.addView(header);
        layout.setBackgroundColor(Color.WHITE);
        layout.setElevation(AndroidUtilities.dp(4));
        // As a focusable popup, the menu takes the back key and closes on it; its width is a fixed
        // 180 dp whatever the items hold.
        PopupWindow popup = new PopupWindow(layout, AndroidUtilities.dp(180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable lets outside touches dismiss the popup on older
        // versions, which require one, while the white layout still shows.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        for (PopupMenuItem item : list) {
            BottomSheetCell cell = new BottomSheetCell(context, 0);
            cell.setTextAndIcon(item.text, item.icon);
            cell.setOnClickListener(v -> {
                popup.dismiss();
                if (item.iClick != null) item.iClick.onClick();
            });
            layout.addView(cell);
        }
        // showAsDropDown places the menu under the anchor's bottom-left corner and shifts it if it
        // would leave the screen.
        popup.showAsDropDown(anchor);
    }

    private static void tint(Button button, int color) {
        // A null button or a colour of 0 leaves the default text colour.
        if (button != null && color != 0) button.setTextColor(color);
    }
}
