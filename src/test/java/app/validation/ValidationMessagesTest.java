package app.validation;

import static org.junit.Assert.assertEquals;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The constructor's error texts come from the app's own resources, as the host loads them. */
@RunWith(RobolectricTestRunner.class)
public class ValidationMessagesTest {

    @Test
    public void readsTheErrorTextsFromTheAppResources() {
        // The application Robolectric builds carries the app's resources.
        ValidationMessages messages = new ValidationMessages(RuntimeEnvironment.getApplication());
        // The minimum length is a parameter placed into the text, 3 and 5 here.
        assertEquals("The label must be at least 3 characters long", messages.getPrimaryLabelMinLengthError(3));
        assertEquals("The logo text must be at least 5 characters long", messages.getLogoValueMinLengthError(5));
    }
}
