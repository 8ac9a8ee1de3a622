/*
 * Reads and writes single setting values through the SyncObject base, finding each setting by its
 * name, which serves as its oid.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

/**
 * A named app-wide setting (table app_settings of the app database); the name is also the oid.
 */
public class AppSetting extends SyncObject {

    public AppSetting() {
        super("app_settings", DBContextType.APP);
    }

    public static AppSetting settingForName(String name) {
        return findFirstByOid(AppSetting.class, name);
    }

    public static String settingValueForName(String name) {
        AppSetting setting = settingForName(name);
        // Returns null both when the setting is missing and when its stored value is null.
        return setting == null ? null : setting.getAttributeValue();
    }

    public static void saveSetting(String name, String value) {
        AppSetting setting = settingForName(name);
        // A new row gets the name as both oid and name before the value is set; an existing row
        // only has its value replaced, and either one is then saved.
        if (setting == null) {
            setting = new AppSetting();
            setting.put("oid", name);
            setting.put("name", name);
        }
        setting.setAttributeValue(value);
        setting.save();
    }

    public String getAttributeValue() {
        return getString("value");
    }

    public void setAttributeValue(String value) {
        put("value", value);
    }
}
