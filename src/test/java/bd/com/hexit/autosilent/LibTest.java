/*
 * Checks that Lib.getDate reads "hh:mm" plus am or pm text into a Date on 1 January 2000, and
 * returns null for text it cannot read.
 */
package bd.com.hexit.autosilent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    /**
     * Builds the expected value in local time, with month 0 as January, so on2000(13, 5) is 1:05
     * pm.
     */
    private static Date on2000(int hour, int minute) {
        return new GregorianCalendar(2000, 0, 1, hour, minute).getTime();
    }

    @Test
    public void parsesTimeOfDayOntoOneDayWithBothTwelveOClockHours() {
        assertEquals(on2000(13, 5), Lib.getDate("01:05pm"));
        assertEquals(on2000(0, 30), Lib.getDate("12:30am"));
        assertEquals(on2000(12, 30), Lib.getDate("12:30pm"));
        // As the pickers write noon and midnight, and the service the time without padding.
        assertEquals(on2000(12, 30), Lib.getDate("00:30pm"));
        assertEquals(on2000(0, 15), Lib.getDate("00:15am"));
        // Single-digit hour and minute fields and an upper-case marker are read as well.
        assertEquals(on2000(14, 5), Lib.getDate("2:5PM"));
    }

    @Test
    public void returnsNullOnBadText() {
        // Without an am or pm marker the result is null, not an exception.
        assertNull(Lib.getDate("12:00"));
        assertNull(Lib.getDate("null"));
        assertNull(Lib.getDate("noon"));
    }
}
