/*
 * Checks two InvoiceUtils helpers: date display under chosen format positions, and due dates from
 * a term position.
 */
package droid.apps.invoice.invoicemaker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvoiceUtilsTest {

    @Test
    public void formatDateFollowsTheChosenFormat() {
        Context context = RuntimeEnvironment.getApplication();
        // Format positions 0, 2 and 10 give month name first, day first with slashes, and year
        // first with dots.
        assertEquals("Dec 31, 2013", InvoiceUtils.formatDate(context, "20131231", 0));
        assertEquals("31/12/2013", InvoiceUtils.formatDate(context, "20131231", 2));
        assertEquals("2013.12.31", InvoiceUtils.formatDate(context, "20131231", 10));
    }

    @Test
    public void termDaysCrossTheMonthEnd() {
        // The second argument is a term position rather than a day count: from Jan 31, 9 adds 14
        // days, 16 adds 180 and 17 adds 365, which ends on Jan 30 because 2024 has 366 days.
        assertEquals("20240214", InvoiceUtils.addTermDays("20240131", 9));
        assertEquals("20240729", InvoiceUtils.addTermDays("20240131", 16));
        assertEquals("20250130", InvoiceUtils.addTermDays("20240131", 17));
    }
}
