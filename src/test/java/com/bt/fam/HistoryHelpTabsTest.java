/*
 * Covers the booking history built from stored preference records, the help questions with their
 * answer dialogs, and the bottom tabs of the movie list. Records are written straight into
 * Preferences before the history screen opens. Tapping a record opens its confirmation page, and
 * the clear action empties both the list and the stored records. The tab tests open each screen
 * from the movie list and check where Home leads.
 */
package com.bt.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.fam.activity.BHistoryViewActivity;
import com.bt.fam.activity.BookingHistoryActivity;
import com.bt.fam.activity.HelpActivity;
import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.activity.ShowtimesActivity;
import com.bt.fam.activity.SplashActivity;
import com.bt.fam.util.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 to 13: booking history, help and the bottom tabs. */
public class HistoryHelpTabsTest extends AppTestCase {

	private static MovieListActivity movieList() throws Exception {
		// A stored region makes the splash open the movie list directly.
		new Preferences(RuntimeEnvironment.getApplication()).setStrSubRegionCode("MUM").setStrSubRegionName("Mumbai")
				.commit();
		return next(open(SplashActivity.class), MovieListActivity.class);
	}

	/** The screen that a bottom tab of the movie list opens. */
	private static <T extends android.app.Activity> T tab(int id, Class<T> type) throws Exception {
		MovieListActivity movies = movieList();
		click(movies, id);
		return next(movies, type);
	}

	@Test
	public void historyListsStoredBookingsOpensOneAndClears() throws Exception {
		// Each record is "|"-separated: booking id, movie, venue, show date, transaction id, then
		// an empty field after the trailing "|". The third record has no transaction id.
		new Preferences(RuntimeEnvironment.getApplication())
				.setPreference("strBookingHistory1", "BK1|The Long Monsoon|Starlight Central|Wed 10:00 AM|1|")
				.setPreference("strBookingHistory2", "BK2|Orbit Seven|Starlight Bay|Thu 11:00 AM|2|")
				.setPreference("strBookingHistory3", "BK3|Orbit Seven|Starlight Bay|Fri 11:00 AM||").commit();
		BookingHistoryActivity history = tab(R.id.vwBKGHistory, BookingHistoryActivity.class);
		ListView list = (ListView) history.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Starlight Bay", ((TextView) row.findViewById(R.id.txtBkgCinema)).getText());
		tapRow(list, 1);
		BHistoryViewActivity view = next(history, BHistoryViewActivity.class);
		// The confirmation address carries the app code, the tapped record's booking id and its
		// transaction id.
		String strUrl = "https://booking.example/m5/confirmation.aspx?APPC=ANDFAM&BOOKINGID=BK2&lngTransId=2";
		assertEquals(strUrl, view.getIntent().getStringExtra("strConfirmationUrl"));
		assertEquals(strUrl, shadowOf((android.webkit.WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());

		// On this screen txtRegion clears the history.
		click(history, R.id.txtRegion);
		assertEquals(0, ((ListView) history.findViewById(R.id.list)).getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.txtBkgStatus).getVisibility());
		// The count reads 1 once cleared, and PaymentTest reads 2 after one record is stored, so
		// it holds the next record's number.
		assertEquals(1, new Preferences(history).getCountOfBookingHistory());
	}

	@Test
	public void helpQuestionShowsItsAnswerUntilClosed() throws Exception {
		HelpActivity help = tab(R.id.vwHelp, HelpActivity.class);
		LinearLayout content = (LinearLayout) help.findViewById(R.id.helpContent);
		// One heading with 19 questions, then a second heading with 11. Child 20 is the "Payment"
		// heading and child 21 its first question.
		assertEquals(1 + 19 + 1 + 11, content.getChildCount());
		assertEquals("Payment", ((TextView) content.getChildAt(20)).getText());
		content.getChildAt(21).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.txthelpText)).getText().toString()
				.startsWith("The RBI has made it mandatory"));
		dialog.findViewById(R.id.help_close_button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aboutTabShowsTheVersionAndHomeTabClearsToTheMovieList() throws Exception {
		MovieListActivity movies = movieList();
		click(movies, R.id.vwAbout);
		// The About tab shows the version in an alert and stays on the movie list.
		assertEquals("Version : 1.0", alertMessage());
		tapRow(movies.getListView(), 0);
		ShowtimesActivity times = next(movies, ShowtimesActivity.class);
		click(times, R.id.vwHome);
		Intent home = shadowOf(times).getNextStartedActivity();
		assertEquals(MovieListActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back the movie list already in the stack instead of stacking a new one.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
