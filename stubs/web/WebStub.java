// Local replacement for the web services the app reads (test and start use it via stubs/hosts).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Serves canned replies on loopback for the hosts the app reads. route picks a handler from the
 * Host header and path, and answers 404 when nothing matches. All content is rebuilt on each
 * request from pipe-separated text files under dir (players, news, items, npcs, quests, advlog and
 * a map folder), so edits to those files show without a restart. Handlers turn rows into JSON
 * through map and json, into RSS or HTML by string building with xml escaping, or into
 * solid-colour PNGs through png, and every reply leaves through send. main must set dir before any
 * request, since rows reads through it.
 */
public class WebStub {
	/**
	 * Folder holding the data files. main sets it once, and rows and the map zip handler read
	 * through it.
	 */
	static Path dir;
	static final String RS = "http://services.runescape.com";
	static final String[] CATS = { "Game Update News", "Website News", "Customer Support News", "Technical News", "Shop News", "Behind the Scenes News" };
	static final String[] EOC = { "damage", "hit_bonus", "style", "class", "speed", "ammo", "armour", "life_bonus", "prayer_bonus", "melee_crit", "ranged_crit", "magic_crit" };
	/**
	 * Day offsets of the five prices in an item's history column: index 0 is today and index 4 is
	 * 180 days back. graph interpolates between them.
	 */
	static final int[] DAYS = { 0, 1, 30, 90, 180 };

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		// The data files sit beside the code, in the parent of the code-source location, so a
		// class folder and a jar both resolve to the folder that contains them.
		dir = Path.of(WebStub.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		// Binds to loopback only, and the first argument overrides the default port 80.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
		server.createContext("/", x -> {
			try {
				route(x);
			} catch (Exception e) {
				e.printStackTrace();
				send(x, 500, "text/plain", "Server error");
			}
			// Runs after either branch, so a failed request still ends its exchange.
			x.close();
		});
		// Each request runs on a pooled thread. Handlers share only dir and the constants, and
		// reread the files on every request.
		server.setExecutor(Executors.newCachedThreadPool());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
		server.start();
	}

	static void route(HttpExchange x) throws Exception {
		// A missing Host header becomes the text null and so falls through to the 404. Any port
		// suffix is dropped and case is ignored.
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
		String path = x.getRequestURI().getRawPath();
		Map<String, String> q = new HashMap<>();
		String rq = x.getRequestURI().getRawQuery();
		// The raw query is split on & and each side is URL-decoded. A bare key maps to an empty
		// string, and a repeated key keeps its last value.
		if (rq != null)
			for (String p : rq.split("&"))
				if (!p.isEmpty()) {
					String[] kv = p.split("=", 2);
					q.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
				}
		Matcher m;
		if (host.equals("services.runescape.com")) {
			if (path.matches("/m=hiscore(_oldschool)?/index_lite\\.ws")) {
				// Both hiscore paths come here, and the oldschool variant selects rows whose mode
				// column is os.
				hiscore(x, path.contains("oldschool") ? "os" : "rs", q.get("player"));
				return;
			}
			if ((m = Pattern.compile("/m=avatar-rs/([^/]+)/chat\\.png").matcher(path)).matches()) {
				// The avatar lookup ignores the mode column, and the third column is a hex colour
				// for the image. An unknown player falls through to the later checks and ends in
				// 404.
				String[] p = player(null, norm(dec(m.group(1))));
				if (p != null) {
					send(x, 200, "image/png", png(60, 60, Integer.parseInt(p[2], 16)));
					return;
				}
			}
			if (path.equals("/m=adventurers-log/rssfeed")) {
				advlog(x, norm(q.get("searchName")));
				return;
			}
			if (path.equals("/m=news/latest_news.rss")) {
				StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>RuneScape Recent News</title><link>" + RS + "/m=news/</link><description>The latest news</description>\n");
				// The summary is escaped, wrapped in a paragraph and escaped again, so the feed
				// carries the HTML as text. The columns are date, category, title, summary, body
				// and image flag.
				for (String[] r : rows("news.txt"))
					sb.append("<item><title>" + xml(r[2]) + "</title><description>" + xml("<p>" + xml(r[3]) + "</p>") + "</description><category>" + r[1] + "</category><link>" + RS + "/m=news/" + slug(r[2])
							+ "</link><pubDate>" + date(r[0], "EEE, dd MMM yyyy '00:00:00 GMT'") + "</pubDate></item>\n");
				send(x, 200, "application/rss+xml", sb.append("</channel></rss>\n"));
				return;
			}
			// Article pages and their images are matched by title slug. If two titles share a
			// slug, the first row wins.
			for (String[] r : rows("news.txt")) {
				if (path.equals("/m=news/" + slug(r[2]))) {
					// A non-empty sixth column adds a banner image, served by the branch below
					// from the same slug.
					String img = r[5].isEmpty() ? "" : "<img src=\"" + RS + "/img/news/" + slug(r[2]) + ".png\">\n";
					// The category link uses the category's index in CATS, so a category missing
					// from that list gives -1.
					send(x, 200, "text/html", "<!DOCTYPE html>\n<html><head><title>" + xml(r[2]) + " - News - RuneScape</title></head><body>\n<article class=\"content\">\n" + img
							+ "<div class=\"articleContent\">\n<div class=\"articleMeta\"><time datetime=\"" + r[0] + "\">" + date(r[0], "dd-MMM-yyyy") + "</time> <a href=\"" + RS + "/m=news/list?cat="
							+ Arrays.asList(CATS).indexOf(r[1]) + "\">" + r[1] + "</a><span></span></div>\n<div class=\"articleContentText\">\n" + r[4] + "\n</div>\n<div class=\"tags\">" + r[1]
							+ "</div>\n<div class=\"share\">Share</div>\n</div></article></body></html>\n");
					return;
				}
				if (path.equals("/img/news/" + slug(r[2]) + ".png") && !r[5].isEmpty()) {
					// The colour comes from the slug's hash, so a given title always gets the same
					// image.
					send(x, 200, "image/png", png(240, 90, slug(r[2]).hashCode()));
					return;
				}
			}
			if (path.equals("/m=itemdb_rs/api/catalogue/detail.json")) {
				for (String[] r : rows("items.txt"))
					if (r[0].equals(q.get("item")) && !r[8].equals("-")) {
						String[] g = ge(r);
						// members goes out as the text true or false, and today's change as the
						// signed string from ge.
						send(x, 200, "application/json", json(map("item", map("id", Integer.parseInt(r[0]), "name", r[1], "members", "" + r[2].equals("y"), "current", map("price", Long.parseLong(g[0])),
								"today", map("price", g[1]), "day30", map("change", g[2]), "day90", map("change", g[3]), "day180", map("change", g[4])))));
						return;
					}
			}
		} else if (host.equals("open.tip.it")) {
			// A missing or blank term gives no search hits and no id match.
			String t = norm(q.get("term"));
			if (path.equals("/swiftkit/items") || path.equals("/swiftkit/monsters")) {
				List<Object> res = new ArrayList<>();
				// Matches the name column as a case-insensitive substring.
				for (String[] r : rows(path.endsWith("items") ? "items.txt" : "npcs.txt"))
					if (!t.isEmpty() && r[1].toLowerCase().contains(t.toLowerCase()))
						res.add(map("id", r[0], "name", r[1], "members", r[2].equals("y")));
				send(x, 200, "application/json", res.isEmpty() ? "{ \"results\": [] }" : json(map("results", res)));
				return;
			}
			if (path.equals("/swiftkit/items_id") || path.equals("/swiftkit/monsters_id")) {
				Object o = map();
				// The loop has no break, so with duplicate ids the last row wins. No match leaves
				// an empty object.
				for (String[] r : rows(path.contains("items") ? "items.txt" : "npcs.txt"))
					if (r[0].equals(t))
						o = path.contains("items") ? item(r) : npc(r);
				send(x, 200, "application/json", json(o));
				return;
			}
			// The first group names the data file, items.txt or npcs.txt. An unknown id falls
			// through to 404.
			if ((m = Pattern.compile("/images/(items|npcs)/(\\d+)\\.png").matcher(path)).matches())
				for (String[] r : rows(m.group(1) + ".txt"))
					if (r[0].equals(m.group(2))) {
						// Scaling the id by 0.618 and keeping the fraction spreads the hues: id 1
						// gives 0.618 and id 2 gives 0.236.
						send(x, 200, "image/png", png(32, 32, Color.HSBtoRGB(Integer.parseInt(r[0]) * 0.618f % 1, 0.6f, 0.85f)));
						return;
					}
		} else if (host.equals("www.app-host.example") && path.equals("/client/utils/gegraphs/index.php")) {
			graph(x, q.get("id"), q.getOrDefault("days", "30"));
			return;
		} else if (host.equals("runescape.wikia.com") && path.equals("/wikia.php") && "listCategoryContents".equals(q.get("method"))) {
			List<Object> l = new ArrayList<>();
			// The limit defaults to 500 and is parsed for every row. A non-numeric value throws,
			// and the handler answers 500.
			for (String[] r : rows("quests.txt"))
				if (l.size() < Integer.parseInt(q.getOrDefault("limit", "500")))
					l.add(map("title", r[0], "url", "/wiki/" + URLEncoder.encode(r[0].replace(' ', '_'), StandardCharsets.UTF_8)));
			send(x, 200, "application/json", json(map("items", l)));
			return;
		} else if (host.equals("mobile.mapserver.example") && path.matches("/maps/[\\w-]+\\.zip")
				&& Files.readString(dir.resolve("map/map.xml")).contains(path.substring(6, path.length() - 4))) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// The archive is built in memory first because send needs the full length before the
			// body. Sorted paths put each folder ahead of its files. Entry names are relative to
			// dir, so they start with map/ and use forward slashes.
			try (ZipOutputStream z = new ZipOutputStream(o); Stream<Path> s = Files.walk(dir.resolve("map"))) {
				for (Path f : (Iterable<Path>) s.sorted()::iterator) {
					z.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/') + (Files.isDirectory(f) ? "/" : "")));
					if (Files.isRegularFile(f))
						Files.copy(f, z);
					z.closeEntry();
				}
			}
			send(x, 200, "application/zip", o.toByteArray());
			return;
		}
		send(x, 404, "text/html", "<html><head><title>Page not found</title></head><body><h1>Page not found</h1></body></html>\n");
	}

	static void hiscore(HttpExchange x, String mode, String name) throws IOException {
		String[] p = player(mode, norm(name));
		if (p == null) {
			send(x, 404, "text/html", "<html><head><title>Page not found</title></head><body><h1>Page not found</h1></body></html>\n");
			return;
		}
		// The fourth column holds space-separated skills, each written as level or level:xp. The
		// fifth holds activity scores, with -1 for unranked.
		String[] lv = p[3].split(" ");
		StringBuilder sb = new StringBuilder();
		long total = 0;
		int levels = 0;
		for (int i = 0; i < lv.length; i++) {
			String[] s = lv[i].split(":");
			int l = Integer.parseInt(s[0]);
			// Without explicit xp, a skill gets (i*7%10)/10 of the way to the next level. For
			// example, skill 1 at level 2 gets 83 + 91*7/10 = 146.
			long xp = s.length > 1 ? Long.parseLong(s[1]) : exp(l) + (exp(l + 1) - exp(l)) * (i * 7 % 10) / 10;
			// An unranked skill still adds 1 to the total level but adds no xp, and it prints -1
			// for rank, level and xp.
			levels += Math.max(l, 1);
			total += l < 0 ? 0 : xp;
			sb.append(l < 0 ? "-1,-1,-1" : rank(xp, 2e8) + "," + l + "," + xp).append('\n');
		}
		// The overall line goes first, and its rank is set against 2e8 times the skill count.
		sb.insert(0, rank(total, 2e8 * lv.length) + "," + levels + "," + total + "\n");
		for (String a : p[4].split(" ")) {
			int v = Integer.parseInt(a);
			// The activity rank falls as the score rises: a score of 0 ranks 500001 and a score of
			// 999 ranks 501.
			sb.append(v < 0 ? "-1,-1" : (1 + 500000 / (v + 1)) + "," + v).append('\n');
		}
		send(x, 200, "text/plain", sb);
	}

	static void advlog(HttpExchange x, String name) throws IOException {
		// An unknown or missing name still yields a valid feed with no items.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>" + xml(name) + "'s Adventurer's Log</title><link>" + RS
				+ "/m=adventurers-log/display_player_profile.ws?searchName=" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "</link><description>Recent activity</description>\n");
		// The log rows hold name, ISO date, title and description.
		for (String[] r : rows("advlog.txt"))
			if (r[0].equalsIgnoreCase(name))
				sb.append("<item><title>" + xml(r[2]) + "</title><description>" + xml(r[3]) + "</description><pubDate>" + date(r[1], "EEE, dd MMM yyyy '00:00:00 GMT'") + "</pubDate></item>\n");
		send(x, 200, "application/rss+xml", sb.append("</channel></rss>\n"));
	}

	static void graph(HttpExchange x, String id, String days) throws IOException {
		for (String[] r : rows("items.txt"))
			if (r[0].equals(id) && !r[8].equals("-")) {
				// At least one day is used. A non-numeric days value throws and becomes a 500.
				int n = Math.max(1, Integer.parseInt(days));
				long[] p = Arrays.stream(r[8].split(",")).mapToLong(Long::parseLong).toArray();
				long[] v = new long[11];
				for (int i = 0; i <= 10; i++) {
					// Takes eleven samples, from n days ago at i = 0 to today at i = 10. k is
					// picked so that DAYS[k] < d <= DAYS[k+1], and the price is interpolated
					// between those two points. For n = 30, i = 0 gives d = 30 and k = 1, which
					// lands exactly on p[2], and i = 10 gives p[0]. Beyond 180 days the oldest
					// price is held.
					int d = n - n * i / 10, k = 0;
					while (k < 3 && d > DAYS[k + 1])
						k++;
					v[i] = d >= 180 ? p[4] : p[k] + (p[k + 1] - p[k]) * (d - DAYS[k]) / (DAYS[k + 1] - DAYS[k]);
				}
				// hi is at least lo + 1, so a flat history does not divide by zero.
				long lo = Arrays.stream(v).min().getAsLong(), hi = Math.max(lo + 1, Arrays.stream(v).max().getAsLong());
				StringBuilder pts = new StringBuilder();
				for (int i = 0; i <= 10; i++)
					pts.append(i * 30 + "," + (90 - (v[i] - lo) * 80 / (hi - lo)) + " ");
				send(x, 200, "text/html", "<html><body><h3>" + xml(r[1]) + ": " + n + " days</h3><p>" + String.format(Locale.ENGLISH, "%,dgp to %,dgp", v[0], v[10])
						+ "</p><svg width=\"300\" height=\"100\"><polyline fill=\"none\" stroke=\"#1d6fcd\" points=\"" + pts.toString().trim() + "\"/></svg></body></html>\n");
				return;
			}
		send(x, 200, "text/html", "<html><body><p>No price history for item " + xml(String.valueOf(id)) + ".</p></body></html>\n");
	}

	static Map<String, Object> item(String[] r) {
		// Items without a price history report zero prices and price id 0.
		boolean ge = !r[8].equals("-");
		String[] g = ge ? ge(r) : new String[] { "0", "0", "0", "0", "0" };
		int v = Integer.parseInt(r[6]);
		// Alchemy and shop prices come from the value column: value 100 gives max 60, min 40, sell
		// 40 and buy 100. map drops any column holding -.
		Map<String, Object> m = map("members", r[2].equals("y"), "item_tradable", r[3].equals("y"), "item_equipable", r[4].equals("y"), "item_weight", r[5], "item_examine_text_en", r[9],
				"item_current_market_price", g[0], "item_price_alchemy_max", "" + v * 3 / 5, "item_price_alchemy_min", "" + v * 2 / 5, "item_sell_price", "" + v * 2 / 5, "item_buy_price", "" + v,
				"item_price_id", ge ? r[0] : "0", "item_price_change_today", g[1], "item_price_change_month", g[2], "item_price_change_3_month", g[3], "item_price_change_6_month", g[4],
				"buy_limit", r[7], "item_compiled", List.of(), "uses", r[10], "made_by", r[11], "item_source_text_en", r[12], "item_notes", r[13], "img_url", "images/items/" + r[0] + ".png");
		if (!r[14].equals("-")) {
			Map<String, Object> e = map();
			// Column 15 must hold one comma-separated value per EOC name, in that order, and fewer
			// values throw.
			String[] s = r[14].split(",");
			for (int i = 0; i < EOC.length; i++)
				e.put(EOC[i], s[i]);
			m.put("eoc_stats", e);
		}
		return m;
	}

	static Map<String, Object> npc(String[] r) {
		// The columns run id, members, combat, hp, aggressive flag, attack style, weakness, max
		// hit, examine, location, top drops, drops and notes. Any - field is left out.
		return map("members", r[2].equals("y"), "combat", r[3], "hp", r[4], "npc_is_aggresive", r[5].equals("y"), "attack_style", r[6], "eoc_data", map("weakness", r[7], "max_hit", r[8]),
				"examine", r[9], "locstring", r[10], "npc_top_drops_en", r[11], "npc_drops_en", r[12], "npc_notes_en", r[13], "img_url", "images/npcs/" + r[0] + ".png");
	}

	static String[] ge(String[] r) {
		long[] p = Arrays.stream(r[8].split(",")).mapToLong(Long::parseLong).toArray();
		// The history holds five prices at the DAYS offsets. g[1] is the absolute change since
		// yesterday, with a plus sign only when the price rose. g[2] to g[4] are percent changes
		// over 30, 90 and 180 days. For 120,100,100,80,60 the results are +20, +20.0%, +50.0% and
		// +100.0%.
		String[] g = { "" + p[0], (p[0] > p[1] ? "+" : "") + (p[0] - p[1]), "", "", "" };
		for (int i = 2; i < 5; i++)
			g[i] = String.format(Locale.ROOT, "%+.1f%%", (p[0] - p[i]) * 100.0 / p[i]);
		return g;
	}

	/**
	 * A null mode matches any mode. Names compare case-insensitively, and the first matching row
	 * wins.
	 */
	static String[] player(String mode, String name) throws IOException {
		for (String[] r : rows("players.txt"))
			if ((mode == null || r[0].equals(mode)) && r[1].equalsIgnoreCase(name))
				return r;
		return null;
	}

	/**
	 * Total xp to reach a level, summed over each level below it and divided by 4: exp(1) = 0,
	 * exp(2) = 83 and exp(3) = 174.
	 */
	static long exp(int level) {
		long pts = 0;
		for (int i = 1; i < level; i++)
			pts += (long) (i + 300 * Math.pow(2, i / 7.0));
		return pts / 4;
	}

	static long rank(long xp, double cap) {
		// xp equal to cap gives rank 1, zero xp gives 2000001, and half the cap gives 7813.
		return 1 + (long) (2e6 * Math.pow(1 - xp / cap, 8));
	}

	/**
	 * Blank lines and lines starting with # are skipped. The -1 limit keeps trailing empty fields,
	 * so the column indexes stay fixed.
	 */
	static List<String[]> rows(String file) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String s : Files.readAllLines(dir.resolve(file)))
			if (!s.isBlank() && !s.startsWith("#"))
				l.add(s.split("\\|", -1));
		return l;
	}

	/**
	 * Takes pairs of key and value and keeps them in insertion order, which json preserves. A
	 * value of - drops the pair, so - marks an absent field in the data files.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (!"-".equals(kv[i + 1]))
				m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * Maps and lists recurse. Strings are quoted with backslashes and quotes escaped, and anything
	 * else (numbers, booleans or null) is printed by String.valueOf.
	 */
	static String json(Object o) {
		StringJoiner j;
		if (o instanceof Map<?, ?> m) {
			j = new StringJoiner(",", "{", "}");
			m.forEach((k, v) -> j.add(json(k) + ":" + json(v)));
		} else if (o instanceof List<?> l) {
			j = new StringJoiner(",", "[", "]");
			l.forEach(v -> j.add(json(v)));
		} else
			return o instanceof String s ? "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(o);
		return j.toString();
	}

	/**
	 * Draws a solid w by h image. Color(int) takes the low 24 bits, so a hash or hex value maps
	 * directly to a colour.
	 */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, Object body) throws IOException {
		// A body is either a byte array or anything whose toString is sent as UTF-8. Text types
		// get a charset, while images and zips do not.
		byte[] b = body instanceof byte[] a ? a : body.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type.startsWith("image") || type.endsWith("zip") ? type : type + "; charset=utf-8");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/**
	 * Null becomes empty, and underscores become spaces, so a_b and a b look up the same player.
	 */
	static String norm(String s) {
		return s == null ? "" : s.replace('_', ' ').trim();
	}

	static String slug(String s) {
		// Runs of anything but lowercase letters and digits become one hyphen, trimmed at the
		// ends: Patch Notes (1st) becomes patch-notes-1st.
		return s.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	static String xml(String s) {
		// & is replaced first, so the entities added after it are not escaped twice.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String date(String iso, String pattern) {
		// iso must be in year-month-day form, and the English locale fixes month and day names
		// whatever the host locale.
		return LocalDate.parse(iso).format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}
}
