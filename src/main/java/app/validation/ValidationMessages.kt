package app.validation

import android.content.Context
import com.garvarix.passwallet.R

/**
 * Builds localized minimum-length error messages. The `min` argument is passed to the string
 * resource as its format argument, and it defaults to 3 to match `Patterns2.minThreePattern`.
 */
class ValidationMessages(private val context: Context) {


    fun getPrimaryLabelMinLengthError(min: Int = 3) = context.getString(R.string.error_constructor_primary_label_min_length, min)

    fun getPrimaryValueMinLengthError(min: Int = 3) = context.getString(R.string.error_constructor_primary_value_min_length, min)

    fun getLogoValueMinLengthError(min: Int = 3) = context.getString(R.string.error_constructor_logo_value_min_length, min)
}
