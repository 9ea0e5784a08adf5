/*
 * App-wide constants grouped into nested classes. Each nested class builds its static fields on
 * first use, so storage paths and folders are resolved only when they are needed. The outer class
 * creates the server message channel and its address as soon as Const loads. Every file and folder
 * path hangs off getStorageRoot, and each path is fixed when its class loads.
 */
package com.gallerex.android.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.model.channels.InviServerMessageChannel;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.descriptors.MessageAddressDescriptor;

import java.io.File;

/**
 * App-wide constants. Each nested class is initialized on first use, which needs the running
 * InviApplication.
 */
public class Const {

	/**
	 * INVI_ADDRESS is built from this channel's address, so this field must stay declared above
	 * it. Static initializers run in text order.
	 */
	public static final MessageChannel INVI_SERVER_MESSAGE_CHANNEL = new InviServerMessageChannel();

	public static final MessageAddressDescriptor INVI_ADDRESS =
			MessageAddressDescriptor.create(INVI_SERVER_MESSAGE_CHANNEL.getAddress(), null);

	/**
	 * The version name from the package, or the internal version number if it can't be read.
	 */
	public static String getAppVersion() {
		Context context = InviApplication.getInstance();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to the numeric version as text; for example, 42 becomes "42".
			return String.valueOf(InviApplication.getAppVersion());
		}
	}

	/**
	 * The app's storage: external app storage when mounted, internal otherwise.
	 */
	private static File getStorageRoot() {
		Context context = InviApplication.getInstance();
		File root = context.getExternalFilesDir(null);
		return root != null ? root : context.getFilesDir();
	}

	public static class UI {
		/**
		 * These option objects are shared, so changing a field on one affects every later decode
		 * that uses it. RGB_565 drops alpha to halve the memory per pixel, while favicons keep
		 * ARGB_8888 to preserve transparency.
		 */
		public static final BitmapFactory.Options DEFAULT_BITMAP_CONFIG = new BitmapFactory.Options();
		public static final BitmapFactory.Options FAVICON_BITMAP_CONFIG = new BitmapFactory.Options();
		static {
			DEFAULT_BITMAP_CONFIG.inPreferredConfig = Bitmap.Config.RGB_565;
			FAVICON_BITMAP_CONFIG.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}

		/**
		 * Darkens a pressed image.
		 */
		public static final ColorFilter IMAGE_COLOR_FILTER = new PorterDuffColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);

		public static final Typeface BUTTON_FONT = Typeface.DEFAULT;

		public static class Fonts {
			public static final Typeface DEFAULT = Typeface.DEFAULT;
			public static final Typeface BOLD = Typeface.DEFAULT_BOLD;
		}
	}

	public static class Files {
		/**
		 * Fixed locations for the user's own photos. Each URI string is the file: URI of the file
		 * above it.
		 */
		public static final File APP_USER_COVER_PHOTO = new File(getStorageRoot(), "cover_photo.jpg");
		public static final String APP_USER_COVER_PHOTO_URI = Uri.fromFile(APP_USER_COVER_PHOTO).toString();
		public static final File APP_USER_THUMB_PHOTO = new File(getStorageRoot(), "chat_photo.jpg");
		public static final String APP_USER_THUMB_PHOTO_URI = Uri.fromFile(APP_USER_THUMB_PHOTO).toString();
	}

	/**
	 * Absolute folder paths; all are created when this class is first used.
	 */
	public static class Folders {
		public static final String CACHE = folder("cache");
		public static final String TEMP = folder("temp");
		public static final String PREVIEWS = folder("previews");
		public static final String FAVICONS = folder("favicons");
		public static final String USER_COVER_PHOTOS = folder("user_covers");
		public static final String USER_THUMB_PHOTOS = folder("user_thumbs");
		public static final String CONTACT_COVER_PHOTOS = folder("contact_covers");
		public static final String CONTACT_THUMB_PHOTOS = folder("contact_thumbs");
		public static final String UNCROPPED = folder("uncropped");

		private static String folder(String name) {
			File folder = new File(getStorageRoot(), name);
			// mkdirs also creates missing parent folders and leaves an existing folder as it is.
			folder.mkdirs();
			return folder.getAbsolutePath();
		}
	}

	public static class Media {
		/**
		 * 10 × 1024 × 1024 = 10,485,760 bytes. The L suffix makes the multiplication use long
		 * arithmetic.
		 */
		public static final long MAX_ATTACHMENT_SIZE = 10L * 1024 * 1024;
	}
}
