package com.evvetor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.map.ObjectMapper;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the Monster Kingdom game server: the app's HTTP + JSON protocol
 * on 127.0.0.1, one in-memory world, content and seed data from the JSON files in stubs/server/data,
 * a placeholder PNG for every image. The arena's socket server is ArenaServer, (re)started by reset().
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class GameServer {
	static final ObjectMapper JSON = new ObjectMapper();
	static final String COOKIE = "mk_session";
	static final String[][] CONTENT = {{"abilities", "Ability"}, {"actors", "Actor"}, {"awards", "Award"},
			{"breeds", "Breed"}, {"challenges", "Challenge"}, {"components", "Component"},
			{"game_constants", "GameConstants"}, {"items", "Item"}, {"preferences", "Preference"},
			{"product_identifiers", "ProductIdentifier"}, {"ranks", "Rank"}, {"rewards", "Reward"},
			{"scene_events", "SceneEvent"}, {"tasks", "Task"}, {"trainer_icons", "TrainerIcon"}, {"zones", "Zone"}};
	static final String[] COLORS = {"red", "green", "blue", "h_red", "h_green", "h_blue"};
	static final Random random = new Random();

	static HttpServer server;
	static Map world;
	static final Map<String, List> content = new LinkedHashMap<>();
	static final List<Map> signatures = new ArrayList<>();
	static final Map<String, Map<Integer, Map>> db = new HashMap<>();
	static final Map<String, Integer> logins = new HashMap<>();
	static final Set<String> links = new HashSet<>();
	static final Map<String, Deque<Object[]>> canned = new HashMap<>();
	static int nextId = 1000; // never reused, as a database's ids: the app's caches outlive a reset()
	static String login;

	/** A cross-promotion the content answer carries (promo) and one the load-game answer carries (ad); null: none. */
	public static Map<String, Object> promo, ad;

	/** Every request received, in order, as "METHOD path" plus " body" when it has one ("ARENA line" for the arena's). */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the server (once per class loader) and returns "127.0.0.1:port", the value of -Dmonsterkingdom.server. */
	public static synchronized String start() {
		try {
			if (server == null) {
				reset();
				System.setProperty("sun.net.httpserver.nodelay", "true"); // no 40 ms Nagle wait between headers and body
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", GameServer::handle);
				server.start();
			}
			return "127.0.0.1:" + server.getAddress().getPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Back to the seed world: content and the other trainers from the data files, no player, nothing recorded. */
	public static synchronized void reset() {
		db.clear(); logins.clear(); links.clear(); canned.clear(); requests.clear(); content.clear(); signatures.clear();
		promo = ad = null;
		ArenaServer.start();
		for (String[] c : CONTENT) content.put(c[0], (List) read(c[0]));
		world = (Map) read("world");
		for (Map t : (List<Map>) world.get("trainers")) newTrainer(new LinkedHashMap(t));
		for (List f : (List<List>) world.get("friendships")) insert("friendships", map("follower_id", f.get(0), "trainer_id", f.get(1)));
		for (List w : (List<List>) world.get("wall_entries")) post(row("trainers", w.get(0)), num(w.get(1)), (String) w.get(2));
		for (Map task : (List<Map>) content.get("tasks")) {
			Map zone = zone(task.get("zone_id"));
			for (String c : COLORS) task.putIfAbsent(c, zone.get(c));
			if (n(task, "trainer_id") > 0) {
				Map t = row("trainers", task.get("trainer_id"));
				task.put("trainer", trainer(t));
				task.put("pets", team(t));
			}
		}
		content.put("assets", assets());
		for (String name : content.keySet()) signatures.add(map(name, sign(content.get(name))));
	}

	/** An existing player for this login id: a trainer with a starting monster in its team. Returns the trainer id. */
	public static synchronized int addPlayer(String loginId, String username) {
		Map t = newPlayer(loginId, username);
		((List) t.get("active_team_ids")).add(pickFamily(t, (String) ((List<Map>) world.get("starting_families")).get(0).get("display_name")).get("id"));
		return num(t.get("id"));
	}

	/** Gives this login id's trainer one more monster, outside its team. Returns the pet id. */
	public static synchronized int addPet(String loginId, int breedId, int level) {
		return num(newPet(row("trainers", logins.get(loginId)), breedId, 1, level).get("id"));
	}

	/** The live trainer record of this login id (null if none): tests may read or change it (money, current_energy, ...). */
	public static synchronized Map<String, Object> trainer(String loginId) {
		return logins.containsKey(loginId) ? row("trainers", logins.get(loginId)) : null;
	}

	/** The live records of a table (trainers, pets, owned_items, wall_entries, friendships, battles, ...) matching key/value pairs. */
	public static synchronized List<Map<String, Object>> rows(String table, Object... keyValues) {
		return (List) where(table, keyValues);
	}

	/** Answers the next request "METHOD path" (e.g. "GET trainers/user_trainer") with this status and body instead. */
	public static synchronized void answerNext(String request, int status, String body) {
		canned.computeIfAbsent(request, k -> new ArrayDeque<>()).add(new Object[] {status, body});
	}

	static void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object out;
		synchronized (GameServer.class) {
			String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			requests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
			Deque<Object[]> next = canned.get(method + " " + path);
			if (next != null && !next.isEmpty()) {
				Object[] answer = next.poll();
				status = (Integer) answer[0];
				out = answer[1];
			} else try {
				login = null;
				for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
					for (String c : h.split(";\\s*"))
						if (c.startsWith(COOKIE + "=")) login = URLDecoder.decode(c.substring(COOKIE.length() + 1), UTF_8);
				out = route(method, path, params(ex.getRequestURI().getRawQuery(), body), ex);
			} catch (Status s) {
				status = s.code;
				out = map("showstoppers", s.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				out = map("showstoppers", String.valueOf(e));
			}
		}
		byte[] bytes = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : JSON.writeValueAsString(out)).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : String.valueOf(out).startsWith("<") ? "text/html" : "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	static Map params(String query, String body) throws IOException {
		boolean json = body.trim().startsWith("{");
		Map in = json ? JSON.readValue(body, Map.class) : new HashMap();
		for (String s : new String[] {query, json ? null : body})
			if (s != null)
				for (String kv : s.split("&"))
					if (kv.indexOf('=') > 0) in.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
		return in;
	}

	static Object route(String method, String path, Map in, HttpExchange ex) {
		String[] seg = path.split("/");
		int id = seg[seg.length - 1].matches("\\d+") ? Integer.parseInt(seg[seg.length - 1]) : 0;
		String r = method + " " + path.replaceAll("\\d+", "#");
		if (path.startsWith("images/")) return image(path.substring(7).split("[.]")[0]);
		if (r.equals("GET content")) return promo == null ? map("signatures", signatures) : map("signatures", signatures, "promo", promo);
		if (method.equals("GET") && seg.length == 2 && seg[1].equals("content")) {
			if (!content.containsKey(seg[0])) throw new Status(404, "No content named " + seg[0]);
			Map out = map("name", seg[0], "signature", sign(content.get(seg[0])), "content", content.get(seg[0]));
			for (String[] c : CONTENT) if (c[0].equals(seg[0])) out.put("class_name", c[1]);
			return out;
		}
		switch (r) {
		case "GET forums": case "GET forums/#": case "GET help": case "GET help/tos.html": {
			StringBuilder page = new StringBuilder("<html><body><h1>Monster Kingdom: " + path + "</h1>");
			for (String[] a : new String[][] {{"/forums/1", "Topic"}, {"/forums/2?back=false", "Next"}, {"/setTitle?Monster%20Forums", "Title"},
					{"/profile?5", "Rowan"}, {"/alert?Welcome!", "Hello"}, {"/reload", "Reload"}, {"/back", "Back"}, {"/close", "Close"}, {"http://example.com/", "Site"}})
				page.append("<p><a href=\"").append(a[0]).append("\">").append(a[1]).append("</a></p>");
			return page.append("</body></html>").toString();
		}
		case "POST signins": {
			String loginId = str(in, "login_id");
			Map t = logins.containsKey(loginId) ? row("trainers", logins.get(loginId)) : null;
			Map out = map("signed_in", t != null, "session_expiration", 86400);
			if (t != null && where("pets", "trainer_id", t.get("id")).isEmpty()) out.put("starting_families", world.get("starting_families"));
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + URLEncoder.encode(loginId, UTF_8) + "; Path=/");
			return out;
		}
		case "POST trainers": {
			String name = str(in, "username").trim(), loginId = str(in, "login_id");
			if (name.isEmpty()) throw fail("Please choose a username!");
			if (!where("trainers", "username", name).isEmpty()) throw fail("Sorry, the username " + name + " is already taken.");
			Map t = logins.containsKey(loginId) ? row("trainers", logins.get(loginId)) : newPlayer(loginId, name);
			return map("starting_families", world.get("starting_families"), "user_trainer", trainer(t));
		}
		}
		Map t = logins.containsKey(login) ? row("trainers", logins.get(login)) : null;
		if (t == null) throw new Status(401, "Please sign in again.");
		Object tid = t.get("id");
		switch (r) {
		case "GET trainers/user_trainer":
			return ad == null ? map("user_trainer", trainer(t), "preferences", preferences(t)) : map("user_trainer", trainer(t), "preferences", preferences(t), "ad", ad);
		case "GET trainers/heartbeat":
			return me(t);
		case "POST pets": {
			if (!where("pets", "trainer_id", tid).isEmpty()) throw fail("You already have your first monster!");
			Map p = pickFamily(t, str(in, "family"));
			return map("pet", pet(p), "pet_message", "Meet " + p.get("name") + ", your very first monster!", "user_trainer", trainer(t));
		}
		case "DELETE trainers/#":
			for (Map<Integer, Map> table : db.values())
				table.values().removeIf(x -> tid.equals(x.get("id")) || tid.equals(x.get("trainer_id")) || tid.equals(x.get("follower_id"))
						|| tid.equals(x.get("recipient_id")) || tid.equals(x.get("author_id")));
			logins.values().remove(tid);
			return map();
		case "PUT trainers/#": {
			List<Integer> team = new ArrayList<>();
			for (Object p : (List) in.get("pet_ids")) if (team.size() < 3) team.add(num(own("pets", t, p).get("id")));
			t.put("active_team_ids", team);
			return me(t);
		}
		case "GET trainers/#": {
			Map o = row("trainers", id);
			if (o == null) throw fail("That trainer doesn't exist.");
			Map f = first("friendships", "follower_id", tid, "trainer_id", o.get("id"));
			return map("profile", trainer(o), "can_feed", o != t && !links.contains("fed " + tid + " " + id) && !team(o).isEmpty(),
					"blocked", links.contains("block " + tid + " " + id), "friendship", f == null ? null : friendship(f));
		}
		case "GET trainers/find": {
			Map o = players().stream().filter(x -> str(x, "username").equalsIgnoreCase(str(in, "username").trim())).findFirst().orElse(null);
			if (o == null) throw fail("Sorry, we couldn't find a trainer named " + str(in, "username") + ".");
			return map("profile", trainer(o));
		}
		case "GET trainer_icons":
			return map("available_icons", ((List<Map>) content.get("trainer_icons")).stream().filter(i -> Boolean.TRUE.equals(i.get("initially_unlocked"))).map(i -> i.get("id")).collect(Collectors.toList()));
		case "POST trainers/set_icon": {
			Map icon = find("trainer_icons", in.get("icon_id"));
			if (icon == null || !Boolean.TRUE.equals(icon.get("initially_unlocked"))) throw fail("That icon is still locked.");
			t.put("icon_id", icon.get("id"));
			return me(t);
		}
		case "POST trainers/set_status":
			t.put("status_message", str(in, "status"));
			return me(t);
		case "POST trainers/feed_pets/#": {
			int fed = ((List) in.getOrDefault("fed_pet_ids", List.of())).size();
			if (fed > n(t, "berries")) throw fail("You don't have enough berries!");
			add(t, "berries", -fed);
			links.add("fed " + tid + " " + id);
			return me(t);
		}
		case "GET friendships":
			return map("friendships", where("friendships", "follower_id", tid).stream().map(GameServer::friendship).collect(Collectors.toList()));
		case "POST friendships": {
			Map o = row("trainers", in.get("target_trainer_id"));
			if (o == null) throw fail("That trainer doesn't exist.");
			Object target = o.get("id");
			Map f = first("friendships", "follower_id", tid, "trainer_id", target);
			return map("friendship", friendship(f != null ? f : insert("friendships", map("follower_id", tid, "trainer_id", target))));
		}
		case "DELETE friendships/#":
			db.get("friendships").remove(num(own("friendships", t, id).get("id")));
			return map();
		case "POST wall_blocks":
			links.add("block " + tid + " " + num(in.get("blocked_user_id")));
			return map();
		case "DELETE wall_blocks/#":
			links.remove("block " + tid + " " + id);
			return map();
		case "GET wall_entries/#":
			return wall(id, 0);
		case "GET wall_entries/wall_to_wall":
			return wall(num(in.get("recipient_one_id")), num(in.get("recipient_two_id")));
		case "POST wall_entries": {
			int to = num(in.get("recipient_id"));
			if (links.contains("block " + to + " " + tid)) throw fail("Sorry, you can't write on this wall.");
			post(t, to, str(in, "body"));
			return Boolean.TRUE.equals(in.get("wall_to_wall")) ? wall(to, num(tid)) : wall(to, 0);
		}
		case "DELETE wall_entries/#": {
			Map e = row("wall_entries", id);
			if (e == null || !tid.equals(e.get("recipient_id")) && !tid.equals(e.get("author_id"))) throw fail("You can't delete that.");
			db.get("wall_entries").remove(id);
			return map("deleted_id", id);
		}
		case "GET news_items": {
			long since = Long.parseLong(str(in, "last_news_time").isEmpty() ? "0" : str(in, "last_news_time"));
			t.put("unread_news_count", 0);
			return map("news_items", where("news_items", "trainer_id", tid).stream().filter(x -> Instant.parse(str(x, "created_at")).getEpochSecond() > since).collect(Collectors.toList()), "user_trainer", trainer(t));
		}
		case "GET leaderboards/top": case "GET leaderboards": {
			List<Map> all = players();
			all.sort(Comparator.comparingDouble(x -> -((Number) x.get("rating")).doubleValue()));
			List<Map> out = new ArrayList<>();
			int me = all.indexOf(t);
			for (int i = 0; i < all.size(); i++) // top: the first 10; mine: the 5 either side of me
				if (r.endsWith("top") ? i < 10 : Math.abs(i - me) <= 5) { Map j = trainer(all.get(i)); j.put("index", i); out.add(j); }
			return map("trainers", out);
		}
		case "GET trainer_stats/#": {
			Map o = row("trainers", in.get("trainer_id"));
			List<Map> pets = where("pets", "trainer_id", o.get("id"));
			return map("stats", List.of(map("Battles", List.of(List.of("Won", n(o, "battles_won")), List.of("Lost", n(o, "battles_lost")))),
					map("Monsters", List.of(List.of("Owned", pets.size()), List.of("Highest level", pets.stream().mapToInt(p -> n(p, "level")).max().orElse(0)))),
					map("Training", List.of(List.of("Tasks completed", n(o, "tasks_completed")), List.of("Money", n(o, "money"))))));
		}
		case "GET trainer_awards/#": {
			Map o = row("trainers", id);
			List<Map> pets = where("pets", "trainer_id", id);
			Map progress = map(), collected = map();
			for (Map a : (List<Map>) content.get("awards")) {
				int done = "tasks".equals(a.get("category")) ? n(o, "tasks_completed") : "pets".equals(a.get("category")) ? pets.size() : n(o, "battles_won");
				progress.put(String.valueOf(a.get("id")), List.of(Math.min(done, n(a, "count")), n(a, "count")));
			}
			for (Map b : (List<Map>) content.get("breeds"))
				collected.put(String.valueOf(b.get("id")), List.of(pets.stream().anyMatch(p -> b.get("id").equals(p.get("breed_id"))),
						pets.stream().anyMatch(p -> b.get("id").equals(p.get("breed_id")) && n(p, "stage") == 3)));
			List<Map> arena = new ArrayList<>();
			for (Map a : (List<Map>) world.get("arena_awards")) { Map j = new LinkedHashMap(a); j.put("rating", n(o, "rating")); arena.add(j); }
			return map("award_progress", progress, "collected_pets", collected, "arena_awards", arena);
		}
		case "GET trainer_preferences": {
			Map out = map();
			for (Map p : preferences(t)) out.put(String.valueOf(p.get("preference_id")), p.get("setting"));
			return map("trainer_preferences", out);
		}
		case "POST trainer_preferences":
			for (Map p : (List<Map>) in.get("preferences")) {
				Map row = first("trainer_preferences", "trainer_id", tid, "preference_id", num(p.get("preference_id")));
				(row != null ? row : insert("trainer_preferences", map("trainer_id", tid, "preference_id", num(p.get("preference_id"))))).put("setting", p.get("setting"));
			}
			return map("preferences", preferences(t), "msg", "Your preferences have been saved.");
		case "POST feedbacks":
			insert("feedbacks", map("trainer_id", tid, "entry", str(in, "entry")));
			return map("msg", "Thanks for your feedback!");
		case "PUT pets/#": {
			Map p = own("pets", t, id), constants = (Map) content.get("game_constants").get(0);
			int spent = 0;
			for (String s : new String[] {"life", "attack", "mana"}) spent += num(in.getOrDefault(s, 0));
			if (spent > n(p, "stat_points")) throw fail("Your monster doesn't have that many stat points.");
			for (String s : new String[] {"life", "attack", "mana"}) {
				add(p, "spent_" + s, num(in.getOrDefault(s, 0)));
				add(p, s, num(in.getOrDefault(s, 0)) * n(constants, s + "_stat_multiplier"));
				add(p, "total_" + s, num(in.getOrDefault(s, 0)) * n(constants, s + "_stat_multiplier"));
			}
			add(p, "stat_points", -spent);
			return map("pet", pet(p));
		}
		case "PUT ability_pets/#": {
			Map p = null, ap = null;
			for (Map x : where("pets", "trainer_id", tid))
				for (Map a : (List<Map>) x.get("pet_abilities")) if (num(a.get("id")) == id) { p = x; ap = a; }
			if (ap == null) throw fail("That ability can't be trained.");
			Map ability = find("abilities", ap.get("ability_id"));
			if (!Boolean.TRUE.equals(ap.get("can_upgrade"))) throw fail("That ability can't be trained any further.");
			if (n(p, "level") < n(ap, "required_level")) throw fail("Your " + p.get("name") + " must be at least level " + ap.get("required_level") + " before training this ability");
			int cost = num(((List) ability.get("upgrade_costs")).get(n(ap, "level") - 1));
			if (cost > n(t, "money")) throw fail("You don't have enough money to upgrade this ability.");
			add(t, "money", -cost);
			add(ap, "level", 1);
			ap.put("required_level", 3 * n(ap, "level"));
			ap.put("can_upgrade", n(ap, "level") < ((List) ability.get("mana_costs")).size());
			return map("pet", pet(p), "user_trainer", trainer(t));
		}
		case "PUT pets/unlock_slot/#": {
			Map p = own("pets", t, id);
			if (n(p, "slots") >= 5) throw fail("All item slots are already unlocked.");
			if (n(t, "tokens") < n(p, "slot_upgrade_cost")) return noMushrooms();
			add(t, "tokens", -n(p, "slot_upgrade_cost"));
			add(p, "slots", 1);
			return map("pet", pet(p), "user_trainer", trainer(t));
		}
		case "GET pets/reset/#": {
			Map p = own("pets", t, id), constants = (Map) content.get("game_constants").get(0);
			if (n(t, "tokens") < 10) return noMushrooms();
			add(t, "tokens", -10);
			for (String s : new String[] {"life", "attack", "mana"}) {
				add(p, "stat_points", n(p, "spent_" + s));
				add(p, s, -n(p, "spent_" + s) * n(constants, s + "_stat_multiplier"));
				add(p, "total_" + s, -n(p, "spent_" + s) * n(constants, s + "_stat_multiplier"));
				p.put("spent_" + s, 0);
			}
			return map("pet", pet(p), "user_trainer", trainer(t));
		}
		case "DELETE pets/#": {
			Map p = own("pets", t, id);
			if (where("pets", "trainer_id", tid).size() == 1) throw fail("You can't sell your last monster!");
			for (Map oi : where("owned_items", "pet_id", id)) equip(oi, p, -1, 0);
			add(t, "money", n(p, "sell_price"));
			((List) t.get("active_team_ids")).remove((Object) id);
			db.get("pets").remove(id);
			return me(t);
		}
		case "GET owned_items":
			return map("owned_items", where("owned_items", "trainer_id", tid));
		case "POST owned_items": {
			Map item = find("items", in.get("item_id"));
			if (item == null) throw fail("That item isn't for sale.");
			List<Map> parts = new ArrayList<>();
			for (Map c : (List<Map>) content.get("components"))
				if (item.get("id").equals(c.get("item_id"))) parts.add(first("trainer_components", "trainer_id", tid, "component_id", c.get("id")));
			if (Boolean.TRUE.equals(item.get("combination"))) {
				if (parts.stream().anyMatch(c -> c == null || n(c, "quantity") < 1)) throw fail("You don't have all the pieces of the " + item.get("name") + " yet!");
				for (Map c : parts) add(c, "quantity", -1);
			} else {
				if (n(t, "tokens") < n(item, "token_cost")) return noMushrooms();
				if (n(t, "money") < n(item, "cost")) throw fail("You don't have enough money!");
				add(t, "tokens", -n(item, "token_cost"));
				add(t, "money", -n(item, "cost"));
			}
			return map("owned_item", ownItem(t, item), "user_trainer", trainer(t));
		}
		case "DELETE owned_items/#": {
			Map oi = own("owned_items", t, id);
			if (n(oi, "pet_id") > 0) equip(oi, row("pets", oi.get("pet_id")), -1, 0);
			add(t, "money", (int) (n(find("items", oi.get("item_id")), "cost") * ((Number) ((Map) content.get("game_constants").get(0)).get("sell_multiplier")).doubleValue()));
			db.get("owned_items").remove(id);
			return me(t);
		}
		case "PUT owned_items/#": {
			Map p = own("pets", t, in.get("pet_id"));
			int slot = num(in.get("slot"));
			Map previous = first("owned_items", "pet_id", p.get("id"), "slot", slot);
			if (id == 0 && previous == null) throw fail("There is nothing to unequip.");
			Map oi = id == 0 ? previous : own("owned_items", t, id);
			Map item = find("items", oi.get("item_id"));
			if (id > 0 && n(p, "level") < n(item, "level_requirement")) throw fail("Your " + p.get("name") + " must be level " + item.get("level_requirement") + " to use the " + item.get("name") + ".");
			if (previous != null) equip(previous, p, -1, 0);
			if (n(oi, "pet_id") > 0) equip(oi, row("pets", oi.get("pet_id")), -1, 0);
			if (id > 0) equip(oi, p, 1, slot);
			return map("owned_item", oi, "previous_owned_item", id == 0 ? null : previous, "pet", pet(p), "user_trainer", trainer(t));
		}
		case "GET trainer_components":
			return map("trainer_components", where("trainer_components", "trainer_id", tid));
		case "POST trainer_components": {
			Map item = find("items", in.get("item_id"));
			if (n(t, "money") < n(item, "component_cost")) throw fail("You don't have enough money!");
			Map pick = null;
			for (Map c : (List<Map>) content.get("components")) {
				if (!item.get("id").equals(c.get("item_id"))) continue;
				Map tc = first("trainer_components", "trainer_id", tid, "component_id", c.get("id"));
				if (tc == null) tc = insert("trainer_components", map("trainer_id", tid, "component_id", c.get("id"), "quantity", 0));
				if (pick == null || n(tc, "quantity") < n(pick, "quantity")) pick = tc;
			}
			add(t, "money", -n(item, "component_cost"));
			add(pick, "quantity", 1);
			return map("trainer_component", pick, "user_trainer", trainer(t));
		}
		case "POST rewards": {
			Map reward = find("rewards", in.get("id"));
			boolean free = num(reward.get("id")) == 100 && Boolean.TRUE.equals(in.get("tutorial")) && !Boolean.TRUE.equals(t.get("recharge_redeemed"));
			if (!free && n(t, "tokens") < n(reward, "token_cost")) return noMushrooms();
			if (!free && n(t, "money") < n(reward, "cost")) throw fail("You don't have enough money!");
			String message = "Enjoy your " + reward.get("name") + "!";
			if ("change_username".equals(reward.get("action_key"))) {
				String name = str((Map) in.getOrDefault("actions", map()), "username").trim();
				if (name.isEmpty() || players().stream().anyMatch(x -> x != t && name.equalsIgnoreCase(str(x, "username")))) throw fail("Sorry, that username isn't available.");
				t.put("username", name);
				message = "You are now known as " + name + "!";
			} else if (num(reward.get("id")) == 100) {
				t.put("current_energy", t.get("total_energy"));
				t.put("recharge_redeemed", true);
				message = "Your energy is full again!";
			}
			if (!free) {
				add(t, "tokens", -n(reward, "token_cost"));
				add(t, "money", -n(reward, "cost"));
			}
			return map("user_trainer", trainer(t), "msg", message);
		}
		case "POST transactions": {
			String sku = str(in, "purchase_token");
			try {
				if (!str(in, "signed_data").isEmpty()) sku = str(JSON.readValue(str(in, "signed_data"), Map.class), "productId");
			} catch (IOException e) {
				throw fail("Sorry, we couldn't verify that purchase.");
			}
			Map product = null;
			for (Map x : (List<Map>) content.get("product_identifiers")) if (x.get("identifier").equals(sku)) product = x;
			if (product == null) throw fail("Sorry, we couldn't verify that purchase.");
			add(t, "tokens", n(product, "tokens"));
			return map("user_trainer", trainer(t), "msg", "You got " + product.get("tokens") + " mushrooms!");
		}
		case "GET trainer_zones":
			return map("trainer_zones", where("trainer_zones", "trainer_id", tid));
		case "GET trainer_tasks":
			return map("trainer_tasks", where("trainer_tasks", "trainer_id", tid).stream().filter(x -> num(find("tasks", x.get("task_id")).get("zone_id")) == num(in.get("zone_id"))).collect(Collectors.toList()));
		case "POST trainer_tasks": {
			Map task = find("tasks", in.get("task_id"));
			if (task == null) throw fail("There is no such task.");
			if (n(t, "current_energy") < n(task, "energy_cost")) return noEnergy();
			add(t, "current_energy", -n(task, "energy_cost"));
			Map tt = trainerTask(t, task), out = map("trainer_task", tt);
			tt.put("completed", false);
			if (n(task, "trainer_id") > 0) {
				if (n(task, "start_scene_id") > 0) out.put("scene_id", task.get("start_scene_id"));
			} else {
				tt.put("progress", n(tt, "progress") % Math.max(1, n(task, "length")) + 1);
				if (n(tt, "progress") >= n(task, "length")) complete(t, task, tt, out);
			}
			out.put("user_trainer", trainer(t));
			return out;
		}
		case "GET battles":
			return map("trainers", players().stream().filter(x -> x != t && !team(x).isEmpty()).map(GameServer::trainer).collect(Collectors.toList()));
		case "POST battles": {
			Map enemy = row("trainers", in.get("defender_id"));
			if (enemy == null) throw fail("That trainer doesn't exist.");
			int task = in.get("task_id") == null ? 0 : num(in.get("task_id"));
			if (task == 0 && n(t, "current_energy") < n(enemy, "battle_cost")) return noEnergy();
			if (task == 0) add(t, "current_energy", -n(enemy, "battle_cost"));
			Map b = insert("battles", map("trainer_id", tid, "defender_id", enemy.get("id"), "task_id", task));
			return map("battle_id", b.get("id"), "seed", 1 + random.nextInt(Integer.MAX_VALUE - 1), "enemy_pets", team(enemy), "user_trainer", trainer(t));
		}
		case "PUT battles/#": {
			Map b = own("battles", t, id);
			db.get("battles").remove(id);
			List results = (List) in.getOrDefault("results", List.of());
			boolean won = !results.isEmpty() && Boolean.TRUE.equals(results.get(results.size() - 1));
			Map out = map("won", won, "money", 0, "rating_change", 0.0, "hide_wall_post", n(b, "task_id") > 0, "xp_gain", map());
			add(t, won ? "battles_won" : "battles_lost", 1);
			if (n(b, "task_id") > 0) {
				Map task = find("tasks", b.get("task_id")), tt = trainerTask(t, task);
				tt.put("completed", false);
				out.put("trainer_task", tt);
				if (won) {
					tt.put("progress", n(task, "length"));
					complete(t, task, tt, out);
					if (n(task, "end_scene_id") > 0) out.put("scene_id", task.get("end_scene_id"));
				}
			} else {
				double change = won ? 8.0 : -4.0;
				t.put("rating", ((Number) t.get("rating")).doubleValue() + change);
				for (Map rank : (List<Map>) content.get("ranks")) if (n(rank, "rating") <= ((Number) t.get("rating")).doubleValue()) t.put("rank", rank.get("id"));
				out.put("rating_change", change);
				if (won) {
					add(t, "money", 25);
					out.put("money", 25);
					reward(t, 30, out);
				}
			}
			out.put("user_trainer", trainer(t));
			return out;
		}
		case "GET arena_matches/#": {
			List<Map> pets = new ArrayList<>();
			for (Matcher m = Pattern.compile("\\d+").matcher(str(in, "pets")); m.find(); ) pets.add(pet(row("pets", Integer.parseInt(m.group()))));
			return map("enemy_pets", pets);
		}
		}
		throw new Status(404, "Unknown request " + method + " " + path);
	}

	static Map newTrainer(Map data) {
		Map t = map("username", "", "level", 1, "money", 100, "tokens", 20, "berries", 10, "current_energy", 20, "total_energy", 20,
				"energy_interval", 300, "energy_rate", 1, "next_energy_interval", 0, "battle_cost", 2, "rank", 1, "division", 1, "rating", 1000,
				"icon_id", 1, "status_message", "", "can_feed", false, "blocked", false, "is_online", true, "current_zone_id", 1,
				"unread_news_count", 0, "recharge_redeemed", false, "active_team_ids", new ArrayList<Integer>(),
				"battles_won", 0, "battles_lost", 0, "tasks_completed", 0);
		List<List> pets = (List) data.remove("pets");
		t.putAll(data);
		t.put("rating", ((Number) t.get("rating")).doubleValue());
		insert("trainers", t);
		if (pets != null) for (List p : pets) ((List) t.get("active_team_ids")).add(newPet(t, num(p.get(0)), num(p.get(1)), num(p.get(2))).get("id"));
		return t;
	}

	static Map newPlayer(String loginId, String username) {
		Map t = newTrainer(map("username", username));
		logins.put(loginId, num(t.get("id")));
		List<List> news = (List) world.get("news");
		for (List n : news) // oldest first, a minute apart
			insert("news_items", map("trainer_id", t.get("id"), "news_type", n.get(0), "subject", n.get(1), "body", n.get(2), "info_id", n.get(3), "pet_id", 0, "height", 0,
					"created_at", Instant.parse(now()).minus(news.size() - news.indexOf(n), ChronoUnit.MINUTES).toString()));
		t.put("unread_news_count", news.size());
		for (List w : (List<List>) world.get("player_wall")) post(row("trainers", w.get(0)), num(t.get("id")), (String) w.get(1));
		return t;
	}

	static Map pickFamily(Map t, String family) {
		Map breed = ((List<Map>) content.get("breeds")).stream().filter(b -> b.get("family").equals(family)).findFirst().orElse(null);
		if (breed == null) throw fail("Please pick one of the three families.");
		return newPet(t, num(breed.get("id")), 1, 1);
	}

	static Map newPet(Map t, int breed, int stage, int level) {
		Map p = insert("pets", map("trainer_id", t.get("id"), "breed_id", breed, "name", find("breeds", breed).get("name"), "stage", stage, "level", level,
				"experience", 50 * level * (level - 1), "prev_xp", 50 * level * (level - 1), "next_xp", 50 * level * (level + 1),
				"life", 60 + 15 * level, "mana", 30 + 5 * level, "attack", 8 + 2 * level, "total_life", 60 + 15 * level, "total_mana", 30 + 5 * level, "total_attack", 8 + 2 * level,
				"slots", 3, "sell_price", 20 * level, "slot_upgrade_cost", 10, "stat_points", 0, "pet_abilities", new ArrayList<Map>()));
		learnAbilities(p);
		return p;
	}

	/** A pet knows the plain attack (ability 1) and the first stage abilities of its breed. */
	static void learnAbilities(Map p) {
		List<Map> known = (List) p.get("pet_abilities");
		List ids = new ArrayList((List) find("breeds", p.get("breed_id")).get("ability_ids"));
		ids.add(0, 1);
		for (Object a : ids.subList(0, Math.min(ids.size(), n(p, "stage") + 1)))
			if (known.stream().noneMatch(x -> a.equals(x.get("ability_id")) && n(x, "item_id") == 0)) known.add(abilityPet(p, num(a), 0, 1));
	}

	static Map abilityPet(Map p, int ability, int item, int level) {
		return map("id", nextId++, "ability_id", ability, "item_id", item, "level", level, "required_level", 3 * level, "pet_id", p.get("id"),
				"locked", false, "can_upgrade", item == 0 && level < ((List) find("abilities", ability).get("mana_costs")).size());
	}

	static Map ownItem(Map t, Map item) {
		return insert("owned_items", map("trainer_id", t.get("id"), "item_id", item.get("id"), "quantity", 1, "slot", 0, "pet_id", 0));
	}

	/** Puts an owned item on a pet's slot (sign 1) or takes it off (-1): stats and item abilities follow. */
	static void equip(Map oi, Map p, int sign, int slot) {
		Map item = find("items", oi.get("item_id"));
		for (String s : new String[] {"life", "attack", "mana"}) add(p, "total_" + s, sign * n(item, s));
		List<Map> abilities = (List) p.get("pet_abilities");
		abilities.removeIf(a -> oi.get("id").equals(a.get("owned_item_id")));
		if (sign > 0 && n(item, "ability_id") > 0) {
			Map a = abilityPet(p, n(item, "ability_id"), num(item.get("id")), Math.max(1, n(item, "ability_level")));
			a.put("owned_item_id", oi.get("id"));
			abilities.add(a);
		}
		oi.put("pet_id", sign > 0 ? p.get("id") : 0);
		oi.put("slot", slot);
	}

	static Map trainerTask(Map t, Map task) {
		Map tt = first("trainer_tasks", "trainer_id", t.get("id"), "task_id", task.get("id"));
		return tt != null ? tt : insert("trainer_tasks", map("trainer_id", t.get("id"), "task_id", task.get("id"), "completed", false,
				"progress", 0, "completion_count", 0, "xp_earned", 0, "money_earned", 0));
	}

	/** A task done to its end: money and xp, zone progress, and the zone's rewards when all its tasks are done. */
	static void complete(Map t, Map task, Map tt, Map out) {
		tt.put("completed", true);
		add(tt, "completion_count", 1);
		add(tt, "money_earned", n(task, "money_reward"));
		add(tt, "xp_earned", n(task, "xp_reward"));
		add(t, "money", n(task, "money_reward"));
		add(t, "tasks_completed", 1);
		out.put("won", true);
		out.put("money", n(task, "money_reward"));
		reward(t, n(task, "xp_reward"), out);
		Map zone = zone(task.get("zone_id"));
		boolean challenge = "challenge".equals(zone.get("type"));
		Map tz = first("trainer_zones", "trainer_id", t.get("id"), "zone_id", zone.get("id"));
		if (tz == null) tz = insert("trainer_zones", map("trainer_id", t.get("id"), "zone_id", zone.get("id"), "progress", 0.0, "completion_count", 0));
		int times = n(tz, "completion_count");
		List<Map> tasks = ((List<Map>) content.get("tasks")).stream().filter(x -> zone.get("id").equals(x.get("zone_id"))).collect(Collectors.toList());
		long done = tasks.stream().map(x -> first("trainer_tasks", "trainer_id", t.get("id"), "task_id", x.get("id")))
				.filter(x -> x != null && n(x, "completion_count") > times).count();
		tz.put("progress", done / (double) tasks.size());
		out.put("trainer_zone", tz);
		if (done < tasks.size()) return;
		add(tz, "completion_count", 1);
		Map result = map();
		Map breed = ((List<Map>) content.get("breeds")).stream().filter(b -> zone.get("complete_pet_breed") != null
				&& zone.get("complete_pet_breed").equals(challenge ? b.get("name") : b.get("family"))).findFirst().orElse(null);
		if (times == 0 && breed != null) {
			Map p = newPet(t, num(breed.get("id")), 1, 1);
			result.put("pet_result", map("found_pet", true, "title", "You found a monster!", "message", "A wild " + breed.get("name") + " wants to join you!"));
			result.put("new_pet", map("pet", pet(p), "message", "You found a " + breed.get("name") + "!"));
		} else if (n(zone, "complete_item_id") > 0) {
			Map item = find("items", zone.get("complete_item_id"));
			ownItem(t, item);
			result.put("item", map("msg", "You won an item: " + item.get("name") + "!"));
		}
		if (!challenge) {
			Map next = ((List<Map>) content.get("zones")).stream().filter(z -> times == 0 && zone.get("id").equals(z.get("required_zone_id"))
					&& n(z, "required_rank") <= n(t, "rank")).findFirst().orElse(null);
			result.put("completed_result", map("unlocked_zone", next != null, "unlocked_zone_id", next == null ? 0 : next.get("id"),
					"title", zone.get("name") + " complete!", "message", next == null ? "You finished every task here." : next.get("name") + " is now open!"));
		}
		out.put("zone_complete", result);
	}

	/** xp for each pet of the active team; level-ups (3 stat points each, a new stage at levels 5 and 10) become popups. */
	static void reward(Map t, int xp, Map out) {
		Map gain = (Map) out.computeIfAbsent("xp_gain", k -> map()), popups = map("level_up", new ArrayList(), "evolution", new ArrayList());
		for (Map p : team(t)) {
			p = row("pets", p.get("id"));
			gain.put(String.valueOf(p.get("id")), xp);
			add(p, "experience", xp);
			while (n(p, "experience") >= n(p, "next_xp")) {
				int level = n(p, "level") + 1, stage = level >= 10 ? 3 : level >= 5 ? 2 : 1;
				p.putAll(map("level", level, "prev_xp", p.get("next_xp"), "next_xp", 50 * level * (level + 1), "sell_price", 20 * level));
				add(p, "stat_points", 3);
				for (String s : new String[] {"life", "mana", "attack", "total_life", "total_mana", "total_attack"})
					add(p, s, s.endsWith("life") ? 15 : s.endsWith("mana") ? 5 : 2);
				if (stage > n(p, "stage")) {
					p.put("stage", stage);
					learnAbilities(p);
					((List) popups.get("evolution")).add(map("pet", pet(p), "pre_evolution_message", "What? " + p.get("name") + " is evolving!",
							"post_evolution_message", p.get("name") + " evolved!"));
				}
				((List) popups.get("level_up")).add(map("pet", pet(p), "message", p.get("name") + " reached level " + level + "!"));
			}
		}
		if (!((List) popups.get("level_up")).isEmpty()) out.put("popup_data", popups);
	}

	static void post(Map author, int recipient, String body) {
		insert("wall_entries", map("body", body, "icon_id", author.get("icon_id"), "author_id", author.get("id"), "author_name", author.get("username"),
				"created_at", now(), "recipient_id", recipient));
	}

	/** One trainer's wall (other == 0) or the entries between two trainers, newest first. */
	static Map wall(int one, int other) {
		List<Map> entries = new ArrayList<>();
		for (Map e : db.getOrDefault("wall_entries", Map.of()).values())
			if (other == 0 ? n(e, "recipient_id") == one : n(e, "recipient_id") == one && n(e, "author_id") == other || n(e, "recipient_id") == other && n(e, "author_id") == one)
				entries.add(0, e);
		Map out = map("wall_entries", entries, "recipient_one", trainer(row("trainers", one)));
		if (other != 0) out.put("recipient_two", trainer(row("trainers", other)));
		return out;
	}

	static List<Map> preferences(Map t) {
		List<Map> out = new ArrayList<>();
		for (Map p : (List<Map>) content.get("preferences")) {
			Map set = first("trainer_preferences", "trainer_id", t.get("id"), "preference_id", p.get("id"));
			out.add(map("id", p.get("id"), "preference_id", p.get("id"), "trainer_id", t.get("id"), "setting", set != null ? set.get("setting") : p.get("default_setting")));
		}
		return out;
	}

	static Map friendship(Map f) {
		Map j = new LinkedHashMap(f);
		j.put("trainer", trainer(row("trainers", f.get("trainer_id"))));
		return j;
	}

	/** A trainer as the client reads it: with its pets and its active team. */
	static Map trainer(Map t) {
		Map j = new LinkedHashMap(t);
		j.put("pets", where("pets", "trainer_id", t.get("id")).stream().map(GameServer::pet).collect(Collectors.toList()));
		j.put("active_team", team(t));
		return j;
	}

	static List<Map> team(Map t) {
		return ((List<Object>) t.get("active_team_ids")).stream().map(id -> pet(row("pets", id))).collect(Collectors.toList());
	}

	static Map pet(Map p) {
		Map j = new LinkedHashMap(p);
		j.put("owned_items", where("owned_items", "pet_id", p.get("id")));
		return j;
	}

	static Map me(Map t) { return map("user_trainer", trainer(t)); }

	static List<Map> players() { return where("trainers").stream().filter(x -> !Boolean.TRUE.equals(x.get("npc"))).collect(Collectors.toList()); }

	static Map noEnergy() { return map("no_energy", "You don't have enough energy to do that!", "no_energy_video", ""); }

	static Map noMushrooms() { return map("no_mushrooms", "You don't have enough mushrooms!"); }

	static List<String> assets() {
		List<String> names = new ArrayList<>();
		for (Map b : (List<Map>) content.get("breeds")) for (int s = 1; s <= 3; s++) names.add("pet_" + b.get("id") + "_" + s);
		for (String c : new String[] {"abilities ability", "items item", "components component", "rewards reward", "product_identifiers product",
				"awards award", "trainer_icons icon", "ranks rank", "ranks rank_large", "zones zone"})
			for (Map x : (List<Map>) content.get(c.split(" ")[0])) names.add(c.split(" ")[1] + "_" + x.get("id"));
		names.addAll(scenes());
		for (Map z : (List<Map>) content.get("challenges")) {
			names.add("challenge_difficultypane" + z.get("difficulty"));
			names.add("challenge_difficultybadge" + z.get("difficulty"));
		}
		for (String c : new String[] {"actors", "scene_events"})
			for (Map x : (List<Map>) content.get(c)) if (x.get("image_name") != null) names.add(str(x, "image_name"));
		for (Map a : (List<Map>) world.get("arena_awards")) names.add("arena_season_" + a.get("arena_season_id"));
		return names.stream().distinct().map(x -> x + ".png").collect(Collectors.toList());
	}

	/** The zones' and challenges' scene images, by name. */
	static List<String> scenes() {
		List<String> names = new ArrayList<>();
		for (String c : new String[] {"zones", "challenges"})
			for (Map z : (List<Map>) content.get(c)) names.add(str(z, "image").split("[.]")[0]);
		return names;
	}

	/**
	 * A named image's placeholder: one solid shape in a colour of its own, at about the size it shows at:
	 * zone and challenge scenes fill the screen, difficulty panes and zone cards are panels (dark under white
	 * text), monsters and actors are ovals, the rest icons. A product's image is its buy button, so it says Buy.
	 */
	static byte[] image(String name) {
		boolean scene = scenes().contains(name), actor = false;
		for (Map a : (List<Map>) content.get("actors")) actor |= str(a, "image_name").equals(name);
		boolean panel = name.startsWith("challenge_difficultypane") || name.matches("zone_\\d+");
		int w = scene ? 480 : panel ? 240 : actor ? 120 : name.startsWith("pet_") ? 96 : name.matches("rank_\\d+") ? 32 : 64;
		int h = scene ? 320 : panel ? 160 : actor ? 160 : w;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.getHSBColor((float) (name.hashCode() * 0.6180339887 % 1), 0.6f, scene || panel ? 0.45f : 0.8f));
		Shape shape = scene || panel ? new Rectangle(w, h) : actor || name.startsWith("pet_") ? new Ellipse2D.Float(0, 0, w, h)
				: new RoundRectangle2D.Float(0, 0, w, h, w / 3f, h / 3f);
		g.fill(shape);
		if (name.startsWith("product_")) {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 3));
			g.drawString("Buy", (w - g.getFontMetrics().stringWidth("Buy")) / 2, (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
		}
		g.dispose();
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Object read(String name) {
		try {
			return JSON.readValue(GameServer.class.getResourceAsStream("/standin/" + name + ".json"), Object.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static String sign(Object o) {
		try {
			return Integer.toHexString(JSON.writeValueAsString(o).hashCode());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Map zone(Object id) {
		Map zone = find("zones", id);
		return zone != null ? zone : find("challenges", id);
	}

	static Map find(String name, Object id) {
		return ((List<Map>) content.get(name)).stream().filter(x -> x.get("id").equals(num(id))).findFirst().orElse(null);
	}

	static Map insert(String table, Map row) {
		row.putIfAbsent("id", nextId++);
		db.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(num(row.get("id")), row);
		return row;
	}

	static Map row(String table, Object id) { return db.getOrDefault(table, Map.of()).get(num(id)); }

	static List<Map> where(String table, Object... kv) {
		List<Map> out = new ArrayList<>();
		for (Map x : db.getOrDefault(table, Map.of()).values()) {
			boolean match = true;
			for (int i = 0; i < kv.length; i += 2) match &= Objects.equals(x.get(kv[i]), kv[i + 1]);
			if (match) out.add(x);
		}
		return out;
	}

	static Map first(String table, Object... kv) {
		List<Map> all = where(table, kv);
		return all.isEmpty() ? null : all.get(0);
	}

	/** A record of the signed-in trainer, or a showstopper. */
	static Map own(String table, Map t, Object id) {
		Map x = row(table, id);
		if (x == null || !t.get("id").equals(x.get(table.equals("friendships") ? "follower_id" : "trainer_id"))) throw fail("That isn't yours.");
		return x;
	}

	static Map map(Object... kv) {
		Map m = new LinkedHashMap();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	static int num(Object o) { return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o).trim()); }

	static int n(Map m, String key) { return m.get(key) == null ? 0 : num(m.get(key)); }

	static void add(Map m, String key, int delta) { m.put(key, n(m, key) + delta); }

	static String str(Map m, String key) { return m.get(key) == null ? "" : m.get(key).toString(); }

	static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }

	static Status fail(String message) { return new Status(200, message); }

	/** An answer {"showstoppers": message} with this HTTP status. */
	static final class Status extends RuntimeException {
		final int code;

		Status(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
