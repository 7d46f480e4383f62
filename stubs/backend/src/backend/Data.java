package backend;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The stand-in's in-memory state, read from data.xml: organisations, users and RFXs with their
 * invitations, items, stored bids and attachments. Also holds the pricing arithmetic (totals,
 * ranks) that several pages share.
 */
final class Data {

	static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
	static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("h:mm a MMM d, yy", Locale.US);

	boolean active;
	final Map<Integer, Org> orgs = new LinkedHashMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<Integer, Rfx> rfxs = new LinkedHashMap<>();

	static final class Org {
		int id;
		String name;
		boolean buyer;
	}

	static final class User {
		int id, org, status;
		String email, password, first, last, jobTitle, workPhone, cellPhone, lang;

		String fullName() {
			return first + " " + last;
		}
	}

	static final class Invite {
		int org, denied;
		boolean enabled, accessDenied;
		final Set<Integer> readers = new LinkedHashSet<>();
	}

	static final class Item {
		int id, visibility, bidType;
		String name, unit, description, policy;
		BigDecimal quantity, min, max, ref;
		boolean mandatory;
	}

	static final class Attach {
		String name, version, desc;
		boolean dropbox;
	}

	static final class Rfx {
		int id, owner, contact, status, template, reso;
		String name, currency, desc;
		LocalDateTime open, close, initialOpen, initialClose;
		boolean blind, showTotal;
		final List<Invite> invites = new ArrayList<>();
		final List<Item> items = new ArrayList<>();
		final List<Attach> attachments = new ArrayList<>();
		/** Stored prices: org id -> (item id -> unit price). */
		final Map<Integer, Map<Integer, BigDecimal>> bids = new TreeMap<>();

		Invite invite(int org) {
			for (Invite i : invites) {
				if (i.org == org) {
					return i;
				}
			}
			return null;
		}

		boolean open() {
			return status == 6 || status == 7;
		}

		/** Unit prices on one item: org id -> price, for the orgs that priced it. */
		Map<Integer, BigDecimal> itemPrices(int itemId) {
			Map<Integer, BigDecimal> m = new TreeMap<>();
			for (Map.Entry<Integer, Map<Integer, BigDecimal>> e : bids.entrySet()) {
				BigDecimal p = e.getValue().get(itemId);
				if (p != null) {
					m.put(e.getKey(), p);
				}
			}
			return m;
		}

		/** Each bidding org's total: the sum of quantity x price over the items it priced. */
		Map<Integer, BigDecimal> totals() {
			Map<Integer, BigDecimal> m = new TreeMap<>();
			for (Map.Entry<Integer, Map<Integer, BigDecimal>> e : bids.entrySet()) {
				BigDecimal sum = BigDecimal.ZERO;
				for (Item it : items) {
					BigDecimal p = e.getValue().get(it.id);
					if (p != null) {
						sum = sum.add(p.multiply(it.quantity));
					}
				}
				if (!e.getValue().isEmpty()) {
					m.put(e.getKey(), sum);
				}
			}
			return m;
		}
	}

	/** Competition rank, 1 = lowest value; equal values share a rank. 0 when org has no value. */
	static int rank(Map<Integer, BigDecimal> values, int org) {
		BigDecimal mine = values.get(org);
		if (mine == null) {
			return 0;
		}
		int r = 1;
		for (BigDecimal v : values.values()) {
			if (v.compareTo(mine) < 0) {
				r++;
			}
		}
		return r;
	}

	static String time(LocalDateTime t) {
		return t == null ? "" : SHOWN.format(t);
	}

	static Data load(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		Document doc = f.newDocumentBuilder().parse(file);
		Element root = doc.getDocumentElement();
		Data d = new Data();
		d.active = bool(root, "active");
		for (Element e : children(root, "org")) {
			Org o = new Org();
			o.id = num(e, "id");
			o.name = e.getAttribute("name");
			o.buyer = bool(e, "buyer");
			d.orgs.put(o.id, o);
		}
		for (Element e : children(root, "user")) {
			User u = new User();
			u.id = num(e, "id");
			u.org = num(e, "org");
			u.status = num(e, "status");
			u.email = e.getAttribute("email");
			u.password = e.getAttribute("password");
			u.first = e.getAttribute("firstname");
			u.last = e.getAttribute("lastname");
			u.jobTitle = e.getAttribute("jobtitle");
			u.workPhone = e.getAttribute("workphone");
			u.cellPhone = e.getAttribute("cellphone");
			u.lang = e.getAttribute("lang");
			d.users.put(u.id, u);
		}
		for (Element e : children(root, "rfx")) {
			Rfx r = new Rfx();
			r.id = num(e, "id");
			r.owner = num(e, "owner");
			r.contact = num(e, "contact");
			r.status = num(e, "status");
			r.template = num(e, "template");
			r.reso = num(e, "currencyreso");
			r.name = e.getAttribute("name");
			r.currency = e.getAttribute("currency");
			r.open = date(e, "open");
			r.close = date(e, "close");
			r.initialOpen = date(e, "initialopen");
			r.initialClose = date(e, "initialclose");
			r.blind = bool(e, "blind");
			r.showTotal = bool(e, "showtotal");
			r.desc = text(e, "desc");
			for (Element c : children(e, "invite")) {
				Invite i = new Invite();
				i.org = num(c, "org");
				i.denied = c.hasAttribute("denied") ? num(c, "denied") : 0;
				i.enabled = !"false".equals(c.getAttribute("enabled"));
				i.accessDenied = bool(c, "accessdenied");
				for (String s : c.getAttribute("read").split("[ ,]+")) {
					if (!s.isEmpty()) {
						i.readers.add(Integer.valueOf(s));
					}
				}
				r.invites.add(i);
			}
			for (Element c : children(e, "item")) {
				Item it = new Item();
				it.id = num(c, "id");
				it.name = c.getAttribute("name");
				it.unit = c.getAttribute("unit");
				it.quantity = new BigDecimal(c.getAttribute("quantity"));
				it.mandatory = bool(c, "mandatory");
				it.visibility = num(c, "visibility");
				it.bidType = num(c, "bidtype");
				it.min = money(c, "min");
				it.max = money(c, "max");
				it.ref = money(c, "ref");
				it.policy = c.getAttribute("policy");
				it.description = text(c, "description");
				r.items.add(it);
			}
			for (Element c : children(e, "bid")) {
				r.bids.computeIfAbsent(num(c, "org"), k -> new TreeMap<>())
						.put(num(c, "item"), new BigDecimal(c.getAttribute("price")));
			}
			for (Element c : children(e, "attach")) {
				Attach a = new Attach();
				a.name = c.getAttribute("name");
				a.version = c.getAttribute("version");
				a.desc = c.getAttribute("desc");
				a.dropbox = bool(c, "dropbox");
				r.attachments.add(a);
			}
			d.rfxs.put(r.id, r);
		}
		return d;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static String text(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? "" : l.get(0).getTextContent().trim().replaceAll("\\s*\\n\\s*", " ");
	}

	private static int num(Element e, String attr) {
		return Integer.parseInt(e.getAttribute(attr).trim());
	}

	private static boolean bool(Element e, String attr) {
		return "true".equals(e.getAttribute(attr));
	}

	private static BigDecimal money(Element e, String attr) {
		String s = e.getAttribute(attr).trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	private static LocalDateTime date(Element e, String attr) {
		String s = e.getAttribute(attr).trim();
		return s.isEmpty() ? null : LocalDateTime.parse(s, STORED);
	}
}
