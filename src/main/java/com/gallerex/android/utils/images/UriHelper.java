/*
 * Classifies image URI strings into numbered types by prefix, and from that type derives the disk
 * cache folder, the file name and the way the bitmap is fetched: from remote storage, the network,
 * app assets, the content resolver or contact photos. getUriType is the hub: most instance methods
 * first call it and then switch on the result, so a new type needs a case in getUriType plus each
 * switch that should accept it. The single instance holds the RemoteStorage used for invi photo
 * and user picture downloads, while the URI builders are static and need no instance.
 */
package com.gallerex.android.utils.images;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.gallerex.android.InviApplication;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.BitmapUtils;
import com.gallerex.android.utils.FileUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NetworkUtils;
import com.gallerex.android.utils.contacts.ContactUtils;
import com.gallerex.android.utils.images.cache.Cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

public class UriHelper {
	private static final String TAG = "UriHelper";

	/**
	 * Type codes returned by getUriType; the switches below match them by value, so each number
	 * must stay unique.
	 */
	public static final int PHOTO = 1;
	public static final int USER_COVER_PHOTOS = 2;
	public static final int USER_THUMB_PHOTOS = 3;
    public static final int LOCAL_FILE = 4;
    public static final int WEB = 5;
    public static final int CONTENT_PROVIDER = 6;
    public static final int FAVICON = 7;
    public static final int PREVIEW = 8;
    public static final int CONTACT_COVER_PHOTOS = 9;
    public static final int CONTACT_THUMB_PHOTOS = 10;
    public static final int ASSET = 11;
    public static final int ATTACHMENT = 12;


	/**
	 * PREVIEW_PREFIX and ASSET_PREFIX are matched by getUriType, and ASSET_PREFIX is also stripped
	 * to get an asset path.
	 */
	public static final String CONTACT_PREFIX = "contact://";
	public static final String PREVIEW_PREFIX = "preview://";
	public static final String ASSET_PREFIX = "asset://";
    public static final String INVI_PREFIX = "invi://";
    public static final String HTTP_PREFIX = "http://";
    public static final String HTTPS_PREFIX = "https://";


	private static final String FILE_PREFIX = "file://";
    /**
     * getUriType finds these roots with contains rather than startsWith, and the file name is the
     * text after the root, e.g. a user name plus .jpg.
     */
    private static final String USER_COVER_PHOTOS_URI = "http://covers.appdomain.example/users/";
    private static final String USER_THUMB_PHOTOS_URI = "http://pics.appdomain.example/users/";
    private static final String GROUP_COVER_PHOTOS_URI = "http://covers.appdomain.example/groups/";
	private static final String PHOTOS_URI = INVI_PREFIX + "photos/";
	private static final String ATTACHMENTS_URI = INVI_PREFIX + "attachments/";
    private static final String CONTENT_PREFIX = "content://";

    public static final int INVI_PREFIX_LENGTH = INVI_PREFIX.length();
	/**
	 * Created when the class loads, so RemoteStorage.getInstance runs at that point.
	 */
	private static UriHelper sInstance = new UriHelper();
	private RemoteStorage mRemoteStorage;

	private UriHelper() {
		mRemoteStorage = RemoteStorage.getInstance();
	}

	public static UriHelper getInstance() {
		return sInstance;
	}

	public static String getUserCoverPhotoUri(final String userName) {
		return USER_COVER_PHOTOS_URI + userName + ".jpg";
	}

	public static String getUserThumbPhotoUri(final String userName) {
		return USER_THUMB_PHOTOS_URI + userName + ".jpg";
	}

    public static String getGroupCoverPhotoUri(final String groupGUID) {
        return GROUP_COVER_PHOTOS_URI + groupGUID + ".jpg";
    }


    public static String getPhotoUri(final String photo) {
		return PHOTOS_URI + photo;
	}

	public static String newPhotoUri() {
		return getPhotoUri(UUID.randomUUID().toString());
	}

    public static String newAttachmentUri() {
        return getAttachmentUri(UUID.randomUUID().toString());
    }

    public static String getAttachmentUri(final String base) {
        return ATTACHMENTS_URI + base;
    }

	/**
	 * The order of checks matters. Invi photo roots are tested first, then user picture URLs,
	 * which split on whether the string contains the user name from Settings: without it they are
	 * remote user pictures, with it they are contact pictures loaded through ContactUtils. HTTP(S)
	 * is tested only after those, so a user picture URL never reaches WEB or FAVICON; any other
	 * http(s) URL containing favicon anywhere is FAVICON. Unmatched strings throw
	 * IllegalArgumentException, and a null uriStr throws NullPointerException at the first
	 * startsWith.
	 */
	public int getUriType(final String uriStr) {
		final int result;
		if (uriStr.startsWith(PHOTOS_URI)) {
			result = PHOTO;
        } else if (uriStr.contains(USER_COVER_PHOTOS_URI) && !uriStr.contains(Settings.getUserName())){
            result = USER_COVER_PHOTOS;
        } else if (uriStr.contains(USER_THUMB_PHOTOS_URI) && !uriStr.contains(Settings.getUserName())) {
            result = USER_THUMB_PHOTOS;
        } else if (uriStr.contains(USER_COVER_PHOTOS_URI)) {
            result = CONTACT_COVER_PHOTOS;
        } else if (uriStr.contains(USER_THUMB_PHOTOS_URI)) {
            result = CONTACT_THUMB_PHOTOS;
        } else if (uriStr.startsWith(ATTACHMENTS_URI)) {
            result = ATTACHMENT;
		} else if (uriStr.startsWith(FILE_PREFIX)) {
			result = LOCAL_FILE;
		} else if (uriStr.startsWith(PREVIEW_PREFIX)) {
			result = PREVIEW;
		} else if (uriStr.startsWith(ASSET_PREFIX)) {
			result = ASSET;
        } else if (uriStr.startsWith(HTTP_PREFIX) || uriStr.startsWith(HTTPS_PREFIX)) {
            if (uriStr.contains("favicon")) {
                result = FAVICON;
            } else {
                result = WEB;
            }
        } else if (uriStr.startsWith(CONTENT_PREFIX)) {
            result = CONTENT_PROVIDER;
        } else {
			throw new IllegalArgumentException("Unsupported URI");
		}
		return result;
	}

	/**
     * @return String Cache folder name for the given URI type
	 */
    public String getCacheFolderForUriType(final int uriType) {
		// Several types share the general cache folder; CONTENT_PROVIDER uses the temp folder, and
		// PREVIEW, FAVICON and each user or contact picture type get their own folder. An int that
		// is not a type code throws IllegalArgumentException.
		final String result;
        switch (uriType) {
			case PHOTO:
				result = Const.Folders.CACHE;
				break;

			case USER_COVER_PHOTOS:
				result = Const.Folders.USER_COVER_PHOTOS;
				break;

			case USER_THUMB_PHOTOS:
				result = Const.Folders.USER_THUMB_PHOTOS;
				break;

			case LOCAL_FILE:
                result = Const.Folders.CACHE;
                break;

			case PREVIEW:
				result = Const.Folders.PREVIEWS;
				break;

			case ASSET:
				result = Const.Folders.CACHE;
				break;

            case WEB:
                result = Const.Folders.CACHE;
                break;

            case FAVICON:
                result = Const.Folders.FAVICONS;
                break;

            case CONTENT_PROVIDER:
                result = Const.Folders.TEMP;
                break;

            case CONTACT_COVER_PHOTOS:
                result = Const.Folders.CONTACT_COVER_PHOTOS;
                break;

            case CONTACT_THUMB_PHOTOS:
                result = Const.Folders.CONTACT_THUMB_PHOTOS;
                break;

            case ATTACHMENT:
                result = Const.Folders.CACHE;
                break;



			default:
				throw new IllegalArgumentException("Unknown URI type");
		}
		return result;
	}



	/**
	 * Loads with null decode options and no progress id.
	 */
	public Bitmap getImageFromUri(final String uri) {
		return getImageFromUri(uri, null, null);
	}

    /**
     * Only file and content URIs are opened, through the application's ContentResolver; every
     * other type throws IllegalArgumentException, and a missing file surfaces as
     * FileNotFoundException.
     */
    public InputStream getInputStreamForUri(final String uri) throws FileNotFoundException {
        int type = getUriType(uri);
        switch (type) {
            case LOCAL_FILE:
            case CONTENT_PROVIDER:
                return InviApplication.getInstance().getContentResolver().openInputStream(Uri.parse(uri));
        }

        throw new IllegalArgumentException("The URI "+uri+" cannot be used with getInputStreamForUri");
    }

	public Bitmap getImageFromUri(final String uri, final BitmapFactory.Options bitmapOptions) {
		return getImageFromUri(uri, bitmapOptions, null);
	}

    /**
     * Writes the image behind the URI to file and returns whether that worked: invi photos go
     * through RemoteStorage with no progress id, web URLs through NetworkUtils, and asset URIs are
     * decoded and saved again. Favicons, user pictures and local types throw
     * IllegalArgumentException instead of returning false.
     */
    public boolean downloadAndSaveImage(final String uri,
                                        final File file) {
        boolean result;
        final int type = getUriType(uri);

        switch (type) {
            case PHOTO:
                result = mRemoteStorage.getObject(uri, null, file);
                break;
            case WEB:
                result =  NetworkUtils.downloadAndSaveImage(uri, file);
                break;


            case ASSET:
                result =  fakeDownloadBitmapFromAsset(uri, file);
                break;
            default:
                throw new IllegalArgumentException("Can only download remote files");
        }
        return result;
    }

    private boolean fakeDownloadBitmapFromAsset(String uri, File file) {
        Bitmap bitmap = BitmapUtils.loadAssetBitmap(uri.substring(ASSET_PREFIX.length()));
        if (bitmap != null) {
            return FileUtils.saveImage(file, bitmap, true);
        } else {
            return false;
        }
    }


    /**
     * Dispatches on the URI type to fetch a bitmap, with progressId reaching only the
     * RemoteStorage download. getUriType runs before the try, so an unsupported URI still throws
     * to the caller, while any failure inside the switch, including the IllegalArgumentException
     * for PREVIEW and ATTACHMENT, is logged and turned into null.
     */
    public Bitmap getImageFromUri(final String uri,
                                  final BitmapFactory.Options bitmapOptions,
                                  final String progressId) {

		Bitmap result = null;
		final int type = getUriType(uri);

		try {
			switch (type) {
				case PHOTO:
				case USER_COVER_PHOTOS:
				case USER_THUMB_PHOTOS:
					// Remote pictures are first downloaded into their cache file and then decoded
					// from that file; a failed download leaves result null.
					final boolean downloaded = mRemoteStorage.getObject(uri, progressId, getCacheFileForUri(uri));
					if (downloaded) {
						result = BitmapUtils.loadLocalBitmap(Uri.fromFile(getCacheFileForUri(uri)),
                                true,
                                false/*doNotScale*/,
                                false/*scaleToScreenSize*/);
					}

					break;

					case ASSET:
					result =  BitmapUtils.loadAssetBitmap(uri.substring(ASSET_PREFIX.length()));
					break;

				case LOCAL_FILE:
                case CONTENT_PROVIDER:
                    // Files and content URIs are decoded straight from the URI with the doNotScale
                    // flag set, unlike the cached remote case above.
                    result = BitmapUtils.loadLocalBitmap(Uri.parse(uri),
                            true,
                            true /*doNotScale*/,
                            false);
                    break;

                case WEB:
                    result = NetworkUtils.downloadImage(uri, false);
                    break;

                case FAVICON:
                    result = NetworkUtils.downloadImage(uri, true);
                    break;
                    
                case CONTACT_COVER_PHOTOS:
                    // The contact key is the text after the user picture root, e.g. alice.jpg.
                    result = ContactUtils.getContactCoverPhoto(uri.substring(USER_COVER_PHOTOS_URI.length()));
                    break;

                case CONTACT_THUMB_PHOTOS:
                    result = ContactUtils.getContactThumbPhoto(uri.substring(USER_THUMB_PHOTOS_URI.length()));
                    break;

				default:
					throw new IllegalArgumentException("Unknown URI type");
			}
		} catch (OutOfMemoryError oom) {
			Logger.w(TAG, oom.toString());
			Cache.memoryCache.clear();
			return null;
		} catch (Throwable throwable) {
			Logger.e(TAG, throwable.toString());
			return null;
		}
		return result;
	}

	/**
	 * True for files, content URIs, assets and contact pictures; invi photos, user pictures, web,
	 * favicon, preview and attachment URIs are not local.
	 */
	public boolean isLocal(final String uri) {
		final int uriType = getUriType(uri);
		switch (uriType) {
			case LOCAL_FILE:
            case CONTENT_PROVIDER:
            case ASSET:
            case CONTACT_COVER_PHOTOS:
            case CONTACT_THUMB_PHOTOS:
				return true;
		}
		return false;
	}

    /**
     * Web, invi photo and asset URIs qualify, the same three types that downloadAndSaveImage
     * accepts.
     */
    public boolean isPreviewable(final String uri) {
        final int uriType = getUriType(uri);
        switch (uriType) {
            case WEB:
            case PHOTO:
            case ASSET:
                return true;
        }
        return false;
    }

    public boolean isFile(final String uri) {
        final int uriType = getUriType(uri);
        switch (uriType) {
            case LOCAL_FILE:
                return true;
        }
        return false;
    }

	public String getCacheFolderForUri(final String uri) {
		return getCacheFolderForUriType(getUriType(uri));
	}


    public String getFileNameForUri(final String uri) {
        return getFileNameForUriType(getUriType(uri), uri);

    }



	public String getFileNameForUriType(final int uriType, final String uri) {
		final String result;
		switch (uriType) {
			case PHOTO:
				result = uri.substring(PHOTOS_URI.length());
				break;

			case USER_COVER_PHOTOS:
				result = uri.substring(USER_COVER_PHOTOS_URI.length());
				break;

			case USER_THUMB_PHOTOS:
				result = uri.substring(USER_THUMB_PHOTOS_URI.length());
				break;

			case LOCAL_FILE:
				result = uri.substring(uri.lastIndexOf('/') + 1);
				break;

            case ASSET:
                result = uri.substring(uri.lastIndexOf('/') + 1);
                break;

			case PREVIEW:
				result = Integer.toString(uri.hashCode());
				break;

            case ATTACHMENT:
                result = uri.substring(ATTACHMENTS_URI.length());
                break;

            case WEB:
                result = FileUtils.uriToFileName(uri);
                break;

            case FAVICON:
                result = FileUtils.uriToFileName(uri);
                break;

            case CONTENT_PROVIDER:
                result = FileUtils.uriToFileName(uri);
                break;

            case CONTACT_COVER_PHOTOS:
                result = uri.substring(USER_COVER_PHOTOS_URI.length());
                break;

            case CONTACT_THUMB_PHOTOS:
                result = uri.substring(USER_THUMB_PHOTOS_URI.length());
                break;

            default:
				throw new IllegalArgumentException("Unknown URI type");
		}
		return result;
	}


    /**
     * Folder and file name both come from the same getUriType result, so they always describe the
     * same type.
     */
    public File getCacheFileForUri(final String uri) {
        final int type = getUriType(uri);
        final String folder = getCacheFolderForUriType(type);
        final File file = new File(folder, getFileNameForUriType(type, uri));
        return file;
    }

    public File getPreviewFileForUri(final String uri) {
        final int type = getUriType(uri);
        final String folder = Const.Folders.PREVIEWS;
        final File file = new File(folder, getFileNameForUriType(type, uri));
        return file;
    }

    public String getPreviewUri(final String uri) {
        return PREVIEW_PREFIX + uri;
    }




    /**
     * Returns size of the file backed by this URI, or <code>-1</code> if the backing file
     * can't be opened.
     */
    public static long getFileBackingUriSize(final Uri uri) {
        // Any exception from opening the descriptor, such as FileNotFoundException for a missing
        // file, yields -1.
        try {
            AssetFileDescriptor afd = InviApplication.contentResolver().openAssetFileDescriptor(uri, "r");
            return afd.getLength();
        } catch (final Exception error) {
            return -1;
        }
    }

    /**
     * Returns whether the file backed by this URI can be opened and has a valid descriptor.
     */
    public static boolean isFileBackingUriExist(final Uri uri) {
        // The descriptor is opened read-only, and any exception while opening or checking it
        // yields false.
        try {
            AssetFileDescriptor afd = InviApplication.contentResolver().openAssetFileDescriptor(uri, "r");
            return afd.getFileDescriptor().valid();
        } catch (final Exception error) {
            return false;
        }
    }

}
