/*
 * Holds the QQ session (access token, uid, openId, unionId, expiry) in memory and mirrors it to a
 * private SharedPreferences file named by the app id plus "simplify". The constructor loads
 * whatever was saved, and parseAuthBundle overwrites the fields from an authorization response.
 * Nothing reaches disk until saveToPreferences is called, and clearSession wipes the file. The
 * expiry is a static field, so all instances share it.
 */
package com.umeng.qq.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * 用來訪問QQ 開放API時存儲用戶 信息（ AccessToken，uid， openId 等）
 */
public class QQToken {

    /**
     * Absolute expiry in epoch milliseconds, where 0 means no session; since it is static, each
     * constructor or parse overwrites it for every instance.
     */
    private static long expiresAt = 0;
    private static final String EXPIRES_IN_KEY = "expires_in";

    private String accessToken = null;
    private String uid = null;
    private String unionId = null;
    private String openId = null;

    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String UID_KEY = "uid";
    private static final String OPENID_KEY = "openid";
    private static final String UNIONID_KEY = "unionid";


    private SharedPreferences preferences = null;

    public QQToken(Context context, String appId) {
        preferences = context.getSharedPreferences(appId + "simplify", Context.MODE_PRIVATE);
        accessToken = preferences.getString(ACCESS_TOKEN_KEY, null);
        uid = preferences.getString(UID_KEY, null);
        expiresAt = preferences.getLong(EXPIRES_IN_KEY, 0);
        openId = preferences.getString(OPENID_KEY, null);
        unionId = preferences.getString(UNIONID_KEY, null);
    }


    // 解析授权后各平台返回的 Bundle 并构造 用户 TOKEN
    public QQToken parseAuthBundle(Bundle response) {
        accessToken = response.getString(ACCESS_TOKEN_KEY);
        // expires_in arrives as seconds in a string: "7776000" gives now plus 7,776,000,000 ms. A
        // missing or non-numeric value throws NumberFormatException, and the fields after this
        // line keep their old values.
        expiresAt = Long.valueOf(response.getString(EXPIRES_IN_KEY)) * 1000 + System.currentTimeMillis();

        openId = response.getString(OPENID_KEY);
        // uid is filled from the openid entry, so after a parse both hold the same value.
        uid = response.getString(OPENID_KEY);
        unionId = response.getString(UNIONID_KEY);
        
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
    
    public String getUnionId() {
        return unionId;
    }
    
    public void setUnionId(String unionId) {
    	this.unionId = unionId;
    }
    
    public String getUid() {
        return uid;
    }

    public void setOpenId( String openId) {
        this.openId = openId;
    }
    
    public boolean isSessionValid() {
        // A session counts only with a token and an expiry strictly in the future; the default 0
        // is always expired.
        boolean expired = (expiresAt - System.currentTimeMillis()) <= 0;
        return (accessToken != null && !expired);
    }

    // 获取过期时间
    public long getExpiresAt() {
        return expiresAt;
    }


    // 保存授权信息到 SharePreference
    public void saveToPreferences() {
        preferences.edit()
                .putString(ACCESS_TOKEN_KEY, accessToken)
                .putLong(EXPIRES_IN_KEY, expiresAt)
                .putString(UID_KEY, uid)
        		.putString(OPENID_KEY, openId)
        		.putString(UNIONID_KEY, unionId)
                .commit();
    }

    public void clearSession() {
        preferences.edit().clear().commit();
        accessToken = null;
        expiresAt = 0;
        uid = null;
    }



}
