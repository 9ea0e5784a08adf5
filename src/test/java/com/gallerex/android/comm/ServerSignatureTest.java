/*
 * Checks request signing end to end against the stub server. A signed-in user's id and token sign
 * a GET for that user's own resource, which is accepted. The same request signed with a token one
 * character longer is refused.
 */
package com.gallerex.android.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallerex.android.Host;
import com.gallerex.android.InviApplication;
import com.gallerex.android.InviTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.StubClient;

/** The stub server accepts a request that ServerRequestFactory signs with the user's token, and no other. */
@RunWith(InviTestRunner.class)
public class ServerSignatureTest {

	@Test
	public void aRequestSignedWithTheUsersTokenIsAcceptedAndWithAnotherRefused() throws Exception {
		Host.start();
		StubClient user = Host.signIn("+447400100001", "Ann", "Smith");
		String url = "https://contacts-api.example/v3/users/" + user.id;
		ServerRequestFactory factory = InviApplication.getInstance().getServerRequestFactory();

		// Both requests are built with the same URL and newGetRequest arguments, so only the token
		// passed to signWith differs.
		ServerRequestFactory.ServerHttpRequest good = factory.newGetRequest(url, null, true).signWith(user.token, user.id);
		// execute returns true for the refused request as well, so the result code tells
		// acceptance from refusal: 200 against 401.
		assertTrue(good.execute());
		assertEquals(200, good.getResultCode());

		ServerRequestFactory.ServerHttpRequest bad = factory.newGetRequest(url, null, true).signWith(user.token + "x", user.id);
		assertTrue(bad.execute());
		assertEquals(401, bad.getResultCode());
	}
}
