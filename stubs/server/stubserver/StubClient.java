package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Another user of the stub server (the peer in tests): an HTTP client that signs its requests the
 * way ServerRequestFactory does, with the token the server handed back at registration.
 */
public final class StubClient {
	private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	public final String phone;
	public String id, token;

	public static final class Response {
		public final int code;
		public final String body;

		Response(int code, String body) {
			this.code = code;
			this.body = body;
		}

		JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}

		@Override
		public String toString() {
			return code + " " + body;
		}
	}

	public StubClient(String phone) {
		this.phone = StubServer.digits(phone);
	}

	/** https://host, with -Dstubserver.httpsPort when it isn't 443. */
	public static String https(String host) {
		int port = Integer.getInteger("stubserver.httpsPort", 443);
		return "https://" + host + (port == 443 ? "" : ":" + port);
	}

	/** Registers as the app does: asks for the code, takes it from this phone's SMS queue, confirms. */
	public static StubClient register(String phone, String firstName, String lastName) throws Exception {
		StubClient c = new StubClient(phone);
		JsonObject b = new JsonObject();
		b.addProperty("phoneNumber", c.phone);
		ok(c.call("POST", https("account-api.service.example") + "/v3/account/information", b.toString()));
		StubServer.Sms sms = StubServer.get().awaitSms(c.phone, 5000);
		b.addProperty("phoneNumberConfirmation", sms.text.substring(sms.text.indexOf(':') + 1).trim());
		b.addProperty("firstName", firstName);
		b.addProperty("lastName", lastName);
		JsonObject r = ok(c.call("POST", https("account-api.service.example") + "/v3/account", b.toString())).json();
		c.id = r.get("id").getAsString();
		c.token = r.get("authorization").getAsString();
		return c;
	}

	/**
	 * Sends a request, signed once registered: verb, content type and path (path and query for a GET
	 * with a query, as the upload-URL requests are signed), with the body's Content-MD5 for POST and PUT.
	 */
	public Response call(String method, String url, String body) throws Exception {
		URI u = URI.create(url);
		boolean upload = u.getRawQuery() != null;
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		String type = upload || body == null && method.matches("POST|PUT") ? ""
				: method.matches("GET|DELETE") ? "application/octet-stream" : "application/json";
		String md5 = method.matches("POST|PUT") ? StubServer.md5(data) : null;
		HttpRequest.Builder rb = HttpRequest.newBuilder(u).method(method,
				data.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(data));
		if (token != null) {
			String path = upload ? u.getRawPath() + "?" + u.getRawQuery() : u.getPath();
			rb.header("Authorization", id + ":" + StubServer.hmac(token, method + "\n" + type + "\n" + path + (md5 == null ? "" : md5)));
		}
		if (!type.isEmpty()) {
			rb.header("Content-Type", type);
		}
		if (md5 != null) {
			rb.header("Content-MD5", md5);
		}
		HttpResponse<String> r = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
		return new Response(r.statusCode(), r.body());
	}

	/** Asks resource (e.g. .../v3/account/chatPhoto or .../attachments/new) for an upload URL, PUTs the JPEG there; returns the first answer. */
	public String upload(String resource, byte[] jpeg) throws Exception {
		String md5 = StubServer.md5(jpeg);
		JsonObject slot = ok(call("GET", resource + "?type=image%2Fjpeg&md5=" + URLEncoder.encode(md5, "UTF-8"), null)).json();
		String target = slot.has("url") ? slot.get("url").getAsString() : slot.get("upload").getAsString();
		HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(target)).header("Content-Type", "image/jpeg")
				.header("Content-MD5", md5).PUT(HttpRequest.BodyPublishers.ofByteArray(jpeg)).build(), HttpResponse.BodyHandlers.ofString());
		ok(new Response(r.statusCode(), r.body()));
		return slot.toString();
	}

	/** Sends a text to a user ("users/<id>") or a group ("groups/<id>"); returns the message id. */
	public String send(String to, String text) throws Exception {
		JsonObject b = new JsonObject();
		b.addProperty("content", text);
		return ok(call("POST", https("messages-api.chatapp.example") + "/v3/" + to + "/messages", b.toString())).json().get("id").getAsString();
	}

	/** Sends a picture message as the app does: upload, then a message whose content is the read URL. */
	public String sendPicture(String to, byte[] jpeg) throws Exception {
		JsonObject slot = JsonParser.parseString(upload(https("messages-api.chatapp.example") + "/v3/" + to + "/attachments/new", jpeg)).getAsJsonObject();
		JsonObject b = new JsonObject();
		b.addProperty("type", "image/jpeg");
		b.addProperty("content", slot.get("read").getAsString() + "&orientation=landscape");
		return ok(call("POST", https("messages-api.chatapp.example") + "/v3/" + to + "/messages", b.toString())).json().get("id").getAsString();
	}

	/** Creates a group and invites the given users; returns the group id. */
	public int createGroup(String name, String... invitees) throws Exception {
		JsonObject b = new JsonObject();
		b.addProperty("name", name);
		int gid = ok(call("POST", https("groups-api.service.example") + "/v3/groups", b.toString())).json().get("id").getAsInt();
		for (String uid : invitees) {
			ok(call("POST", https("groups-api.service.example") + "/v3/groups/" + gid + "/invitations/" + uid, null));
		}
		return gid;
	}

	public List<StubServer.Push> pushes() {
		return StubServer.get().drainPushes(id);
	}

	private static Response ok(Response r) {
		if (r.code / 100 != 2) {
			throw new IllegalStateException(r.toString());
		}
		return r;
	}
}
