/*
 * Walks the app from the splash through regions, the movie list with its search, posters and
 * notices, show times, dates and venue times, checking what each screen shows and where each tap
 * leads. openRegion stores a region first so that the splash skips the region list. Tests that
 * need the region list start without one. Searches and poster loads finish on the app's own
 * threads, so those checks wait for them with waitFor. The counts and texts checked come from the
 * service's data for each region.
 */
package com.bt.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.fam.activity.CategoryActivity;
import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.activity.ShowDatesActivity;
import com.bt.fam.activity.ShowtimesActivity;
import com.bt.fam.activity.SplashActivity;
import com.bt.fam.activity.SubRegionListActivity;
import com.bt.fam.activity.VenueTimesActivity;
import com.bt.fam.stub.AppLauncher;
import com.bt.fam.util.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 6: region, movie list, show times, dates and venue timings, from the splash on. */
public class BrowseTest extends AppTestCase {

	private static MovieListActivity openRegion(String strCode, String strName) throws Exception {
		// A stored region makes the splash open the movie list directly.
		new Preferences(RuntimeEnvironment.getApplication()).setStrSubRegionCode(strCode).setStrSubRegionName(strName)
				.commit();
		return next(open(SplashActivity.class), MovieListActivity.class);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void choosingARegionStoresItAndListsItsMovies() throws Exception {
		// Robolectric resets preferences between tests, so no region is stored and the splash
		// opens the region list.
		SubRegionListActivity regions = next(open(SplashActivity.class), SubRegionListActivity.class);
		assertEquals(3, list(regions, R.id.list).getCount());
		// Row 1 is the region stored as PUN.
		tapRow(list(regions, R.id.list), 1);
		Preferences preferences = new Preferences(regions);
		assertEquals("PUN", preferences.getStrSubRegionCode());
		assertEquals("Pune", preferences.getStrSubRegionName());
		MovieListActivity movies = next(regions, MovieListActivity.class);
		assertEquals(2, movies.getListView().getCount());
		// Pune's notice comes with its movies.
		assertEquals("Box offices in Pune open 30 minutes before the first show.", alertMessage());
		// A movie that the service has no poster for shows the placeholder.
		final ImageView poster = (ImageView) movies.getListView().getAdapter().getView(1, null, movies.getListView())
				.findViewById(R.id.imgPoster);
		// Waits until the loader replaces the loading image. Then the placeholder resource means
		// the service had no poster.
		waitFor(() -> shadowOf(poster.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		assertEquals(R.drawable.no_image, shadowOf(poster.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void movieListSearchesByNameOrLanguage() throws Exception {
		final MovieListActivity movies = openRegion("MUM", "Mumbai");
		assertEquals(2, movies.getListView().getCount());
		EditText search = (EditText) movies.findViewById(R.id.txtSearch);
		// "engl" matches a language, not a name, and in a different case.
		search.setText("engl");
		waitFor(() -> movies.getListView().getCount() == 1);
		assertEquals("Orbit Seven English", movies.getListView().getItemAtPosition(0).toString());
		search.setText("long");
		// The list holds one row both before and after this search, so the wait checks the row's
		// text instead of the count.
		waitFor(() -> movies.getListView().getItemAtPosition(0).toString().startsWith("The Long"));
		assertEquals(1, movies.getListView().getCount());
		// The rows show the posters that the service has, and the placeholder for the others.
		final ImageView poster = (ImageView) movies.getListView().getAdapter().getView(0, null, movies.getListView())
				.findViewById(R.id.imgPoster);
		waitFor(() -> shadowOf(poster.getDrawable()).getCreatedFromResId() != R.drawable.loading);
		// -1 means the drawable was not made from a resource, so it is the poster fetched from the
		// service.
		assertEquals(-1, shadowOf(poster.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void regionWithoutMoviesOffersTheRegionList() throws Exception {
		SubRegionListActivity firstRegions = next(open(SplashActivity.class), SubRegionListActivity.class);
		// Row 2 is a region with no movies.
		tapRow(list(firstRegions, R.id.list), 2);
		MovieListActivity movies = next(firstRegions, MovieListActivity.class);
		assertTrue(alertMessage().startsWith("Sorry, there are no events showing in your region."));
		press(AlertDialog.BUTTON_POSITIVE);
		SubRegionListActivity regions = next(movies, SubRegionListActivity.class);
		assertEquals(3, list(regions, R.id.list).getCount());
	}

	@Test
	public void olderAppGetsTheUpdatePrompt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.bt.fam").versionCode = 0;
		MovieListActivity movies = openRegion("MUM", "Mumbai");
		assertEquals("A new version of Movie Tickets is available.", alertMessage());
		// The update is not mandatory: it may be declined.
		assertEquals(View.VISIBLE, latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent update = shadowOf(movies).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("https://apps.example/fam", update.getDataString());
	}

	@Test
	public void refreshWithoutTheServiceShowsTheNetworkError() throws Exception {
		MovieListActivity movies = openRegion("MUM", "Mumbai");
		// Stops the service while the screen is open, so the next request fails.
		service.stop();
		RoboMenu menu = new RoboMenu(movies);
		// The options menu is built by hand and its first item, the refresh, is clicked directly.
		movies.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		AppLauncher.idle();
		assertEquals(movies.getString(R.string.strNetworkError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movieOpensItsFirstDateShowTimesWithTabs() throws Exception {
		MovieListActivity movies = openRegion("MUM", "Mumbai");
		tapRow(movies.getListView(), 0);
		ShowtimesActivity times = next(movies, ShowtimesActivity.class);
		assertEquals("The Long Monsoon - Hindi", ((TextView) times.findViewById(R.id.txtEventtitle)).getText());
		assertEquals("Actors: Asha Rao, Vikram Sen", ((TextView) times.findViewById(R.id.txtActr)).getText());
		assertEquals(2, list(times, R.id.timelist).getCount());
		click(times, R.id.imgMoreinfo);
		assertEquals(View.VISIBLE, times.findViewById(R.id.moreInfo).getVisibility());
		assertEquals(View.GONE, times.findViewById(R.id.showInfo).getVisibility());
		final ImageView poster = (ImageView) times.findViewById(R.id.imgPicture);
		// The detail poster has no loading image, so the wait is for any drawable at all.
		waitFor(() -> poster.getDrawable() != null);
		assertEquals(-1, shadowOf(poster.getDrawable()).getCreatedFromResId());
		click(times, R.id.imgShowtime);
		assertEquals(View.VISIBLE, times.findViewById(R.id.showInfo).getVisibility());
	}

	@Test
	public void dateBarOpensTheDatesAndAnotherDate() throws Exception {
		MovieListActivity movies = openRegion("MUM", "Mumbai");
		tapRow(movies.getListView(), 0);
		ShowtimesActivity times = next(movies, ShowtimesActivity.class);
		click(times, R.id.lytDate);
		ShowDatesActivity dates = next(times, ShowDatesActivity.class);
		assertEquals(2, list(dates, R.id.list).getCount());
		String strSecondDate = (String) list(dates, R.id.list).getItemAtPosition(1);
		tapRow(list(dates, R.id.list), 1);
		ShowtimesActivity secondDay = next(dates, ShowtimesActivity.class);
		// The date bar shows the chosen date followed by "\t (Change date)".
		assertEquals(strSecondDate + "\t (Change date)", ((TextView) secondDay.findViewById(R.id.txtDate)).getText());
		assertEquals(1, list(secondDay, R.id.timelist).getCount());
	}

	@Test
	public void venueRowOpensItsTimesAndATimeItsCategories() throws Exception {
		MovieListActivity movies = openRegion("MUM", "Mumbai");
		tapRow(movies.getListView(), 0);
		ShowtimesActivity times = next(movies, ShowtimesActivity.class);
		// Starlight Bay has a message that must be confirmed first.
		tapRow(list(times, R.id.timelist), 1);
		assertEquals("Only card payments are accepted at this venue.", alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		VenueTimesActivity venueTimes = next(times, VenueTimesActivity.class);
		assertEquals("04:00 PM", list(venueTimes, R.id.list).getItemAtPosition(0));
		tapRow(list(venueTimes, R.id.list), 0);
		CategoryActivity categories = next(venueTimes, CategoryActivity.class);
		assertEquals("Time : 04:00 PM", ((TextView) categories.findViewById(R.id.txtTime)).getText());
		// This show offers one category.
		assertEquals(1, ((LinearLayout) categories.findViewById(R.id.lytCategories)).getChildCount());
		// Starlight Central has none and opens at once.
		tapRow(list(times, R.id.timelist), 0);
		assertEquals(2, list(next(times, VenueTimesActivity.class), R.id.list).getCount());
	}
}
