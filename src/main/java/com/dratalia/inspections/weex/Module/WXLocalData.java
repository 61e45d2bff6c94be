/*
 * Stores three string values (a session token, a user id and a phone number) for Weex script code
 * in one private SharedPreferences file, with a setter and a callback getter for each. Every
 * method looks up the preferences again from the instance's context before using them, so the
 * field only holds the latest lookup. Setters write with apply(), and getters fall back to a
 * default when the key is absent.
 */
package com.dratalia.inspections.weex.Module;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class WXLocalData extends WXModule {
    private final String SHARE_PREFERENCES = "SHARE_PREFERENCES";
    public final String LC_SESSIONTOKEN = "lcSession";
    public static final String LC_USRID = "lc_user_objectId";
    public static final String USER_PHONE_NUM = "user_phone_num";
    /**
     * Overwritten at the start of every method and never read before that, so no method depends on
     * an earlier call having set it.
     */
    private SharedPreferences sharedPreferences;

    @JSMethod
    public void getLCSessionToken(JSCallback callback) {
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        // A null callback still costs the preferences lookup, but nothing is reported.
        if (callback != null)
            callback.invoke(sharedPreferences.getString(LC_SESSIONTOKEN, ""));
    }

    @JSMethod
    public void setLCSessionToken(String param) {
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        // apply() updates the in-memory values at once and writes to disk later, so a getter
        // called right afterwards already sees the new token.
        sharedPreferences.edit().putString(LC_SESSIONTOKEN, param).apply();
    }

    @JSMethod
    public void setLcUserId(String id){
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(LC_USRID, id).apply();
    }


    @JSMethod
    public void getLcUserId(JSCallback callback){
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        if (callback != null)
            callback.invoke(sharedPreferences.getString(LC_USRID, ""));
    }


    @JSMethod
    public void setUserPhoneNum(String num){
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(USER_PHONE_NUM, num).apply();
    }


    @JSMethod
    public void getUserPhone(JSCallback callback){
        sharedPreferences = mWXSDKInstance.getContext().getSharedPreferences(SHARE_PREFERENCES, Context.MODE_PRIVATE);
        // Unlike the other getters, an absent phone number yields a fixed non-empty default rather
        // than an empty string.
        if (callback != null)
            callback.invoke(sharedPreferences.getString(USER_PHONE_NUM, "10000000000"));
    }

}
