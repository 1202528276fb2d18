/*
 * Maps between numeric IDs and java.util.Locale values and reports the JVM default language.
 */
package locale;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns only the language part of the default locale, such as "en" for en_GB, not its
     * country.
     */
    public static String currentLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * IDs 0 to 11 give locales with a country, IDs 0x1000 (4096) to 4104 give language-only
     * locales, and any other ID falls back to Locale.US. The return type is Object, so callers
     * must cast. In the JDK, CHINA, PRC and SIMPLIFIED_CHINESE are the same zh_CN locale, so IDs
     * 2, 6 and 4104 give equal results.
     */
    public static Object localeForId(int id) {
        switch (id) {
            case 0: {
                return Locale.CANADA;
            }
            case 1: {
                return Locale.CANADA_FRENCH;
            }
            case 2: {
                return Locale.CHINA;
            }
            case 3: {
                return Locale.UK;
            }
            case 4: {
                return Locale.TAIWAN;
            }
            case 5: {
                return Locale.FRANCE;
            }
            case 6: {
                return Locale.PRC;
            }
            case 7: {
                return Locale.KOREA;
            }
            case 8: {
                return Locale.GERMANY;
            }
            case 9: {
                return Locale.JAPAN;
            }
            case 10: {
                return Locale.ITALY;
            }
            case 11: {
                return Locale.US;
            }
            case 0x1000: {
                return Locale.JAPANESE;
            }
            case 4097: {
                return Locale.GERMAN;
            }
            case 4098: {
                return Locale.KOREAN;
            }
            case 4099: {
                return Locale.FRENCH;
            }
            case 4100: {
                return Locale.ITALIAN;
            }
            case 4101: {
                return Locale.ENGLISH;
            }
            case 4102: {
                return Locale.CHINESE;
            }
            case 4103: {
                return Locale.TRADITIONAL_CHINESE;
            }
            case 4104: {
                return Locale.SIMPLIFIED_CHINESE;
            }
        }
        return Locale.US;
    }
}
