/*
 * Lets a user sign in with a strong biometric instead of typing a password. enroll encrypts the
 * password with a keystore AES-GCM key that needs biometric authentication for each use, and
 * authenticateForLogin decrypts it after a new prompt. Both go through authenticate, which wraps a
 * ready Cipher in a BiometricPrompt CryptoObject and hands the authorized cipher back through
 * CipherCallback; doFinal is called only after that. One credential is kept at a time: the
 * encrypted password and its IV, plus uid, username, zone and type in plain form, all in one
 * preferences file. clear wipes that file and deletes the key, and is called when enrollment fails
 * or a stored credential cannot be used.
 */
package com.chat.base.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.chat.base.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 管理设备生物识别登录。
 */
public final class BiometricLoginManager {

    /**
     * All keys below are fixed names, not per user, so enrolling again replaces the previous
     * credential.
     */
    private static final String PREFS = "lianyu_biometric_login";
    private static final String KEY_ALIAS = "lianyu_biometric_login_key";
    private static final String KEY_CIPHER_TEXT = "cipher_text";
    private static final String KEY_IV = "iv";
    private static final String KEY_UID = "uid";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ZONE = "zone";
    private static final String KEY_TYPE = "type";
    /**
     * Only strong biometrics are accepted and device PIN or pattern is not, which is why the
     * prompt must offer its own negative button.
     */
    private static final int AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG;

    /**
     * 保存在本机生物识别中加密的登录凭证。
     */
    public static final class Credential {
        /**
         * Only password is encrypted; the other fields are saved as plain preference values.
         */
        public final String uid;
        public final String username;
        public final String password;
        public final String zone;
        public final int type;

        public Credential(String uid, String username, String password, String zone, int type) {
            // Null fields become empty strings so later putString and getBytes calls get a value.
            // A null password is enrolled as an empty one, which login later rejects as invalid.
            this.uid = uid == null ? "" : uid;
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
            this.zone = zone == null ? "" : zone;
            this.type = type;
        }
    }

    /**
     * 接收生物识别登录结果。
     */
    public interface Callback {
        /**
         * 表示生物识别成功，并且已解密登录凭证。
         */
        void onSuccess(Credential credential);

        /**
         * 表示生物识别失败或不可用。
         */
        void onError(String message);
    }

    /**
     * Internal bridge from the prompt: it delivers either the cipher authorized by the biometric
     * or a message to show.
     */
    private interface CipherCallback {

        void onSuccess(Cipher cipher);

        void onError(String message);
    }

    private BiometricLoginManager() {
    }

    public static boolean isAvailable(Context context) {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or no enrolled biometric,
        // gives false.
        return BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) ==
                BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean hasCredential(Context context) {
        SharedPreferences preferences = prefs(context);
        // Username is not checked here; it is checked after decryption, where an empty one clears
        // the record.
        return !TextUtils.isEmpty(preferences.getString(KEY_CIPHER_TEXT, "")) &&
                !TextUtils.isEmpty(preferences.getString(KEY_IV, "")) &&
                !TextUtils.isEmpty(preferences.getString(KEY_UID, ""));
    }

    public static String getEnabledUid(Context context) {
        // Returns an empty string when nothing is enrolled, without checking that the ciphertext
        // is still present.
        return prefs(context).getString(KEY_UID, "");
    }

    public static void enroll(FragmentActivity activity, Credential credential, Callback callback) {
        try {
            // Old record and key are removed first, so createEncryptCipher generates a fresh key
            // under the same alias and an abandoned enrollment leaves nothing usable behind.
            clear(activity);
            Cipher cipher = createEncryptCipher();
            authenticate(activity, cipher,
                    activity.getString(R.string.biometric_enroll_title),
                    activity.getString(R.string.biometric_enroll_subtitle),
                    new CipherCallback() {
                        @Override
                        public void onSuccess(Cipher authenticatedCipher) {
                            try {
                                // doFinal succeeds only on the cipher authorized by the prompt,
                                // because the key requires authentication for every use; the IV
                                // was chosen when createEncryptCipher initialized it.
                                byte[] encrypted = authenticatedCipher.doFinal(
                                        credential.password.getBytes(StandardCharsets.UTF_8));
                                prefs(activity).edit()
                                        .putString(KEY_CIPHER_TEXT,
                                                Base64.encodeToString(encrypted, Base64.NO_WRAP))
                                        .putString(KEY_IV,
                                                Base64.encodeToString(authenticatedCipher.getIV(), Base64.NO_WRAP))
                                        .putString(KEY_UID, credential.uid)
                                        .putString(KEY_USERNAME, credential.username)
                                        .putString(KEY_ZONE, credential.zone)
                                        .putInt(KEY_TYPE, credential.type)
                                        .apply();
                                // This runs on the main thread, since the prompt delivers its
                                // results on the activity's main executor.
                                callback.onSuccess(credential);
                            } catch (Exception e) {
                                clear(activity);
                                callback.onError(activity.getString(R.string.biometric_save_failed));
                            }
                        }

                        @Override
                        public void onError(String message) {
                            // A cancelled or failed enrollment prompt also wipes the newly created
                            // key.
                            clear(activity);
                            callback.onError(message);
                        }
                    });
        } catch (Exception e) {
            // Reached when key generation or cipher setup fails before the prompt is shown.
            clear(activity);
            callback.onError(activity.getString(R.string.biometric_unavailable));
        }
    }

    public static void authenticateForLogin(FragmentActivity activity, Callback callback) {
        if (!hasCredential(activity)) {
            callback.onError(activity.getString(R.string.biometric_use_password));
            return;
        }
        try {
            SharedPreferences preferences = prefs(activity);
            byte[] iv = Base64.decode(preferences.getString(KEY_IV, ""), Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(preferences.getString(KEY_CIPHER_TEXT, ""), Base64.NO_WRAP);
            // The decrypt cipher is built before prompting; with a missing key, or a key
            // invalidated by a new biometric enrollment, this throws and the outer catch clears
            // the record.
            Cipher cipher = createDecryptCipher(iv);
            authenticate(activity, cipher,
                    activity.getString(R.string.biometric_login_title),
                    activity.getString(R.string.biometric_login_subtitle),
                    new CipherCallback() {
                        @Override
                        public void onSuccess(Cipher authenticatedCipher) {
                            try {
                                byte[] plainText = authenticatedCipher.doFinal(encrypted);
                                String password = new String(plainText, StandardCharsets.UTF_8);
                                Credential credential = new Credential(
                                        preferences.getString(KEY_UID, ""),
                                        preferences.getString(KEY_USERNAME, ""),
                                        password,
                                        preferences.getString(KEY_ZONE, ""),
                                        preferences.getInt(KEY_TYPE, 2));
                                // A record that decrypts but has no username or password cannot
                                // log in, so it is wiped rather than offered again.
                                if (TextUtils.isEmpty(credential.username) || TextUtils.isEmpty(credential.password)) {
                                    clear(activity);
                                    callback.onError(activity.getString(R.string.biometric_credential_invalid));
                                    return;
                                }
                                callback.onSuccess(credential);
                            } catch (Exception e) {
                                clear(activity);
                                callback.onError(activity.getString(R.string.biometric_credential_invalid));
                            }
                        }

                        @Override
                        public void onError(String message) {
                            // Unlike enroll, a cancelled or failed login prompt keeps the stored
                            // credential so the user can try again later.
                            callback.onError(message);
                        }
                    });
        } catch (Exception e) {
            clear(activity);
            // Any setup failure is reported with the biometric-changed message after wiping the
            // record and key.
            callback.onError(activity.getString(R.string.biometric_changed));
        }
    }

    public static void clear(Context context) {
        // Clears the whole preferences file, not just the credential keys; apply() writes in the
        // background.
        prefs(context).edit().clear().apply();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception ignore) {
            // 删除密钥失败时忽略。
        }
    }

    private static void authenticate(FragmentActivity activity, Cipher cipher,
                                     String title, String subtitle, CipherCallback callback) {
        // The main executor makes every callback below run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(activity);
        BiometricPrompt prompt = new BiometricPrompt(activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        String message = errString.toString();
                        // Cancel-type errors from the user, the button or the system are reported
                        // with a return-to-password message; other errors pass on the system text.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                                errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                                errorCode == BiometricPrompt.ERROR_CANCELED) {
                            message = activity.getString(R.string.biometric_returned_to_password);
                        }
                        callback.onError(message);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                        // The result must carry the cipher, because only that object is authorized
                        // to use the key.
                        if (crypto == null || crypto.getCipher() == null) {
                            callback.onError(activity.getString(R.string.biometric_unavailable));
                        } else {
                            callback.onSuccess(crypto.getCipher());
                        }
                    }
                });

        // BiometricPrompt requires negative button text when device credentials are not among the
        // allowed authenticators.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(activity.getString(R.string.biometric_use_password))
                .setAllowedAuthenticators(AUTHENTICATORS);
        // Wrapping the cipher in a CryptoObject binds this single authentication to the key
        // operation done with it.
        prompt.authenticate(builder.build(), new BiometricPrompt.CryptoObject(cipher));
    }

    private static Cipher createEncryptCipher() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        // On API 30 and up a timeout of 0 with strong biometric means authentication for every
        // use; older versions express the same with a duration of -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        keyGenerator.init(builder.build());
        SecretKey secretKey = keyGenerator.generateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Init runs before authentication and picks a random IV; the authentication is needed only
        // for doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher;
    }

    private static Cipher createDecryptCipher(byte[] iv) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        // A missing key throws so authenticateForLogin's catch clears the record instead of
        // showing a prompt that cannot decrypt.
        if (secretKey == null) {
            throw new IllegalStateException("missing key");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length and IV must match what enroll used, or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static SharedPreferences prefs(Context context) {
        // The context is used directly; callers pass the activity.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
