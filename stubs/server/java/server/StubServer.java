// Stand-in for the app's own backend, which cannot be had here: a small in-memory HTTP server (JDK
// HttpServer + Gson) that answers every endpoint the app calls, in the shapes its code reads, and
// computes each answer from what it was sent. Start: java server.StubServer <port> <events.json>, or StubServer.start(port, eventsFile) inside a
// test's JVM. See ../README.md.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

	static final int FLOCK_RADIUS = 100; // metres
	static final long ACTIVE_MS = 32 * 60 * 1000L; // two periods of the app's background position alarm (16 min)
	static final int BOOST_MINUTES = 30;
	static final int SHOUT_DURATION = 120; // minutes, the app's Constants.SHOUT_DURATION

	static class Loc {
		double lat, lng;
		Loc(double lat, double lng) { this.lat = lat; this.lng = lng; }
	}

	static class Name {
		String name;
	}

	static class User {
		String _id, username, email, telefono, sesso, orientamentosessuale, situazionesentimentale, nazionalita, datanascita;
		Name[] filters;
		transient String prex, flock;
		transient Loc pos;
		transient long posTime;
		transient Set<String> book = new LinkedHashSet<>();
	}

	static class Poll {
		int ok, bah, ko;
	}

	static class Msg {
		String userID, username, text, sendDateTime, type;
		Boolean image;
		Integer imageNum;
	}

	static class Shout {
		String _id, userID, username, description, datetime;
		int duration, nmessages, vote;
		boolean alive, isshoutimage;
		Loc loc;
		Poll poll = new Poll();
		Msg[] messages;
		transient long start;
		transient boolean anonymous;
		transient Set<String> voters = new HashSet<>();
		transient List<Msg> msgs = new ArrayList<>();
	}

	static class Notif {
		String senddatetime, groupid, type;
	}

	static class Flock {
		String id;
		List<User> members;
		Loc center;
	}

	static class Group {
		String id, name;
		long lastUpdate;
		List<String> members = new ArrayList<>();
		Map<String, Boolean> visible = new HashMap<>();
		List<Msg> msgs = new ArrayList<>();
	}

	static class Event {
		JsonObject json;
		Set<String> in = new LinkedHashSet<>();
		List<Msg> msgs = new ArrayList<>();
		int images;
	}

	static class Reply {
		int code;
		String type;
		byte[] data;
		Reply(int code, String type, byte[] data) { this.code = code; this.type = type; this.data = data; }
	}

	private final HttpServer http;
	private final String baseUrl;
	private final File eventsDir;
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private long seq = System.currentTimeMillis() / 1000 << 20;

	private final Map<String, String> codes = new HashMap<>(); // number -> last SMS code sent to it
	private final Map<String, String> prefixes = new HashMap<>(); // number -> its country prefix
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, byte[]> images = new HashMap<>(); // GET path -> bytes
	private final Map<String, Integer> hits = new HashMap<>(); // path -> requests that reached it
	private final Map<String, Shout> shouts = new LinkedHashMap<>();
	private Map<String, Flock> flocks = new LinkedHashMap<>();
	private final Map<String, List<Msg>> flockMsgs = new HashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, Event> events = new LinkedHashMap<>();
	private final Map<String, List<Notif>> notifs = new HashMap<>();

	private StubServer(int port, File eventsFile) throws IOException {
		for (JsonElement el : JsonParser.parseString(new String(Files.readAllBytes(eventsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonArray()) {
			Event e = new Event();
			e.json = el.getAsJsonObject();
			events.put(s(e.json, "_id"), e);
		}
		eventsDir = eventsFile.getAbsoluteFile().getParentFile();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.setExecutor(Executors.newCachedThreadPool());
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with the events of the file. */
	public static StubServer start(int port, File events) throws IOException {
		StubServer s = new StubServer(port, events);
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(Integer.parseInt(args[0]), new File(args[1])).getBaseUrl());
	}

	/** The base URL, without a trailing slash, as the app's base_url setting takes it. */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** How many requests have reached the path. */
	public synchronized int hits(String path) {
		return hits.getOrDefault(path, 0);
	}

	/** The last SMS code sent to the number, as given to reqCode (e.g. "+393331234567"), or null. */
	public synchronized String codeFor(String number) {
		return codes.get(number);
	}

	/** Adds an event in the events file's shape, e.g. one whose times follow the run's clock. */
	public synchronized void addEvent(String json) {
		Event e = new Event();
		e.json = JsonParser.parseString(json).getAsJsonObject();
		events.put(s(e.json, "_id"), e);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
			synchronized (this) {
				hits.merge(path, 1, Integer::sum);
				r = route(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (JsonParseException | IllegalStateException | NumberFormatException | ClassCastException e) {
			r = status(400);
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = status(500);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.data.length == 0 ? -1 : r.data.length);
		if (r.data.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(r.data);
			os.close();
		}
		ex.close();
	}

	private Reply route(String method, String path, String contentType, byte[] body) {
		String[] p = path.length() > 1 ? path.substring(1).split("/", 2) : new String[] {""};
		String rest = p.length > 1 ? p[1] : "";
		if ("GET".equals(method) && (p[0].equals("userimage") || p[0].equals("shoutimage")
				|| p[0].equals("groupimage") || p[0].equals("events")))
			return image(path);
		String raw = contentType != null && contentType.startsWith("multipart/") ? "" : new String(body, StandardCharsets.UTF_8).trim();
		JsonObject o = raw.isEmpty() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
		User u = users.get(s(o, "userID"));
		long now = System.currentTimeMillis();
		switch (p[0]) {
		case "getBaseUrl":
			return text(baseUrl);

		// sign-up and profile
		case "reqCode": {
			String tel = s(o, "telefono");
			if (tel == null || tel.isEmpty())
				return status(400);
			String code = String.format("%05d", random.nextInt(100000));
			codes.put(tel, code);
			if (s(o, "prex") != null)
				prefixes.put(tel, s(o, "prex"));
			System.out.println("SMS to " + tel + ": " + code);
			return text("ok");
		}
		case "userActivation": {
			String tel = s(o, "telefono"), code = s(o, "code");
			if (tel == null || code == null || !code.trim().equals(codes.get(tel)))
				return text("ERRACTIVATION");
			User found = null;
			for (User v : users.values())
				if (tel.equals(v.telefono))
					found = v;
			if (found == null) {
				found = new User();
				found._id = newId();
				found.telefono = tel;
				users.put(found._id, found);
			}
			if (prefixes.containsKey(tel))
				found.prex = prefixes.get(tel);
			return text(found._id);
		}
		case "flushAddressBook":
			if (u == null)
				return status(404);
			u.book.clear();
			return text("ok");
		case "getuserDetails":
			return users.containsKey(rest) ? json(users.get(rest)) : status(404);
		case "updUser": {
			User target = users.get(rest);
			if (target == null)
				return status(404);
			User patch = gson.fromJson(o, User.class);
			if (patch.datanascita != null) {
				Date d = parse(patch.datanascita, "M/d/yyyy");
				if (d == null)
					return status(400);
				patch.datanascita = iso(d.getTime());
			}
			try {
				for (Field f : User.class.getDeclaredFields())
					if (!Modifier.isTransient(f.getModifiers()) && !f.getName().equals("_id") && f.get(patch) != null)
						f.set(target, f.get(patch));
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			return text("ok");
		}
		case "uploadUserImage":
			return upload(contentType, body, "userImage", "userID", "/userimage/");
		case "setUserFilter":
			if (u == null)
				return status(404);
			u.filters = gson.fromJson(o.get("filters"), Name[].class);
			return text("ok");
		case "getUsersFake":
			return json(users.values());

		// positions and flocks
		case "setPosition":
			if (u == null)
				return status(404);
			u.pos = new Loc(d(o, "lat"), d(o, "lng"));
			u.posTime = now;
			regroup();
			return text(u.flock);
		case "getFlocks":
		case "getFlocksFiltered": {
			boolean filtered = p[0].equals("getFlocksFiltered");
			List<Object> out = new ArrayList<>();
			for (Flock f : flocks.values()) {
				if (!near(f.center, o))
					continue;
				int matching = 0;
				for (User m : f.members)
					if (filtered && matches(m, o))
						matching++;
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("_id", f.id);
				m.put("peoplesnumber", f.members.size());
				m.put("Loc", f.center);
				m.put("filtered", matching);
				out.add(m);
			}
			return json(out);
		}

		// shouts
		case "addShout": {
			if (u == null)
				return status(404);
			Shout sh = new Shout();
			sh._id = newId();
			sh.userID = u._id;
			sh.description = s(o, "description");
			sh.anonymous = b(o, "anonymous");
			sh.isshoutimage = b(o, "isshoutimage");
			sh.duration = i(o, "duration") > 0 ? i(o, "duration") : SHOUT_DURATION;
			sh.loc = new Loc(d(o, "lat"), d(o, "lng"));
			sh.start = now;
			sh.datetime = iso(now);
			shouts.put(sh._id, sh);
			return text(sh._id);
		}
		case "uploadShoutImage":
			return upload(contentType, body, "shoutImage", "shoutID", "/shoutimage/");
		case "getShouts":
		case "getShouts2": {
			boolean live = p[0].equals("getShouts");
			List<Shout> list = new ArrayList<>();
			for (Shout sh : shouts.values())
				if (alive(sh, now) == live && near(sh.loc, o))
					list.add(0, sh);
			if (!live) {
				int size = i(o, "pageSize") > 0 ? i(o, "pageSize") : list.size(), from = (Math.max(1, i(o, "page")) - 1) * size;
				list = list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
			}
			List<Shout> out = new ArrayList<>();
			for (Shout sh : list)
				out.add(shoutJson(sh, now));
			return json(out);
		}
		case "addPoll": {
			Shout sh = shouts.get(s(o, "shoutID"));
			String uid = s(o, "UserID");
			if (sh == null || !users.containsKey(uid))
				return text("KO");
			if (!sh.voters.add(uid))
				return text("VOTED");
			sh.poll.ok += i(o, "ok");
			sh.poll.bah += i(o, "bah");
			sh.poll.ko += i(o, "ko");
			if (i(o, "ok") > 0 && alive(sh, now))
				sh.duration += BOOST_MINUTES;
			notify(sh.userID, uid, sh._id, "shoutpool", now);
			return text("OK");
		}
		case "updShout":
		case "delShout": {
			Shout sh = shouts.get(s(o, "shoutID"));
			if (sh == null || u == null || !u._id.equals(sh.userID))
				return text("Denied");
			if (p[0].equals("delShout")) {
				shouts.remove(sh._id);
				return text("Removed");
			}
			sh.description = s(o, "description");
			return text("Saved");
		}
		case "getShoutMessages": {
			Shout sh = shouts.get(s(o, "shoutID"));
			return sh == null ? status(404) : json(messages(sh.msgs, o));
		}
		case "sendShoutMessage": {
			Shout sh = shouts.get(s(o, "shoutID"));
			if (sh == null || u == null)
				return status(404);
			sh.msgs.add(msg(u, s(o, "Message"), null, now));
			notify(sh.userID, u._id, sh._id, "shoutcomment", now);
			return text("ok");
		}

		// notifications
		case "getNotifications": {
			List<Notif> list = new ArrayList<>(notifs.getOrDefault(s(o, "userID"), Collections.<Notif>emptyList()));
			Collections.reverse(list);
			return json(list);
		}
		case "subscribe":
			return u == null ? status(404) : text("ok");

		// events
		case "getEvents":
		case "getMyEvents": {
			JsonArray out = new JsonArray();
			for (Event e : events.values()) {
				boolean in = e.in.contains(s(o, "userID"));
				if (in || p[0].equals("getEvents")) {
					JsonObject c = e.json.deepCopy();
					c.addProperty("youarein", in);
					out.add(c);
				}
			}
			return json(out);
		}
		case "checkinEvent": {
			Event e = events.get(s(o, "eventID"));
			if (e == null || u == null || !e.in.add(u._id))
				return text("-1");
			return text(String.valueOf(e.in.size()));
		}
		case "getPeopleinEvent": {
			Event e = events.get(s(o, "eventID"));
			if (e == null)
				return status(404);
			List<Object> out = new ArrayList<>();
			for (String id : e.in)
				out.add(friend(users.get(id), false, now));
			return json(out);
		}
		case "getEventMessages": {
			Event e = events.get(s(o, "eventID"));
			if (e == null)
				return status(404);
			Map<String, Object> m = messages(e.msgs, o);
			m.put("peoplesnumber", e.in.size());
			return json(m);
		}
		case "sendEventMessageNoImage": {
			Event e = events.get(s(o, "eventID"));
			if (e == null || u == null)
				return status(404);
			e.msgs.add(msg(u, s(o, "Message"), null, now));
			return text("ok");
		}
		case "uploadEventMessageImage": {
			Multipart mp = new Multipart(contentType, body);
			Event e = events.get(mp.text("eventID"));
			User from = users.get(mp.text("userID"));
			if (e == null || from == null || mp.parts.get("eventImage") == null)
				return status(e == null || from == null ? 404 : 400);
			Msg m = msg(from, mp.text("Message") == null ? "" : mp.text("Message"), null, now);
			m.image = true;
			m.imageNum = ++e.images;
			images.put("/events/" + s(e.json, "_id") + "/" + m.imageNum + ".jpg", mp.parts.get("eventImage"));
			e.msgs.add(m);
			return text("ok");
		}

		// flock chat
		case "getFlockMessages":
			return json(messages(flockMsgs.getOrDefault(s(o, "flockID"), new ArrayList<Msg>()), o));
		case "sendFlockMessage":
			if (u == null)
				return status(404);
			flockMsgs.computeIfAbsent(s(o, "flockID"), k -> new ArrayList<>()).add(msg(u, s(o, "message"), null, now));
			return text("ok");
		case "whoinflock": {
			Flock f = flocks.get(s(o, "flockID"));
			List<Object> out = new ArrayList<>();
			if (f != null)
				for (User m : f.members) {
					Map<String, Object> x = new LinkedHashMap<>();
					x.put("userID", m._id);
					x.put("username", m.username);
					out.add(x);
				}
			return json(out);
		}

		// friend groups
		case "addFriendsGroup": {
			if (u == null)
				return status(404);
			Group g = new Group();
			g.id = newId();
			g.name = s(o, "name");
			g.lastUpdate = now;
			g.members.add(u._id);
			if (o.has("friends"))
				for (JsonElement el : o.getAsJsonArray("friends")) {
					String id = s(el.getAsJsonObject(), "userID");
					if (users.containsKey(id) && !g.members.contains(id))
						g.members.add(id);
				}
			for (String id : g.members)
				g.visible.put(id, true);
			groups.put(g.id, g);
			return text(g.id);
		}
		case "getFriendsGroups": {
			List<Object> out = new ArrayList<>();
			for (Group g : groups.values()) {
				if (u == null || !g.members.contains(u._id))
					continue;
				List<Object> friends = new ArrayList<>();
				for (String id : g.members)
					if (!id.equals(u._id))
						friends.add(friend(users.get(id), g.visible.get(id), now));
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("_id", g.id);
				m.put("name", g.name);
				m.put("imageUrl", baseUrl + "/groupimage/" + g.id + ".jpg");
				m.put("friends", friends);
				m.put("visible", g.visible.get(u._id));
				m.put("lastUpdate", g.lastUpdate);
				out.add(m);
			}
			return json(out);
		}
		case "addFriendToFriendsGroup":
		case "removeMeFromGroup":
		case "groupSetVisibility": {
			Group g = groups.get(s(o, "groupID"));
			if (g == null || u == null)
				return status(404);
			if (p[0].equals("addFriendToFriendsGroup")) {
				if (!g.members.contains(u._id)) {
					g.members.add(u._id);
					g.visible.put(u._id, true);
				}
			} else if (!g.members.contains(u._id)) {
				return status(403);
			} else if (p[0].equals("removeMeFromGroup")) {
				g.members.remove(u._id);
				g.visible.remove(u._id);
				if (g.members.isEmpty())
					groups.remove(g.id);
			} else {
				g.visible.put(u._id, b(o, "visibility"));
			}
			g.lastUpdate = now;
			return text(g.id);
		}
		case "uploadGroupImage":
			return upload(contentType, body, "groupImage", "groupID", "/groupimage/");
		case "getGroupMessages":
		case "sendtogroup":
		case "sendDrin": {
			Group g = groups.get(s(o, "groupID"));
			if (g == null || u == null)
				return status(404);
			if (!g.members.contains(u._id))
				return p[0].equals("getGroupMessages") ? status(403) : text("ko");
			if (p[0].equals("getGroupMessages"))
				return json(messages(g.msgs, o));
			boolean drin = p[0].equals("sendDrin");
			g.msgs.add(msg(u, drin ? null : s(o, "message"), drin ? "DRIN" : "CHAT", now));
			g.lastUpdate = now;
			return text("ok");
		}
		case "getAllFriendsPos": {
			Map<String, Boolean> seen = new LinkedHashMap<>();
			for (Group g : groups.values())
				if (u != null && g.members.contains(u._id))
					for (String id : g.members)
						if (!id.equals(u._id))
							seen.put(id, Boolean.TRUE.equals(seen.get(id)) || Boolean.TRUE.equals(g.visible.get(id)));
			List<Object> out = new ArrayList<>();
			for (Map.Entry<String, Boolean> e : seen.entrySet())
				out.add(friend(users.get(e.getKey()), e.getValue(), now));
			return json(out);
		}

		// contacts
		case "addAddressBook":
		case "getAddressBookFriends": {
			if (u == null)
				return status(404);
			List<String> asked = new ArrayList<>();
			if (p[0].equals("addAddressBook")) {
				if (o.has("addressBook"))
					for (JsonElement el : o.getAsJsonArray("addressBook"))
						if (s(el.getAsJsonObject(), "tel") != null)
							asked.add(s(el.getAsJsonObject(), "tel"));
				u.book.addAll(asked);
			} else {
				asked.addAll(u.book);
			}
			List<Object> out = new ArrayList<>();
			for (String tel : asked) {
				String n = tel.startsWith("00") ? "+" + tel.substring(2) : tel;
				for (User v : users.values())
					if (v != u && v.telefono != null && (v.telefono.equals(n)
							|| !n.startsWith("+") && u.prex != null && v.telefono.equals(u.prex + n))) {
						Map<String, Object> m = new LinkedHashMap<>();
						m.put("tel", tel);
						m.put("userID", v._id);
						out.add(m);
						break;
					}
			}
			return json(out);
		}
		default:
			return status(404);
		}
	}

	/** People whose last positions lie within one flock radius of each other form a flock. A flock keeps the id most of its members had. */
	private void regroup() {
		List<User> placed = new ArrayList<>();
		for (User u : users.values())
			if (u.pos != null)
				placed.add(u);
		Map<String, Flock> next = new LinkedHashMap<>();
		Set<User> seen = new HashSet<>();
		for (User first : placed) {
			if (!seen.add(first))
				continue;
			List<User> members = new ArrayList<>();
			members.add(first);
			for (int k = 0; k < members.size(); k++)
				for (User v : placed)
					if (!seen.contains(v) && metres(members.get(k).pos, v.pos) <= FLOCK_RADIUS) {
						seen.add(v);
						members.add(v);
					}
			Map<String, Integer> votes = new HashMap<>();
			String id = null;
			double lat = 0, lng = 0;
			for (User m : members) {
				lat += m.pos.lat / members.size();
				lng += m.pos.lng / members.size();
				if (m.flock != null && !next.containsKey(m.flock)) {
					int c = votes.merge(m.flock, 1, Integer::sum);
					if (id == null || c > votes.get(id))
						id = m.flock;
				}
			}
			Flock f = new Flock();
			f.id = id != null ? id : newId();
			f.members = members;
			f.center = new Loc(lat, lng);
			next.put(f.id, f);
		}
		for (Flock f : next.values())
			for (User m : f.members)
				m.flock = f.id;
		flocks = next;
	}

	/** A flock filter (LocalFilter): each value given must be the user's; eta is an age range; every filter name must be among the user's. */
	private boolean matches(User u, JsonObject f) {
		String[][] pairs = {{s(f, "sesso"), u.sesso}, {s(f, "nazionalita"), u.nazionalita},
				{s(f, "situazionesentimentale"), u.situazionesentimentale}, {s(f, "orientamentosessuale"), u.orientamentosessuale}};
		for (String[] pair : pairs)
			if (pair[0] != null && !pair[0].equals(pair[1]))
				return false;
		if (f.has("eta") && f.get("eta").isJsonObject()) {
			Date born = u.datanascita == null ? null : parse(u.datanascita, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			if (born == null)
				return false;
			Calendar b = Calendar.getInstance(TimeZone.getTimeZone("UTC")), now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			b.setTime(born);
			int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR) - (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR) ? 1 : 0);
			if (age < i(f.getAsJsonObject("eta"), "from") || age > i(f.getAsJsonObject("eta"), "to"))
				return false;
		}
		if (f.has("filters") && f.get("filters").isJsonArray())
			for (JsonElement el : f.getAsJsonArray("filters")) {
				boolean has = false;
				for (Name n : u.filters == null ? new Name[0] : u.filters)
					has |= n.name != null && n.name.equals(s(el.getAsJsonObject(), "name"));
				if (!has)
					return false;
			}
		return true;
	}

	private Shout shoutJson(Shout sh, long now) {
		sh.alive = alive(sh, now);
		sh.username = sh.anonymous || !users.containsKey(sh.userID) ? null : users.get(sh.userID).username;
		sh.nmessages = sh.msgs.size();
		sh.vote = sh.poll.ok + sh.nmessages;
		List<Msg> newest = new ArrayList<>(sh.msgs);
		Collections.reverse(newest);
		sh.messages = newest.toArray(new Msg[0]);
		return sh;
	}

	private static boolean alive(Shout sh, long now) {
		return now < sh.start + sh.duration * 60000L;
	}

	/** A Friend as the app reads it; the position only when the friend shows it. */
	private Map<String, Object> friend(User v, Boolean visible, long now) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("userID", v._id);
		m.put("name", v.username);
		m.put("username", v.username);
		m.put("tel", v.telefono);
		m.put("imageUrl", baseUrl + "/userimage/" + v._id + ".jpg");
		m.put("accepted", true);
		m.put("visible", Boolean.TRUE.equals(visible));
		m.put("active", v.pos != null && now - v.posTime < ACTIVE_MS);
		if (Boolean.TRUE.equals(visible) && v.pos != null) {
			m.put("lat", v.pos.lat);
			m.put("lng", v.pos.lng);
		}
		return m;
	}

	private Msg msg(User from, String text, String type, long now) {
		Msg m = new Msg();
		m.userID = from._id;
		m.username = from.username;
		m.text = text;
		m.type = type;
		m.sendDateTime = iso(now);
		return m;
	}

	/** A page of messages, newest first: {messages, totMessages}. */
	private Map<String, Object> messages(List<Msg> all, JsonObject o) {
		int size = i(o, "pageSize") > 0 ? i(o, "pageSize") : all.size();
		List<Msg> page = new ArrayList<>();
		for (int k = all.size() - 1 - (Math.max(1, i(o, "page")) - 1) * size; k >= 0 && page.size() < size; k--)
			page.add(all.get(k));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("messages", page);
		m.put("totMessages", all.size());
		return m;
	}

	private void notify(String owner, String from, String shoutId, String type, long now) {
		if (owner == null || owner.equals(from))
			return;
		Notif n = new Notif();
		n.senddatetime = iso(now);
		n.groupid = shoutId;
		n.type = type;
		notifs.computeIfAbsent(owner, k -> new ArrayList<>()).add(n);
	}

	private Reply upload(String contentType, byte[] body, String filePart, String idPart, String dir) {
		Multipart mp = new Multipart(contentType, body);
		String id = mp.text(idPart);
		if (id == null || mp.parts.get(filePart) == null)
			return status(400);
		images.put(dir + id + ".jpg", mp.parts.get(filePart));
		return text("ok");
	}

	private Reply image(String path) {
		byte[] data = images.get(path);
		if (data == null && path.startsWith("/events/") && !path.contains("..")) {
			File f = new File(eventsDir, path.substring("/events/".length()));
			try {
				data = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			} catch (IOException e) {
				data = null;
			}
		}
		if (data == null)
			return status(404);
		return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
	}

	private boolean near(Loc l, JsonObject o) { // the app's "distance" taken as kilometres
		return l != null && metres(l, new Loc(d(o, "lat"), d(o, "lng"))) <= i(o, "distance") * 1000.0;
	}

	static double metres(Loc a, Loc b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private String newId() {
		return String.format("%024x", ++seq);
	}

	static String iso(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}

	static Date parse(String s, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		try {
			return f.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static double d(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	static int i(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static boolean b(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private Reply text(String s) {
		return new Reply(200, "text/plain; charset=utf-8", (s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
	}

	private Reply json(Object o) {
		return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply status(int code) {
		return new Reply(code, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
