/*
 * Builds an AuthInfoBean with type 2 and the phone number saved under "user_phone_num" in the
 * private "SHARE_PREFERENCES" file, or a fixed default number when none is saved.
 */
package com.dratalia.inspections.factory;

import android.content.Context;

import com.dratalia.inspections.Utils.updater.SpUtils;
import com.dratalia.inspections.ui.entity.AuthInfoBean;

public class AuthInfoFactory {
    public static AuthInfoBean create(Context context) {
        return new AuthInfoBean(2, context.getSharedPreferences("SHARE_PREFERENCES", Context.MODE_PRIVATE).getString("user_phone_num", "13000000000"));
    }
}
