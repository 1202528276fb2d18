/*
 * Calls PassValidator.validate with three texts and a flag, and compares the error list in its
 * order: logo, label, value. With the flag true, an empty third text raises no error.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvarix.passwallet.utils.validator.DataValidationError;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pass constructor's rules: label, value and logo text need three characters each. */
public class PassValidatorTest {

    @Test
    public void shortFieldsAreEachReported() {
        // Each text is shorter than three characters, so all three errors are returned.
        List<DataValidationError> errors = PassValidator.INSTANCE.validate("12", "ab", "x", false);
        assertEquals(Arrays.asList(DataValidationError.INVALID_LOGO_VALUE_MIN_LENGTH,
                DataValidationError.INVALID_PRIMARY_LABEL_MIN_LENGTH,
                DataValidationError.INVALID_PRIMARY_VALUE_MIN_LENGTH), errors);
        assertTrue(PassValidator.INSTANCE.validate("Gate 12", "Gate", "Airline", false).isEmpty());
    }

    @Test
    public void liveUpdatingPassNeedsNoLogoText() {
        assertTrue(PassValidator.INSTANCE.validate("Gate 12", "Gate", "", true).isEmpty());
    }
}
