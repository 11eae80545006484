/*
 * Tests the pages the launcher opens. These are OpenImagePage with its quick samples, gallery and
 * camera choices; SamplesPage; SaveImagePage's gallery, email and share buttons; AboutPage; and
 * the banner that moves into the open page. Each page is started from the intent that the launcher
 * or the previous page has just requested, so a test follows the same hand-offs as the app.
 * Results are read back, or fed to the requester, through Robolectric shadows.
 */
package com.norbevik.android.facegoocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class PagesTest extends FaceGooTestCase {

	/**
	 * Prefix of the android.resource URIs that built-in samples return; the raw resource name is
	 * appended to it.
	 */
	private static final String RAW = "android.resource://com.norbevik.android.facegoocore/raw/";

	/**
	 * Holds the intent taken by the last startRequested call, so the page's result can be
	 * delivered back to the requester with receiveResult.
	 */
	private Intent request;

	/** Starts the page that the given activity asked for last. */
	private <T extends Activity> T startRequested(Activity from, Class<T> page) {
		// getNextStartedActivity consumes the intent, so each request can be started only once.
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(page.getName(), request.getComponent().getClassName());
		// The page is set up through resume with the request as its intent, so it sees the same
		// extras the requester sent, such as firstBoot.
		return Robolectric.buildActivity(page, request).setup().get();
	}

	private OpenImagePage openImagePage() throws Exception {
		// Tests reuse one launched activity. The first call makes it a later start, so no
		// first-boot request is pending ahead of the menu's.
		if (activity == null) {
			launchAgain();
		}
		select(R.string.menu_open_image);
		return startRequested(activity, OpenImagePage.class);
	}

	private static void click(Activity page, int id) {
		page.findViewById(id).performClick();
		// Clicks may post work or finish the page, and idle lets that work run first.
		idle();
	}

	@Test
	public void quickSamplesReturnTheirRawImageAndTheLauncherLoadsIt() throws Exception {
		// On first boot too, the pick is what comes back.
		launch();
		OpenImagePage page = startRequested(activity, OpenImagePage.class);
		// The first quick sample returns the URI of image_whoa.
		click(page, R.id.ImageButton01);
		assertEquals(RAW + "image_whoa", shadowOf(page).getResultIntent().getData().toString());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		// 0xFF0000 has no alpha byte, which does not matter because assertColour compares only
		// RGB.
		assertColour(0xFF0000, capture().getPixel(256, 256));

		int[] buttons = { R.id.ImageButton01, R.id.ImageButton02, R.id.ImageButton03 };
		String[] samples = { "image_whoa", "image_happy", "image_grumpy" };
		// Each pass opens a fresh page from the menu, because picking a sample finishes the page.
		for (int i = 0; i < buttons.length; i++) {
			page = openImagePage();
			click(page, buttons[i]);
			assertTrue(page.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
			assertEquals(RAW + samples[i], shadowOf(page).getResultIntent().getData().toString());
		}
	}

	@Test
	public void firstBootPageShowsStartAndItsFirstCloseReturnsTheLastImage() throws Exception {
		launch();
		OpenImagePage page = startRequested(activity, OpenImagePage.class);
		// A first-boot page shows the start button, at the same height as the sample button.
		assertEquals(View.VISIBLE, page.findViewById(R.id.startButton).getVisibility());
		Bitmap boot = ((BitmapDrawable) page.findViewById(R.id.mainBodyLayout).getBackground()).getBitmap();
		assertColour(0x103070, boot.getPixel(0, 0));
		assertEquals(page.findViewById(R.id.pickSampleButton).getHeight(), page.findViewById(R.id.startButton).getHeight());

		// Start finishes the page, stores the view aspect ratio that later launches check for, and
		// returns the URI of the last-loaded copy.
		click(page, R.id.startButton);
		assertTrue(page.isFinishing());
		assertTrue(context.getSharedPreferences(Core.filePrefsName, Context.MODE_PRIVATE).contains("View Aspect Ratio"));
		Uri last = shadowOf(page).getResultIntent().getData();
		assertEquals(dataFile(Core.prefixLastLoaded + ".jpg").getPath(), last.getPath());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertColour(0xC08080, capture().getPixel(256, 256));

		select(R.string.menu_open_image);
		page = startRequested(activity, OpenImagePage.class);
		// A page opened from the menu hides start. Back cancels it, so the launcher loads nothing.
		assertEquals(View.GONE, page.findViewById(R.id.startButton).getVisibility());
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
	}

	@Test
	public void galleryPickReturnsThePickedFile() throws Exception {
		OpenImagePage page = openImagePage();
		click(page, R.id.photoGalleryButton);
		Intent pick = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		Uri picked = Uri.fromFile(writeImage(new File(context.getCacheDir(), "gallery.jpg"), 20, 20, true, Color.GREEN));
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(page.isFinishing());
		assertEquals(picked, shadowOf(page).getResultIntent().getData());
	}

	@Test
	public void cameraWithoutAFileKeepsItsThumbnailInTheFaceGooFolder() throws Exception {
		OpenImagePage page = openImagePage();
		// The camera is asked to write into the FaceGoo folder on external storage.
		click(page, R.id.useCameraButton);
		Intent capture = shadowOf(page).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "FaceGoo"), new File(output.getPath()).getParentFile());

		Bitmap thumbnail = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		thumbnail.eraseColor(Color.YELLOW);
		// When the result carries no file but has a thumbnail in the "data" extra, the page writes
		// that thumbnail to the output path itself.
		shadowOf(page).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		assertEquals(output, shadowOf(page).getResultIntent().getData());
		assertColour(Color.YELLOW, BitmapFactory.decodeFile(output.getPath()).getPixel(8, 8));

		// A camera that wrote the file itself gets that file back as it is.
		page = openImagePage();
		click(page, R.id.useCameraButton);
		capture = shadowOf(page).getNextStartedActivity();
		output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeImage(new File(output.getPath()), 16, 16, true, Color.MAGENTA);
		// With null data, the camera has written the file itself, and that file is returned
		// unchanged.
		shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(output, shadowOf(page).getResultIntent().getData());
		assertColour(Color.MAGENTA, BitmapFactory.decodeFile(output.getPath()).getPixel(8, 8));
	}

	@Test
	public void samplesPageListsSideLoadedThenBuiltInSamplesAndReturnsTheClickedOne() throws Exception {
		File eggImage = writeImage(dataFile("egg.jpg"), 20, 20, true, Color.CYAN);
		OpenImagePage open = openImagePage();
		// The egg is set after OpenImagePage starts but before SamplesPage is built, which is when
		// the list is read.
		Core.gooseEggLatest = Core.CreateGooseEgg("motd", null);
		Core.gooseEggLatest.AddSample("Egg", eggImage.getPath(), eggImage.getPath());
		// The side-loaded egg comes first, then the built-in samples, in alphabetical order by
		// label here.
		String[] labels = { "Egg", "Cheery", "Crazy", "Goofy", "Grumpy", "Happy", "Icy", "Miss", "Slick", "Student", "Teacher", "Whoa" };
		for (int position : new int[] { 0, 11 }) {
			click(open, R.id.pickSampleButton);
			SamplesPage samples = startRequested(open, SamplesPage.class);
			ListView list = samples.getListView();
			assertEquals(labels.length, list.getCount());
			for (int i = 0; i < labels.length; i++) {
				assertEquals(labels[i], ((Map<?, ?>) list.getItemAtPosition(i)).get("LABEL"));
			}
			// Position 0 returns the egg file's URI, and position 11 returns the last built-in
			// sample, image_whoa.
			list.performItemClick(null, position, position);
			assertTrue(samples.isFinishing());
			String returned = shadowOf(samples).getResultIntent().getData().toString();
			assertEquals(position == 0 ? Uri.fromFile(eggImage).toString() : RAW + "image_whoa", returned);
		}

		// Happy's label can't be found, so it has no row, and the row after Grumpy is Icy's.
		click(open, R.id.pickSampleButton);
		Resources real = context.getResources();
		// SamplesPage resolves labels through the current activity's resources. This activity's
		// getIdentifier returns 0 for sample_happy, so that row is left out.
		Core.setCurrentActivity(new Activity() {
			@Override
			public Resources getResources() {
				return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String type, String pkg) {
						return name.endsWith("string/sample_happy") ? 0 : real.getIdentifier(name, type, pkg);
					}
				};
			}
		});
		SamplesPage samples = startRequested(open, SamplesPage.class);
		// Egg is at 0 and Cheery to Grumpy fill 1-4, so Happy's old slot 5 now holds Icy.
		samples.getListView().performItemClick(null, 5, 5);
		assertEquals(RAW + "image_icy", shadowOf(samples).getResultIntent().getData().toString());
	}

	private SaveImagePage saveImagePage() throws Exception {
		if (activity == null) {
			launchAgain();
		}
		select(R.string.menu_save_screenshot);
		return startRequested(activity, SaveImagePage.class);
	}

	@Test
	public void saveToGalleryWritesOneCopyAndOkCloses() throws Exception {
		SaveImagePage page = saveImagePage();
		click(page, Core.GetResID("id/saveGalleryButton"));
		// The second click adds no second copy to the folder.
		click(page, Core.GetResID("id/saveGalleryButton"));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "FaceGoo").listFiles();
		assertEquals(1, saved.length);
		// The copy has the same length as the scratch JPEG, and the last broadcast names the new
		// file.
		assertEquals(Core.GetScratchImageFilePath(".jpg").length(), saved[0].length());
		List<Intent> broadcasts = shadowOf((Application) context).getBroadcastIntents();
		assertEquals(Uri.fromFile(saved[0]), broadcasts.get(broadcasts.size() - 1).getData());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.save_screen_title), shadowOf(dialog).getTitle().toString());
		// OK on the saved dialog finishes the page.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
	}

	@Test
	public void emailSendsTheImageAsHtmlOrToastsWhenNoAppTakesIt() throws Exception {
		SaveImagePage page = saveImagePage();
		click(page, Core.GetResID("id/saveEmailButton"));
		Intent email = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/html", email.getType());
		File copy = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "FaceGoo"), copy.getParentFile());
		assertEquals(context.getString(R.string.save_image_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(page).receiveResult(email, Activity.RESULT_OK, null);
		assertTrue(page.isFinishing());

		page = saveImagePage();
		// checkActivities(true) makes startActivity fail when nothing resolves the intent. The
		// page then shows the email error toast instead.
		shadowOf((Application) context).checkActivities(true);
		click(page, Core.GetResID("id/saveEmailButton"));
		assertEquals(context.getString(R.string.save_image_email_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedCopyIsToldAndNothingIsSentOrShownAsSaved() throws Exception {
		SaveImagePage page = saveImagePage();
		// A plain file named FaceGoo takes the folder's place, so every copy fails.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "FaceGoo").createNewFile());
		for (String button : new String[] { "id/saveGalleryButton", "id/saveEmailButton", "id/saveOtherButton" }) {
			click(page, Core.GetResID(button));
		}
		// Each of the three buttons shows exactly one no-card toast, with no dialog and no started
		// activity.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(context.getString(R.string.noSDCard_message), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void otherOffersAChooserAndItsResultCloses() throws Exception {
		SaveImagePage page = saveImagePage();
		click(page, Core.GetResID("id/saveOtherButton"));
		Intent chooser = shadowOf(page).getNextStartedActivity();
		// Other wraps an image/jpg send of a copy in the FaceGoo folder inside a chooser. Even a
		// cancelled result closes the page.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpg", send.getType());
		assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().contains("/FaceGoo/"));
		shadowOf(page).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	@Test
	public void aboutPageShowsVersionAndMessageAndOpensSiteAndFeedbackMail() throws Exception {
		launchAgain();
		select(R.string.menu_about);
		AboutPage page = startRequested(activity, AboutPage.class);
		assertEquals("Version 1.0", ((TextView) page.findViewById(R.id.pageVersion)).getText().toString());
		assertEquals(context.getString(R.string.about_page_message),
				((TextView) page.findViewById(R.id.aboutPageMessage)).getText().toString());

		click(page, R.id.viewWebSite);
		Intent site = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http", site.getData().getScheme());
		click(page, R.id.emailFeedback);
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals("mailto", mail.getData().getScheme());
		// The subject is built from the version, the "free" string passed to Core.init, and
		// today's date as dd-MM-yyyy.
		assertEquals("FaceGoo feedback 1.0-free - " + Core.getCurrentDateAsString("dd-MM-yyyy"),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// When an egg has about text, the page shows that text instead of about_page_message.
		Core.gooseEggLatest = Core.CreateGooseEgg("motd", "About the eggs");
		select(R.string.menu_about);
		page = startRequested(activity, AboutPage.class);
		assertEquals("About the eggs", ((TextView) page.findViewById(R.id.aboutPageMessage)).getText().toString());
	}

	@Test
	public void bannerMovesIntoTheOpenPageAndBackToTheLauncher() throws Exception {
		launchAgain();
		View banner = ((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0);
		select(R.string.menu_about);
		AboutPage page = startRequested(activity, AboutPage.class);
		// The banner moves into the page's adLayout within 100 ms of main-looper time, which
		// idleFor runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(page.findViewById(R.id.adLayout), banner.getParent());

		// Pausing and resuming the launcher calls restoreSavedView, which puts the banner back in
		// the launcher's own adLayout.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(activity.findViewById(R.id.adLayout), banner.getParent());
	}
}
