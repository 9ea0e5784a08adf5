/*
 * Drives the own cover photo, the chat photo and a new group's cover through the app's screens
 * against the stub server. openMe reaches the "Me" panel, open builds the screen it launched, and
 * tap presses a button to get the picker or camera request. pickAndCrop feeds the answer back,
 * runs CropImage on what the screen started and returns the screen's result. The tests then check
 * the saved file's pixel size, the requests the server recorded and the photo served back under
 * the user's id. Each test first signs in through setUp, so the launcher leads to the inbox rather
 * than to registration.
 */
package com.gallerex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.chat.MediaTest;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.crop.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import stubserver.StubClient;
import stubserver.StubServer;

/** The own cover and chat photos (gallery, camera, the in-app crop, the upload, the sync back), the group cover. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class PhotoTest {
	/**
	 * Recorded requests are read back from this server as strings of the form "METHOD host path",
	 * which lets the tests look for the blob upload and the cover-photo call.
	 */
	private StubServer mServer;
	/**
	 * The client's id appears in the remote photo URLs the tests fetch.
	 */
	private StubClient mUser;

	@Before
	public void setUp() throws Exception {
		mServer = Host.start();
		// The sign-in must happen before openMe, so the launcher sends the app to the inbox.
		mUser = Host.signIn("+447700900001", "Ann", "Smith");
	}

	/** The "Me" panel of the inbox, once the app has started. */
	private static MainNavigationActivity openMe() {
		// The launcher runs first so the app's start-up work has happened. The inbox is then built
		// directly rather than from the launcher's intent.
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		Host.settle();
		// Menu item 1, the second entry, opens the "Me" panel.
		shadowOf(main).clickMenuItem(1);
		Host.settle();
		// Clears the queue so the next getNextStartedActivity returns only what the test's own
		// taps start.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	/** Taps the button; what it starts. */
	private static Intent tap(Activity screen, int button) {
		screen.findViewById(button).performClick();
		// Returns null when the click started no activity.
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The picker answers the screen's request with the photo and the crop runs; the screen's result. */
	private static Intent pickAndCrop(Activity screen, Intent request, Intent answer) {
		// Passing the original request intent lets the shadow find the request code the screen
		// used, so its onActivityResult sees its own code.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
		Intent crop = shadowOf(screen).getNextStartedActivity();
		// The screen must start CropImage even for a photo that later fails to load, as the
		// failed-pick test relies on.
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// Hands the cropper's result code and intent back to the screen as a finished CropImage
		// would.
		shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		Host.settle();
		// This may be null when the screen set no result, as for a failed crop.
		return shadowOf(screen).getResultIntent();
	}

	/**
	 * Asserts that the last started activity is the expected screen. It then builds that screen
	 * from the same intent, so the screen gets the extras it was sent.
	 */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent request = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(screen, request).setup().get();
	}

	private static BufferedImage image(File file) throws Exception {
		// ImageIO.read returns null for bytes no reader can decode, and throws for a file it
		// cannot open.
		return ImageIO.read(file);
	}

	/** The height of the image in the file; 0 while it is missing or partly written. */
	private static int height(File file) {
		try {
			// A missing file, or a null image from a partial write, throws here and is caught, so
			// this helper can serve as a polled condition.
			return image(file).getHeight();
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	public void aGalleryCoverIsCroppedUploadedAndSyncedBack() throws Exception {
		Uri photo = MediaTest.galleryPhoto(1600, 1000);
		MainNavigationActivity main = openMe();
		main.findViewById(R.id.user_cover_photo).performClick();
		SetCoverPhotoActivity cover = open(main, SetCoverPhotoActivity.class);
		// The answer carries the photo in its data Uri, as a gallery picker's result does.
		Intent result = pickAndCrop(cover, tap(cover, R.id.button_gallery), new Intent().setData(photo));

		assertTrue(cover.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
		assertEquals(Const.Files.APP_USER_COVER_PHOTO_URI, result.getStringExtra(IntentConsts.EXTRA_URI));
		// 720 by 288 is a 5:2 shape while the 1600 by 1000 source is 8:5. So the crop must cut
		// part of the height rather than only scale.
		assertEquals(720, image(Const.Files.APP_USER_COVER_PHOTO).getWidth());
		assertEquals(288, image(Const.Files.APP_USER_COVER_PHOTO).getHeight());
		URL remote = new URL("http://covers.media-host.example/users/" + mUser.id + ".jpg");
		// Polls up to 10 seconds for the blob PUT, because the upload happens after the screen has
		// already finished.
		assertTrue(Host.waitFor(() -> mServer.requests().stream().anyMatch(r -> r.startsWith("PUT pics.media-host.example /_blob/")), 10000));
		assertTrue(mServer.requests().stream().anyMatch(r -> r.startsWith("GET account-api.messenger.example /v3/account/coverPhoto?type=image%2Fjpeg&md5=")));
		// The uploaded photo is read back over HTTP under the user's id and must keep the cropped
		// width.
		assertEquals(720, ImageIO.read(remote).getWidth());

		// a new install of the account: registration syncs the photos back
		Const.Files.APP_USER_COVER_PHOTO.delete();
		// The local file was just deleted. So the file can only reappear through this sync action
		// downloading the account's photo.
		Host.app().startService(new Intent(Host.app(), PhotoSyncService.class).setAction(IntentConsts.ACTION_SYNC_ACCOUNT_PHOTOS));
		// height() stays 0 while the file is missing or partly written, so the poll passes only
		// once a complete 288-pixel-high image is back.
		assertTrue(Host.waitFor(() -> height(Const.Files.APP_USER_COVER_PHOTO) == 288, 10000));
	}

	@Test
	public void aCameraChatPhotoIsCroppedSquareAndUploaded() throws Exception {
		// Registers a fake camera app for ACTION_IMAGE_CAPTURE. Without it, the camera button only
		// toasts, as the failed-pick test shows.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		MainNavigationActivity main = openMe();
		main.findViewById(R.id.round_user_photo).performClick();
		SetChatPhotoActivity chat = open(main, SetChatPhotoActivity.class);
		Intent shot = tap(chat, R.id.button_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// Writes a 1000 by 1600 JPEG to the EXTRA_OUTPUT path, where a camera app would save its
		// shot.
		Files.write(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), MediaTest.jpeg(1000, 1600));
		// The camera result carries no data intent, because the photo already sits at
		// EXTRA_OUTPUT.
		Intent result = pickAndCrop(chat, shot, null);

		assertEquals(Const.Files.APP_USER_THUMB_PHOTO_URI, result.getStringExtra(IntentConsts.EXTRA_URI));
		// The portrait 1000 by 1600 shot must come out as a 96 by 96 square.
		assertEquals(96, image(Const.Files.APP_USER_THUMB_PHOTO).getWidth());
		assertEquals(96, image(Const.Files.APP_USER_THUMB_PHOTO).getHeight());
		URL remote = new URL("http://pics.media-host.example/users/" + mUser.id + ".jpg");
		assertTrue(Host.waitFor(() -> mServer.requests().stream().anyMatch(r -> r.startsWith("PUT pics.media-host.example /_blob/")), 10000));
		assertEquals(96, ImageIO.read(remote).getWidth());
	}

	@Test
	public void aFailedPickOrCropUploadsNothingAndAMissingCameraToasts() throws Exception {
		// A media Uri for a row the test never created, so loading it must fail.
		Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
		// Deleted up front, so the exists check further down proves the failed crop wrote nothing.
		Const.Files.APP_USER_COVER_PHOTO.delete();
		MainNavigationActivity main = openMe();
		main.findViewById(R.id.user_cover_photo).performClick();
		SetCoverPhotoActivity cover = open(main, SetCoverPhotoActivity.class);
		// A cancelled picker must not lead to a crop.
		shadowOf(cover).receiveResult(tap(cover, R.id.button_gallery), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(cover).getNextStartedActivity());
		// CropImage still starts for the missing photo, but its result must leave the screen open
		// and no file behind.
		pickAndCrop(cover, tap(cover, R.id.button_gallery), new Intent().setData(gone));
		assertFalse(cover.isFinishing());
		assertFalse(Const.Files.APP_USER_COVER_PHOTO.exists());
		// No camera is registered in this test, so the camera button must toast instead of
		// starting an activity.
		cover.findViewById(R.id.button_camera).performClick();
		assertEquals(Host.app().getString(R.string.camera_not_available), toast());
		Host.settle();
		// Settles first, so a late upload attempt would show up in the recorded requests.
		assertFalse(mServer.requests().stream().anyMatch(r -> r.contains("/v3/account/coverPhoto")));
	}

	@Test
	public void aGroupCoverIsCroppedForTheNewGroupAndKeptLocal() throws Exception {
		Uri photo = MediaTest.galleryPhoto(1600, 1000);
		MainNavigationActivity main = openMe();
		main.findViewById(R.id.new_group_button).performClick();
		Host.settle();
		// Tapping the cover area of the new-group panel opens the group variant of the cover
		// screen, which has its own title.
		main.findViewById(R.id.cover_photo_wrapper).performClick();
		SetGroupCoverPhotoActivity group = open(main, SetGroupCoverPhotoActivity.class);
		assertEquals(Host.app().getString(R.string.set_cover_photo_title_group), ((TextView) group.findViewById(R.id.title)).getText().toString());
		Intent result = pickAndCrop(group, tap(group, R.id.button_gallery), new Intent().setData(photo));

		Uri cover = Uri.parse(result.getStringExtra(IntentConsts.EXTRA_URI));
		// The group cover is saved under a local name with a numeric part, not under the user's
		// cover file.
		assertTrue(cover.getLastPathSegment().matches("local_group_\\d+\\.jpg"));
		// It gets the same 288-pixel height as the user's own cover.
		assertEquals(288, height(new File(cover.getPath())));
		Host.settle();
		// No cover-photo request may reach the server, because the group cover stays on the
		// device.
		assertFalse(mServer.requests().stream().anyMatch(r -> r.contains("coverPhoto")));
	}

	private static String toast() {
		// Reads the app's own toast layout, so it fits only toasts whose view holds R.id.text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
