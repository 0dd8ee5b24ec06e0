package com.chat.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.LoginMenu;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.security.AccountSessionManager;
import com.chat.login.service.LoginModel;
import com.chat.login.ui.DeviceAuthCodeDisplayActivity;
import com.chat.login.ui.WKLoginActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorvevan.wukongim.WKIM;

/**
 * The login module's wiring, run once at start by the app: QR images (create_qrcode), the device
 * code shown on a signed-in device when a new one asks (IM command device_auth_code), and adding
 * or switching accounts (add_account_login, change_account_session).
 */
public class WKLoginApplication {
    private static final int QR_SIZE = 480;

    private static final class Holder {
        private static final WKLoginApplication INSTANCE = new WKLoginApplication();
    }

    public static WKLoginApplication getInstance() {
        return Holder.INSTANCE;
    }

    private WKLoginApplication() {
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        EndpointManager.getInstance().setMethod("create_qrcode", object -> object instanceof String ? createQrCode((String) object) : null);
        WKIM.getInstance().getCMDManager().addCmdListener("device_auth_code", cmd -> {
            // The asking device itself may get the command at its next connection: it is not shown there.
            if (!"device_auth_code".equals(cmd.cmdKey)
                    || LoginModel.getDeviceId().equals(cmd.paramJsonObject.optString("device_id"))) return;
            Intent intent = new Intent(app, DeviceAuthCodeDisplayActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("code", cmd.paramJsonObject.optString("code"))
                    .putExtra("device_name", cmd.paramJsonObject.optString("device_name"))
                    .putExtra("device_model", cmd.paramJsonObject.optString("device_model"))
                    .putExtra("expires_at", cmd.paramJsonObject.optLong("expires_at"));
            app.startActivity(intent);
        });
        EndpointManager.getInstance().setMethod("add_account_login", object -> {
            addAccount(app, object instanceof AccountRecordItem ? (AccountRecordItem) object : null);
            return null;
        });
        EndpointManager.getInstance().setMethod("change_account_session", object -> {
            if (!(object instanceof AccountRecordItem)) return null;
            AccountRecordItem record = (AccountRecordItem) object;
            AccountSessionManager.saveCurrent(app);
            if (AccountSessionManager.restore(app, record.uid)) {
                // The restored account's IM link starts as a sign-in starts it; the app starts again from its
                // launcher, under the restored session.
                Object imConnect = EndpointManager.getInstance().invoke("im_connect", null);
                if (imConnect instanceof LoginMenu) ((LoginMenu) imConnect).iMenuClick.onClick();
                Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                if (intent != null) {
                    app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
            } else {
                addAccount(app, record);
            }
            return null;
        });
    }

    /** Keeps the current session for a later switch back, then signs another account in. */
    private static void addAccount(Context app, AccountRecordItem record) {
        AccountSessionManager.saveCurrent(app);
        Intent intent = new Intent(app, WKLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (record != null && !TextUtils.isEmpty(record.username)) intent.putExtra("username", record.username);
        app.startActivity(intent);
    }

    private static Bitmap createQrCode(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
            int[] pixels = new int[QR_SIZE * QR_SIZE];
            for (int y = 0; y < QR_SIZE; y++) {
                for (int x = 0; x < QR_SIZE; x++) {
                    pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
