/*
 * Checks the minimum lengths of a pass's logo, primary label and primary value.
 */
package app.validation

import com.garvarix.passwallet.utils.validator.DataValidationError

object PassValidator {

    /**
     * Failures are collected in the order logo, label, value, and an empty list means the pass is
     * valid. When `isLiveUpdating` is true, the logo check is skipped. For example, with "ab" as
     * the label, "abc" as the value and live updating on, the result contains only
     * INVALID_PRIMARY_LABEL_MIN_LENGTH.
     */
    fun validate(
        primaryValue: String,
        primaryLabel: String,
        logoValue: String,
        isLiveUpdating: Boolean,
    ): ArrayList<DataValidationError> {

        val dataValidationErrors = ArrayList<DataValidationError>()

        if (!Patterns2.minThreePattern.containsMatchIn(logoValue) && !isLiveUpdating) {
            dataValidationErrors.add(DataValidationError.INVALID_LOGO_VALUE_MIN_LENGTH)
        }
        if (!Patterns2.minThreePattern.containsMatchIn(primaryLabel)) {
            dataValidationErrors.add(DataValidationError.INVALID_PRIMARY_LABEL_MIN_LENGTH)
        }
        if (!Patterns2.minThreePattern.containsMatchIn(primaryValue)) {
            dataValidationErrors.add(DataValidationError.INVALID_PRIMARY_VALUE_MIN_LENGTH)
        }
        return dataValidationErrors
    }
}
