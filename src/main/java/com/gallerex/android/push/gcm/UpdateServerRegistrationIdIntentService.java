/*
 * Uploads a pending push registration id to the server and retries with growing delays until it
 * succeeds. start stores the id as pending in Settings and launches the service. onHandleIntent
 * reads the id back and sends it with a signed PUT. On success it moves the id to the stored GCM
 * id and clears the pending one; on failure an alarm restarts the service later, with a doubled
 * delay carried in the intent extra.
 */
package com.gallerex.android.push.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gallerex.android.InviApplication;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.model.Settings;
import com.gallerex.android.utils.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServerRegistrationIdIntentService extends IntentService
{
	public static final String TAG = "UpdateServerRegistrationIdIntentService";
	/**
	 * 30 minutes, or 1,800,000 ms; a delay at or above this starts the cycle over.
	 */
	private static final int MAX_BACKOFF = (int) TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
	private static final int DEFAULT_EXPONENTIAL_BACKOFF_TIME = 3 * 1000; // ms
	public static final String EXTRA_EXPONENTIAL_BACKOFF = "backOff";

	/**
	 * Retries whatever id is already pending without setting a new one.
	 */
	public static void start(Context context)
	{
		start(context, null);
	}

	/**
	 * A null id keeps the previously pending id; either way the run starts at the default 3000 ms
	 * delay.
	 */
	public static void start(Context context, String registrationId)
	{
		if (registrationId != null)
		{
			Settings.setPendingUploadDeviceRegistrationId(registrationId);
		}
		start(context, DEFAULT_EXPONENTIAL_BACKOFF_TIME);
	}

	private static void start(Context context, int backOff)
	{
		context.startService(getIntent(context, backOff));
	}

	/**
	 * Caps the delay by resetting it. Doubling from 3000 gives 3000, 6000, …, 1,536,000, then
	 * 3,072,000, which is at least MAX_BACKOFF and becomes 3000 again.
	 */
	private static Intent getIntent(Context context, int backOff)
	{
		if (backOff >= MAX_BACKOFF)
		{
			backOff = DEFAULT_EXPONENTIAL_BACKOFF_TIME;
		}
		Intent intent = new Intent(context, UpdateServerRegistrationIdIntentService.class);
		intent.putExtra(EXTRA_EXPONENTIAL_BACKOFF, backOff);
		return intent;
	}


	public UpdateServerRegistrationIdIntentService()
	{
		super("UpdateServerRegistrationIdIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Logger.d(TAG, "onHanldeIntent");

		String registrationId = Settings.getPendingUploadDeviceRegistrationId();

		// A null pending id means the last upload succeeded or none was requested.
		if (registrationId == null)
		{
			Logger.i(TAG, "Device already registered on server. Nothing to do.");
		}
		else
		{
			boolean isRegistered = updateDeviceRegistration(registrationId);

			if (isRegistered)
			{
				Logger.i(TAG, "Device registered on server successfully");
				// The confirmed id becomes the stored GCM id, so a later upload of the same id
				// returns true without a request.
				Settings.setGCMRegistrationId(registrationId);
				Settings.setPendingUploadDeviceRegistrationId(null);
			}
			else
			{
				// This attempt's delay schedules the retry, while the retry intent carries twice
				// that delay for the attempt after it: 3000 now, 6000 next.
				int backOff = intent.getIntExtra(EXTRA_EXPONENTIAL_BACKOFF, DEFAULT_EXPONENTIAL_BACKOFF_TIME);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later
				// failure replaces the extras and alarm of a retry already scheduled.
				PendingIntent retryIntent = PendingIntent.getService(this, 0, getIntent(this, backOff*2), PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + backOff, retryIntent);
				Logger.d(TAG, "Scheduling next attemp to " + backOff + " millis from now");
			}
		}
	}

	/**
	 * Returns true without any request when the id equals the stored GCM id; otherwise it returns
	 * the result of the signed PUT. Missing credentials or a JSON error give false, which makes
	 * onHandleIntent schedule a retry.
	 */
	public boolean updateDeviceRegistration(String registrationId)
	{
		Logger.i(TAG, "updateDeviceRegistration: " + registrationId);


		try
		{
			if (!registrationId.equals(Settings.getGCMRegistrationId()))
			{
				JSONObject params = new JSONObject();
				params.put("pushToken", registrationId);
				final String urlStr = "https://sessions-api.example/v3/session/";
				ServerRequestFactory.ServerHttpRequest registerDeviceRequest = InviApplication.getInstance().getServerRequestFactory().newPutRequest(urlStr, params.toString()).sign();
				return registerDeviceRequest.execute();
			}
			else
			{
				return true;
			}
		}
		catch (ServerRequestFactory.NoCredentialsException e)
		{
			Logger.w(TAG, "No user credentials yet");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

}
