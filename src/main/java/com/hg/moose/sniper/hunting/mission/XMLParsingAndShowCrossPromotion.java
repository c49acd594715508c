/*
 * Downloads a list of promoted games from a remote XML feed, keeps it in
 * ApplicationController.itemList, and later shows one entry, picked at random, as a popup inside
 * the activity's own layout. It also offers two alert dialogs: one for a download prompt and one
 * for rating the app. Building the object starts the fetch right away, so the list is filled only
 * after that background task finishes; until then showCrosspromotionAlert sees whatever list was
 * there before. Accepting a promotion first reports the choice with a second background request,
 * then opens the promoted URL. Both requests share the url field, and each task reads it when it
 * runs.
 */
package com.hg.moose.sniper.hunting.mission;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hammerhead.guess.flag.helping.CrossPromotionItems;
import com.hammerhead.guess.flag.helping.DeviceUuidFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParsingAndShowCrossPromotion {

	ProgressDialog progressDialog;
	JSONObject params;
	DeviceUuidFactory deviceInfo;
	LinearLayout linear;
	/**
	 * Set true as soon as the popup view is attached and set false only by the popup's two
	 * buttons, so showCrosspromotionAlert refuses to stack a second popup.
	 */
	boolean isPopUpShowing = false;
	FrameLayout inMobiAdLayout, popUpLayout;
	TextView appName, appText;
	ImageView lineBetweenText;
	Button yesButton, noButon;

	/**
	 * Kept as the concrete activity because addContentView is needed to attach the popup to its
	 * window.
	 */
	MooseHuntingAndroid context;
	/**
	 * Shared by both dialog methods: a new dialog is built only when none exists or the last one
	 * is no longer showing, so neither method opens a second dialog over one still visible through
	 * this field.
	 */
	public AlertDialog myAlertDialog;
	/**
	 * Holds the request last built by hitToTheUrl or hitToSenderApplication; each background task
	 * reads it when it runs, not when it was queued.
	 */
	String url;

	/**
	 * The device-info helper must exist before hitToTheUrl, which reads it to build the query
	 * string.
	 */
	public XMLParsingAndShowCrossPromotion(MooseHuntingAndroid cxt) {
		context = cxt;
		deviceInfo = new DeviceUuidFactory(context);
		hitToTheUrl();

	}

	public void hitToTheUrl() {
		// The stored session length is divided by 1000 before sending, e.g. 45000 becomes 45.
		long sessionLength = ApplicationController
				.getSessionLength(context) / 1000L;
		url = "http://promo-server.example/cpp.php?user_id="
				+ deviceInfo.getDeviceUuid() + "&device_name="
				+ deviceInfo.getDeviceName() + "&os_version="
				+ deviceInfo.getDeviceVersionName() + "&ratina="
				+ deviceInfo.isRatina(context) + "&current_date="
				+ deviceInfo.getCurentDate() + "&session_length="
				+ sessionLength + "&bundle_id=" + context.getPackageName()
				+ "&platform=Android&brand_id=HG";
		// Only spaces are escaped here, e.g. a device name "My Phone" is sent as "My%20Phone";
		// other characters go into the query as they are.
		url = url.replace(" ", "%20");
		// With no connection nothing is sent and the stored session length is left untouched.
		if (isNetConnected()) {
			Log.i("Session Len", "Sessio " + sessionLength);
			// The stored length is reset as soon as the task is started, whether or not the
			// download later succeeds.
			ApplicationController.setSessionLength(context, 0L);
			new LoadXMLDataAsyncTask().execute();
		}
	}

	/**
	 * Runs on the background thread: it reads the whole response into one string, wraps its bytes
	 * as a stream and hands that to the pull parser. Parse and I/O errors are only printed, so
	 * itemList keeps its previous value.
	 */
	private void xmlParser(String url) {
		try {

			XmlPullParserFactory pullParserFactory;

			pullParserFactory = XmlPullParserFactory.newInstance();

			XmlPullParser parser = pullParserFactory.newPullParser();
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			String line;
			String text = "";
			// Lines are joined with no separator, so line breaks inside text content disappear;
			// try-with-resources closes the reader even when reading fails.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()))) {
				while ((line = rd.readLine()) != null) {
					text += line;
				}
			}
			InputStream in_s = new ByteArrayInputStream(text.getBytes());

			// With namespace processing off, getName returns the tag name as written, so the
			// case-insensitive matches below compare raw names.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			parser.setInput(in_s, null);

			parseXML(parser);

		} catch (XmlPullParserException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

	}

	/**
	 * Walks the events in one pass, treating each game element as one item whose name, url and
	 * promotext children fill its fields. Tag matching ignores case. At the end, the new list
	 * replaces ApplicationController.itemList as a whole.
	 */
	private void parseXML(XmlPullParser parser) throws XmlPullParserException,
			IOException {

		ArrayList<CrossPromotionItems> products = null;

		int eventType = parser.getEventType();

		CrossPromotionItems currentProduct = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			String name = null;

			switch (eventType) {

			case XmlPullParser.START_DOCUMENT:

				// START_DOCUMENT is the parser's first event, so the list exists before any game
				// tag is met.
				products = new ArrayList<>();

				break;

			case XmlPullParser.START_TAG:

				name = parser.getName();

				// Each opening game tag starts a fresh item; the child tags that follow fill the
				// most recent one.
				if (name.equalsIgnoreCase("game")) {

					currentProduct = new CrossPromotionItems();

				}

				if (name.equalsIgnoreCase("name")) {
					// nextText consumes the text and its closing tag, so these three elements
					// never reach the END_TAG case.
					currentProduct.setName(parser.nextText());

				} else if (name.equalsIgnoreCase("url")) {
					currentProduct.setUrl(parser.nextText());
				} else if (name.equalsIgnoreCase("promotext")) {
					currentProduct.setPromoText(parser.nextText());
				}

				break;

			case XmlPullParser.END_TAG:

				name = parser.getName();

				// An item is kept only when its game element closes, e.g.
				// <game><name>A</name><url>u</url></game> adds one item whose promo text was never
				// set.
				if (name.equalsIgnoreCase("game") && currentProduct != null) {

					products.add(currentProduct);

				}

			}

			eventType = parser.next();

		}

		Log.i("Siz ei s", "Size is  is  " + products.size());

		ApplicationController.itemList = products;

	}

	/**
	 * Picks one stored entry at random, e.g. with three items nextInt(3) gives 0, 1 or 2. If the
	 * chosen entry points at this app, nothing is shown on this call and no other entry is tried.
	 */
	public void showCrosspromotionAlert() {
		Random rand = new Random();
		if (isPopUpShowing == false) {
			if (ApplicationController.itemList.size() != 0) {

				int randomIndex = rand
						.nextInt(ApplicationController.itemList.size());
				String appName = ApplicationController.itemList.get(randomIndex)
						.getName();
				String appPromoText = ApplicationController.itemList.get(
						randomIndex).getPromoText();
				String appUrl = ApplicationController.itemList.get(randomIndex)
						.getUrl();
				// never promote this app itself
				if (!appUrl.contains(context.getPackageName())) {
					showCrossPromotion(appName, appPromoText, appUrl);

				}
			}
		}
	}

	/**
	 * True only when an active network exists and is both available and connected.
	 */
	public boolean isNetConnected() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null) && ni.isAvailable() && ni.isConnected();
	}

	/**
	 * Uses the context passed in, not the field, both to build the dialog and to launch the URL.
	 * YES reports the download, then opens urlToHit. Because the dialog is not cancelable, only
	 * the two buttons close it.
	 */
	public void showDownloadDilog(final Context context, final String applicationName,
			String promoText, final String urlToHit) {
		if (myAlertDialog == null || !myAlertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(applicationName);
			builder.setMessage(promoText);

			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					hitToSenderApplication(applicationName);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(urlToHit));
					context.startActivity(intent);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton("NOT NOW",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			myAlertDialog = builder.create();
			myAlertDialog.show();
		}
	}

	/**
	 * Only the app name goes through Uri.encode; the other fields get just the space replacement.
	 * This overwrites the shared url field before the report task is started.
	 */
	private void hitToSenderApplication(String applicationName) {

		url = "http://promo-server.example/download.php?user_id="
				+ deviceInfo.getDeviceUuid() + "&device_name="
				+ deviceInfo.getDeviceName() + "&os_version="
				+ deviceInfo.getDeviceVersionName() + "&downloaded="
				+ Uri.encode(applicationName) + "&current_date="
				+ deviceInfo.getCurentDate() + "&bundle_id="
				+ context.getPackageName() + "&platform=Android&brand_id=HG";
		url = url.replace(" ", "%20");
		Log.i("URL is ", "" + url);
		new HitToAplicationDownloadAsyncTask().execute();
	}

	/**
	 * Uses the same single-dialog guard as showDownloadDilog; YES opens the store page for this
	 * package.
	 */
	public void showRatinfDilog() {
		if (myAlertDialog == null || !myAlertDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Alert");
			builder.setMessage("How do you like this App. Help Others by rating it on the Google Play");

			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					sendToRatingDilog();
					dialog.dismiss();
				}
			});

			builder.setNegativeButton("NOT NOW",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			myAlertDialog = builder.create();
			myAlertDialog.show();
		}
	}

	private void sendToRatingDilog() {
		String urlToSend = "market://details?id=" + context.getPackageName();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlToSend));
		context.startActivity(intent);
	}

	/**
	 * Attaches an empty FrameLayout with its background to the activity, then builds the buttons
	 * and text on the first layout pass, once the popup has a real size. Margins and padding are
	 * fractions of that size, e.g. a width of 600 gives the name 30 px of padding on each side and
	 * the promo text 36 px margins.
	 */
	public void showCrossPromotion(final String applicationName,
			final String promoText, final String urlToHit) {
		FrameLayout.LayoutParams adParams;
		popUpLayout = new FrameLayout(context);
		popUpLayout.setForegroundGravity(Gravity.CENTER);
		popUpLayout.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.bg));
		adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		adParams.gravity = Gravity.CENTER;
		// Set before the children exist, so a second call made while the layout is pending is
		// refused.
		isPopUpShowing = true;
		context.addContentView(popUpLayout, adParams);
		Log.i("Ctoss", "Crosss     " + popUpLayout.getWidth());
		ViewTreeObserver vto = popUpLayout.getViewTreeObserver();
		// the popup contents depend on its measured size, so they are built after the first layout
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener is removed first so the children are built once; adding them causes
				// further layout passes that would call it again.
				popUpLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				int height = popUpLayout.getMeasuredHeight();
				Log.i("Screen Hi", "   " + height);

				yesButton = new Button(context);
				selector(yesButton, R.drawable.yes_button_hover,
						R.drawable.yes_button);
				FrameLayout.LayoutParams yesButtonPrams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				yesButtonPrams.gravity = Gravity.BOTTOM | Gravity.LEFT;
				// Placed bottom-left, with a top margin of 15% of the height, e.g. 60 px for a
				// height of 400.
				yesButtonPrams.topMargin = (int) (popUpLayout.getHeight() * 0.15);
				popUpLayout.addView(yesButton, yesButtonPrams);

				noButon = new Button(context);
				selector(noButon, R.drawable.no_button_hover,
						R.drawable.no_button);
				FrameLayout.LayoutParams noButtonPrams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				noButtonPrams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
				// A negative left margin of 30% of the width, e.g. -180 px for a width of 600.
				noButtonPrams.leftMargin = -(int) (popUpLayout.getWidth() * 0.3);
				noButtonPrams.topMargin = (int) (popUpLayout.getHeight() * 0.05);
				popUpLayout.addView(noButon, noButtonPrams);

				linear = new LinearLayout(context);
				linear.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams linearButtonPrams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Added after both buttons, so where the views overlap the text column is drawn
				// above them.
				popUpLayout.addView(linear, linearButtonPrams);

				appName = new TextView(context);
				LinearLayout.LayoutParams appNamePrams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				appName.setText("" + applicationName);
				appName.setTextColor(Color.BLACK);
				appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				appName.setTypeface(null, Typeface.BOLD);
				appNamePrams.gravity = Gravity.CENTER_HORIZONTAL;
				appNamePrams.leftMargin = (int) (popUpLayout.getWidth() * 0.05);
				appNamePrams.topMargin = 20;
				appName.setPadding((int) (popUpLayout.getWidth() * 0.05), 0,
						(int) (popUpLayout.getWidth() * 0.05), 0);
				linear.addView(appName, appNamePrams);

				lineBetweenText = new ImageView(context);
				lineBetweenText.setBackgroundResource(R.drawable.bg_headline);
				LinearLayout.LayoutParams lineBetwwenTextParames = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lineBetwwenTextParames.gravity = Gravity.CENTER_HORIZONTAL;
				lineBetwwenTextParames.topMargin = 20;
				lineBetwwenTextParames.leftMargin = 0;
				lineBetwwenTextParames.rightMargin = 0;
				linear.addView(lineBetweenText, lineBetwwenTextParames);

				appText = new TextView(context);
				LinearLayout.LayoutParams appTextPrams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				appText.setText("" + promoText);
				appText.setTextColor(Color.BLACK);
				appText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				appTextPrams.leftMargin = (int) (popUpLayout.getWidth() * 0.06);
				appTextPrams.rightMargin = (int) (popUpLayout.getWidth() * 0.06);
				appTextPrams.gravity = Gravity.CENTER_HORIZONTAL;
				appTextPrams.topMargin = 10;
				linear.addView(appText, appTextPrams);

				yesButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clears the flag and detaches the popup before reporting and launching,
						// so a later call to showCrosspromotionAlert can show a new popup.
						isPopUpShowing = false;
						((ViewGroup) (popUpLayout.getParent()))
								.removeView(popUpLayout);
						hitToSenderApplication(applicationName);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(urlToHit));
						context.startActivity(intent);

					}
				});

				noButon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes the popup without any request.
						isPopUpShowing = false;
						((ViewGroup) (popUpLayout.getParent()))
								.removeView(popUpLayout);

					}
				});

			}
		});
	}

	/**
	 * The pressed state is added first because a StateListDrawable uses the first state that
	 * matches, and the empty state set matches every state.
	 */
	private void selector(Button b, int pressed_image, int normal_image) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, context
				.getResources().getDrawable(pressed_image));
		states.addState(new int[] {}, context.getResources().getDrawable(
				normal_image));
		b.setBackgroundDrawable(states);
	}

	/**
	 * Its arguments are ignored; the fetch uses the url field as it is when doInBackground runs.
	 * The pre and post hooks only call the superclass.
	 */
	private class LoadXMLDataAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected Void doInBackground(String... args) {
			xmlParser(url);
			return null;
		}

	}

	/**
	 * Follows the same pattern as the XML task: it reads the shared url field when it runs and
	 * ignores its arguments.
	 */
	private class HitToAplicationDownloadAsyncTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

		}

		@Override
		protected Void doInBackground(String... arg0) {
			try {

				// the request only reports the download; the response is read and discarded
				URL u = new URL(url);
				URLConnection conn = u.openConnection();
				String line;
				String text = "";
				try (BufferedReader rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()))) {
					while ((line = rd.readLine()) != null) {
						text += line;
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
			return null;
		}
	}

}
