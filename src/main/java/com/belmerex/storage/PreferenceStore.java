/*
 * Keeps string lists in their own SharedPreferences file, with one entry per index plus a count.
 */
package com.belmerex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * 本地保存的设置，如最近选择过的城市
 */
public class PreferenceStore {
    // 不放在pz_sp里：Splash在未登录时会清空pz_sp
    private static final String PREFS_NAME = "preference_store";
    // 列表的条数保存在这个键下，CityList用getInt("citySize", 0)读回
    private static final String SIZE_KEY = "citySize";

    private SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call makes a new object, but all of them read and write the same file.
     */
    public static PreferenceStore getInstance(Context context) {
        return new PreferenceStore(context);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * 读出保存在key0..key(size-1)下的列表
     */
    public ArrayList<String> getStringList(String key, int size) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            // An index that was never stored reads back as the empty string.
            list.add(preferences.getString(key + i, ""));
        }
        return list;
    }

    /**
     * 把列表逐条存在key0、key1……下，条数存在citySize下
     */
    public void putStringList(String key, ArrayList<String> list) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < list.size(); i++) {
            editor.putString(key + i, list.get(i));
        }
        // The count always goes under citySize, whatever the key is. Storing ["A","B"] under
        // "city" writes city0, city1 and citySize = 2, all in one commit.
        editor.putInt(SIZE_KEY, list.size());
        editor.commit();
    }
}
