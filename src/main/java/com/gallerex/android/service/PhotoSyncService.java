/*
 * Keeps cover and chat photos of users and groups in step with the server. It compares each remote
 * photo's ETag, fetched with a HEAD request, against a value kept under a per-entity key in
 * SharedPreferencesHashMap. onStartCommand picks one of three jobs by intent action: one user on
 * an AsyncTask, the account's own photos on an AsyncTask, or a full pass over all loaded contacts
 * and groups on one background Thread held in a field. Cover photos are downloaded to app files
 * named after their ETag, with a local or default cover stored when there is no remote tag or the
 * download fails. Chat photos only record the tag, evict cached copies and broadcast a change.
 */
package com.gallerex.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.friends.contacts.ContactListFragment;
import com.gallerex.android.friends.contacts.ContactsLoader;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.squareup.okhttp.OkResponseCache;
import com.squareup.okhttp.internal.http.Request;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class PhotoSyncService extends Service {

	private static final String TAG = PhotoSyncService.class.getName();

	/**
	 * Worker of the full sync; it is read and replaced only in sync, which runs from
	 * onStartCommand on the main thread, so a second pass is refused while it is alive.
	 */
	private Thread thread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Any action other than the two named ones, a null action included, runs the full sync.
		String intentAction = intent.getAction();

		if (IntentConsts.ACTION_SYNC_USER.equals(intentAction)) {
			syncUser(intent);
		} else if (IntentConsts.ACTION_SYNC_ACCOUNT_PHOTOS.equals(intentAction)) {
			syncAccountPhotos();
		} else {
			sync();
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Refreshes the signed-in account's own thumbnail and cover. It evicts both URLs from
	 * InviPicasso's cache and the OkHttp response cache so the loads below cannot be served from
	 * them, then saves each bitmap to its fixed app file and broadcasts ACCOUNT_PHOTOS_SYNCED.
	 */
	private void syncAccountPhotos() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {

				String accountUsername = Settings.getUserName();
				String remoteThumb = getUserRemoteChatURI(accountUsername);
				String remoteCover = getUserRemoteURI(accountUsername);

				InviPicasso.getCache().removeURI(remoteThumb);
				InviPicasso.getCache().removeURI(remoteCover);
				
				try {
					OkResponseCache okCache = InviPicasso.getDownloader().getClient().getOkResponseCache();
					okCache.maybeRemove(new Request.Builder().url(remoteThumb).build());
					okCache.maybeRemove(new Request.Builder().url(remoteCover).build());
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					Bitmap thumb = InviPicasso.load(remoteThumb).skipMemoryCache().get();
					if (thumb != null) {
						FileUtils.saveImage(Const.Files.APP_USER_THUMB_PHOTO, thumb, false);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				try {
					Bitmap thumb = InviPicasso.load(remoteCover).skipMemoryCache().get();
					if (thumb != null) {
						FileUtils.saveImage(Const.Files.APP_USER_COVER_PHOTO, thumb, false);
					}

					// Sent only when the cover load did not throw, even if the thumbnail load
					// failed.
					sendBroadcast(new Intent(IntentConsts.ACCOUNT_PHOTOS_SYNCED));
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Syncs the one user passed as the EXTRA_USER parcelable on a pool thread; an intent without
	 * that extra does nothing.
	 */
	private void syncUser(Intent intent) {
		new AsyncTask<Intent, Void, Void>() {
			@Override
			protected Void doInBackground(Intent... params) {
				Intent intent = params[0];
				Parcelable parcelable = intent.getParcelableExtra(IntentConsts.EXTRA_USER);
				if (parcelable != null) {
					UserDescriptor user = (UserDescriptor) parcelable;
					performSyncInviUser(SharedPreferencesHashMap.instance, InviApplication.getInstance().getServerRequestFactory(), user);
				}

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
	}

	/**
	 * Cover and chat photo syncs run independently: a failed HEAD request for the cover is only
	 * logged and the chat photo is still checked. Keys embed the username, so user ann uses
	 * U_ann_PHOTO and UC_ann_PHOTO.
	 */
	private void performSyncInviUser(SharedPreferencesHashMap data, ServerRequestFactory serverFactory, UserDescriptor user) {
		try {
			String remoteTag = getRemoteTag(serverFactory, user);
			String localTagKey = String.format("U_%s_PHOTO", user.username);
			syncUserPhoto(data, localTagKey, remoteTag, user);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			String remoteTag = getChatRemoteTag(serverFactory, user);
			String localTagKey = String.format("UC_%s_PHOTO", user.username);
			syncUserChatPhoto(data, localTagKey, remoteTag, user);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full pass that loads contacts and groups. Each contact with a username is synced against the
	 * server, contacts without one get a local cover, then each group is synced. It checks for
	 * interruption between entries, and ACTION_PHOTOS_SYNCED is broadcast only when the pass ends
	 * uninterrupted.
	 */
	private void sync() {

		// A request while the previous pass is running is ignored, not queued.
		if (thread != null && thread.isAlive()) {
			Log.d(TAG, "Attempt to sync while thread is alive, aborting.");
		} else {
			thread = new Thread() {
				@Override
				public void run() {
					SharedPreferencesHashMap data = SharedPreferencesHashMap.instance;
					ServerRequestFactory serverFactory = InviApplication.getInstance().getServerRequestFactory();
					ContactListFragment.InviContactsAndRecentThreads inviContactsAndRecentThreads = ContactsLoader.performLoad();
					if (inviContactsAndRecentThreads.contacts != null) {
						Iterator<UserDescriptor> inviUserIter = inviContactsAndRecentThreads.contacts.iterator();
						while (inviUserIter.hasNext() && !isInterrupted()) {
							UserDescriptor user = inviUserIter.next();
							if (StringUtils.isNotBlank(user.username)) {

								performSyncInviUser(data, serverFactory, user);
							} else {

								// Contacts without a username are keyed by lookupKey, so lookup
								// key 42 gives C_42_PHOTO.
								String localTagKey = String.format("C_%s_PHOTO", user.lookupKey);
								resolveLocalPhoto(data, localTagKey, user);
							}
						}
					}
					if (inviContactsAndRecentThreads.groups != null) {
						int inviChatIter = 0;
						while (!isInterrupted() && inviChatIter < inviContactsAndRecentThreads.groups.size()) {
							ThreadDescriptor group = inviContactsAndRecentThreads.groups.get(inviChatIter);
							String groupId = String.valueOf(group.getGroupId());
							// Only IOException is caught, so a failed HEAD request for one group
							// is logged and the loop moves on to the next group.
							try {
								String remoteTag = getRemoteTag(serverFactory, group);
								String localTagKey = String.format("G_%s_PHOTO", groupId);
								syncGroupPhoto(data, localTagKey, remoteTag, group);
							} catch (IOException e) {
								e.printStackTrace();
							}
							inviChatIter++;
						}
					}

					if (!isInterrupted()) {
						Log.d(TAG, "Sync finished.");
						sendBroadcast(new Intent(IntentConsts.ACTION_PHOTOS_SYNCED));
					}
				}
			};

			try {
				Log.d(TAG, "Performing sync right now.");
				thread.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads a cover into an app file named after its ETag when the stored value differs from
	 * remoteTag, then stores what saveBitmapToFile returned under localTagKey. Example: a stored
	 * value ending in t1.jpg and remote tag t2 delete t1.jpg, save the image as t2.jpg and update
	 * the key. A null bitmap or blank save result stores the listener's fallback URI instead.
	 */
	private void resolveRemotePhoto(SharedPreferencesHashMap data, String localTagKey, String remoteTag, String remoteURI, ResolveRemotePhotoListener resolveRemotePhoto) {
		String localTag = null;
		String coverURI = null;

		if (data.contains(localTagKey)) {
			localTag = data.get(localTagKey);
			// Strips the folder and extension so the stored value can be compared with the bare
			// ETag: a stored ".../abc.jpg" matches a remote tag "abc" and nothing is downloaded.
			localTag = StringUtils.replace(new File(localTag).getName(), ".jpg", "");
		}

		// Only download again when the stored tag differs from the remote one
		if (!StringUtils.equals(localTag, remoteTag)) {
			// deleteFile only reaches the app's files, so a fallback cover is left alone.
			if (StringUtils.isNotBlank(localTag)) {
				deleteFile(localTag + ".jpg");
			}

			coverURI = remoteTag + ".jpg";
			Bitmap bitmap;
			// The assignments inside the condition keep the downloaded bitmap and replace coverURI
			// with the value saveBitmapToFile returns.
			if ((bitmap = BitmapUtils.downloadRemoteResource(remoteURI)) == null || StringUtils.isBlank(coverURI = BitmapUtils.saveBitmapToFile(bitmap, coverURI))) {
				coverURI = resolveRemotePhoto.getFallBackURI();
			}

			data.put(localTagKey, coverURI);
		}
	}

	/**
	 * With a blank remote tag, including none returned by the HEAD request, the user falls back to
	 * a local cover. Otherwise the cover is downloaded with the user's default contact cover as
	 * the fallback.
	 */
	private void syncUserPhoto(SharedPreferencesHashMap data, final String localTagKey, String remoteTag, final UserDescriptor user) {
		if (StringUtils.isBlank(remoteTag)) {
			resolveLocalPhoto(data, localTagKey, user);
		} else {
			String remoteURI = getUserRemoteURI(user.username);
			resolveRemotePhoto(data, localTagKey, remoteTag, remoteURI, new ResolveRemotePhotoListener() {
				@Override
				public String getFallBackURI() {
					return user.getDefaultContactCoverPhotoUri();
				}
			});
		}
	}
	
	/**
	 * Chat photos are not downloaded here; the key stores the raw ETag, not a file path. When the
	 * tag changes, cached copies of the chat URL are evicted so later loads fetch the new image. A
	 * blank remote tag removes the key, and it, a changed tag or a first-seen tag each broadcast
	 * ACTION_USER_PHOTO_CHANGED with the username.
	 */
	private void syncUserChatPhoto(SharedPreferencesHashMap data, String localTagKey, String remoteTag, final UserDescriptor user) {
		boolean bigPhotoChanged = false;
		if (StringUtils.isBlank(remoteTag)) {
			data.remove(localTagKey);
			bigPhotoChanged = true;
		} else {
			if (data.contains(localTagKey)) {
				String localTag = data.get(localTagKey);
				if (!localTag.equals(remoteTag)) {
					String remoteURI = getUserRemoteChatURI(user.username);
					
					InviPicasso.getCache().removeURI(remoteURI);
					try {
						OkResponseCache okCache = InviPicasso.getDownloader().getClient().getOkResponseCache();
						okCache.maybeRemove(new Request.Builder().url(remoteURI).build());
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					data.put(localTagKey, remoteTag);
					bigPhotoChanged = true;
				}
			} else {
				data.put(localTagKey, remoteTag);
				bigPhotoChanged = true;
			}
		}
		
		if (bigPhotoChanged) {
			Context ctx = InviApplication.getInstance();
			ctx.sendBroadcast(
				new Intent(IntentConsts.ACTION_USER_PHOTO_CHANGED)
					.putExtra(IntentConsts.EXTRA_USER_ID, user.username));
		}
	}

	/**
	 * Same as syncUserPhoto for a group, falling back to the next default cover path from
	 * CoverPhotoHelper.
	 */
	private void syncGroupPhoto(SharedPreferencesHashMap data, String localTagKey, String remoteTag, final ThreadDescriptor threadDescriptor) {
		if (StringUtils.isBlank(remoteTag)) {
			resolveLocalPhoto(data, localTagKey, threadDescriptor);
		} else {
			String remoteURI = getGroupRemoteUri(threadDescriptor.getGroupId().toString());
			resolveRemotePhoto(data, localTagKey, remoteTag, remoteURI, new ResolveRemotePhotoListener() {
				@Override
				public String getFallBackURI() {
					return PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUriAbsolutePath();
				}
			});
		}
	}

	/**
	 * Picks the first URI naming an existing local image. Contacts without a username try their
	 * contact photo before the stored value, users with one try the stored value first. Next comes
	 * the default contact cover, then a new default cover from CoverPhotoHelper, which is also
	 * saved as the user's default. The result is set on user.coverUri and stored under
	 * localTagKey.
	 */
	private void resolveLocalPhoto(SharedPreferencesHashMap data, String localTagKey, UserDescriptor user) {
		String uri;

		if (StringUtils.isBlank(user.username)) {
			uri = user.getContactCoverPhotoUri();
		} else {
			uri = data.get(localTagKey);
		}

		if (StringUtils.isBlank(uri) || !BitmapUtils.localImageExists(uri)) {
			if (StringUtils.isBlank(user.username)) {
				uri = data.get(localTagKey);
			} else {
				uri = user.getContactCoverPhotoUri();
			}
		}

		if (StringUtils.isBlank(uri) || !BitmapUtils.localImageExists(uri)) {
			uri = user.getDefaultContactCoverPhotoUri();
		}

		if (StringUtils.isBlank(uri) || !BitmapUtils.localImageExists(uri)) {
			uri = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUriAbsolutePath();
			user.setDefaultContactCoverPhotoUri(uri);
		}

		user.coverUri = uri;
		data.put(localTagKey, uri);
	}

	/**
	 * Keeps the stored group cover if its file exists, otherwise stores the next default cover
	 * path; throws IllegalArgumentException for a non-group thread.
	 */
	private void resolveLocalPhoto(SharedPreferencesHashMap data, String localTagKey, ThreadDescriptor threadDescriptor) throws IllegalArgumentException {

		ensureThreadIsGroup(threadDescriptor);

		String uri = data.get(localTagKey);

		if (StringUtils.isBlank(uri) || !BitmapUtils.localImageExists(uri)) {
			uri = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUriAbsolutePath();
			data.put(localTagKey, uri);
		}
	}

	/**
	 * Returns null without any request when the user has no username.
	 */
	private String getRemoteTag(ServerRequestFactory serverFactory, UserDescriptor user) throws IOException {
		String remoteTag = null;

		if (StringUtils.isNotBlank(user.username)) {
			remoteTag = fetchRemoteHeader(serverFactory, getUserRemoteURI(user.username));
		}

		return remoteTag;
	}
	
	/**
	 * Same as getRemoteTag but for the chat photo URL; null when there is no username.
	 */
	private String getChatRemoteTag(ServerRequestFactory serverFactory, UserDescriptor user) throws IOException {
		String remoteTag = null;

		if (StringUtils.isNotBlank(user.username)) {
			remoteTag = fetchRemoteHeader(serverFactory, getUserRemoteChatURI(user.username));
		}

		return remoteTag;
	}

	private String getRemoteTag(ServerRequestFactory serverFactory, ThreadDescriptor threadDescriptor) throws IOException {

		ensureThreadIsGroup(threadDescriptor);

		return fetchRemoteHeader(serverFactory, getGroupRemoteUri(threadDescriptor.getGroupId().toString()));
	}

	private void ensureThreadIsGroup(ThreadDescriptor threadDescriptor) throws IllegalArgumentException {
		if (!threadDescriptor.isGroup()) {
			throw new IllegalArgumentException("Thread must be a group thread.");
		}
	}



	/**
	 * Sends a HEAD request and, for any 2xx or 3xx status, returns the ETag with its double quotes
	 * removed, so a quoted abc becomes abc. Returns null for 4xx or 5xx or a missing ETag header.
	 * Throws IOException when execute reports failure, which every caller catches and logs.
	 */
	private String fetchRemoteHeader(ServerRequestFactory serverFactory, String uri) throws IOException {
		ServerRequestFactory.ServerHeadRequest request = serverFactory.newHeadRequest(uri);
		if (request.execute()) {

			HttpResponse response = request.getHttpResponse();
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_BAD_REQUEST) {
				Header tagHeader = response.getFirstHeader("ETag");
				if (tagHeader != null) {
					return tagHeader.getValue().replaceAll("\"", "");
				}
			}
		} else {
			throw new IOException();
		}

		return null;
	}

	private String getUserRemoteURI(String username) {
		return String.format("%s%s.jpg", "http://covers.media-host.example/users/", username);
	}
	
	private String getUserRemoteChatURI(String username) {
		return String.format("%s%s.jpg", "http://pics.media-host.example/users/", username);
	}

	private String getGroupRemoteUri(String groupId) {
		return String.format("%s%s.jpg", "http://covers.media-host.example/groups/", groupId);
	}

	/**
	 * Supplies the URI to store when the remote photo cannot be downloaded or saved.
	 */
	private interface ResolveRemotePhotoListener {
		String getFallBackURI();
	}
}
