package com.Util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context the language the user chose in settings (language_code, saved by
 * AppUtils.changeAppLanguageOnId); "-1" (not chosen) keeps the system language.
 */
public class MultiLanguageService {

    public static Context getContextLocale(Context context) {
        String code = PreferencesHelper.getSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context).getString("language_code", "-1");
        if ("-1".equals(code)) {
            return context;
        }
        Locale locale = LangUtil.getLanguage(code);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
