/*
 * Checks the quotation of the day, shown from the main screen's button. Each show must display the
 * q_ and a_ strings for the quotation id DBHelper records for today, and one of eight pictures
 * named img_1 to img_8. getQuotation(day, month) returns the id seen on that date, or -1 when
 * there is none. The unseen count drops by one only when a new quotation is drawn.
 */
package com.aldetor.wakeupalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The quotation of the day, from the main screen's button. */
public class QuotationTest extends AppScreens {
	private int day;
	private int month;

	@Before
	public void today() {
		Calendar now = Calendar.getInstance();
		day = now.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, so 1 is added to get the 1 to 12 month that DBHelper
		// takes.
		month = now.get(Calendar.MONTH) + 1;
	}

	private View show() {
		activity.findViewById(R.id.showQuotation).performClick();
		idle();
		return front();
	}

	private void back(View screen) {
		// Tapping the quotation closes the screen, and the container must be empty afterwards.
		screen.findViewById(R.id.quotation).performClick();
		idle();
		assertNull(front());
	}

	/** Checks that the screen shows quotation id and returns its picture's number. */
	private int assertShows(View screen, int id) {
		assertEquals(string("q_" + id), ((TextView) screen.findViewById(R.id.quotationView)).getText().toString());
		assertEquals(string("a_" + id), ((TextView) screen.findViewById(R.id.quotationViewAuthor)).getText().toString());
		// Finds the picture's resource from the drawable and checks its name is img_1 to img_8;
		// the digit after "img_" is returned.
		int picture = shadowOf(((ImageView) screen.findViewById(R.id.picture)).getDrawable()).getCreatedFromResId();
		String name = activity.getResources().getResourceEntryName(picture);
		assertTrue(name, name.matches("img_[1-8]"));
		return Integer.parseInt(name.substring(4));
	}

	@Test
	public void sameQuotationAllDayAndANewOneAnotherDay() {
		View screen = show();
		int id = (int) db.getQuotation(day, month);
		assertTrue(id >= 1 && id <= WakeUpAlarm.NUMBER_OF_QUOTATIONS);
		assertShows(screen, id);
		back(screen);

		assertShows(show(), id);
		// Showing the screen a second time on the same day reuses today's quotation, so only one
		// is marked seen.
		assertEquals(58, db.getAllUnseenQuotationsId().size());

		// yesterday's quotation stays seen; today draws an unseen one
		db.setQuotationSeen(id, day == 1 ? 2 : day - 1, month);
		View next = show();
		int nextId = (int) db.getQuotation(day, month);
		assertNotEquals(id, nextId);
		assertShows(next, nextId);
		assertEquals(57, db.getAllUnseenQuotationsId().size());
	}

	@Test
	public void allSeenAreResetAndOneIsDrawn() {
		// seen on this day of another month: none is today's
		for (int id = 1; id <= WakeUpAlarm.NUMBER_OF_QUOTATIONS; id++) db.setQuotationSeen(id, day, month % 12 + 1);
		assertEquals(-1, db.getQuotation(day, month));

		View screen = show();
		int id = (int) db.getQuotation(day, month);
		assertTrue(id >= 1);
		assertShows(screen, id);
		// With none left unseen, showing the screen resets them all and draws one, which leaves
		// 58.
		assertEquals(58, db.getAllUnseenQuotationsId().size());
	}

	@Test
	public void everyPictureCanCome() {
		Set<Integer> pictures = new HashSet<Integer>();
		// Opens and closes the screen until all eight pictures have appeared, with 150 tries at
		// most.
		for (int i = 0; i < 150 && pictures.size() < 8; i++) {
			View screen = show();
			pictures.add(assertShows(screen, (int) db.getQuotation(day, month)));
			back(screen);
		}
		assertEquals(8, pictures.size());
	}
}
