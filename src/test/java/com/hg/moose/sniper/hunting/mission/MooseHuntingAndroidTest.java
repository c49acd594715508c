/*
 * Robolectric tests that run the activity against a local PromoServer acting as the HTTP proxy.
 * They check the catalogue request, session-length reporting and reset, offline start, the retina
 * flag, and the promo popup and dialogs. The static server and the static item list are shared by
 * all tests, so each test starts by clearing both. Fetches finish in the background, so helpers
 * poll until the item list fills or the expected request arrives.
 */
package com.hg.moose.sniper.hunting.mission;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.ViewGroup;

import com.hammerhead.guess.flag.helping.DeviceUuidFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class MooseHuntingAndroidTest {

	/**
	 * Expected as the bundle_id in the catalogue request and in the rating dialog's market link.
	 */
	static final String PACKAGE = "com.hg.moose.sniper.hunting.mission";
	static PromoServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new PromoServer();
		// Sets the JVM proxy properties before any activity is built, so HTTP clients that honour
		// them send the app's requests to PromoServer whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void reset() {
		// Without this, one test's requests or items would satisfy another test's counts and its
		// fetched() wait.
		server.requests.clear();
		ApplicationController.itemList = new ArrayList<>();
	}

	/**
	 * Polls up to 200 times, 50 ms apart, for about 10 seconds in all, then asserts once more so a
	 * timeout fails the test.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	static void fetched() throws InterruptedException {
		// A non-empty list is taken as proof that the fetch finished, which is why callers empty
		// the list before expecting a new fetch.
		await(() -> !ApplicationController.itemList.isEmpty());
	}

	ActivityController<MooseHuntingAndroid> start() throws InterruptedException {
		ActivityController<MooseHuntingAndroid> controller = Robolectric
				.buildActivity(MooseHuntingAndroid.class).setup();
		fetched();
		return controller;
	}

	static int popups(MooseHuntingAndroid game) {
		// Each popup adds a child to the content frame, so the child count is the number of popups
		// shown.
		return ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount();
	}

	// the pick is random and this app's own game is never shown: ask until the other one is
	static XMLParsingAndShowCrossPromotion popup(MooseHuntingAndroid game) {
		// Each call may pick this app's own game and show nothing, so it retries up to 60 times
		// until a popup appears.
		for (int i = 0; i < 60 && popups(game) == 0; i++) {
			game.crossPromotion.showCrosspromotionAlert();
		}
		// Runs delayed main-looper work before counting, so the popup is settled when the count is
		// checked.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, popups(game));
		return game.crossPromotion;
	}

	@Test
	public void startFetchesCatalogue() throws Exception {
		MooseHuntingAndroid game = start().get();
		assertNotNull(game.crossPromotion);
		List<String> asked = server.asked("/cpp.php");
		assertEquals(1, asked.size());
		// Spaces in the device name are sent as %20, e.g. "Acme Phone 1" becomes
		// "Acme%20Phone%201", and ratina is false at the default density.
		assertTrue(asked.get(0), asked.get(0).startsWith("user_id="
				+ new DeviceUuidFactory(game).getDeviceUuid() + "&device_name="
				+ (Build.MANUFACTURER + " " + Build.MODEL).replace(" ", "%20") + "&os_version="
				+ Build.VERSION.RELEASE + "&ratina=false&current_date="));
		// The date and time are joined by %20, and session_length is 0 because nothing has run in
		// the foreground yet.
		assertTrue(asked.get(0), asked.get(0).matches(".*&current_date=\\d{4}-\\d\\d-\\d\\d%20\\d\\d:\\d\\d:\\d\\d"
				+ "&session_length=0&bundle_id=" + PACKAGE + "&.*"));
		assertEquals(2, ApplicationController.itemList.size());
		assertEquals("Deer Sniper", ApplicationController.itemList.get(0).getName());
		assertEquals("market://details?id=com.example.deer.sniper",
				ApplicationController.itemList.get(0).getUrl());
		assertEquals("Track and hunt deer in the wild.",
				ApplicationController.itemList.get(0).getPromoText());
	}

	@Test
	public void foregroundTimeIsReportedByTheNextFetchThenReset() throws Exception {
		ActivityController<MooseHuntingAndroid> controller = start();
		MooseHuntingAndroid game = controller.get();
		// idleFor advances the Robolectric clock that SystemClock.elapsedRealtime reads, so 5
		// seconds of foreground time pass without real waiting.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		controller.pause();
		// Integer division drops any extra milliseconds, e.g. 5000 ms gives 5.
		assertEquals(5L, ApplicationController.getSessionLength(game) / 1000L);
		// Emptying the list makes fetched() wait for this new fetch instead of passing at once.
		ApplicationController.itemList = new ArrayList<>();
		game.crossPromotion.hitToTheUrl();
		fetched();
		// The second request reports the stored time in whole seconds.
		assertTrue(server.asked("/cpp.php").get(1).contains("&session_length=5&"));
		// Once reported, the stored length is reset to zero.
		assertEquals(0L, ApplicationController.getSessionLength(game));
	}

	@Test
	public void offlineStartAsksNothingAndKeepsSessionLength() {
		Context app = RuntimeEnvironment.getApplication();
		ApplicationController.setSessionLength(app, 7000L);
		// With no active network the app treats itself as offline, so it sends no request and
		// leaves the stored 7000 untouched.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Robolectric.buildActivity(MooseHuntingAndroid.class).setup();
		assertTrue(server.requests.isEmpty());
		assertEquals(7000L, ApplicationController.getSessionLength(app));
	}

	@Test
	public void retinaFlagFollowsScreenDensity() {
		Context app = RuntimeEnvironment.getApplication();
		DeviceUuidFactory device = new DeviceUuidFactory(app);
		assertFalse(device.isRatina(app));
		// Switching to xhdpi raises the density that the retina check reads.
		RuntimeEnvironment.setQualifiers("xhdpi");
		assertTrue(device.isRatina(app));
	}

	@Test
	public void popupYesReportsDownloadAndOpensGame() throws Exception {
		MooseHuntingAndroid game = start().get();
		XMLParsingAndShowCrossPromotion promo = popup(game);
		// The second item is this app's own game, so the only popup that can show is for the first
		// item.
		assertEquals("Deer Sniper", promo.appName.getText().toString());
		assertEquals("Track and hunt deer in the wild.", promo.appText.getText().toString());
		promo.yesButton.performClick();
		assertEquals(0, popups(game));
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://details?id=com.example.deer.sniper", opened.getDataString());
		// The download report is sent in the background, so the test waits for it.
		await(() -> server.asked("/download.php").size() == 1);
		assertTrue(server.asked("/download.php").get(0).contains("&downloaded=Deer%20Sniper&"));
	}

	@Test
	public void popupNoClosesAndNothingElseShows() throws Exception {
		MooseHuntingAndroid game = start().get();
		XMLParsingAndShowCrossPromotion promo = popup(game);
		// A call while a popup is up must not stack a second one.
		promo.showCrosspromotionAlert();
		assertEquals("a second call while one is up", 1, popups(game));
		promo.noButon.performClick();
		assertEquals(0, popups(game));
		assertNull(shadowOf(game).getNextStartedActivity());

		// Removing the first item leaves only this app's own game, which is never shown.
		ApplicationController.itemList.remove(0);
		promo.showCrosspromotionAlert();
		assertEquals("this app's own game", 0, popups(game));
		ApplicationController.itemList.clear();
		promo.showCrosspromotionAlert();
		assertEquals("an empty list", 0, popups(game));
		assertTrue(server.asked("/download.php").isEmpty());
	}

	@Test
	public void downloadDialogYesReportsAndOpensNotNowCloses() throws Exception {
		MooseHuntingAndroid game = start().get();
		game.crossPromotion.showDownloadDilog(game, "Deer Sniper", "Hunt deer", "market://details?id=deer");
		AlertDialog dialog = game.crossPromotion.myAlertDialog;
		assertEquals("Deer Sniper", shadowOf(dialog).getTitle().toString());
		assertEquals("Hunt deer", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Dismissal runs on the main looper, so it is idled before checking isShowing.
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());

		game.crossPromotion.showDownloadDilog(game, "Deer & Elk", "Hunt deer", "market://details?id=deer");
		game.crossPromotion.myAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("market://details?id=deer", shadowOf(game).getNextStartedActivity().getDataString());
		await(() -> server.asked("/download.php").size() == 1);
		// The name is URL-encoded in the report: the space becomes %20 and the ampersand becomes
		// %26.
		assertTrue(server.asked("/download.php").get(0).contains("&downloaded=Deer%20%26%20Elk&"));
	}

	@Test
	public void ratingDialogYesOpensMarketNotNowCloses() throws Exception {
		MooseHuntingAndroid game = start().get();
		game.crossPromotion.showRatinfDilog();
		AlertDialog dialog = game.crossPromotion.myAlertDialog;
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());

		game.crossPromotion.showRatinfDilog();
		game.crossPromotion.myAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The rating link points at this app's own package.
		assertEquals("market://details?id=" + PACKAGE, opened.getDataString());
	}
}
