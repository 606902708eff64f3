/*
 * Converts between the device locale and a set of numeric string language codes ("1" to "23"), and
 * applies a saved language choice to the app. getDeviceLanguageCode reads the current
 * configuration locale and picks a code by matching its string form. getLanguage turns a code back
 * into a Locale. changeLanguage reads the saved "language_code" preference and passes it to
 * AppUtils.changeAppLanguage. The constants are the shared vocabulary for these paths.
 */
package com.Util;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;

import java.util.Locale;

public class LangUtil {

    // args的语系代码
    public static final String ARGS_LANG_ZH_CN = "1";
    public static final String ARGS_LANG_ZH_TW = "2";
    public static final String ARGS_LANG_JA_JP = "3";
    public static final String ARGS_LANG_KO_KR = "4";
    public static final String ARGS_LANG_EN_US = "5";
    public static final String ARGS_LANG_FR_LU = "6";
    public static final String ARGS_LANG_DE_DE = "7";
    public static final String ARGS_LANG_IT_IT = "8";
    public static final String ARGS_LANG_NL_NL = "9";
    public static final String ARGS_LANG_PT_PT = "10";
    public static final String ARGS_LANG_ES_ES = "11";
    public static final String ARGS_LANG_SV_SE = "12";
    public static final String ARGS_LANG_CS_CZ = "13";
    public static final String ARGS_LANG_DA_DK = "14";
    public static final String ARGS_LANG_PL_PL = "15";
    public static final String ARGS_LANG_RU_RU = "16";
    public static final String ARGS_LANG_TR_TR = "17";
    public static final String ARGS_LANG_HE_IL = "18";
    public static final String ARGS_LANG_TH_TH = "19";
    public static final String ARGS_LANG_HU_HU = "20";
    public static final String ARGS_LANG_RO_RO = "21";
    public static final String ARGS_LANG_AR_AR = "22";
    public static final String ARGS_LANG_FA_FA = "23";

    private static final String tag = "LangUtil";

    // 内部使用的语言代码（与 args 语系代码相同）
    private static final String ZH_CN = ARGS_LANG_ZH_CN;
    private static final String ZH_TW = ARGS_LANG_ZH_TW;
    private static final String JA_JP = ARGS_LANG_JA_JP;
    private static final String KO_KR = ARGS_LANG_KO_KR;
    private static final String EN_US = ARGS_LANG_EN_US;
    private static final String FR_LU = ARGS_LANG_FR_LU;
    private static final String DE_DE = ARGS_LANG_DE_DE;
    private static final String IT_IT = ARGS_LANG_IT_IT;
    private static final String NL_NL = ARGS_LANG_NL_NL;
    private static final String PT_PT = ARGS_LANG_PT_PT;
    private static final String ES_ES = ARGS_LANG_ES_ES;
    private static final String SV_SE = ARGS_LANG_SV_SE;
    private static final String CS_CZ = ARGS_LANG_CS_CZ;
    private static final String DA_DK = ARGS_LANG_DA_DK;
    private static final String PL_PL = ARGS_LANG_PL_PL;
    private static final String RU_RU = ARGS_LANG_RU_RU;
    private static final String TR_TR = ARGS_LANG_TR_TR;
    private static final String HE_IL = ARGS_LANG_HE_IL;
    private static final String TH_TH = ARGS_LANG_TH_TH;
    private static final String HU_HU = ARGS_LANG_HU_HU;
    private static final String RO_RO = ARGS_LANG_RO_RO;
    private static final String AR = ARGS_LANG_AR_AR;

    /**
     * 根据统一的语言代码返回对应的 Locale
     */
    public static Locale getLanguage(String languageCode) {
        // A String switch compares with equals, so a null code throws NullPointerException. Any
        // unmatched code, such as "0" or "-1", falls to the device default locale and logs an
        // error.
        Locale locale;
        switch (languageCode) {
            case JA_JP:
                locale = Locale.JAPAN;
                break;
            case KO_KR:
                // Locale.KOREAN carries only the language, unlike Locale.JAPAN, which also carries
                // the country JP.
                locale = Locale.KOREAN;
                break;
            case FR_LU:
                locale = new Locale("fr", "LU");
                break;
            case DE_DE:
                locale = Locale.GERMANY;
                break;
            case IT_IT:
                locale = new Locale("it", "IT");
                break;
            case NL_NL:
                locale = new Locale("nl", "NL");
                break;
            case PT_PT:
                locale = new Locale("pt", "PT");
                break;
            case ES_ES:
                locale = new Locale("es", "ES");
                break;
            case SV_SE:
                locale = new Locale("sv", "SE");
                break;
            case CS_CZ:
                locale = new Locale("cs", "CZ");
                break;
            case DA_DK:
                locale = new Locale("da", "DK");
                break;
            case PL_PL:
                locale = new Locale("pl", "PL");
                break;
            case RU_RU:
                locale = new Locale("ru", "RU");
                break;
            case TR_TR:
                locale = new Locale("tr", "TR");
                break;
            case HE_IL:
                locale = new Locale("he", "IL");
                break;
            case TH_TH:
                locale = new Locale("th", "TH");
                break;
            case HU_HU:
                locale = new Locale("hu", "HU");
                break;
            case RO_RO:
                locale = new Locale("ro", "RO");
                break;
            case AR:
                locale = new Locale("ar", "AR");
                break;
            // The literal "23" equals ARGS_LANG_FA_FA; this locale has a language but no country.
            case "23":
                locale = new Locale("fa", "");
                break;
            case ZH_CN:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case ZH_TW:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case EN_US:
                locale = Locale.US;
                break;
            default:
                // Before API 24 the JVM default locale is used; from API 24 on, the first entry of
                // the system LocaleList is used.
                locale = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                        Locale.getDefault() :
                        LocaleList.getDefault().get(0);
                Dbug.e(tag, "Unknown language code" + languageCode);
                break;
        }
        return locale;
    }

    /**
     * 根据手机当前语言环境返回统一的语言代码
     */
    public static String getDeviceLanguageCode(Context context) {
        // Reads the first configured locale: the configuration's LocaleList on API 24 and later,
        // its single locale field before that. It tests the locale's string form in a fixed order
        // and keeps "5" (English US) when nothing matches.
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        // toString gives forms such as "fr_FR", or "zh_CN_#Hans" when a script is set; the prefix
        // tests below rely on the underscore after the language.
        String language = locale.toString();
        String code = ARGS_LANG_EN_US;

        // An empty string, as for the root locale, returns English without logging.
        if (TextUtils.isEmpty(language)) {
            return code;
        }

        // Chinese is tested first: by exact tag, by display country name, or by script suffix. For
        // example, "zh_SG_#Hans" gives "1" and "zh_HK_#Hant" gives "2". getDisplayCountry() is
        // rendered in the default locale, so the name checks only match when that locale names the
        // country in Chinese.
        if (language.equals("zh_CN") || locale.getDisplayCountry().equals("中国") || language.contains("#Hans")) {
            code = ARGS_LANG_ZH_CN;
        } else if (language.equals("zh_TW") || locale.getDisplayCountry().equals("中國") || language.contains("#Hant")) {
            code = ARGS_LANG_ZH_TW;
        } else if (language.startsWith("ja_")) {
            code = ARGS_LANG_JA_JP;
        } else if (language.startsWith("ko_")) {
            code = ARGS_LANG_KO_KR;
        } else if (language.startsWith("fr_")) {
            code = ARGS_LANG_FR_LU;
        } else if (language.startsWith("de_")) {
            code = ARGS_LANG_DE_DE;
        } else if (language.startsWith("it_")) {
            code = ARGS_LANG_IT_IT;
        } else if (language.startsWith("nl_")) {
            code = ARGS_LANG_NL_NL;
        } else if (language.startsWith("pt_")) {
            code = ARGS_LANG_PT_PT;
        } else if (language.startsWith("es_")) {
            // Returns at once, so Spanish is the only match that skips the log line below.
            return ARGS_LANG_ES_ES;
        } else if (language.startsWith("sv_")) {
            code = ARGS_LANG_SV_SE;
        } else if (language.startsWith("cs_")) {
            code = ARGS_LANG_CS_CZ;
        } else if (language.startsWith("da_")) {
            code = ARGS_LANG_DA_DK;
        } else if (language.startsWith("pl_")) {
            code = ARGS_LANG_PL_PL;
        } else if (language.startsWith("ru_")) {
            code = ARGS_LANG_RU_RU;
        } else if (language.startsWith("tr_")) {
            code = ARGS_LANG_TR_TR;
        } else if (language.startsWith("he_") || language.startsWith("iw_")) {
            code = ARGS_LANG_HE_IL;
        } else if (language.startsWith("th_")) {
            code = ARGS_LANG_TH_TH;
        } else if (language.startsWith("hu_")) {
            code = ARGS_LANG_HU_HU;
        } else if (language.startsWith("ro_")) {
            code = ARGS_LANG_RO_RO;
        } else if (language.startsWith("ar_")) {
            code = ARGS_LANG_AR_AR;
        } else if (language.startsWith("fa_")) {
            code = ARGS_LANG_FA_FA;
        }

        Dbug.i(tag, "language=" + language + ", getCode " + code);
        return code;
    }

    /**
     * 切换语言
     */
    public static void changeLanguage(Context context) {
        // "-1" is the default when no code has been saved, and in that case nothing changes.
        // Otherwise the code is applied to both the given context and the application context,
        // because each holds its own resource configuration.
        String language = PreferencesHelper.getSharedPreferences(context.getApplicationContext()).getString("language_code", "-1");
        if (!"-1".equals(language)) {
            AppUtils.changeAppLanguage(context, language);
            AppUtils.changeAppLanguage(context.getApplicationContext(), language);
        }
    }
}
