/*
 * Checks that ZhiwangPreference.isEnabled needs all of the following at once: a manual choice
 * recorded for the signed-in uid, that user's zhiwang_pro_on setting equal to 1, and a non-empty
 * token in the shared WKConfig singleton.
 */
package com.chat.base.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.chat.base.entity.UserInfoEntity;
import com.elvirex.im.local.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Zhiwang opt-in holds only for the signed-in account, its own choice and its server setting. */
@RunWith(AppTestRunner.class)
public class ZhiwangPreferenceTest {

    /**
     * Builds a user whose only set fields are the uid and the zhiwang_pro_on server setting.
     */
    private static UserInfoEntity user(String uid, int proOn) {
        UserInfoEntity user = new UserInfoEntity();
        user.uid = uid;
        user.setting = new UserInfoEntity.Setting();
        user.setting.zhiwang_pro_on = proOn;
        return user;
    }

    @Test
    public void optInIsBoundToTheSignedInAccount() {
        WKConfig.getInstance().setUid("z1");
        WKConfig.getInstance().setToken("zt1");
        assertFalse(ZhiwangPreference.isEnabled(user("z1", 1)));
        // A choice recorded for another uid, z2, does not enable z1.
        ZhiwangPreference.recordManualChoice("z2", true);
        assertFalse(ZhiwangPreference.isEnabled(user("z1", 1)));
        ZhiwangPreference.recordManualChoice("z1", true);
        assertTrue(ZhiwangPreference.isEnabled(user("z1", 1)));
        assertFalse(ZhiwangPreference.isEnabled(user("z1", 0)));
        assertFalse(ZhiwangPreference.isEnabled(user("z2", 1)));
        // Clearing the token turns the preference off although the uid and the choice are
        // unchanged.
        WKConfig.getInstance().setToken("");
        assertFalse(ZhiwangPreference.isEnabled(user("z1", 1)));
    }
}
