/*
 * End-to-end Robolectric tests for the chat's media drawer and picture, audio, link and Facebook
 * flows, run against a stub server and a second registered account acting as the peer. Each test
 * starts from setUp's signed-in state and opens the conversation with openChat. It then drives the
 * UI with clicks, drag events and activity results. Between steps, Host.advance, settle and
 * waitFor let posted and background work run. Assertions check what the server recorded, what the
 * peer received and what the chat list shows, and helpers near the end locate chat rows by their
 * descriptor type.
 */
package com.gallerex.android.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.ImageExplorerActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.MediaViewFactory.MediaViewType;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.chat.model.messagetypes.picture.PictureMessageView;
import com.gallerex.android.chat.model.previews.AudioPreview;
import com.gallerex.android.chat.model.previews.WebPagePreview;
import com.gallerex.android.chat.views.youtube.YouTubeWrapperFragment;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.AttachmentDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.view.widgets.catalog.ListCatalog;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubClient;
import stubserver.StubServer;

/** The "+" drawer and its pages, pictures and audio sent, received and viewed, shares, previews, Facebook. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class MediaTest {
	/**
	 * Stub server returned by Host.start; tests read its recorded messages, raw requests and graph
	 * posts, and register pages on it for previews.
	 */
	private StubServer mServer;
	/**
	 * The second account; its id is the "to" field expected in every outgoing message and the
	 * sender of everything the app receives.
	 */
	private StubClient mPeer;

	@Before
	public void setUp() throws Exception {
		// The server is started first and kept, so later checks can read what it recorded; the
		// user signs in next, then the peer is registered.
		mServer = Host.start();
		Host.signIn("+447700900001", "Ann", "Smith");
		mPeer = StubClient.register("+447700900002", "Bob", "Jones");
	}

	/** The chat with the peer, opened as a notification opens it once the app has started. */
	private MainNavigationActivity openChat() {
		// Main is set up and its queued work drained before the chat activity is built, so the
		// chat intent reaches an app that has already started.
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		// The descriptor carries only the peer's id and a display name, and the intent helper's
		// third argument is left null.
		UserDescriptor user = new UserDescriptor();
		user.username = mPeer.id;
		user.displayName = "Bob Jones";
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				IntentUtils.getChatActivityIntent(Host.app(), user, null)).setup().get();
		Host.settle();
		return main;
	}

	/** "+" and then the menu button of a page. */
	private static MediaController openPage(MainNavigationActivity main, int button) {
		// Each click is followed by a one-second advance so work posted by the click has run
		// before the next view lookup and before the controller is read.
		main.findViewById(R.id.add_button).performClick();
		Host.advance(1000);
		main.findViewById(button).performClick();
		Host.advance(1000);
		return main.getChatMediaController();
	}

	/** The finger lets the dragged item go over the chat. */
	private static void dropOnChat(MainNavigationActivity main) {
		// Under Android's drag rules, a view only receives a drop if it was shown the drag start
		// first, so the start is dispatched before the drop; the clip is plain text labelled
		// "forward" with the value "false".
		View chat = chat(main);
		chat.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		chat.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
				.setClipData(ClipData.newPlainText("forward", "false")).build());
	}

	private static ListCatalog chat(MainNavigationActivity main) {
		// The chat list is taken to be the first child of the view switcher; the cast throws if
		// another view sits there.
		return (ListCatalog) ((ViewGroup) main.findViewById(R.id.view_switcher)).getChildAt(0);
	}

	/**
	 * Encodes an all-black RGB image of the given size as JPEG bytes; tests compare these exact
	 * bytes with downloaded files, so the same array must be kept.
	 */
	public static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** A photo in the device's gallery, as the camera app stores it. */
	public static Uri galleryPhoto(int width, int height) throws Exception {
		// Inserts an image row into the external MediaStore and writes the JPEG through the
		// resolver; try-with-resources closes the stream, so the bytes are complete before the
		// gallery reads them.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri uri = Host.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = Host.app().getContentResolver().openOutputStream(uri)) {
			out.write(jpeg(width, height));
		}
		return uri;
	}

	private List<String> sent() {
		// Waits up to 20 s for a first message and ignores the outcome; on timeout the list is
		// still returned empty, and the caller's get(0) then throws.
		Host.waitFor(() -> !mServer.messages().isEmpty(), 20000);
		return mServer.messages();
	}

	@Test
	public void plusOpensTheMenuAndEachButtonItsPage() {
		MainNavigationActivity main = openChat();
		MediaController media = openPage(main, R.id.media_gallery_button);
		assertTrue(media.isShowing());
		assertEquals(MediaViewType.TYPE_GALLERY, media.getCurrentItem().getType());
		// Each pair is a menu button id and the page type it must open; the loop goes back to the
		// menu before every button.
		int[][] pages = {{R.id.media_camera_button, MediaViewType.TYPE_CAMERA}, {R.id.media_web_button, MediaViewType.TYPE_BROWSER},
				{R.id.media_youtube_button, MediaViewType.TYPE_YOUTUBE_SEARCH}, {R.id.media_facebook_button, MediaViewType.TYPE_FACEBOOK},
				{R.id.media_twitter_button, MediaViewType.TYPE_TWITTER}, {R.id.media_tumblr_button, MediaViewType.TYPE_TUMBLR},
				{R.id.media_2048_button, MediaViewType.TYPE_GAME_2048}};
		for (int[] page : pages) {
			// Back from a page returns to the menu rather than closing the drawer.
			main.onBackPressed();
			Host.advance(500);
			assertEquals(MediaViewType.TYPE_MENU, media.getCurrentItem().getType());
			main.findViewById(page[0]).performClick();
			Host.advance(500);
			assertEquals(page[1], media.getCurrentItem().getType());
		}
		// The first back leaves the last page for the menu, and the second closes the drawer.
		main.onBackPressed();
		main.onBackPressed();
		Host.advance(1000);
		assertFalse(media.isShowing());
	}

	@Test
	public void aGalleryPhotoDroppedInTheChatIsScaledUploadedAndPosted() throws Exception {
		// A 3200 x 2400 (4:3 landscape) photo; the upload must come out 800 x 600, a quarter of
		// each side with the ratio kept, and the message URL must carry orientation=landscape.
		galleryPhoto(3200, 2400);
		MainNavigationActivity main = openChat();
		openPage(main, R.id.media_gallery_button);
		GridView grid = (GridView) main.findViewById(R.id.gallery_grid_view);
		// Long-clicking the first grid cell starts dragging the photo, and dropping it on the chat
		// sends it.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		dropOnChat(main);

		String message = sent().get(0);
		// The message text is also passed as the failure message, so a mismatch shows the JSON
		// that was actually sent.
		assertTrue(message, message.matches(".*\"content\":\"(http://[^\"]+)&orientation=landscape\",\"type\":\"image/jpeg\",\"to\":\"" + mPeer.id + "\".*"));
		// Keeps only the URL before "&orientation" and reads the uploaded image back from it.
		String read = message.replaceAll(".*\"content\":\"(http://[^\"]+)&orientation.*", "$1");
		BufferedImage uploaded = ImageIO.read(new URL(read));
		assertEquals(800, uploaded.getWidth());
		assertEquals(600, uploaded.getHeight());
		// Requests are joined with newlines and (?s) lets ".*" cross them; the order required is:
		// ask for an attachment slot with type and md5, PUT the blob, then POST the message and
		// get 200.
		assertTrue(String.join("\n", mServer.requests()).matches("(?s).*\nGET messages-api.chatapp.example /v3/users/" + mPeer.id
				+ "/attachments/new\\?type=image%2Fjpeg&md5=.*\nPUT pics.media-host.example /_blob/.*\nPOST messages-api.chatapp.example /v3/users/"
				+ mPeer.id + "/messages -> 200.*"));
		assertTrue(mPeer.pushes().stream().anyMatch(push -> push.type.equals("NewMessage")));
		// The share action returns a chooser whose wrapped intent is the real share; its stream
		// must be an existing local file.
		Intent share = action(main, PictureMessageView.class, MessageActionBar.Actions.SHARE);
		Uri shared = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(shared.getPath()).isFile());
	}

	@Test
	public void aCameraShotOpensInTheViewerAndIsSentFromThere() throws Exception {
		// A back-facing camera is registered under id 0 so the camera page has a device to open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		MainNavigationActivity main = openChat();
		MediaController media = openPage(main, R.id.media_camera_button);
		SurfaceView preview = (SurfaceView) media.getCurrentItem().getFragment().getView();
		// The fake surface holder does not call its callbacks itself; invoking surfaceCreated on
		// each lets the camera page treat the preview surface as ready.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Clicking the preview takes the shot, and after a second the page must have switched to
		// the captured-image view.
		preview.performClick();
		Host.advance(1000);
		assertEquals(MediaViewType.TYPE_CAMERA_IMAGE, media.getCurrentItem().getType());
		// Long-clicking the page's shadow view starts the drag; only the sent content type is
		// checked.
		media.getCurrentItem().getShadowView().performLongClick();
		dropOnChat(main);
		assertTrue(sent().get(0).contains("\"type\":\"image/jpeg\""));
	}

	/** The peer sends the picture; the chat shows it once downloaded. */
	private void receive(MainNavigationActivity main, byte[] picture) throws Exception {
		// The picture is posted to this user's inbox, and pending pushes are then relayed to the
		// app. The wait ends once local finds a picture message with a local uri, meaning the
		// download has finished.
		mPeer.sendPicture("users/" + Settings.getUserId(), picture);
		Host.relayPushes(Settings.getUserId());
		assertTrue(Host.waitFor(() -> local(main) != null, 10000));
	}

	@Test
	public void aReceivedPictureIsDownloadedAndShownInTheChat() throws Exception {
		MainNavigationActivity main = openChat();
		byte[] picture = jpeg(640, 480);
		receive(main, picture);
		// The downloaded file must be byte-identical to what the peer sent.
		assertArrayEquals(picture, Files.readAllBytes(new File(local(main)).toPath()));
	}

	/** The phone's music app: its files, in the cache folder, by name. */
	public static class Music extends Host.Provider {
		/**
		 * Content provider for the audio test: query returns null, every uri reports audio/mpeg,
		 * and openFile opens the cache file named by the uri's last segment read-only, whatever
		 * mode is asked. A missing file raises FileNotFoundException.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(Host.app().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Test
	public void aPickedAudioFileIsUploadedAndSentAndAReceivedOnePlays() throws Exception {
		Robolectric.setupContentProvider(Music.class, "music");
		// "ID3" plus 24000 repeats of "la" gives 48003 ASCII bytes, later compared exactly with
		// what the server serves.
		String song = "ID3" + "la".repeat(24000);
		Files.write(new File(Host.app().getCacheDir(), "song.mp3").toPath(), song.getBytes(StandardCharsets.US_ASCII));
		MainNavigationActivity main = openChat();
		openPage(main, R.id.media_audio_button);
		// Opening the audio page must start a picker for a result; action and type are joined so
		// one assertion checks both.
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT + " audio/*", picker.intent.getAction() + " " + picker.intent.getType());
		// Feeds the picker's result back as if the user chose song.mp3 from the provider.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://music/song.mp3")));

		String message = sent().get(0);
		// Audio goes out as an attachment reference rather than a URL. The captured id must appear
		// in a push to the peer, and the server must return the song's exact bytes for it.
		assertTrue(message, message.matches(".*\"content\":\"invi://attachments/[\\w-]+\",\"type\":\"audio/mpeg\",\"to\":\"" + mPeer.id + "\".*"));
		String attachment = message.replaceAll(".*invi://attachments/([\\w-]+).*", "$1");
		assertTrue(mPeer.pushes().stream().anyMatch(push -> push.json().contains("invi://attachments/" + attachment)));
		assertEquals(song, mPeer.call("GET", StubClient.https("messages-api.chatapp.example") + "/v3/attachments/" + attachment, null).body);

		// 3 + 2*9000 = 18003 bytes, uploaded by the peer under the attachment id "reply" and then
		// referenced in a message to this user.
		String reply = "ID3" + "ok".repeat(9000);
		mPeer.upload(StubClient.https("messages-api.chatapp.example") + "/v3/attachments/reply", reply.getBytes(StandardCharsets.US_ASCII));
		mPeer.call("POST", StubClient.https("messages-api.chatapp.example") + "/v3/users/" + Settings.getUserId() + "/messages",
				"{\"type\":\"audio/mpeg\",\"content\":\"invi://attachments/reply\"}");
		Host.relayPushes(Settings.getUserId());
		ListView list = chat(main).getList();
		assertTrue(Host.waitFor(() -> downloaded(list) >= 0, 10000));
		String local = ((AttachmentDescriptor) list.getItemAtPosition(downloaded(list))).getLocalUri();
		assertEquals(reply, new String(Files.readAllBytes(new File(Uri.parse(local).getPath()).toPath()), StandardCharsets.US_ASCII));
		// Without media info registered for this data source, the shadow player cannot prepare it;
		// a 10-second duration is given.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(local)), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The row view index is the adapter position minus the first visible position.
		AudioPreview row = (AudioPreview) list.getChildAt(downloaded(list) - list.getFirstVisiblePosition());
		row.findViewById(R.id.play_button).performClick();
		Host.advance(1000);
		// After one second of playback, the seek bar must have moved off zero.
		assertTrue(((SeekBar) row.findViewById(R.id.seek_bar)).getProgress() > 0);
	}

	@Test
	public void aTypedAddressAndAYouTubeSearchResultAreSharedIntoTheChat() throws Exception {
		MainNavigationActivity main = openChat();
		MediaController media = openPage(main, R.id.media_web_button);
		EditText address = (EditText) main.findViewById(R.id.web_url_text);
		address.setText("example.org");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		View page = main.findViewById(R.id.web_view);
		// The web view's long-click listener is fetched from its shadow and called directly to
		// start dragging the page.
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		dropOnChat(main);
		assertTrue(sent().get(0).contains("\"content\":\"http://example.org\""));

		main.onBackPressed();
		Host.advance(500);
		main.findViewById(R.id.media_youtube_button).performClick();
		Host.advance(500);
		EditText search = (EditText) main.findViewById(R.id.youtube_search_bar);
		search.setText("cat piano");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView) main.findViewById(R.id.youtube_search_list);
		// The stub search returns exactly one result, whose title must be shown.
		assertTrue(Host.waitFor(() -> results.getCount() == 1, 5000));
		assertTrue(Host.texts(main).contains("Cat plays the piano"));
		results.getOnItemLongClickListener().onItemLongClick(results, results.getChildAt(0), 0, 0);
		dropOnChat(main);
		// The video is the second message, so it is read at index 1.
		assertTrue(Host.waitFor(() -> mServer.messages().size() == 2, 10000));
		assertTrue(mServer.messages().get(1).contains("\"content\":\"http://www.youtube.com/watch?v=Pq7cStub03y\""));

		// a search that fails (no server) stops the spinner
		StubServer.stop();
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.waitFor(() -> false, 1000);
		assertEquals(View.GONE, ((View) search.getParent()).findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void linkAndVideoPreviewsComeFromThePageAndTheCatalogue() throws Exception {
		// The stub page carries a title and a description meta tag for the link preview.
		mServer.putPage("http://web.example/trip", "<html><head><title>Our trip</title><meta name=\"description\" content=\"Ten days by the sea\"></head></html>");
		MainNavigationActivity main = openChat();
		mPeer.send("users/" + Settings.getUserId(), "look http://web.example/trip");
		mPeer.send("users/" + Settings.getUserId(), "and http://www.youtube.com/watch?v=Pq7cStub03y");
		Host.relayPushes(Settings.getUserId());
		// Both previews are ready once the page's host, its title and the video title are all on
		// screen.
		assertTrue(Host.waitFor(() -> Host.texts(main).containsAll(Arrays.asList("web.example", "Our trip", "Cat plays the piano")), 10000));

		MediaController media = main.getChatMediaController();
		// Tapping the video preview must open the player page.
		tap(main, PreviewDescriptor.PreviewType.YOUTUBE_VIDEO);
		assertEquals(MediaViewType.TYPE_YOUTUBE_PLAYER, media.getCurrentItem().getType());
		YouTubeWrapperFragment video = null;
		// Keeps the last wrapper fragment found; if none is attached, video stays null and the
		// next line fails with an exception.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			video = f instanceof YouTubeWrapperFragment ? (YouTubeWrapperFragment) f : video;
		}
		// The player fragment is added to the wrapper's child manager under the wrapper's class
		// name as tag.
		assertTrue(video.getChildFragmentManager().findFragmentByTag(YouTubeWrapperFragment.class.getName()) instanceof YouTubePlayerSupportFragment);
		tap(main, PreviewDescriptor.PreviewType.WEB_PAGE);
		assertEquals(MediaViewType.TYPE_WEBPAGE, media.getCurrentItem().getType());
	}

	@Test
	public void aPictureAndALinkAreSharedToFacebookOnceSignedIn() throws Exception {
		mServer.putPage("http://web.example/trip", "<html><head><title>Our trip</title></head></html>");
		MainNavigationActivity main = openChat();
		byte[] picture = jpeg(640, 480);
		receive(main, picture);
		// Internet permission is granted before any login activity is started.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.INTERNET);

		// The first login is denied, which must toast "Login cancelled"; the second returns a
		// token and leads to the confirm dialog.
		signInAtFacebook(main, action(main, PictureMessageView.class, MessageActionBar.Actions.FACEBOOK), "fbconnect://success#error=access_denied");
		assertEquals("Login cancelled", toast());
		signInAtFacebook(main, action(main, PictureMessageView.class, MessageActionBar.Actions.FACEBOOK),
				"fbconnect://success#access_token=T0KEN&expires_in=3600");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) confirm.findViewById(R.id.user_text)).setText("Our cat");
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> mServer.graphPosts().size() == 1, 5000));
		String photo = mServer.graphPosts().get(0);
		assertTrue(photo, photo.startsWith("POST /me/photos") && photo.contains("name=Our cat") && photo.contains("source=" + picture.length + " bytes"));
		Host.advance(500);
		// The success toast is shown after half a second.
		assertEquals(Host.app().getString(R.string.facebook_share_photo_successful), toast());

		mPeer.send("users/" + Settings.getUserId(), "http://web.example/trip");
		Host.relayPushes(Settings.getUserId());
		assertTrue(Host.waitFor(() -> Host.texts(main).contains("Our trip"), 10000));
		// Already signed in, sharing a link only needs the confirm dialog, and it must post to
		// /me/feed with the page as link.
		action(main, WebPagePreview.class, MessageActionBar.Actions.FACEBOOK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> mServer.graphPosts().size() == 2, 5000));
		assertTrue(mServer.graphPosts().get(1).matches("POST /me/feed \\{.*link=http://web.example/trip.*"));
	}

	@Test
	public void aPictureOpensFullScreenAndAMissingOneToastsAndCloses() throws Exception {
		MainNavigationActivity main = openChat();
		receive(main, jpeg(640, 480));
		// The full-screen action must start the image explorer; the same intent is reused below
		// for the failing cases.
		Intent full = action(main, PictureMessageView.class, MessageActionBar.Actions.FULL_SCREEN);
		assertEquals(ImageExplorerActivity.class.getName(), full.getComponent().getClassName());
		// Window focus is given after setup; the image must then draw, and the canvas description
		// names the bitmap size.
		ImageExplorerActivity explorer = Robolectric.buildActivity(ImageExplorerActivity.class, full).setup().windowFocusChanged(true).get();
		assertTrue(Host.waitFor(() -> drawn(explorer.findViewById(R.id.image)).contains("640 x 480"), 5000));
		assertFalse(explorer.isFinishing());

		// With the downloaded file deleted, the same intent must finish the explorer and toast the
		// open failure.
		new File(local(main)).delete();
		ImageExplorerActivity missing = Robolectric.buildActivity(ImageExplorerActivity.class, full).setup().windowFocusChanged(true).get();
		assertTrue(Host.waitFor(missing::isFinishing, 5000));
		assertEquals(Host.app().getString(R.string.image_open_failed), toast());
		// Without the "remoteUri" extra, the explorer is already finishing when setup returns,
		// with no waiting needed.
		full.removeExtra("remoteUri");
		assertTrue(Robolectric.buildActivity(ImageExplorerActivity.class, full).setup().get().isFinishing());

		// the user's own sent picture opens too
		galleryPhoto(320, 240);
		openPage(main, R.id.media_gallery_button);
		GridView grid = (GridView) main.findViewById(R.id.gallery_grid_view);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		dropOnChat(main);
		sent();
		Intent own = action(main, PictureMessageView.class, MessageActionBar.Actions.FULL_SCREEN);
		// The explorer stays open before focus; the image is checked only after focus is given.
		ActivityController<ImageExplorerActivity> mine = Robolectric.buildActivity(ImageExplorerActivity.class, own).setup();
		assertFalse(mine.get().isFinishing());
		mine.windowFocusChanged(true);
		assertTrue(Host.waitFor(() -> drawn(mine.get().findViewById(R.id.image)).contains("320 x 240"), 5000));
	}

	/** What the view draws, as Robolectric's canvas describes it. */
	private static String drawn(View view) {
		// Draws onto a fresh canvas; Robolectric's legacy canvas shadow records draw calls as a
		// text description.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription();
	}

	/** Opens the action bar of the chat's last row of the class and taps the action; the activity it starts. */
	private static Intent action(MainNavigationActivity main, Class<?> row, int action) {
		// Scans visible rows from last to first, so the newest visible row of the class is used.
		// Its last child opens the action bar, whose buttons have ids 500 plus the action. If no
		// row matches, nothing is clicked and the result is whatever activity start is next in the
		// queue.
		ListView list = chat(main).getList();
		for (int i = list.getChildCount() - 1; i >= 0; i--) {
			if (row.isInstance(list.getChildAt(i))) {
				ViewGroup item = (ViewGroup) list.getChildAt(i);
				item.getChildAt(item.getChildCount() - 1).performClick();
				item.findViewById(500 + action).performClick();
				break;
			}
		}
		Host.advance(500);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Facebook's login page, left by the user: it redirects to the given address. */
	private static void signInAtFacebook(MainNavigationActivity main, Intent request, String redirect) {
		// The calling package is set on the shadow before setup, so it is in place when the login
		// activity is created.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, request);
		shadowOf(controller.get()).setCallingPackage(Host.app().getPackageName());
		Activity login = controller.setup().get();
		// The login page is the web view inside the latest dialog; handing the redirect to its
		// client stands for the page navigating there.
		WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
		Host.settle();
		// The login activity's result code and intent are delivered to the chat as the result of
		// the original request.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Host.advance(500);
	}

	static <T> T find(View view, Class<T> type) {
		// Depth-first, with children checked before the view itself, so a match inside the first
		// matching branch wins; null when nothing matches.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	private static String toast() {
		// Reads the text view R.id.text inside the latest toast's custom view; it fails if no
		// toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Taps the chat's preview of the type. */
	private static void tap(MainNavigationActivity main, PreviewDescriptor.PreviewType type) {
		// Clicks every preview of the type, not just the first, and offsets child indexes by the
		// first visible position.
		ListView list = chat(main).getList();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof PreviewDescriptor && ((PreviewDescriptor) item).getType() == type) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, 0);
			}
		}
		Host.advance(1000);
	}

	/** The chat's position of the first attachment it shows from a downloaded file; -1 while there is none. */
	private static int downloaded(ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof AttachmentDescriptor && ((AttachmentDescriptor) item).getLocalUri().startsWith("file://")) {
				return i;
			}
		}
		return -1;
	}

	/** The local file of the picture message the chat shows, once downloaded. */
	private static String local(MainNavigationActivity main) {
		// Returns the first picture message's local image uri; receive keeps waiting while this is
		// null.
		ListView list = chat(main).getList();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MessageDescriptor && ((MessageDescriptor) item).getType() == MessageDescriptor.MessageType.PICTURE) {
				return ((MessageDescriptor) item).asPictureMessage().getImageLocalUri();
			}
		}
		return null;
	}
}
