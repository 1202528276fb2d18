/*
 * A sealed validation error. Its InputData case carries the failed rules and a comma-separated
 * message of their names.
 */
package com.garvarix.passwallet.utils.validator

import android.text.TextUtils

sealed class ValidationException(error: String): Throwable(error) {
    class InputData(
        val errors: List<DataValidationError>,
        message: String = "Input data validation error: ${TextUtils.join(", ", errors.map { it.name })}"
    ): ValidationException(message)
}
