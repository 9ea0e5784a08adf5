package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's server and the hosts around it (embed.ly, the YouTube data API, Facebook's
 * Graph, the MMSC), routed by path on every host name. It keeps per-user queues of what GCM would
 * push and per-phone queues of what the carrier would deliver by SMS, for a test harness to relay
 * into the app.
 * Ports: -Dstubserver.httpPort (80), -Dstubserver.httpsPort (443); keystore: -Dstubserver.keystore,
 * else stub-keystore.p12 beside -Djavax.net.ssl.trustStore (see make-cert.sh).
 */
public final class StubServer {
	public static final String SMS_SENDER = "4684";
	private static StubServer sInstance;

	/** A push as the GCM RECEIVE intent carries it: extras "type" and "content" (Base64 of UTF-8 JSON). */
	public static final class Push {
		public final String type, content;

		Push(String type, JsonObject json) {
			this.type = type;
			content = Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** The decoded content (JSON text). */
		public String json() {
			return new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8);
		}

		@Override
		public String toString() {
			return type + " " + json();
		}
	}

	/** An SMS as the carrier delivers it. */
	public static final class Sms {
		public final String sender, text;

		Sms(String sender, String text) {
			this.sender = sender;
			this.text = text;
		}

		public byte[] pdu() {
			return smsPdu(sender, text);
		}

		@Override
		public String toString() {
			return sender + ": " + text;
		}
	}

	static final class User {
		final String id, phone;
		String first, last, token, pushToken;
		final Set<String> contacts = new LinkedHashSet<>();

		User(String id, String phone) {
			this.id = id;
			this.phone = phone;
		}
	}

	static final class Group {
		final int id;
		String name, owner;
		final Set<String> members = new LinkedHashSet<>(), invited = new LinkedHashSet<>();

		Group(int id) {
			this.id = id;
		}
	}

	static final class Blob {
		String type = "image/jpeg", md5, target;
		byte[] data;
	}

	private final int httpPort = Integer.getInteger("stubserver.httpPort", 80);
	private final int httpsPort = Integer.getInteger("stubserver.httpsPort", 443);
	private HttpServer mHttp;
	private HttpsServer mHttps;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, String> mCodes = new HashMap<>();
	private final Map<Integer, Group> mGroups = new LinkedHashMap<>();
	private final List<JsonObject> mMessages = new ArrayList<>();
	private final Map<String, Blob> mBlobs = new HashMap<>(), mPhotos = new HashMap<>(), mPages = new HashMap<>();
	private final Map<String, byte[]> mMms = new HashMap<>();
	private final List<byte[]> mMmsSent = new ArrayList<>();
	private final List<String> mGraph = new ArrayList<>();
	private final List<String> mLog = new ArrayList<>();
	private final Map<String, LinkedBlockingQueue<Push>> mPushes = new ConcurrentHashMap<>();
	private final Map<String, LinkedBlockingQueue<Sms>> mSms = new ConcurrentHashMap<>();
	private List<String[]> mVideos;
	private int mNextUser = 100, mNextGroup = 1;
	private long mNextMessage = 1000;

	{
		reset();
	}

	public static synchronized StubServer start() throws Exception {
		if (sInstance == null) {
			StubServer s = new StubServer();
			s.open();
			sInstance = s;
		}
		return sInstance;
	}

	public static synchronized void stop() {
		if (sInstance != null) {
			sInstance.mHttp.stop(0);
			sInstance.mHttps.stop(0);
			sInstance = null;
		}
	}

	public static synchronized StubServer get() {
		return sInstance;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stubserver: http " + get().httpPort + ", https " + get().httpsPort);
		Thread.currentThread().join();
	}

	private void open() throws Exception {
		String ks = System.getProperty("stubserver.keystore");
		if (ks == null) {
			ks = new File(new File(System.getProperty("javax.net.ssl.trustStore", "stub-truststore.p12")).getAbsoluteFile().getParentFile(), "stub-keystore.p12").getPath();
		}
		char[] pw = System.getProperty("stubserver.keystorePassword", "changeit").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mHttp = HttpServer.create(new InetSocketAddress(httpPort), 50);
		mHttps = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {mHttp, mHttps}) {
			s.createContext("/", this::handle);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			}));
			s.start();
		}
	}

	// ---------------------------------------------------------------- test API

	public List<Push> drainPushes(String userId) {
		List<Push> list = new ArrayList<>();
		queue(mPushes, userId).drainTo(list);
		return list;
	}

	public Push awaitPush(String userId, long timeoutMs) throws InterruptedException {
		return queue(mPushes, userId).poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** SMS the carrier would deliver to the phone with these digits. */
	public List<Sms> drainSms(String phone) {
		List<Sms> list = new ArrayList<>();
		queue(mSms, digits(phone)).drainTo(list);
		return list;
	}

	public Sms awaitSms(String phone, long timeoutMs) throws InterruptedException {
		return queue(mSms, digits(phone)).poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** Serves body at url (any host in the hosts file, http or https) and lets embed.ly extract it. */
	public synchronized void putPage(String url, String contentType, byte[] body) {
		Blob b = new Blob();
		b.type = contentType;
		b.data = body;
		mPages.put(pageKey(URI.create(url)), b);
	}

	public void putPage(String url, String html) {
		putPage(url, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** Stores an m-retrieve-conf PDU and returns the content location that serves it. */
	public synchronized String putMms(byte[] retrieveConf) {
		String key = newKey();
		mMms.put(key, retrieveConf);
		return base("mms.msg.eng.t-mobile.com") + "/mms/" + key;
	}

	/** The m-send-req PDUs posted to the MMSC. */
	public synchronized List<byte[]> drainMms() {
		List<byte[]> list = new ArrayList<>(mMmsSent);
		mMmsSent.clear();
		return list;
	}

	/** What was posted to Facebook's Graph: "POST /me/photos {name=..., source=N bytes}". */
	public synchronized List<String> graphPosts() {
		return new ArrayList<>(mGraph);
	}

	/** "METHOD host path -> status" for every request received. */
	public synchronized List<String> requests() {
		return new ArrayList<>(mLog);
	}

	/** The messages posted, as JSON text: by, id, content, type, to or groupId, delivered, read. */
	public synchronized List<String> messages() {
		List<String> list = new ArrayList<>();
		for (JsonObject m : mMessages) {
			list.add(m.toString());
		}
		return list;
	}

	public synchronized String userId(String phone) {
		User u = byPhone(digits(phone));
		return u == null ? null : u.id;
	}

	public synchronized void reset() {
		mUsers.clear();
		mCodes.clear();
		mGroups.clear();
		mMessages.clear();
		mBlobs.clear();
		mPhotos.clear();
		mPages.clear();
		mMms.clear();
		mMmsSent.clear();
		mGraph.clear();
		mLog.clear();
		mPushes.clear();
		mSms.clear();
		User team = new User("28", null);
		team.first = "App Team";
		mUsers.put(team.id, team);
	}

	/** A GSM SMS-DELIVER PDU (no SMSC address, UCS-2 text) as SMS_RECEIVED's "pdus" carry it. */
	public static byte[] smsPdu(String sender, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String d = digits(sender);
		o.write(0);
		o.write(0x04);
		o.write(d.length());
		o.write(sender.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < d.length(); i += 2) {
			o.write((i + 1 < d.length() ? (d.charAt(i + 1) - '0') << 4 : 0xF0) | (d.charAt(i) - '0'));
		}
		o.write(0);
		o.write(0x08);
		ZonedDateTime t = ZonedDateTime.now(ZoneOffset.UTC);
		for (int v : new int[] {t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), 0}) {
			o.write((v % 10) << 4 | v / 10);
		}
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// A real network carries longer text as a concatenated multipart SMS, each part with a
		// user data header. Here, anything over the 140 bytes of a single part throws instead.
		// That limit is 70 UTF-16 code units of text, since each unit takes two bytes.
		if (ud.length > 140) {
			throw new IllegalArgumentException("text longer than one SMS");
		}
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static final class Req {
		final String method, host, path, rawPathQuery;
		final Map<String, String> query = new HashMap<>();
		final HttpExchange ex;
		final byte[] body;
		String[] groups;

		Req(HttpExchange ex, byte[] body) {
			this.ex = ex;
			this.body = body;
			URI u = ex.getRequestURI();
			method = ex.getRequestMethod();
			String h = ex.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
			path = u.getPath();
			rawPathQuery = u.getRawQuery() == null ? null : u.getRawPath() + "?" + u.getRawQuery();
			if (u.getRawQuery() != null) {
				for (String kv : u.getRawQuery().split("&")) {
					String[] p = kv.split("=", 2);
					query.put(dec(p[0]), p.length > 1 ? dec(p[1]) : "");
				}
			}
		}

		boolean is(String regex) {
			Matcher m = Pattern.compile(regex).matcher(method + " " + path);
			if (!m.matches()) {
				return false;
			}
			groups = new String[m.groupCount() + 1];
			for (int i = 0; i < groups.length; i++) {
				groups[i] = m.group(i);
			}
			return true;
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		JsonElement json() {
			return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		}

		JsonObject obj() {
			return json().getAsJsonObject();
		}
	}

	private static final class Reply {
		final int code;
		final String type;
		final byte[] data;
		String etag;

		Reply(int code, String type, byte[] data) {
			this.code = code;
			this.type = type;
			this.data = data;
		}
	}

	private void handle(HttpExchange ex) {
		Reply r;
		String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI();
		try {
			Req q = new Req(ex, ex.getRequestBody().readAllBytes());
			synchronized (this) {
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = err(500, String.valueOf(e));
		}
		try {
			synchronized (this) {
				mLog.add(line + " -> " + r.code);
			}
			if (r.code >= 400) {
				System.out.println("stubserver: " + line + " -> " + r.code + " " + new String(r.data, StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().set("Content-Type", r.type);
			if (r.etag != null) {
				ex.getResponseHeaders().set("ETag", "\"" + r.etag + "\"");
			}
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(r.data.length));
				ex.sendResponseHeaders(r.code, -1);
			} else {
				ex.sendResponseHeaders(r.code, r.data.length == 0 ? -1 : r.data.length);
				ex.getResponseBody().write(r.data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static Reply json(int code, JsonElement body) {
		return new Reply(code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply ok() {
		return json(200, new JsonObject());
	}

	private static Reply err(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", message);
		return json(code, o);
	}

	private static Reply bytes(Blob b) {
		Reply r = new Reply(200, b.type, b.data);
		r.etag = hex(b.data);
		return r;
	}

	// ---------------------------------------------------------------- routing

	private Reply route(Req q) throws Exception {
		if (q.path.startsWith("/v3/")) {
			return api(q);
		}
		if (q.is("GET /_test/push/(\\d+)") || q.is("GET /_test/sms/(\\d+)")) {
			JsonArray a = new JsonArray();
			if (q.path.contains("push")) {
				drainPushes(q.groups[1]).forEach(p -> a.add(JsonParser.parseString("{\"type\":\"" + p.type + "\",\"content\":" + p.json() + "}")));
			} else {
				drainSms(q.groups[1]).forEach(s -> a.add(s.sender + ": " + s.text));
			}
			return json(200, a);
		}
		if (q.is("(GET|HEAD) /(users|groups)/(\\d+)\\.jpg")) {
			String kind = q.groups[2].equals("groups") ? "group" : q.host.startsWith("pics.") ? "chat" : "cover";
			Blob b = mPhotos.get(kind + "/" + q.groups[3]);
			return b == null ? err(404, "no photo") : bytes(b);
		}
		if (q.is("PUT /_blob/(\\w+)")) {
			Blob b = mBlobs.get(q.groups[1]);
			String md5 = q.header("Content-MD5");
			if (b == null) {
				return err(404, "no such upload");
			}
			if (md5 != null && !md5.equals(md5(q.body)) || b.md5 != null && !b.md5.equals(md5(q.body))) {
				return err(400, "bad digest");
			}
			b.data = q.body;
			if (q.header("Content-Type") != null) {
				b.type = q.header("Content-Type");
			}
			if (b.target != null) {
				mPhotos.put(b.target, b);
			}
			return ok();
		}
		if (q.is("GET /_blob/(\\w+)")) {
			Blob b = mBlobs.get(q.groups[1]);
			return b == null || b.data == null ? err(404, "not uploaded") : bytes(b);
		}
		if (q.is("POST /me/(photos|feed)")) {
			return graph(q);
		}
		if (q.is("POST /v[\\d.]+/\\w+/activities")) {
			// the install event (AppEventsLogger.activateApp)
			return ok();
		}
		if (q.is("GET /1/extract")) {
			// embed.ly's extract endpoint requires an API key parameter. Here only the url
			// parameter is read, and a call without a key succeeds all the same.
			return embedly(q.query.get("url"));
		}
		if (q.is("GET /feeds/api/videos(/([\\w-]+))?")) {
			return youtube(q);
		}
		if (q.is("GET /vi/([\\w-]+)/\\w+\\.jpg") && video(q.groups[1]) != null) {
			return thumbnail(q.groups[1]);
		}
		if (q.method.equals("POST") && String.valueOf(q.header("Content-Type")).startsWith("application/vnd.wap.mms-message")) {
			return mmsc(q);
		}
		if (q.is("GET /mms/(\\w+)") && mMms.containsKey(q.groups[1])) {
			return new Reply(200, "application/vnd.wap.mms-message", mMms.get(q.groups[1]));
		}
		Blob page = mPages.get(q.host + q.path);
		if (page != null && q.method.matches("GET|HEAD")) {
			return bytes(page);
		}
		return err(404, "no route");
	}

	private Reply api(Req q) throws Exception {
		if (q.is("POST /v3/account/information")) {
			String phone = digits(str(q.obj(), "phoneNumber"));
			if (phone.isEmpty()) {
				return err(400, "phoneNumber missing");
			}
			String code = mCodes.computeIfAbsent(phone, k -> String.format("%04d", mRandom.nextInt(10000)));
			if (!"true".equals(q.query.get("no_sms"))) {
				queue(mSms, phone).add(new Sms(SMS_SENDER, "Invi code: " + code));
			}
			return ok();
		}
		if (q.is("POST /v3/account")) {
			JsonObject b = q.obj();
			String phone = digits(str(b, "phoneNumber"));
			String code = str(b, "phoneNumberConfirmation");
			if (code == null || !code.trim().equals(mCodes.get(phone))) {
				return err(401, "wrong confirmation code");
			}
			mCodes.remove(phone);
			User u = byPhone(phone);
			boolean fresh = u == null;
			if (fresh) {
				u = new User(String.valueOf(mNextUser++), phone);
				mUsers.put(u.id, u);
			}
			u.first = b.has("firstName") ? str(b, "firstName") : u.first;
			u.last = b.has("lastName") ? str(b, "lastName") : u.last;
			u.token = newKey() + newKey();
			if (b.has("context")) {
				u.pushToken = str(b.getAsJsonObject("context"), "pushToken");
			}
			for (User o : mUsers.values()) {
				if (fresh && o != u && o.contacts.contains(phone)) {
					JsonObject c = new JsonObject();
					c.addProperty("userId", u.id);
					c.addProperty("phoneNumber", phone);
					push(o.id, "UserRegistration", c);
				}
			}
			JsonObject r = new JsonObject();
			r.addProperty("id", u.id);
			r.addProperty("authorization", u.token);
			return json(200, r);
		}
		User me = auth(q);
		if (me == null) {
			return err(401, "bad or missing signature");
		}
		if (q.is("PUT /v3/session/?")) {
			me.pushToken = str(q.obj(), "pushToken");
			return ok();
		}
		if (q.is("GET /v3/account/(cover|chat)Photo")) {
			JsonObject r = new JsonObject();
			r.addProperty("url", slot(q, q.groups[1] + "/" + me.id));
			return json(200, r);
		}
		if (q.is("GET /v3/attachments/([\\w-]+)")) {
			// what was uploaded at this attachment URL, or until then the address to upload it to
			Blob b = mPhotos.get("attachment/" + q.groups[1]);
			if (b != null) {
				return bytes(b);
			}
			JsonObject r = new JsonObject();
			r.addProperty("url", slot(q, "attachment/" + q.groups[1]));
			return json(200, r);
		}
		if (q.is("POST /v3/contacts(/bulk)?")) {
			boolean bulk = q.groups[1] != null;
			JsonArray list = bulk ? q.json().getAsJsonArray() : new JsonArray();
			if (!bulk) {
				list.add(q.obj());
			}
			JsonObject ids = new JsonObject();
			for (int i = 0; i < list.size(); i++) {
				String phone = digits(str(list.get(i).getAsJsonObject(), "phoneNumber"));
				me.contacts.add(phone);
				User u = byPhone(phone);
				if (u != null) {
					ids.addProperty(String.valueOf(i), u.id);
				}
			}
			JsonObject r = new JsonObject();
			if (bulk) {
				r.add("userIds", ids);
			} else {
				r.addProperty("userId", ids.has("0") ? ids.get("0").getAsString() : "");
			}
			return json(200, r);
		}
		if (q.is("GET /v3/users/(\\d+)")) {
			User u = mUsers.get(q.groups[1]);
			return u == null ? err(404, "no such user") : json(200, userObj(u));
		}
		if (q.is("(\\w+) /v3/users/(\\d+)/.*")) {
			User peer = mUsers.get(q.groups[2]);
			return peer == null ? err(404, "no such user") : peerApi(q, me, peer);
		}
		if (q.is("POST /v3/groups/?")) {
			Group gr = new Group(mNextGroup++);
			gr.name = str(q.obj(), "name");
			gr.owner = me.id;
			gr.members.add(me.id);
			mGroups.put(gr.id, gr);
			JsonObject r = groupObj(gr);
			return json(200, r);
		}
		if (q.is("(\\w+) /v3/groups/(\\d+)(/.*)?")) {
			Group gr = mGroups.get(Integer.valueOf(q.groups[2]));
			if (gr == null) {
				return err(404, "no such group");
			}
			if (!gr.members.contains(me.id) && !(gr.invited.contains(me.id) && q.is("GET /v3/groups/\\d+|POST /v3/groups/\\d+/members/me"))) {
				return err(403, "not a member");
			}
			return groupApi(q, me, gr);
		}
		return err(404, "no route");
	}

	private Reply peerApi(Req q, User me, User peer) throws Exception {
		if (q.is("GET /v3/users/\\d+/attachments/new")) {
			return attachmentSlot(q);
		}
		if (q.is("POST /v3/users/\\d+/messages")) {
			JsonObject m = message(q, me, "to", new JsonPrimitive(peer.id));
			push(peer.id, "NewMessage", m);
			return idReply(m);
		}
		if (q.is("POST /v3/users/\\d+/messages/(\\d+)/(received|read)")) {
			JsonObject m = find(q.groups[1]);
			if (m == null || !m.get("by").getAsString().equals(peer.id) || !me.id.equals(str(m, "to"))) {
				return err(404, "no such message");
			}
			boolean read = q.groups[2].equals("read");
			m.addProperty(read ? "read" : "delivered", true);
			push(peer.id, read ? "ReadOneToOneMessage" : "DeliveredOneToOneMessage", receipt(me, m));
			return ok();
		}
		if (q.is("(POST|DELETE) /v3/users/\\d+/presence")) {
			push(peer.id, q.method.equals("POST") ? "Presence" : "PresenceEnd", presence(q, me));
			return ok();
		}
		return err(404, "no route");
	}

	private Reply groupApi(Req q, User me, Group gr) throws Exception {
		JsonObject c = new JsonObject();
		c.addProperty("groupId", gr.id);
		c.add("by", userObj(me));
		if (q.is("GET /v3/groups/\\d+")) {
			return json(200, groupObj(gr));
		}
		if (q.is("(PUT|POST|PATCH) /v3/groups/\\d+")) {
			gr.name = str(q.obj(), "name");
			c.addProperty("name", gr.name);
			fanOut(gr, me, "GroupEdition", c);
			return json(200, groupObj(gr));
		}
		if (q.is("DELETE /v3/groups/\\d+")) {
			if (!gr.owner.equals(me.id)) {
				return err(403, "not the owner");
			}
			mGroups.remove(gr.id);
			fanOut(gr, me, "GroupRemoval", c);
			return ok();
		}
		if (q.is("GET /v3/groups/\\d+/coverPhoto")) {
			JsonObject r = new JsonObject();
			r.addProperty("url", slot(q, "group/" + gr.id));
			return json(200, r);
		}
		if (q.is("GET /v3/groups/\\d+/attachments/new")) {
			return attachmentSlot(q);
		}
		if (q.is("POST /v3/groups/\\d+/messages")) {
			JsonObject m = message(q, me, "groupId", new JsonPrimitive(gr.id));
			fanOut(gr, me, "NewGroupMessage", m);
			return idReply(m);
		}
		if (q.is("POST /v3/groups/\\d+/messages/(\\d+)/read")) {
			JsonObject m = find(q.groups[1]);
			if (m == null || !m.has("groupId") || m.get("groupId").getAsInt() != gr.id) {
				return err(404, "no such message");
			}
			JsonObject r = receipt(me, m);
			r.addProperty("groupId", gr.id);
			push(m.get("by").getAsString(), "ReadGroupMessage", r);
			return ok();
		}
		if (q.is("(POST|DELETE) /v3/groups/\\d+/presence")) {
			JsonObject p = presence(q, me);
			p.addProperty("groupId", gr.id);
			fanOut(gr, me, q.method.equals("POST") ? "GroupPresence" : "GroupPresenceEnd", p);
			return ok();
		}
		if (q.is("POST /v3/groups/\\d+/invitations/(\\d+)")) {
			User u = mUsers.get(q.groups[1]);
			if (u == null) {
				return err(404, "no such user");
			}
			if (!gr.members.contains(u.id) && gr.invited.add(u.id)) {
				push(u.id, "GroupInvitation", c);
			}
			return ok();
		}
		if (q.is("POST /v3/groups/\\d+/members/me")) {
			if (gr.invited.remove(me.id)) {
				gr.members.add(me.id);
				fanOut(gr, me, "GroupMemberJoining", c);
				// the app keeps its own join ("You joined the group") and its own removals of
				// others; it drops its own leaving and group removal, and has no use for its own
				// invitations
				push(me.id, "GroupMemberJoining", c);
			}
			return ok();
		}
		if (q.is("DELETE /v3/groups/\\d+/members/(me|\\d+)")) {
			User u = q.groups[1].equals("me") ? me : mUsers.get(q.groups[1]);
			if (u != me && !gr.owner.equals(me.id)) {
				return err(403, "not the owner");
			}
			if (u == null || !gr.members.contains(u.id) && !gr.invited.remove(u.id)) {
				return err(404, "not in the group");
			}
			if (u != me) {
				c.add("member", userObj(u));
				push(u.id, "GroupMemberRemoval", c);
				push(me.id, "GroupMemberRemoval", c);
			}
			gr.members.remove(u.id);
			if (gr.owner.equals(u.id) && !gr.members.isEmpty()) {
				gr.owner = gr.members.iterator().next();
			}
			fanOut(gr, me, u == me ? "GroupMemberLeaving" : "GroupMemberRemoval", c);
			return ok();
		}
		return err(404, "no route");
	}

	/** Checks "Authorization: user:Base64(HMAC(token, verb\ncontentType\npath[contentMD5]))" as ServerRequestFactory signs. */
	private User auth(Req q) throws Exception {
		String a = q.header("Authorization");
		int i = a == null ? -1 : a.indexOf(':');
		User u = i < 0 ? null : mUsers.get(a.substring(0, i));
		if (u == null) {
			return null;
		}
		String type = q.header("Content-Type") == null ? "" : q.header("Content-Type").split(";")[0].trim();
		String md5 = q.header("Content-MD5");
		if (md5 != null && !md5.equals(md5(q.body))) {
			System.out.println("stubserver: Content-MD5 does not match the body (platform charset not UTF-8?)");
		}
		for (String path : new String[] {q.path, q.rawPathQuery}) {
			if (path != null && MessageDigest.isEqual(a.substring(i + 1).getBytes(StandardCharsets.UTF_8),
					hmac(u.token, q.method + "\n" + type + "\n" + path + (md5 == null ? "" : md5)).getBytes(StandardCharsets.UTF_8))) {
				return u;
			}
		}
		return null;
	}

	static String hmac(String key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	static String md5(byte[] data) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
	}

	// ---------------------------------------------------------------- state helpers

	private JsonObject message(Req q, User me, String key, JsonElement to) {
		JsonObject b = q.obj(), m = new JsonObject();
		m.addProperty("by", me.id);
		m.addProperty("id", String.valueOf(mNextMessage++));
		m.addProperty("content", str(b, "content") == null ? "" : str(b, "content"));
		if (str(b, "type") != null) {
			m.addProperty("type", str(b, "type"));
		}
		m.add(key, to);
		mMessages.add(m);
		return m;
	}

	private JsonObject find(String id) {
		for (JsonObject m : mMessages) {
			if (m.get("id").getAsString().equals(id)) {
				return m;
			}
		}
		return null;
	}

	private static Reply idReply(JsonObject m) {
		JsonObject r = new JsonObject();
		r.addProperty("id", m.get("id").getAsString());
		return json(200, r);
	}

	private static JsonObject receipt(User me, JsonObject m) {
		JsonObject r = new JsonObject();
		r.addProperty("by", me.id);
		r.addProperty("id", m.get("id").getAsString());
		return r;
	}

	private static JsonObject presence(Req q, User me) {
		JsonObject p = new JsonObject();
		p.addProperty("by", me.id);
		if (q.method.equals("POST") && q.obj().has("writing")) {
			p.addProperty("writing", q.obj().get("writing").getAsBoolean());
		}
		return p;
	}

	private void fanOut(Group gr, User me, String type, JsonObject content) {
		for (String id : gr.members) {
			if (!id.equals(me.id)) {
				push(id, type, content);
			}
		}
	}

	/**
	 * Pushes are queued under the user id, and pushToken is never consulted. GCM addresses a push
	 * to the registration token the app obtained and delivers nothing to a device without one, but
	 * here a push is queued even for a user who never registered a token, and still reaches one
	 * whose token has changed.
	 */
	private void push(String userId, String type, JsonObject content) {
		queue(mPushes, userId).add(new Push(type, content));
	}

	private JsonObject groupObj(Group gr) {
		JsonObject o = new JsonObject(), invited = new JsonObject();
		JsonArray members = new JsonArray();
		o.addProperty("id", gr.id);
		o.addProperty("name", gr.name);
		o.addProperty("ownerId", Integer.valueOf(gr.owner));
		for (String id : gr.members) {
			members.add(id);
			invited.add(id, userObj(mUsers.get(id)));
		}
		for (String id : gr.invited) {
			invited.add(id, userObj(mUsers.get(id)));
		}
		o.add("members", members);
		o.add("invited", invited);
		return o;
	}

	private static JsonObject userObj(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.id);
		put(o, "phoneNumber", u.phone);
		put(o, "firstName", u.first);
		put(o, "lastName", u.last);
		return o;
	}

	private User byPhone(String phone) {
		for (User u : mUsers.values()) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	/** Reserves an upload URL; the md5 query (as the signed GET carries it) is checked on the PUT. */
	private String slot(Req q, String target) {
		Blob b = new Blob();
		b.md5 = q.query.get("md5");
		b.target = target;
		String key = newKey();
		mBlobs.put(key, b);
		return base("pics.media-host.example") + "/_blob/" + key;
	}

	private Reply attachmentSlot(Req q) {
		String url = slot(q, null);
		JsonObject r = new JsonObject();
		r.addProperty("upload", url);
		r.addProperty("read", url + "?v=1");
		return json(200, r);
	}

	// ---------------------------------------------------------------- other hosts

	private Reply embedly(String url) {
		URI u = url == null ? null : URI.create(url);
		Blob page = u == null ? null : mPages.get(pageKey(u));
		if (page == null) {
			JsonObject e = new JsonObject();
			e.addProperty("type", "error");
			e.addProperty("error_code", 404);
			e.addProperty("error_message", "HTTP 404: Not Found");
			e.addProperty("url", url);
			return json(404, e);
		}
		String html = new String(page.data, StandardCharsets.UTF_8), title = null, description = null, image = null, icon = null;
		Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
		if (t.find()) {
			title = t.group(1).trim();
		}
		Matcher tag = Pattern.compile("(?is)<(meta|link|img)\\b([^>]*)>").matcher(html);
		while (tag.find()) {
			Map<String, String> at = new HashMap<>();
			Matcher m = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag.group(2));
			while (m.find()) {
				at.put(m.group(1).toLowerCase(), unescape(m.group(3) != null ? m.group(3) : m.group(4)));
			}
			String name = at.getOrDefault("property", at.getOrDefault("name", "")), content = at.get("content");
			String kind = tag.group(1).toLowerCase();
			if (kind.equals("meta") && name.equals("og:title")) {
				title = content;
			} else if (kind.equals("meta") && name.matches("og:description|description") && (description == null || name.startsWith("og"))) {
				description = content;
			} else if (kind.equals("meta") && name.equals("og:image") || kind.equals("img") && image == null && at.containsKey("src")) {
				image = u.resolve(kind.equals("img") ? at.get("src") : content).toString();
			} else if (kind.equals("link") && String.valueOf(at.get("rel")).toLowerCase().contains("icon") && at.containsKey("href")) {
				icon = u.resolve(at.get("href")).toString();
			}
		}
		JsonObject r = new JsonObject();
		JsonArray images = new JsonArray();
		r.addProperty("type", "html");
		r.addProperty("url", url);
		r.addProperty("original_url", url);
		r.addProperty("provider_url", u.getScheme() + "://" + u.getHost());
		r.addProperty("provider_display", u.getHost());
		put(r, "title", title == null ? null : unescape(title));
		put(r, "description", description);
		put(r, "favicon_url", icon);
		if (image != null) {
			JsonObject i = new JsonObject();
			i.addProperty("url", image);
			images.add(i);
		}
		r.add("images", images);
		return json(200, r);
	}

	/** Facebook's Graph API: a post made with an access token (multipart form, as the SDK sends it) is kept. */
	private Reply graph(Req q) {
		Map<String, String> form = new LinkedHashMap<>(q.query);
		String type = String.valueOf(q.header("Content-Type"));
		if (type.contains("boundary=")) {
			for (String part : new String(q.body, StandardCharsets.ISO_8859_1).split("--" + type.substring(type.indexOf("boundary=") + 9))) {
				Matcher m = Pattern.compile("(?s)name=\"([^\"]+)\".*?\r\n\r\n(.*)\r\n$").matcher(part);
				if (m.find()) {
					form.put(m.group(1), m.group(2));
				}
			}
		}
		// Any access_token value is accepted, as long as one is present. Graph, by contrast,
		// validates the token and answers an OAuthException for an expired or invalid one.
		if (form.remove("access_token") == null) {
			return json(400, JsonParser.parseString("{\"error\":{\"message\":\"An active access token must be used\",\"type\":\"OAuthException\",\"code\":2500}}"));
		}
		form.remove("format");
		form.computeIfPresent("source", (k, v) -> v.length() + " bytes");
		mGraph.add(q.method + " " + q.path + " " + form);
		JsonObject r = new JsonObject();
		r.addProperty("id", newKey());
		return json(200, r);
	}

	/** YouTube Data API v2 "jsonc": /feeds/api/videos?q=&start-index=&max-results= and /feeds/api/videos/{id}. */
	private Reply youtube(Req q) throws IOException {
		// The v2 API answered in Atom XML unless alt=jsonc was asked for. Here the reply is always
		// this JSON, whatever the alt and v parameters say.
		JsonObject r = new JsonObject();
		r.addProperty("apiVersion", "2.1");
		if (q.groups[2] != null) {
			String[] v = video(q.groups[2]);
			if (v == null) {
				return err(404, "Video not found");
			}
			r.add("data", videoObj(v));
			return json(200, r);
		}
		String[] words = q.query.getOrDefault("q", "").toLowerCase().split("\\s+");
		int start = Integer.parseInt(q.query.getOrDefault("start-index", "1")), max = Integer.parseInt(q.query.getOrDefault("max-results", "25"));
		JsonArray items = new JsonArray();
		int total = 0;
		for (String[] v : videos()) {
			String text = (v[1] + " " + v[2] + " " + v[5]).toLowerCase();
			boolean hit = true;
			// YouTube ranks search results by relevance. Here a video matches only when every word
			// of q occurs as a substring of its lowercased title, uploader and description, and
			// hits come out in catalogue order. An empty q splits into one empty word, which every
			// video contains, so it lists the whole catalogue.
			for (String w : words) {
				hit &= text.contains(w);
			}
			if (hit && ++total >= start && items.size() < max) {
				items.add(videoObj(v));
			}
		}
		JsonObject data = new JsonObject();
		data.addProperty("totalItems", total);
		data.addProperty("startIndex", start);
		data.addProperty("itemsPerPage", max);
		if (items.size() > 0) {
			data.add("items", items);
		}
		r.add("data", data);
		return json(200, r);
	}

	private JsonObject videoObj(String[] v) {
		JsonObject o = new JsonObject(), th = new JsonObject();
		o.addProperty("id", v[0]);
		o.addProperty("title", v[1]);
		o.addProperty("uploader", v[2]);
		o.addProperty("viewCount", Integer.valueOf(v[3]));
		o.addProperty("duration", Integer.valueOf(v[4]));
		o.addProperty("description", v[5]);
		th.addProperty("sqDefault", base("i.ytimg.com") + "/vi/" + v[0] + "/default.jpg");
		th.addProperty("hqDefault", base("i.ytimg.com") + "/vi/" + v[0] + "/hqdefault.jpg");
		o.add("thumbnail", th);
		return o;
	}

	private List<String[]> videos() throws IOException {
		if (mVideos == null) {
			mVideos = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("stubserver.catalogue", "stubs/server/youtube.tsv")))) {
				if (!line.startsWith("#") && !line.isBlank()) {
					mVideos.add(line.split("\t"));
				}
			}
		}
		return mVideos;
	}

	private String[] video(String id) throws IOException {
		for (String[] v : videos()) {
			if (v[0].equals(id)) {
				return v;
			}
		}
		return null;
	}

	/** A thumbnail drawn for a catalogue video: a JPEG tinted from its id. */
	private Reply thumbnail(String id) throws IOException {
		// i.ytimg.com serves hqdefault.jpg at 480x360 and default.jpg at 120x90. Here every name
		// matching the route, hqdefault included, gets the same single-colour 120x90 image.
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[120 * 90];
		Arrays.fill(pixels, id.hashCode() & 0xFFFFFF);
		img.setRGB(0, 0, 120, 90, pixels, 0, 120);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", o);
		Blob b = new Blob();
		b.data = o.toByteArray();
		return bytes(b);
	}

	/** Stores an m-send-req and answers an m-send-conf carrying its transaction id. */
	private Reply mmsc(Req q) {
		byte[] req = q.body;
		if (req.length < 2 || (req[0] & 0xFF) != 0x8C || (req[1] & 0xFF) != 0x80) {
			return err(400, "not an m-send-req");
		}
		// A real MMSC forwards the message to its recipients. Here the m-send-req is only kept for
		// drainMms, and the m-send-conf built below does not depend on its recipients or content.
		mMmsSent.add(req);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x8C);
		o.write(0x81);
		if (req.length > 2 && (req[2] & 0xFF) == 0x98) {
			int end = 3;
			while (end < req.length && req[end] != 0) {
				end++;
			}
			o.write(req, 2, end + 1 - 2);
		}
		o.write(0x8D);
		o.write(0x92);
		o.write(0x92);
		o.write(0x80);
		o.write(0x8B);
		byte[] id = (newKey() + "\0").getBytes(StandardCharsets.US_ASCII);
		o.write(id, 0, id.length);
		return new Reply(200, "application/vnd.wap.mms-message", o.toByteArray());
	}

	// ---------------------------------------------------------------- small helpers

	private String base(String host) {
		return "http://" + host + (httpPort == 80 ? "" : ":" + httpPort);
	}

	private String newKey() {
		byte[] b = new byte[12];
		mRandom.nextBytes(b);
		return Base64.getUrlEncoder().encodeToString(b).replace('-', 'x').replace('_', 'y');
	}

	private static String pageKey(URI u) {
		return u.getHost().toLowerCase() + u.getPath();
	}

	private static <T> LinkedBlockingQueue<T> queue(Map<String, LinkedBlockingQueue<T>> map, String key) {
		return map.computeIfAbsent(key, k -> new LinkedBlockingQueue<>());
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static void put(JsonObject o, String key, String value) {
		if (value != null) {
			o.addProperty(key, value);
		}
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	private static String hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
