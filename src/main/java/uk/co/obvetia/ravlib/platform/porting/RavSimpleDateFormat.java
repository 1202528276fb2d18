/*
 * SimpleDateFormat whose locale is the result of LocaleHelper.localeForId for a numeric id, cast
 * to Locale.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.text.SimpleDateFormat;
import java.util.Locale;

import locale.LocaleHelper;

public class RavSimpleDateFormat extends SimpleDateFormat {

    public RavSimpleDateFormat(String pattern, int localeId) {
        super(pattern, (Locale) LocaleHelper.localeForId(localeId));
    }
}
