/*
 * Walks teen mode through the real SettingActivity under Robolectric. The switch opens dialogs;
 * the test types PINs into their fields, presses confirm and reads back the toast that follows. A
 * uid made unique with nanoTime is set before the activity is built. The main looper is idled
 * after each click, so dialogs and toasts have been posted before the test reads them.
 */
package com.chat.base.teemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.chat.base.R;
import com.chat.base.config.WKConfig;
import com.chat.uikit.setting.SettingActivity;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Teen mode from the settings switch: on only with a 4-digit PIN, off only with the right one, blocking while on. */
@RunWith(AppTestRunner.class)
public class TeenModeTest {

    /**
     * Idles the looper first, so a dialog shown by posted work is already the latest one the
     * shadow has recorded.
     */
    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the PIN dialog and presses its confirm button; the toast it left, if any. */
    private static String enter(AlertDialog dialog, String pin, String confirmation) {
        // Resetting first means a toast left by an earlier entry is never returned as this entry's
        // result.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.teenModePinEt)).setText(pin);
        ((EditText) dialog.findViewById(R.id.teenModePinConfirmEt)).setText(confirmation);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void turningOnSetsAPinAndOnlyThatPinTurnsItOff() {
        WKConfig.getInstance().setUid("teen" + System.nanoTime());
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CompoundButton teenSwitch = activity.findViewById(com.chat.uikit.R.id.teenModeSwitch);
        TeenModeManager manager = TeenModeManager.getInstance();
        // While teen mode is off, blockIfEnabled returns false.
        assertFalse(manager.blockIfEnabled(activity, "发动态"));

        teenSwitch.performClick();
        // The switch first shows a dialog whose confirm button opens the PIN-setting dialog.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog setPin = latest();
        // A three-digit PIN and a mismatched confirmation each keep the dialog open with teen mode
        // still off; each error toast starts with ✕.
        assertEquals("✕ " + activity.getString(R.string.teen_mode_pin_invalid), enter(setPin, "123", "123"));
        assertEquals("✕ " + activity.getString(R.string.teen_mode_pin_mismatch), enter(setPin, "1234", "4321"));
        assertTrue(setPin.isShowing());
        assertFalse(manager.isEnabled());
        enter(setPin, "1234", "1234");
        assertFalse(setPin.isShowing());
        assertTrue(manager.isEnabled());
        assertTrue(teenSwitch.isChecked());

        // While teen mode is on, the call returns true and shows a dialog, which is dismissed so
        // the next latest() returns the verify dialog.
        assertTrue(manager.blockIfEnabled(activity, "发动态"));
        AlertDialog blocked = latest();
        assertTrue(blocked.isShowing());
        blocked.dismiss();

        teenSwitch.performClick();
        AlertDialog verify = latest();
        assertNotSame(setPin, verify);
        // A wrong PIN clears the field and keeps teen mode on; only 1234 turns it off and unchecks
        // the switch, and the confirmation field is left empty both times.
        assertEquals("✕ " + activity.getString(R.string.teen_mode_pin_wrong), enter(verify, "0000", ""));
        assertEquals("", ((EditText) verify.findViewById(R.id.teenModePinEt)).getText().toString());
        assertTrue(manager.isEnabled());
        enter(verify, "1234", "");
        assertFalse(verify.isShowing());
        assertFalse(manager.isEnabled());
        assertFalse(teenSwitch.isChecked());
        assertFalse(manager.blockIfEnabled(activity, "发动态"));
    }
}
