/*
 * Drives the category, seat-layout and summary screens through their views, with the service
 * answering. The helpers store a region, walk from the splash through the movies, show times and
 * venue times to the categories, taking the first row each time, and then tap category counts and
 * seats. The tests cover count limits, refusals from the service shown as toasts or alerts, seat
 * selection, and seats held by one booking as a later booking sees them. Several tests keep two
 * bookings open at once to see how the first transaction's holds affect the second. The expected
 * counts, prices and seat labels come from the service's data for each region.
 */
package com.bt.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bt.fam.activity.CategoryActivity;
import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.activity.SeatLayoutActivity;
import com.bt.fam.activity.ShowInfoActivity;
import com.bt.fam.activity.ShowtimesActivity;
import com.bt.fam.activity.SplashActivity;
import com.bt.fam.activity.VenueTimesActivity;
import com.bt.fam.stub.AppLauncher;
import com.bt.fam.util.Preferences;
import com.bt.fam.util.WebUtilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 9: tickets by category, seats and the booking summary, as a user taps through. */
public class BookingTest extends AppTestCase {

	/** From the splash to the categories of a region's first movie, first venue and first time. */
	static CategoryActivity categories(String strRegion) throws Exception {
		// With a region already stored, the splash goes straight to the movie list and skips the
		// region list.
		new Preferences(RuntimeEnvironment.getApplication()).setStrSubRegionCode(strRegion)
				.setStrSubRegionName(strRegion).commit();
		MovieListActivity movies = next(open(SplashActivity.class), MovieListActivity.class);
		tapRow(movies.getListView(), 0);
		ShowtimesActivity times = next(movies, ShowtimesActivity.class);
		tapRow((ListView) times.findViewById(R.id.timelist), 0);
		VenueTimesActivity venueTimes = next(times, VenueTimesActivity.class);
		tapRow((ListView) venueTimes.findViewById(R.id.list), 0);
		return next(venueTimes, CategoryActivity.class);
	}

	/** Taps + (or -) of a category row as often as asked. */
	static void tap(CategoryActivity activity, int category, int button, int times) {
		// Category rows appear in the venue's order, so index 0 is the first category.
		View row = ((LinearLayout) activity.findViewById(R.id.lytCategories)).getChildAt(category);
		// Taps without idling, so each toast is read straight after the last tap.
		for (int i = 0; i < times; i++)
			row.findViewById(button).performClick();
	}

	static String count(CategoryActivity activity, int category) {
		View row = ((LinearLayout) activity.findViewById(R.id.lytCategories)).getChildAt(category);
		return ((TextView) row.findViewById(R.id.txtSeatCount)).getText().toString();
	}

	/** Gold seats through to the seat layout, though the venue's last category (Box) has none. */
	static SeatLayoutActivity seats(int gold) throws Exception {
		CategoryActivity categories = categories("MUM");
		tap(categories, 0, R.id.btnPlus, gold);
		// On these screens the txtRegion view is the one that moves on to the next step.
		click(categories, R.id.txtRegion);
		return next(categories, SeatLayoutActivity.class);
	}

	/** The seat with a number in the row with a label, or null when it can't be chosen. */
	static View seat(SeatLayoutActivity activity, String strRow, int number) {
		TableLayout layout = (TableLayout) activity.findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View row = layout.getChildAt(i);
			// Children that are not TableRows are skipped. A row's first cell holds its label, and
			// seat views carry their seat number as their view id.
			if (row instanceof TableRow && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().equals(strRow))
				return row.findViewById(number);
		}
		return null;
	}

	@Test
	public void categoryCountsStayWithinTheVenueAndCategoryLimits() throws Exception {
		CategoryActivity categories = categories("MUM");
		// Moving on with no tickets chosen is refused.
		click(categories, R.id.txtRegion);
		assertEquals("Please Select Seats", ShadowToast.getTextOfLatestToast());
		tap(categories, 0, R.id.btnPlus, 4);
		// Gold already holds 4, so only 2 Balcony taps fit under the venue's limit of 6 and the
		// third is refused.
		tap(categories, 1, R.id.btnPlus, 3);
		assertEquals("Only 6 tickets are allowed", ShadowToast.getTextOfLatestToast());
		assertEquals("4", count(categories, 0));
		assertEquals("2", count(categories, 1));
		tap(categories, 1, R.id.btnMinus, 3);
		assertEquals("0", count(categories, 1));

		CategoryActivity pune = categories("PUN");
		// Pune's Balcony has only 3 seats left, so the fourth tap is refused and the count stays
		// at 3.
		tap(pune, 1, R.id.btnPlus, 4);
		assertEquals("Only 3 tickets are left", ShadowToast.getTextOfLatestToast());
		assertEquals("3", count(pune, 1));
		// The earlier screen still books its own categories.
		click(categories, R.id.txtRegion);
		next(categories, SeatLayoutActivity.class);
	}

	@Test
	public void categoriesWithoutTheirShowReportTheError() throws Exception {
		// Opened with no show in its intent.
		open(CategoryActivity.class);
		assertTrue(alertMessage(), alertMessage().contains("Error Details"));
	}

	@Test
	public void categoriesWithoutLayoutGoStraightToTheSummary() throws Exception {
		CategoryActivity pune = categories("PUN");
		// Two Gold and one Balcony make 3 tickets, which the summary prices at Rs. 420.
		tap(pune, 0, R.id.btnPlus, 2);
		tap(pune, 1, R.id.btnPlus, 1);
		click(pune, R.id.txtRegion);
		ShowInfoActivity summary = next(pune, ShowInfoActivity.class);
		String strInfo = ((TextView) summary.findViewById(R.id.txtBookingInfo)).getText().toString();
		assertTrue(strInfo, strInfo.contains("Venue : Starlight Pune"));
		assertTrue(strInfo, strInfo.endsWith("Tickets : 3\nAmount : Rs. 420"));

		// The next booking of the show finds the held Balcony seat gone.
		tap(categories("PUN"), 1, R.id.btnPlus, 3);
		assertEquals("Only 2 tickets are left", ShadowToast.getTextOfLatestToast());
		// Back on the summary cancels the booking and returns to the movie list.
		click(summary, R.id.btn_Back);
		next(summary, MovieListActivity.class);
	}

	@Test
	public void refusedStepShowsTheServiceReasonAndStays() throws Exception {
		CategoryActivity categories = categories("PUN");
		tap(categories, 1, R.id.btnPlus, 3);
		// Meanwhile another customer takes the Balcony seats of the show.
		String strTrans = WebUtilities.doTrans("ANDFAM", "V3", "0", "INITTRANS");
		String strTransId = strTrans.replaceAll(".*TRANSACTIONID=(\\d+).*", "$1");
		WebUtilities.doTrans("ANDFAM", "V3", strTransId, "ADDSEATS", "S107", "P5", "3");
		click(categories, R.id.txtRegion);
		assertEquals("Only 0 seats of Balcony are available.", ShadowToast.getTextOfLatestToast());
		// The refusal keeps the user on the category screen.
		assertNull(AppLauncher.next(categories));
	}

	@Test
	public void seatsAreChosenConsecutivelyAndExactly() throws Exception {
		SeatLayoutActivity layout = seats(2);
		// A4 is already booked, so it has no chooseable view.
		assertNull("booked", seat(layout, "A", 4));
		seat(layout, "A", 3).performClick();
		click(layout, R.id.txtRegion);
		// One seat chosen out of the two asked for is refused.
		assertEquals("Please select exactly 2 seats of Gold category", ShadowToast.getTextOfLatestToast());
		// A chosen seat is not counted twice.
		seat(layout, "A", 3).performClick();
		click(layout, R.id.txtRegion);
		assertNull(AppLauncher.next(layout));
		// A full selection starts again at the next tap.
		seat(layout, "A", 1).performClick();
		seat(layout, "A", 1).performClick();
		click(layout, R.id.txtRegion);
		ShowInfoActivity summary = next(layout, ShowInfoActivity.class);
		String strInfo = ((TextView) summary.findViewById(R.id.txtBookingInfo)).getText().toString();
		// Two seats at Rs. 500 is 250 each.
		assertTrue(strInfo, strInfo.contains("Seats : A1, A2\nTickets : 2\nAmount : Rs. 500"));

		// Seats that one booking holds show as booked to the next, until it is cancelled.
		SeatLayoutActivity other = seats(1);
		assertNull(seat(other, "A", 1));
		assertNotNull(seat(other, "A", 3));
		// Cancelling the first booking frees A1 for the next layout.
		click(summary, R.id.btn_Back);
		assertNotNull(seat(seats(1), "A", 1));
	}

	@Test
	public void seatTakenMeanwhileIsRefusedWithRetryOrCancel() throws Exception {
		// Both layouts are loaded before either one books, so both offer A1.
		SeatLayoutActivity first = seats(1), second = seats(1);
		seat(first, "A", 1).performClick();
		click(first, R.id.txtRegion);
		next(first, ShowInfoActivity.class);
		seat(second, "A", 1).performClick();
		click(second, R.id.txtRegion);
		assertEquals("Seat A1 is not available. Please choose another seat.", alertMessage());
		// The negative button cancels this booking and returns to the movie list.
		press(AlertDialog.BUTTON_NEGATIVE);
		next(second, MovieListActivity.class);
	}

	@Test
	public void backCancelAndHomeCancelTheTransaction() throws Exception {
		SeatLayoutActivity layout = seats(1);
		// The back key is sent straight to the activity, and the positive button confirms the
		// cancel.
		layout.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(layout).getNextStartedActivity();
		assertEquals(MovieListActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(layout.isFinishing());

		layout = seats(1);
		click(layout, R.id.vwHome);
		// Declining the Home prompt keeps the seat screen open.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(layout).getNextStartedActivity());
		click(layout, R.id.vwHome);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MovieListActivity.class, next(layout, MovieListActivity.class).getClass());

		layout = seats(1);
		// btn_Back cancels at once and returns to the movie list.
		click(layout, R.id.btn_Back);
		next(layout, MovieListActivity.class);
		// The transaction is gone: cancelling it again is refused with the service's reason.
		click(layout, R.id.btn_Back);
		assertEquals("This transaction is no longer open.", alertMessage());
	}

	@Test
	public void summaryHandsTheBookingToPayment() throws Exception {
		SeatLayoutActivity layout = seats(1);
		seat(layout, "B", 2).performClick();
		click(layout, R.id.txtRegion);
		ShowInfoActivity summary = next(layout, ShowInfoActivity.class);
		click(summary, R.id.txtRegion);
		Intent payment = shadowOf(summary).getNextStartedActivity();
		assertEquals("The Long Monsoon", payment.getStringExtra("MovieName"));
		assertEquals("Starlight Central", payment.getStringExtra("VenueName"));
		assertEquals("V1", payment.getStringExtra("VenueCode"));
		assertTrue(payment.getStringExtra("Date").endsWith(" 10:00 AM"));
		// The booking id is "BK" followed by the transaction id.
		assertEquals("BK" + payment.getStringExtra("TransactionId"), payment.getStringExtra("BookingId"));
	}
}
