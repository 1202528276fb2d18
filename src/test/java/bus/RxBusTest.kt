/*
 * A String listener receives only the String post; the Int 15 is filtered out by type.
 */
package bus

import org.junit.Assert.assertEquals
import org.junit.Test

class RxBusTest {

    @Test
    fun listenDeliversOnlyEventsOfItsType() {
        val received = RxBus.listen<String>().test()

        RxBus.post(15)
        RxBus.post("SEAT_MAP__LOADED")

        received.assertValue("SEAT_MAP__LOADED")
        assertEquals(1, received.valueCount())
        received.dispose()
    }
}
