package backend;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Data.Attach;
import backend.Data.Invite;
import backend.Data.Item;
import backend.Data.Rfx;
import backend.Data.User;

/**
 * A stand-in for the app's backend (the pages under .../mobileapp/ that answer XML), which can't
 * be had. The tests and the start command run it on 127.0.0.1. Its state is loaded from
 * data.xml into memory and every answer is computed from that state and the request; stored bids,
 * profile changes and read marks change the state until the next reload().
 */
public final class BackendStub {

	private static final String[] STATUS = { "Draft", "Submitted", "Approved", "Rejected", "Published",
			"Preview", "Open", "Extended", "Closed", "Awarded", "Cancelled", "Evaluating", "Archived",
			"Completed", "Suspended" };
	private static final Map<String, Set<Integer>> TABS = Map.of(
			"LIVE", Set.of(6, 7, 14),
			"PUBLISHED", Set.of(4, 5),
			"CLOSED", Set.of(8, 9, 10, 11, 12, 13));
	private static final Set<String> LANGUAGES = Set.of("enus", "zhcn", "zhhk", "ja", "pt");
	private static final String[] DENIED_TEXT = { "", "This RFX template can't be bid from the app",
			"Your organisation is not allowed to bid on this RFX", "The RFX is not open for bidding",
			"Complete the prerequisite RFX first" };
	private static final String PREFIX = "/mobileapp/";

	private static BackendStub instance;

	private final File dir;
	private final HttpServer server;
	private Data data;
	private Boolean activeOverride;
	private int failStatus;
	private String failBody;
	private final Set<String> resent = new LinkedHashSet<>();

	private BackendStub(File dir, HttpServer server) {
		this.dir = dir;
		this.server = server;
		reload();
	}

	public static void main(String[] args) {
		int port = Integer.parseInt(args[0]);
		File dir = new File(args.length > 1 ? args[1] : "stubs/backend");
		start(port, dir);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + PREFIX + " (data: " + dir + ")");
	}

	public static synchronized BackendStub start(int port, File dir) {
		if (instance != null) {
			return instance;
		}
		HttpServer server = null;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			BackendStub stub = new BackendStub(dir, server);
			server.createContext("/", stub::handle);
			server.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend-stub");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			instance = stub;
			return stub;
		} catch (IOException | RuntimeException e) {
			if (server != null) {
				server.stop(0);
			}
			throw new IllegalStateException("backend stand-in can't start on port " + port, e);
		}
	}

	public synchronized void reload() {
		try {
			data = Data.load(new File(dir, "data.xml"));
		} catch (Exception e) {
			throw new IllegalStateException("can't load " + new File(dir, "data.xml"), e);
		}
		activeOverride = null;
		failBody = null;
		resent.clear();
	}

	/** Makes every page answer this status and body, as a failing server does, until reload(). */
	public synchronized void failPages(int status, String body) {
		failStatus = status;
		failBody = body;
	}

	/** Sets an RFX's close time ("yyyy-MM-dd HH:mm", or "" for none), as the buyer's side would. */
	public synchronized void setClose(int rfx, String time) {
		data.rfxs.get(rfx).close = time.isEmpty() ? null : LocalDateTime.parse(time, Data.STORED);
	}

	public synchronized void setActive(boolean active) {
		activeOverride = active;
	}

	/** Sets an RFX's status, as the buyer's side would (a test closes an RFX while it is being bid on). */
	public synchronized void setStatus(int rfx, int status) {
		data.rfxs.get(rfx).status = status;
	}

	public synchronized Set<String> resent() {
		return new LinkedHashSet<>(resent);
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().getRawPath();
			if (raw.startsWith(PREFIX + "files/")) {
				serveFile(ex, raw.substring((PREFIX + "files/").length()));
				return;
			}
			String path = ex.getRequestURI().getPath();
			String page = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
			Map<String, String> p = params(ex);
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) {
				host = "127.0.0.1:" + server.getAddress().getPort();
			}
			String body;
			synchronized (this) {
				if (failBody != null) {
					send(ex, failStatus, "text/html; charset=utf-8", failBody.getBytes(StandardCharsets.UTF_8));
					return;
				}
				body = page == null ? null : page(page.toLowerCase(Locale.ROOT), p, host);
			}
			send(ex, body == null ? 404 : 200, "text/xml; charset=utf-8",
					(body == null ? new Xml().open("rsp").close("rsp").toString() : body)
							.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private String page(String page, Map<String, String> p, String host) {
		switch (page) {
		case "getconfig.aspx": return getConfig();
		case "login.aspx": return login(p);
		case "lostpassword.aspx": return lostPassword(p);
		case "rfxlist.aspx": return rfxList(p);
		case "rfxinfo.aspx": return rfxInfo(p);
		case "itemlist.aspx": return itemList(p);
		case "attachlist.aspx": return attachList(p, host);
		case "bidderlist.aspx": return bidderList(p);
		case "resendreg.aspx": return resendReg(p);
		case "viewbid.aspx": return viewBid(p);
		case "bidlist.aspx": return bidList(p);
		case "submitbid.aspx": return submitBid(p);
		case "profile.aspx": return profile(p);
		default: return null;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private void serveFile(HttpExchange ex, String rawName) throws IOException {
		String name;
		try {
			name = URLDecoder.decode(rawName.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			name = "";
		}
		File f = new File(new File(dir, "files"), name);
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		String type = name.toLowerCase(Locale.ROOT).endsWith(".txt") ? "text/plain" : "application/octet-stream";
		send(ex, 200, type, bytes);
	}

	/** Query-string parameters, then form-body parameters (the body wins on a clash). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		decodeForm(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0) {
			Charset cs = StandardCharsets.UTF_8;
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			int at = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
			if (at >= 0) {
				try {
					cs = Charset.forName(type.substring(at + 8).split(";")[0].trim().replace("\"", ""));
				} catch (RuntimeException ignored) {
					// unknown charset: keep UTF-8
				}
			}
			decodeForm(new String(body, StandardCharsets.ISO_8859_1), cs, p);
		}
		return p;
	}

	private static void decodeForm(String s, Charset cs, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
			} catch (IllegalArgumentException ignored) {
				// a malformed escape drops that one pair
			}
		}
	}

	private static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v.trim();
	}

	/** An integer parameter ("R-" tolerated on ids), or -1 when missing or not a number. */
	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(str(p, key).replace("R-", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Minimal XML writer: elements only, text escaped. */
	static final class Xml {
		private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");

		Xml open(String tag) {
			sb.append('<').append(tag).append('>');
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		Xml el(String tag, Object value) {
			return open(tag).text(value == null ? "" : value.toString()).close(tag);
		}

		private Xml text(String s) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
				}
			}
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	// ---- access rules ----

	private User user(int uid) {
		return data.users.get(uid);
	}

	/** The user making a request: only an active one (status 0) counts. */
	private User caller(Map<String, String> p) {
		User u = data.users.get(num(p, "uid"));
		return u != null && u.status == 0 ? u : null;
	}

	private boolean isBuyer(User u) {
		return u != null && data.orgs.containsKey(u.org) && data.orgs.get(u.org).buyer;
	}

	private boolean owns(User u, Rfx r) {
		return isBuyer(u) && r.owner == u.org;
	}

	/** May org see R at all (in its list): it owns it or is invited. */
	private boolean listed(int org, Rfx r) {
		return r.owner == org || r.invite(org) != null;
	}

	/** May org open R's details: it owns it, or is invited without access denied. */
	private boolean canOpen(int org, Rfx r) {
		Invite i = r.invite(org);
		return r.owner == org || (i != null && !i.accessDenied);
	}

	/** Index into bid_denied_array for user U on R; 0 means U may bid (buyers: always 0). */
	private int denied(User u, Rfx r) {
		if (owns(u, r)) {
			return 0;
		}
		Invite i = r.invite(u.org);
		if (i == null || isBuyer(u)) {
			return 2;
		}
		if (i.denied > 0) {
			return i.denied;
		}
		if (!i.enabled) {
			return 2;
		}
		if (!r.open()) {
			return 3;
		}
		return r.template == 3 ? 1 : 0;
	}

	private boolean allowBid(User u, Rfx r) {
		return !owns(u, r) && denied(u, r) == 0;
	}

	private static String money(BigDecimal v, int reso) {
		return v == null ? "" : v.setScale(reso, RoundingMode.HALF_UP).toPlainString();
	}

	private static String phone(String stored) {
		String[] parts = stored == null ? new String[0] : stored.split(",", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].trim().isEmpty()) {
				sb.append(sb.length() == 0 ? (i == 0 ? "+" : "") : " ").append(parts[i].trim());
			}
		}
		return sb.toString();
	}

	// ---- pages ----

	private String getConfig() {
		boolean active = activeOverride != null ? activeOverride : data.active;
		return new Xml().open("rsp").el("active", active).close("rsp").toString();
	}

	private String login(Map<String, String> p) {
		String email = str(p, "email");
		User u = null;
		for (User c : data.users.values()) {
			if (c.email.equalsIgnoreCase(email)) {
				u = c;
			}
		}
		Xml x = new Xml().open("rsp");
		if (u == null || !u.password.equals(p.getOrDefault("pass", ""))) {
			return x.el("success", false).el("message", 1).close("rsp").toString();
		}
		if (u.status != 0) {
			// 2 = disabled; a registration still pending can't sign in either (generic failure)
			return x.el("success", false).el("message", u.status == 2 ? 2 : 0).close("rsp").toString();
		}
		return x.el("success", true).el("regid", p.getOrDefault("regid", "")).el("name", u.fullName())
				.el("uid", u.id).el("ouid", u.org).el("isbuyer", isBuyer(u)).el("lang", u.lang)
				.close("rsp").toString();
	}

	private String lostPassword(Map<String, String> p) {
		String email = str(p, "email");
		boolean known = !email.isEmpty() && data.users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email));
		return new Xml().open("rsp").el("message", known ? 0 : 1).close("rsp").toString();
	}

	private String rfxList(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Set<Integer> tab = TABS.get(str(p, "tab").toUpperCase(Locale.ROOT));
		String search = str(p, "search").toLowerCase(Locale.ROOT);
		if (u != null && tab != null) {
			for (Rfx r : data.rfxs.values()) {
				boolean visible = isBuyer(u) ? r.owner == u.org : r.invite(u.org) != null;
				boolean found = ("r-" + r.id).contains(search) || r.name.toLowerCase(Locale.ROOT).contains(search);
				if (!visible || !tab.contains(r.status) || !found) {
					continue;
				}
				Invite i = r.invite(u.org);
				x.open("rfx").el("id", r.id).el("name", r.name).el("status", STATUS[r.status])
						.el("statusid", r.status).el("template", r.template).el("closetime", Data.time(r.close))
						.el("ouid", r.owner).el("allowbid", allowBid(u, r)).el("allowbiddenied", denied(u, r))
						.el("accessdenied", !owns(u, r) && i != null && i.accessDenied).close("rfx");
			}
		}
		return x.close("rsp").toString();
	}

	private String rfxInfo(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "id"));
		if (u != null && r != null && canOpen(u.org, r) && (!isBuyer(u) || owns(u, r))) {
			Invite i = r.invite(u.org);
			if (i != null && !isBuyer(u)) {
				i.readers.add(u.id); // a supplier opening the RFX has read it
			}
			User b = user(r.contact);
			x.open("rfx").el("name", r.name).el("ouid", r.owner).el("ouname", data.orgs.get(r.owner).name)
					.el("statusid", r.status).el("template", r.template).el("timeopen", Data.time(r.open))
					.el("timeclose", Data.time(r.close)).el("currency", r.currency).el("desc", r.desc)
					.el("buyer", b == null ? "" : b.fullName()).el("bemail", b == null ? "" : b.email)
					.el("bphone", b == null ? "" : phone(b.workPhone)).el("bjobtitle", b == null ? "" : b.jobTitle)
					.el("initialopen", Data.time(r.initialOpen)).el("initialclose", Data.time(r.initialClose))
					.el("blindrfx", r.blind).el("allowbid", allowBid(u, r)).el("allowbiddenied", denied(u, r))
					.close("rfx");
		}
		return x.close("rsp").toString();
	}

	private static void itemFields(Xml x, Rfx r, Item it) {
		x.el("id", it.id).el("name", it.name).el("quantity", it.quantity.toPlainString()).el("unit", it.unit)
				.el("description", it.description).el("mandatory", it.mandatory).el("bidvisibility", it.visibility)
				.el("currency", r.currency).el("pricemin", money(it.min, r.reso)).el("pricemax", money(it.max, r.reso))
				.el("priceref", money(it.ref, r.reso)).el("bidtype", it.bidType).el("biddecpolicy", it.policy);
	}

	private String itemList(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "id"));
		if (u != null && r != null && canOpen(u.org, r) && (!isBuyer(u) || owns(u, r))) {
			for (Item it : r.items) {
				itemFields(x.open("item"), r, it);
				x.close("item");
			}
		}
		return x.close("rsp").toString();
	}

	private String attachList(Map<String, String> p, String host) {
		Xml x = new Xml().open("rsp");
		Rfx r = data.rfxs.get(num(p, "id"));
		int org = num(p, "ouid");
		if (r != null && data.orgs.containsKey(org) && canOpen(org, r)) {
			for (Attach a : r.attachments) {
				File f = new File(new File(dir, "files"), a.name);
				String size = "";
				if (f.isFile()) {
					long n = f.length();
					size = n < 1024 ? n + " bytes" : String.format(Locale.US, "%.1f KB", n / 1024.0);
				}
				String url = "http://" + host + PREFIX + "files/" + URLEncoder.encode(a.name, StandardCharsets.UTF_8).replace("+", "%20");
				x.open("attach").el("aname", a.name).el("aversion", a.version).el("asize", size).el("adesc", a.desc)
						.el("url", url).el("dropbox", a.dropbox).close("attach");
			}
		}
		return x.close("rsp").toString();
	}

	private String bidderList(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "id"));
		if (u != null && r != null && owns(u, r)) {
			for (Invite i : r.invites) {
				x.open("blist").el("ouname", data.orgs.get(i.org).name).el("enabled", i.enabled);
				for (User m : data.users.values()) {
					if (m.org == i.org) {
						x.open("ulist").el("uid", m.id).el("uname", m.fullName()).el("uemail", m.email)
								.el("uphone", phone(m.workPhone)).el("ucellphone", phone(m.cellPhone))
								.el("ustatus", m.status).el("uread", i.readers.contains(m.id)).close("ulist");
					}
				}
				x.close("blist");
			}
		}
		return x.close("rsp").toString();
	}

	private String resendReg(Map<String, String> p) {
		User u = caller(p);
		User rec = user(num(p, "recuid"));
		boolean ok = false;
		if (u != null && rec != null && isBuyer(u) && rec.status == 1) {
			// only for a supplier the buyer's organisation has invited
			ok = data.rfxs.values().stream().anyMatch(r -> r.owner == u.org && r.invite(rec.org) != null);
		}
		if (ok) {
			resent.add(String.valueOf(rec.id));
		}
		return new Xml().open("rsp").el("success", ok).close("rsp").toString();
	}

	private String viewBid(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "id"));
		x.open("allitem").el("id", r == null ? str(p, "id") : r.id);
		// sealed: another org's RFX, or a blind RFX whose bids stay sealed while it is live
		if (r == null || !owns(u, r) || (r.blind && TABS.get("LIVE").contains(r.status))) {
			return x.close("allitem").close("rsp").toString();
		}
		BigDecimal totalSaving = BigDecimal.ZERO;
		for (Item it : r.items) {
			totalSaving = totalSaving.add(bestSaving(r, it).multiply(it.quantity));
		}
		x.el("totalbestsaving", money(totalSaving, r.reso));
		Map<Integer, BigDecimal> totals = r.totals();
		for (int org : byRank(totals)) {
			x.open("blist").el("ouname", data.orgs.get(org).name).el("ouprice", money(totals.get(org), r.reso))
					.el("ourank", Data.rank(totals, org)).close("blist");
		}
		x.close("allitem");
		for (Item it : r.items) {
			Map<Integer, BigDecimal> prices = r.itemPrices(it.id);
			BigDecimal saving = bestSaving(r, it);
			x.open("item").el("id", it.id).el("name", it.name).el("quantity", it.quantity.toPlainString())
					.el("unit", it.unit).el("bestbidsavings", money(saving, r.reso))
					.el("bestbidtotalsavings", money(saving.multiply(it.quantity), r.reso));
			for (int org : byRank(prices)) {
				BigDecimal price = prices.get(org);
				x.open("blist").el("ouname", data.orgs.get(org).name).el("price", money(price, r.reso))
						.el("totalprice", money(price.multiply(it.quantity), r.reso))
						.el("savings", it.ref == null ? "" : money(it.ref.subtract(price), r.reso))
						.el("rank", Data.rank(prices, org)).close("blist");
			}
			x.close("item");
		}
		return x.close("rsp").toString();
	}

	/** Reference price minus the best (lowest) price on the item, per unit; 0 without both. */
	private static BigDecimal bestSaving(Rfx r, Item it) {
		Map<Integer, BigDecimal> prices = r.itemPrices(it.id);
		return prices.isEmpty() || it.ref == null ? BigDecimal.ZERO : it.ref.subtract(Collections.min(prices.values()));
	}

	/** Org ids ordered by value (lowest first), ties by org id. */
	private static List<Integer> byRank(Map<Integer, BigDecimal> values) {
		List<Integer> l = new ArrayList<>(values.keySet());
		l.sort(Comparator.comparing((Integer org) -> values.get(org)).thenComparing(Comparator.naturalOrder()));
		return l;
	}

	private String bidList(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "id"));
		if (u == null || r == null || isBuyer(u) || !canOpen(u.org, r)) {
			return x.close("rsp").toString();
		}
		Map<Integer, BigDecimal> mine = r.bids.getOrDefault(u.org, Map.of());
		x.open("list").el("currency", r.currency).el("currencyreso", r.reso).el("showtotalprice", r.showTotal)
				.el("statusid", r.status).el("totalrank", r.blind ? 0 : Data.rank(r.totals(), u.org))
				.el("allowbid", allowBid(u, r)).close("list");
		for (Item it : r.items) {
			int rank = r.blind || it.visibility == 0 ? 0 : Data.rank(r.itemPrices(it.id), u.org);
			itemFields(x.open("item"), r, it);
			x.el("price", money(mine.get(it.id), r.reso)).el("rank", rank).close("item");
		}
		return x.close("rsp").toString();
	}

	private String submitBid(Map<String, String> p) {
		User u = caller(p);
		Rfx r = data.rfxs.get(num(p, "rfxid"));
		List<String[]> list = new ArrayList<>();
		if (u == null) {
			list.add(new String[] { "", "Unknown or inactive user" });
		} else if (r == null) {
			list.add(new String[] { "", "Unknown RFX" });
		} else if (p.containsKey("ouid") && num(p, "ouid") != u.org) {
			list.add(new String[] { "", "The organisation does not match the user" });
		} else if (isBuyer(u) || !canOpen(u.org, r)) {
			list.add(new String[] { "", "Your organisation is not invited to this RFX" });
		} else if (!allowBid(u, r)) {
			int d = denied(u, r);
			String why = d > 0 && d < DENIED_TEXT.length ? DENIED_TEXT[d] : "Bidding is not allowed";
			list.add(new String[] { "", d == 3 ? why + " (status " + STATUS[r.status] + ")" : why });
		}
		Map<Integer, BigDecimal> prices = new LinkedHashMap<>();
		if (list.isEmpty()) {
			for (Item it : r.items) {
				String text = p.getOrDefault("I-" + it.id, "").replace(",", "").trim();
				String error = null;
				// the app counts an empty or zero price as no bid on the item (its field shows 0.00)
				if (text.isEmpty() || text.matches("[+]?(0+(\\.0*)?|\\.0+)")) {
					error = it.mandatory ? "A price is required for this mandatory item" : null;
				} else if (!text.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
					error = "Price is not a number: " + text;
				} else {
					BigDecimal v = new BigDecimal(text);
					if (v.signum() <= 0) {
						error = "Price must be greater than 0";
					} else if (it.min != null && v.compareTo(it.min) < 0) {
						error = "Price is below the minimum " + money(it.min, r.reso);
					} else if (it.max != null && v.compareTo(it.max) > 0) {
						error = "Price is above the maximum " + money(it.max, r.reso);
					} else if (v.stripTrailingZeros().scale() > r.reso) {
						error = "Price has more than " + r.reso + " decimals";
					} else {
						prices.put(it.id, v.setScale(r.reso, RoundingMode.UNNECESSARY));
					}
				}
				if (error != null) {
					list.add(new String[] { it.name, error });
				}
			}
		}
		if (list.isEmpty()) {
			if (prices.isEmpty()) {
				r.bids.remove(u.org);
			} else {
				r.bids.put(u.org, prices);
			}
		}
		Xml x = new Xml().open("rsp");
		for (String[] e : list) {
			x.open("error_rsp").el("itemname", e[0]).el("code", e[1]).close("error_rsp");
		}
		return x.close("rsp").toString();
	}

	private String profile(Map<String, String> p) {
		Xml x = new Xml().open("rsp");
		User u = caller(p);
		String action = str(p, "action");
		if (u == null || !(action.equals("request") || action.equals("save"))) {
			return x.el("success", false).el("message", 0).close("rsp").toString();
		}
		if (action.equals("request")) {
			return x.el("firstname", u.first).el("lastname", u.last).el("jobtitle", u.jobTitle)
					.el("cellphone", u.cellPhone).el("workphone", u.workPhone).el("lang", u.lang)
					.close("rsp").toString();
		}
		String newPass = p.getOrDefault("newpass", "");
		if (!newPass.isEmpty() && !u.password.equals(p.getOrDefault("password", ""))) {
			return x.el("success", false).el("message", 3).close("rsp").toString();
		}
		if (!str(p, "firstname").isEmpty()) {
			u.first = str(p, "firstname");
		}
		if (!str(p, "lastname").isEmpty()) {
			u.last = str(p, "lastname");
		}
		if (p.containsKey("jobtitle")) {
			u.jobTitle = str(p, "jobtitle");
		}
		if (p.containsKey("cellphone")) {
			u.cellPhone = str(p, "cellphone");
		}
		if (p.containsKey("workphone")) {
			u.workPhone = str(p, "workphone");
		}
		if (LANGUAGES.contains(str(p, "language"))) {
			u.lang = str(p, "language");
		}
		if (!newPass.isEmpty()) {
			u.password = newPass;
		}
		return x.el("success", true).el("lang", u.lang).close("rsp").toString();
	}
}
