/*
 * Reads the time-zone auto setting and the default locale's country.
 */
package com.common.android.utils;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

public class ZoneUtil {

    /**
     * Whether the device takes its time zone from the carrier network.
     */
    public static boolean isAutoTimeZone(Context context) {
        try {
            // 1 means the setting is on. A device without the setting reads as off.
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    /**
     * Upper-case country code of the default locale, e.g. "CN"; "" when the locale has none.
     */
    public static String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        // Locale.ROOT keeps upper-casing free of locale-specific rules such as Turkish dotted i.
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }
}
