package com.gallerex.android.friends.contacts;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.service.InviService;
import com.gallerex.android.db.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubserver.StubServer;

@RunWith(InviTestRunner.class)
public class InboxTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void explore() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Host.signIn("+447700900001", "Ann", "Smith");
		InviService.start(Host.app());
		Host.settle();
		MainNavigationActivity a = Robolectric.buildActivity(MainNavigationActivity.class).setup().get();
		Host.waitFor(() -> false, 3000);
		System.out.println("TEXTS " + Host.texts(a));
		System.out.println("STARTED " + Host.started);
		System.out.println("REQ " + StubServer.get().requests());
		System.out.println("THREADS " + DatabaseHelper.getInstance().loadAllThreads());
	}
}
