package com.bt.fam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.bt.fam.activity.MovieListActivity;
import com.bt.fam.activity.SplashActivity;
import com.bt.fam.activity.SubRegionListActivity;
import com.bt.fam.stub.AppLauncher;
import com.bt.fam.util.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the splash screen routes by the stored region, and stays put without a network. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartOpensTheRegionList() throws Exception {
		Activity splash = open(SplashActivity.class);
		next(splash, SubRegionListActivity.class);
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void storedRegionOpensTheMovieList() throws Exception {
		new Preferences(RuntimeEnvironment.getApplication()).setStrSubRegionCode("MUM").setStrSubRegionName("Mumbai")
				.commit();
		next(open(SplashActivity.class), MovieListActivity.class);
	}

	@Test
	public void noNetworkShowsTheAlertAndGoesNowhere() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		Activity splash = open(SplashActivity.class);
		assertEquals(splash.getString(R.string.strConnectionError), alertMessage());
		assertNull(AppLauncher.next(splash));
	}
}
