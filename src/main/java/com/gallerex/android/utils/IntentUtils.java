/*
 * Static factories for the intents the app uses: main-screen intents that carry a thread, user or
 * message, chooser-wrapped share and e-mail intents, and picker, camera and crop intents. Most
 * methods only build and return an intent for the caller to start; restartActivity and
 * askForDefaultTextingApp start activities themselves, and resolveIntent tells whether an intent
 * can be started at all.
 */
package com.gallerex.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.gallerex.android.InviApplication;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.ChatFragment;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;

import java.io.File;

/**
 * Builds the intents the app starts, and checks whether something can handle one.
 */
public class IntentUtils {

    /**
     * The in-app crop activity. It reads the old AOSP crop extras and returns the cropped image's
     * uri as the result intent's action.
     */
    private static final String CROP_ACTIVITY = "com.gallerex.android.utils.crop.CropImage";

    /**
     * Both chat overloads go through newMainIntent, so a chat opens in MainNavigationActivity; the
     * two differ only in whether a thread or a user extra goes with the channel.
     */
    public static Intent getChatActivityIntent(Context context, ThreadDescriptor thread, MessageChannel channel) {
        return newMainIntent(context).putExtra(IntentConsts.EXTRA_THREAD, thread)
                .putExtra(ChatFragment.EXTRA_MESSAGE_CHANNEL, channel);
    }

    public static Intent getChatActivityIntent(Context context, UserDescriptor user, MessageChannel channel) {
        return newMainIntent(context).putExtra(IntentConsts.EXTRA_USER, user)
                .putExtra(ChatFragment.EXTRA_MESSAGE_CHANNEL, channel);
    }

    /**
     * Opens the main screen holding the message, for the user to pick whom to send it to.
     */
    public static Intent getForwardMessageIntent(Context context, MessageDescriptor message) {
        // Unlike the chat intents, no channel extra is added.
        return newMainIntent(context).putExtra(ChatFragment.EXTRA_MESSAGE, message);
    }

    private static Intent newMainIntent(Context context) {
        // CLEAR_TOP removes any activities above an existing MainNavigationActivity in its task,
        // and NEW_TASK lets a context that is not an activity start it.
        return new Intent(context, MainNavigationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getShareTextIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser's default title; the chooser also keeps a remembered
        // default app from being picked without asking.
        return Intent.createChooser(intent, null);
    }

    public static Intent getSharePhotoIntent(Uri photo) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, photo);
        return Intent.createChooser(intent, null);
    }

    /**
     * An e-mail to one address. A non-null attachment is added as the stream.
     */
    public static Intent newEmailIntent(Context context, String to, String subject, String body, Uri attachment) {
        // EXTRA_EMAIL takes an array even for a single recipient, and message/rfc822 narrows the
        // choice mostly to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[] { to })
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        return Intent.createChooser(intent, null);
    }

    public static Intent getPickImageIntent() {
        // Any picker that handles GET_CONTENT for images can answer; the chosen image comes back
        // as a content uri in the result.
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    /**
     * The camera app writes the photo to output.
     */
    public static Intent getCameraCaptureIntent(Uri output) {
        // Without EXTRA_OUTPUT camera apps return only a small thumbnail; with it the full photo
        // is written to output and the result may carry no data.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
    }

    public static boolean isCameraIntentAvailable() {
        // Starting an intent that no activity handles throws ActivityNotFoundException, so callers
        // can test this first.
        return resolveIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
    }

    /**
     * Crops source to the aspectX:aspectY ratio, scales it to outputX by outputY pixels and writes
     * it to output.
     */
    public static Intent getCropImageIntent(Activity activity, Uri source, int aspectX, int aspectY, int outputX,
            int outputY, File output) {
        // setClassName with the activity's own package targets CropImage in this app explicitly;
        // the aspect and output sizes go in as int extras, the type CropImage reads them with, and
        // the output file is passed as a file uri.
        return new Intent().setClassName(activity, CROP_ACTIVITY)
                .setDataAndType(source, "image/*")
                .putExtra("crop", "true")
                .putExtra("aspectX", aspectX)
                .putExtra("aspectY", aspectY)
                .putExtra("outputX", outputX)
                .putExtra("outputY", outputY)
                .putExtra("scale", true)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
    }

    /**
     * True when some activity on the device can handle intent.
     */
    public static boolean resolveIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities in the DEFAULT category, which are the ones an
        // implicit startActivity can reach; the application instance supplies the package manager,
        // so no context argument is needed.
        return InviApplication.getInstance().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Restarts the activity with the intent it was started with, without transition animations.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        // The intent is read before finishing so the new instance gets the same action, data and
        // extras.
        activity.finish();
        // A pair of zeros after finish suppresses the closing animation; the one after
        // startActivity suppresses the opening animation.
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * From KitKat on, asks the user to make this app the default SMS app, unless it already is.
     */
    public static void askForDefaultTextingApp(Context context) {
        // The change-default action exists only from KitKat, so older devices skip the request.
        if (DeviceUtils.hasKitKat() && !DeviceUtils.isDefaultTextingApp(context)) {
            // The package name extra makes the system offer this app as the new default; NEW_TASK
            // is needed because context need not be an activity.
            context.startActivity(new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                    .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
