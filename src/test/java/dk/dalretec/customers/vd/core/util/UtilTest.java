/*
 * Checks two Danish date texts from Util. A time 30 seconds ago reads "30 sekunder siden". The
 * same time of day one calendar day back reads "i går kl. " followed by its HH.mm time, with the
 * time written only once.
 */
package dk.dalretec.customers.vd.core.util;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import dk.dalretec.customers.vd.trafikinfo.AppTest;

import static org.junit.Assert.assertEquals;

/** The age and date texts that the lists and detail screens show. */
public class UtilTest extends AppTest {

	@Test
	public void ageUnderAMinuteIsInSecondsAndYesterdayCarriesItsTimeOnce() {
		Date now = new Date();
		assertEquals("30 sekunder siden", Util.getUpdateText(new Date(now.getTime() - 30 * 1000), null));

		// Subtracting a day keeps the current time of day, so the expected time matches the date
		// passed in.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -1);
		Date yesterday = day.getTime();
		assertEquals("i går kl. " + new SimpleDateFormat("HH.mm").format(yesterday), Util.getIntelligentDate(yesterday));
	}
}
