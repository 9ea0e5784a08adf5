/*
 * Imports the device's SMS threads into the app database on the IntentService worker thread and
 * reports progress as a percentage to registered Messengers. Listeners are added or removed by
 * start intents carrying a key, handled in onStartCommand before queueing and kept in a static map
 * guarded by its own lock. An intent with the import flag runs the import and then inserts the
 * welcome messages once. startIfNeeded sets a preference so the import is requested only the first
 * time.
 */
package com.gallerex.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.telephony.SmsMmsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class SmsImportService extends IntentService {

	private static final String TAG = "SmsImportService";
	
	private static final String IMPORT = "import";

	/**
	 * Counters reset at the start of each import; only the worker thread writes them.
	 */
	private volatile int mImportedCount;
	
	private volatile int mProcessedCount;
	
	public static final String EXTRA_KEY = "key";
	
	public static final String EXTRA_MESSENGER = "messenger";
	
	/**
	 * Shared across service instances; every access synchronizes on the map itself.
	 */
	private static final HashMap<String, Messenger> sListeners = new HashMap<String, Messenger>();
	
	private static volatile boolean sIsRunning = false;
	
	public SmsImportService() {
		super("SmsImportService");
	}
 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		String key = intent.getStringExtra(EXTRA_KEY);
		Messenger messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
		
		if (key != null) {
			
			if (messenger != null) {
				
				// A key with a messenger registers it, and a key without one unregisters it, which
				// is how unregisterListener works.
				registerListener(key, messenger);
				
			}else {
				
				unregisterListener(key);
			}
		}
		
		
		// Every non-null intent is still queued for onHandleIntent, which ignores it unless the
		// import flag is set.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	
	
	private void registerListener(String key, Messenger messenger) {

		synchronized (sListeners) {
			sListeners.put(key, messenger);
		}
	}

	
	private void unregisterListener(String key) {
		
		synchronized (sListeners) {
			sListeners.remove(key);
		}
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null || !intent.getBooleanExtra(IMPORT, false)) {
			return;
		}

		try {

			sIsRunning = true;
			
			mImportedCount = 0;
			mProcessedCount = 0;
			
			// Listeners get 0 at the start and 100 in finally, even when the import throws.
			notify(0.0f);
			
			long start = System.currentTimeMillis();
			
			importSmsMessages();

			insertWelcomeMessage();

			long time = System.currentTimeMillis() - start;
			
			String str = "It took " + time + " millis to import " + mImportedCount + " out of " + mProcessedCount +
						" processed messages";
			
			Logger.i(TAG, str);
			
		} catch (Throwable e) {

			Logger.e(TAG, e);

		}finally {
			
			notify(100.0f);
			
			UIEvents.dispatchRefresh();
			
			sIsRunning = false;
		}
	}

	
	
	public static boolean isRunning() {
		
		return sIsRunning;
	}
	
	
	private void insertWelcomeMessage() {

		boolean welcomeMessageSent = Settings.isWelcomeMessageSent();

		if (!welcomeMessageSent) {

			Settings.setWelcomeMessageSent();

			newMessage(MessageFactory.newTextMessageFromInvi(getString(R.string.invi_welcome_message)));
			newMessage(MessageFactory.newPictureMessageFromInvi("asset://defaults/invi_welcome_pic.jpg"));
			newMessage(MessageFactory.newTextMessageFromInvi(getString(R.string.invi_welcome_message2)));
			newMessage(MessageFactory.newTextMessageFromInvi(getString(R.string.invi_welcome_message3)));
		}
	}
	
	
	
	private void newMessage(MessageDescriptor message) {

		message.createPreviews();
		DatabaseHelper.getInstance().saveMessage(message, true);
	}
	

	private void importSmsMessages() {
		

		ArrayList<Long> threadIds = SmsMmsHelper.loadThreadIds(0, 0);

		DatabaseHelper db = DatabaseHelper.getInstance();
		
		
		int threadCount = threadIds.size();
		
		// Each thread gets an equal share of 100 percent, whatever its message count.
		float percentPerThread = 100.0f / threadCount;

		
		for (int i = 0; i < threadCount; i++) {

			long id = threadIds.get(i);

			ArrayList<MessageDescriptor> msgs = SmsMmsHelper.loadAllMessages(id, 0, 0);

			int msgCount = msgs.size();
			
			if (msgCount == 0) {
				
				continue;
			}

			// The first message of a thread is saved alone to obtain the app's thread id that the
			// rest are saved into. It is not counted in either counter and gets no createPreviews
			// call.
			MessageDescriptor first = msgs.get(0);
			long inviThreadId = db.saveMessage(first, false);
			
			for (int j = 1; j < msgCount; j++) {
				
				MessageDescriptor desc = (MessageDescriptor) msgs.get(j);
				desc.createPreviews();
				
				this.mProcessedCount++;
				
				// A negative result from saveMessage counts as not imported.
				boolean imported = db.saveMessage(inviThreadId, desc) >= 0;
				
				if (imported) {
					
					this.mImportedCount++;
				}
				
				// Example: 4 threads give 25 each; in the third thread (i = 2) with 10 messages, j
				// = 5 gives 2 * 25 + 25 / 10 * 5 = 62.5, sent as 62.
				float currentMessageProgress = percentPerThread / msgCount * j;
				
				float progress = i * percentPerThread + currentMessageProgress;
				
				this.notify(progress);
			}
		}
	}


	public void notify(float percent) {

		Collection<Messenger> messengers;
		synchronized (sListeners) {
			// Copies the listeners under the lock so sending happens without holding it.
			messengers = new ArrayList<Messenger>(sListeners.values());
		}
		
		Iterator<Messenger> iter = messengers.iterator();
		
		while(iter.hasNext()) {
			
			Messenger messenger = iter.next();
			
			Message msg = Message.obtain();
			
			// Only arg1 carries the percent, truncated to an int. A RemoteException from one
			// listener is ignored and the rest still get the message.
			msg.arg1 = (int) percent;
			
			try {
				
				messenger.send(msg);
				
			} catch (RemoteException e) {


			}
		}
	}

	
	public static final void start() {

		Context ctx = InviApplication.getInstance();
		
		Intent serviceIntent = new Intent(ctx, SmsImportService.class).putExtra(IMPORT, true);
		
		ctx.startService(serviceIntent);
	}
	
	public static final void registerListener(Context ctx, String key, Messenger messenger) {

		Intent serviceIntent = new Intent(ctx, SmsImportService.class)
		.putExtra(EXTRA_KEY, key)
		.putExtra(EXTRA_MESSENGER, messenger);
		
		ctx.startService(serviceIntent);
	}

	
	public static final void unregisterListener(Context ctx, String key) {
		
		registerListener(ctx, key, null);
	}
	
	
	
	public static void startIfNeeded() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance());

		// The flag is written right after the start request is sent, before the import has run.
		boolean started = prefs.getBoolean("smsImported", false);

		if (!started) {

			SmsImportService.start();

			prefs.edit().putBoolean("smsImported", true).commit();
		}
	}

}
