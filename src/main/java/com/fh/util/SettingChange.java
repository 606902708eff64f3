/*
 * Detects whether the device's system locale is Chinese and switches the displayed language by
 * index. setLanguage maps an index to a Locale and calls shiftLanguage, which sets that locale on
 * the base context's resource configuration, on the system resources and as the JVM default, so
 * strings loaded afterwards resolve in the new language. All work goes through a ContextWrapper
 * around the Context passed to the constructor.
 */
package com.fh.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class SettingChange {
    private Locale english = new Locale("en");
    private Locale chinese = new Locale("zh");
    private Locale German = new Locale("de");
    private Locale French = new Locale("fr");
    ContextWrapper contextWrapper;

    public SettingChange(Context newBase) {
        contextWrapper = new ContextWrapper(newBase);
    }

    public void updateConfiguration(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }

    /**
     * Returns true when the first system locale's "language-country" string contains "CN" or "zh",
     * so "zh-TW" and "en-CN" both count; the locale list is read from Android N on, the single
     * locale field before that.
     */
    public boolean getCountry() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        String country = locale.getLanguage() + "-" + locale.getCountry();
        if (country.contains("CN") || country.contains("zh")) {
            //当前系统为中国区域或中文
            return true;
        } else {
            return false;
        }
    }

    /**
     * Index map: 0 Chinese, 1 English, 2 France (French language, country FR), 3 Japan, 4 Italian,
     * 5 Russian with country RU; wait, in full: 0 Chinese, 1 English, 2 German, 3 France, 4 Japan,
     * 5 Italian, 6 Russia; any other value changes nothing.
     */
    public void setLanguage(int i) {
        Locale locale;
        locale = contextWrapper.getResources().getConfiguration().locale;
        if (i == 0) {
            // For Chinese only, nothing is done when the current app locale already has language
            // "zh", so repeated calls do not re-apply it.
            if (locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.getLanguage().equals("zh")) return;
            else shiftLanguage(Locale.CHINESE);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 1) {
            shiftLanguage(Locale.ENGLISH);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 2) {
            shiftLanguage(Locale.GERMAN);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 3) {
            shiftLanguage(Locale.FRANCE);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 4) {
            shiftLanguage(Locale.JAPAN);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 5) {
            shiftLanguage(Locale.ITALIAN);
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        } else if (i == 6) {
            shiftLanguage(new Locale("ru", "RU"));
            String country = contextWrapper.getResources().getConfiguration().locale.getLanguage();
        }
    }


    /**
     * The locale is set on the app configuration and pushed with updateConfiguration before the
     * system resources are updated, and Locale.setDefault comes last so later locale-dependent
     * formatting follows as well.
     */
    public void shiftLanguage(Locale locale) {
        Configuration config = contextWrapper.getBaseContext().getResources().getConfiguration();
        Configuration sysConfig = Resources.getSystem().getConfiguration();
        updateConfiguration(config, locale);
        contextWrapper.getBaseContext().getResources().updateConfiguration(config, contextWrapper.getBaseContext().getResources().getDisplayMetrics());
        updateConfiguration(sysConfig, locale);
        Resources.getSystem().updateConfiguration(config, contextWrapper.getBaseContext().getResources().getDisplayMetrics());
        Locale.setDefault(locale);
    }
}
