/*
 * Names the length rules that input data validation can report.
 */
package com.garvarix.passwallet.utils.validator

enum class DataValidationError {
    INVALID_PRIMARY_VALUE_MIN_LENGTH,
    INVALID_PRIMARY_LABEL_MIN_LENGTH,
    INVALID_LOGO_VALUE_MIN_LENGTH,
    INVALID_LOGO_VALUE_MAX_LENGTH;
}
