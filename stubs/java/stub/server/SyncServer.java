// STAND-IN for the sync server (api.listsync.example), which can't be had: a small working XML-RPC server
// for this machine's loopback, on Apache XML-RPC 3.1.3's WebServer. It keeps real state in memory: accounts
// and their logins, lists, items and aisles stamped with the account's revision code (pulled in pages of 25),
// backups and their records, device registrations (told of changes through the C2DMessaging stand-in), and
// suggested barcodes. The licence validation call is always refused.
// Start: SyncServer.start(0) (a free port) and point the app's "server_url" setting at getURL().
package stub.server;

import com.google.android.c2dm.C2DMessaging;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

public class SyncServer {
	public static final int PAGE_SIZE = 25;

	/** An item or aisle as last pushed, with the revision that stamped it. */
	static class Rec {
		Map<String, Object> fields;
		long rev;
		boolean deleted;
	}

	static class Backup {
		String uid, created;
		boolean committed;
		Map<String, Map<String, Object>> tables = new HashMap<String, Map<String, Object>>();
	}

	static class Account {
		String uid, name = "", email = "", password = "", guestPassword = "", customizedLists = "";
		long rev;
		Map<String, Map<String, Object>> lists = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Rec> items = new LinkedHashMap<String, Rec>(), aisles = new LinkedHashMap<String, Rec>();
		Map<String, Backup> backups = new LinkedHashMap<String, Backup>();
		Set<String> devices = new LinkedHashSet<String>();
	}

	final Map<String, Account> _accounts = new LinkedHashMap<String, Account>();
	final Map<String, String> _sessionDevices = new HashMap<String, String>();
	final Map<String, Map<String, Object>> _barcodes = new HashMap<String, Map<String, Object>>();
	private final WebServer _webServer;

	private SyncServer(int port) throws IOException {
		_webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		_webServer.getXmlRpcServer().setHandlerMapping(name -> request -> handle(request));
		XmlRpcServerConfigImpl config = (XmlRpcServerConfigImpl) _webServer.getXmlRpcServer().getConfig();
		config.setEnabledForExtensions(true);
		_webServer.start();
	}

	/** A server on the loopback at port (0: a free one). */
	public static SyncServer start(int port) throws IOException {
		return new SyncServer(port);
	}

	public String getURL() {
		return "http://localhost:" + _webServer.getPort() + "/sync";
	}

	public void stop() {
		_webServer.shutdown();
	}

	@SuppressWarnings("unchecked")
	synchronized Object handle(XmlRpcRequest request) throws XmlRpcException {
		Map<String, Object> p = request.getParameterCount() > 0 && request.getParameter(0) instanceof Map
				? (Map<String, Object>) request.getParameter(0) : new HashMap<String, Object>();
		Map<String, Object> r = new HashMap<String, Object>();
		String method = request.getMethodName();
		try {
			if (method.equals("barcode_lookup")) return barcodeLookup(p, r);
			if (method.equals("barcode_suggest")) return barcodeSuggest(p, r);
			if (method.equals("validate_license")) return fail(r, "not_valid", "This licence could not be validated.");
			if (method.equals("create_account")) return createAccount(p, r);
			if (method.equals("login")) return login(p, r);
			Account a = _accounts.get(str(p, "account_uid"));
			if (a == null) return fail(r, "no_account", "No such account.");
			switch (method) {
			case "update_account": return updateAccount(a, p, r);
			case "delete_account": _accounts.remove(a.uid); return ok(r);
			case "check_for_changes": return checkForChanges(a, p, r);
			case "register_device": return registerDevice(a, p, r);
			case "push_list": return pushList(a, p, r);
			case "delete_list": return deleteList(a, p, r);
			case "select_lists": r.put("records", listRecords(a)); return ok(r);
			case "push_items": return push(a, a.items, p, r);
			case "push_aisles": return push(a, a.aisles, p, r);
			case "pull_items": return pull(a, a.items, p, r, false);
			case "pull_aisles": return pull(a, a.aisles, p, r, true);
			case "create_backup": return createBackup(a, r);
			case "select_backups": return selectBackups(a, r);
			}
			Backup b = a.backups.get(str(p, "backup_uid"));
			if (b == null) return fail(r, "no_backup", "No such backup.");
			switch (method) {
			case "backup_record": return backupRecord(b, p, r);
			case "commit_backup": b.committed = true; return ok(r);
			case "download_backup": return downloadBackup(b, p, r);
			case "delete_backup": a.backups.remove(b.uid); return ok(r);
			}
		} catch (RuntimeException e) {
			return fail(r, "bad_request", String.valueOf(e));
		}
		throw new XmlRpcException("Unknown method: " + method);
	}

	// Accounts

	private Object createAccount(Map<String, Object> p, Map<String, Object> r) {
		Account a = new Account();
		a.uid = UUID.randomUUID().toString();
		a.name = str(p, "name");
		if (taken(a, a.name)) return fail(r, "name_taken", "This name is taken.");
		_accounts.put(a.uid, a);
		r.put("account_uid", a.uid);
		r.put("revision_code", String.valueOf(a.rev));
		return ok(r);
	}

	/** Empty values (sent as field_clear) are cleared; names and emails are unique, as they are logins. */
	private Object updateAccount(Account a, Map<String, Object> p, Map<String, Object> r) {
		String name = str(p, "name"), email = str(p, "email");
		if (taken(a, name) || taken(a, email)) return fail(r, "name_taken", "This name or email is taken.");
		a.name = name;
		a.email = email;
		a.password = str(p, "password");
		a.guestPassword = str(p, "guest_password");
		return ok(r);
	}

	private boolean taken(Account self, String login) {
		for (Account a : _accounts.values()) {
			if (a != self && !login.isEmpty() && (login.equalsIgnoreCase(a.name) || login.equalsIgnoreCase(a.email))) return true;
		}
		return false;
	}

	/** By name or email; the password makes the owner, the guest password a guest. */
	private Object login(Map<String, Object> p, Map<String, Object> r) {
		String login = str(p, "login"), password = str(p, "password");
		for (Account a : _accounts.values()) {
			if (login.isEmpty() || password.isEmpty() || !(login.equalsIgnoreCase(a.name) || login.equalsIgnoreCase(a.email))) continue;
			if (password.equals(a.password) || password.equals(a.guestPassword)) {
				r.put("account_uid", a.uid);
				r.put("login", login);
				r.put("name", a.name);
				r.put("email", a.email);
				r.put("is_owner", password.equals(a.password) ? "1" : "0");
				r.put("revision_code", String.valueOf(a.rev));
				r.put("list_records", listRecords(a));
				return ok(r);
			}
		}
		return fail(r, "login_failed", "Wrong login or password.");
	}

	private Object checkForChanges(Account a, Map<String, Object> p, Map<String, Object> r) {
		String device = str(p, "registration_id");
		if (!device.isEmpty()) _sessionDevices.put(str(p, "session_id"), device);
		r.put("revision_code", String.valueOf(a.rev));
		return ok(r);
	}

	private Object registerDevice(Account a, Map<String, Object> p, Map<String, Object> r) {
		String device = str(p, "registration_id");
		if (device.isEmpty()) return fail(r, "no_device", "No registration id.");
		if ("remove".equals(str(p, "operation"))) {
			a.devices.remove(device);
		} else {
			a.devices.add(device);
			_sessionDevices.put(str(p, "session_id"), device);
		}
		return ok(r);
	}

	/** Tells the account's other devices that it changed. */
	private void notifyDevices(Account a, Map<String, Object> p) {
		String sender = _sessionDevices.get(str(p, "session_id"));
		for (String device : new ArrayList<String>(a.devices)) {
			try {
				if (!device.equals(sender)) C2DMessaging.send(device, "sync");
			} catch (RuntimeException e) {
				// best effort, as a push service: the change stays on the server
			}
		}
	}

	// Lists, items, aisles

	private Object pushList(Account a, Map<String, Object> p, Map<String, Object> r) {
		Map<String, Object> list = new HashMap<String, Object>();
		list.put("uid", str(p, "list_uid"));
		for (String key : new String[] { "name", "parent_uid", "listtype", "is_system", "parents", "children" }) {
			list.put(key, str(p, key));
		}
		a.lists.put(str(p, "list_uid"), list);
		r.put("revision_code", String.valueOf(a.rev));
		return ok(r);
	}

	private Map<String, Object> listRecords(Account a) {
		return new HashMap<String, Object>(a.lists);
	}

	/** The list goes, and its items are deleted under a new revision. */
	private Object deleteList(Account a, Map<String, Object> p, Map<String, Object> r) {
		String listUID = str(p, "list_uid");
		if (a.lists.remove(listUID) == null) return fail(r, "no_list", "No such list.");
		a.rev++;
		for (Rec rec : a.items.values()) {
			if (listUID.equals(rec.fields.get("list_uid")) && !rec.deleted) markDeleted(rec, a.rev);
		}
		r.put("revision_code", String.valueOf(a.rev));
		notifyDevices(a, p);
		return ok(r);
	}

	private static void markDeleted(Rec rec, long rev) {
		rec.deleted = true;
		rec.rev = rev;
		rec.fields.put("is_deleted", "1");
	}

	/**
	 * Records (keyed by anything, each with its uid) are stored under the next revision. A sent
	 * expected_revision_code other than the account's is a conflict. A push for one list stands for
	 * that whole list: its items not sent are deleted. A record with is_deleted keeps its last fields.
	 */
	@SuppressWarnings("unchecked")
	private Object push(Account a, Map<String, Rec> table, Map<String, Object> p, Map<String, Object> r) {
		if (p.containsKey("expected_revision_code") && Long.parseLong(str(p, "expected_revision_code")) != a.rev) {
			r.put("revision_code", String.valueOf(a.rev));
			return fail(r, "conflict", "The account changed on the server; pull its changes first.");
		}
		long rev = ++a.rev;
		Set<String> sent = new LinkedHashSet<String>();
		for (Object o : ((Map<String, Object>) p.get("records")).values()) {
			Map<String, Object> fields = new HashMap<String, Object>((Map<String, Object>) o);
			String uid = String.valueOf(fields.get("uid"));
			Rec rec = table.get(uid);
			if (rec == null) {
				rec = new Rec();
				rec.fields = new HashMap<String, Object>();
				table.put(uid, rec);
			}
			if ("1".equals(fields.get("is_deleted"))) {
				rec.fields.put("uid", uid);
				markDeleted(rec, rev);
			} else {
				rec.fields = fields;
				rec.deleted = false;
				rec.rev = rev;
			}
			// newest last, so revision order is also the order of the table
			table.remove(uid);
			table.put(uid, rec);
			sent.add(uid);
		}
		String listUID = str(p, "list_uid");
		if (table == a.items && !listUID.isEmpty()) {
			for (Map.Entry<String, Rec> e : table.entrySet()) {
				if (!sent.contains(e.getKey()) && !e.getValue().deleted && listUID.equals(e.getValue().fields.get("list_uid")))
					markDeleted(e.getValue(), rev);
			}
		}
		if (table == a.aisles) a.customizedLists = str(p, "customized_lists_enum");
		r.put("revision_code", String.valueOf(rev));
		notifyDevices(a, p);
		return ok(r);
	}

	/**
	 * One page of 25 records, keyed by uid, in revision order: for a list, its present records (the
	 * aisles of that list and the shared ones); else every record, deleted ones too, changed after
	 * prev_revision_code up to new_revision_code. A page past the end has no records.
	 */
	private Object pull(Account a, Map<String, Rec> table, Map<String, Object> p, Map<String, Object> r, boolean aisles) {
		String listUID = str(p, "list_uid");
		List<Rec> found = new ArrayList<Rec>();
		for (Rec rec : table.values()) {
			Object recList = rec.fields.get("list_uid");
			if (!listUID.isEmpty() ? !rec.deleted && (listUID.equals(recList) || aisles && recList == null)
					: rec.rev > Long.parseLong(str(p, "prev_revision_code")) && rec.rev <= Long.parseLong(str(p, "new_revision_code")))
				found.add(rec);
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		int from = Integer.parseInt(str(p, "page")) * PAGE_SIZE;
		for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
			page.put(String.valueOf(found.get(i).fields.get("uid")), found.get(i).fields);
		}
		if (!page.isEmpty()) r.put("records", page);
		if (aisles) r.put("customized_lists_enum", a.customizedLists);
		r.put("revision_code", String.valueOf(a.rev));
		return ok(r);
	}

	// Backups

	private Object createBackup(Account a, Map<String, Object> r) {
		Backup b = new Backup();
		b.uid = UUID.randomUUID().toString();
		b.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		a.backups.put(b.uid, b);
		r.put("backup_uid", b.uid);
		return ok(r);
	}

	@SuppressWarnings("unchecked")
	private Object backupRecord(Backup b, Map<String, Object> p, Map<String, Object> r) {
		if (b.committed) return fail(r, "committed", "This backup is closed.");
		String table = str(p, "table_name");
		if (!b.tables.containsKey(table)) b.tables.put(table, new LinkedHashMap<String, Object>());
		b.tables.get(table).putAll((Map<String, Object>) p.get("records"));
		return ok(r);
	}

	private Object downloadBackup(Backup b, Map<String, Object> p, Map<String, Object> r) {
		if (!b.committed) return fail(r, "not_committed", "This backup is not complete.");
		Map<String, Object> records = b.tables.get(str(p, "table_name"));
		List<Map.Entry<String, Object>> all = new ArrayList<Map.Entry<String, Object>>(
				records == null ? new HashMap<String, Object>().entrySet() : records.entrySet());
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		int from = Integer.parseInt(str(p, "page")) * PAGE_SIZE;
		for (int i = from; i < all.size() && i < from + PAGE_SIZE; i++) {
			page.put(all.get(i).getKey(), all.get(i).getValue());
		}
		if (!page.isEmpty()) r.put("records", page);
		return ok(r);
	}

	/** The committed backups (uid, created, record count); backup_uid is the newest. */
	private Object selectBackups(Account a, Map<String, Object> r) {
		Map<String, Object> records = new HashMap<String, Object>();
		for (Backup b : a.backups.values()) {
			if (!b.committed) continue;
			int count = 0;
			for (Map<String, Object> t : b.tables.values()) count += t.size();
			Map<String, Object> rec = new HashMap<String, Object>();
			rec.put("backup_uid", b.uid);
			rec.put("created", b.created);
			rec.put("records", String.valueOf(count));
			records.put(b.uid, rec);
			r.put("backup_uid", b.uid);
		}
		r.put("records", records);
		return ok(r);
	}

	// Barcodes

	private Object barcodeLookup(Map<String, Object> p, Map<String, Object> r) {
		Map<String, Object> product = _barcodes.get(str(p, "barcode"));
		r.put("found", product == null ? "0" : "1");
		if (product != null) r.putAll(product);
		return ok(r);
	}

	private Object barcodeSuggest(Map<String, Object> p, Map<String, Object> r) {
		String barcode = str(p, "barcode");
		if (barcode.isEmpty()) return fail(r, "no_barcode", "No barcode.");
		Map<String, Object> product = new HashMap<String, Object>();
		for (String key : new String[] { "product_name", "product_size", "name", "details", "fullname", "comments" }) {
			product.put(key, str(p, key));
		}
		_barcodes.put(barcode, product);
		return ok(r);
	}

	// Answers

	private static String str(Map<String, Object> p, String key) {
		Object v = p.get(key);
		return v == null ? "" : v.toString();
	}

	private static Object ok(Map<String, Object> r) {
		r.put("result", "1");
		return r;
	}

	private static Object fail(Map<String, Object> r, String code, String message) {
		r.put("result", "0");
		r.put("error_code", code);
		r.put("error_message", message);
		return r;
	}
}
