/*
 * Formats a date as year-month-day in US locale, or returns the text "null".
 */
package com.garvarix.passwallet.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    fun format(date: Date?): String =
        if (date == null) "null" else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
}
