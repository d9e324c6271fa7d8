/*
 * Runs a local HTTP server with one handler, synchronized on the instance, that sends each known
 * path under the base to a method. That method reads the merged query and body parameters and
 * answers with a JSON map whose result field is success or NOK. reset loads accounts and invoices
 * from tab-separated lines and clears the key and PIN maps. connect issues a random UUID key bound
 * to a username, storePin ties a PIN to that key, and later calls find the caller through the key.
 * Invoice queries and payments share the refill arithmetic: a debit of 50 against a balance of 20
 * with refill 10 needs ceil(30/10) = 3 refills, leaving 20 - 50 + 30 = 0. Paying moves the amount
 * between payer and receiver and marks the invoice paid, so a second payment of it is refused.
 */
package stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the payment service behind BelrozaServiceImpl, which can't be had here: a small
 * JDK-only HTTP server on 127.0.0.1 that serves, under /service, the paths the client calls. It
 * reads its accounts and invoices from stubs/data/stub-data.txt (on the class path as
 * /stubs/stub-data.txt), and computes each reply from them and from the earlier requests: the
 * keys it issues at login, the PINs it stores, the balances it moves on payment.
 */
public class StubServer implements HttpHandler {

	private static final String BASE = "/service";

	private static class Account {
		String username, password, firstName, lastName, mail;
		BigDecimal balance, refill;
		byte[] avatar;

		String fullname() {
			return firstName + " " + lastName;
		}
	}

	private static class Invoice {
		String id, receiver, paidBy;
		BigDecimal amount;
		boolean credit;
	}

	private final HttpServer http;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Invoice> invoices = new LinkedHashMap<String, Invoice>();
	// user key -> username, and user key -> PIN
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, String> pins = new HashMap<String, String>();

	private StubServer(int port) throws IOException {
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext(BASE, this);
		http.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Reloads the data file and forgets every key, PIN and payment.
	 */
	public synchronized void reset() throws IOException {
		accounts.clear();
		invoices.clear();
		keys.clear();
		pins.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(resource("stub-data.txt"), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.split("\t");
			if (f[0].equals("account")) {
				Account a = new Account();
				a.username = f[1];
				a.password = f[2];
				a.firstName = f[3];
				a.lastName = f[4];
				a.mail = f[5];
				a.balance = new BigDecimal(f[6]);
				a.refill = new BigDecimal(f[7]);
				a.avatar = readAll(resource(f[8]));
				accounts.put(a.username, a);
			} else if (f[0].equals("invoice")) {
				Invoice i = new Invoice();
				i.id = f[1];
				i.amount = new BigDecimal(f[2]);
				i.receiver = f[3];
				i.credit = f[4].equals("credit");
				invoices.put(i.id, i);
			}
		}
		reader.close();
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> p = params(exchange);
		String path = exchange.getRequestURI().getPath().substring(BASE.length());
		Map<String, Object> reply;
		if (path.equals("/login/auth/connect")) {
			reply = p.containsKey("username") ? connect(p.get("username"), p.get("pwd")) : logIn(p.get("userkey"), p.get("pin"));
		} else if (path.equals("/login/auth/storepin")) {
			reply = storePin(p.get("userkey"), p.get("pin"));
		} else if (path.equals("/mobile/getuserinfos")) {
			Account user = user(p.get("userkey"));
			if (user == null) {
				send(exchange, 403, "Unknown user key");
				return;
			}
			reply = userInfos(user);
		} else if (path.equals("/mobile/getinvoice")) {
			reply = invoice(p.get("userkey"), p.get("invoiceId"));
		} else if (path.equals("/mobile/payinvoice")) {
			reply = pay(p.get("userkey"), p.get("invoiceId"));
		} else if (path.equals("/mobile/checkpayment")) {
			reply = checkPayment(p.get("userkey"), p.get("invoiceId"));
		} else if (path.equals("/mobile/getavatarwithusername")) {
			reply = avatar(accounts.get(p.get("username")));
		} else if (path.equals("/mobile/getavatarwithuser")) {
			reply = avatar(byMail(p.get("mail")));
		} else {
			send(exchange, 404, "No such service");
			return;
		}
		send(exchange, 200, json(reply));
	}

	private Map<String, Object> connect(String username, String password) {
		Account account = accounts.get(username);
		if (account == null || !account.password.equals(password))
			return nok("Wrong username or password");
		String key = UUID.randomUUID().toString();
		keys.put(key, username);
		Map<String, Object> reply = success();
		reply.put("LastAddedUserKey", key);
		reply.put("avatar", account.avatar);
		return reply;
	}

	private Map<String, Object> logIn(String key, String pin) {
		if (user(key) == null)
			return nok("Unknown user key");
		if (pin == null || !pin.equals(pins.get(key)))
			return nok("Wrong PIN");
		return success();
	}

	private Map<String, Object> storePin(String key, String pin) {
		if (user(key) == null)
			return nok("Unknown user key");
		pins.put(key, pin);
		return success();
	}

	private Map<String, Object> userInfos(Account user) {
		Map<String, Object> account = new LinkedHashMap<String, Object>();
		account.put("balance", user.balance);
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("firstName", user.firstName);
		reply.put("lastName", user.lastName);
		reply.put("username", user.username);
		reply.put("account", account);
		return reply;
	}

	/**
	 * How many refills a debit needs that the payer's balance can't cover; 0 for a credit, a
	 * covered debit, or an account with no refill amount.
	 */
	private int refills(Account payer, Invoice invoice) {
		BigDecimal missing = invoice.amount.subtract(payer.balance);
		if (invoice.credit || missing.signum() <= 0 || payer.refill.signum() <= 0)
			return 0;
		return missing.divide(payer.refill, 0, RoundingMode.CEILING).intValue();
	}

	private BigDecimal balanceAfter(Account payer, Invoice invoice) {
		return invoice.credit ? payer.balance.add(invoice.amount) : payer.balance.subtract(invoice.amount);
	}

	private BigDecimal balanceWithRefills(Account payer, Invoice invoice) {
		return balanceAfter(payer, invoice).add(payer.refill.multiply(new BigDecimal(refills(payer, invoice))));
	}

	private Map<String, Object> invoice(String key, String invoiceId) {
		Account payer = user(key);
		Invoice invoice = invoices.get(invoiceId);
		if (payer == null)
			return nok("Unknown user key");
		if (invoice == null)
			return nok("Unknown invoice");
		Account receiver = accounts.get(invoice.receiver);
		int refills = refills(payer, invoice);
		Map<String, Object> reply = success();
		reply.put("amount", invoice.amount);
		reply.put("receiver", receiver.fullname());
		reply.put("username", receiver.username);
		reply.put("mail", receiver.mail);
		reply.put("isCredit", invoice.credit);
		reply.put("withRefill", refills > 0);
		reply.put("newBalanceWithoutRefill", balanceAfter(payer, invoice));
		if (refills > 0) {
			reply.put("numberOfRefill", refills);
			reply.put("takenAmount", payer.refill.intValue());
			reply.put("newBalanceWithRefill", balanceWithRefills(payer, invoice));
		}
		return reply;
	}

	private Map<String, Object> pay(String key, String invoiceId) {
		Account payer = user(key);
		Invoice invoice = invoices.get(invoiceId);
		if (payer == null)
			return nok("Unknown user key");
		if (invoice == null)
			return nok("Unknown invoice");
		if (invoice.paidBy != null)
			return nok("Invoice already paid");
		BigDecimal after = balanceWithRefills(payer, invoice);
		if (after.signum() < 0)
			return nok("Insufficient balance");
		Account receiver = accounts.get(invoice.receiver);
		receiver.balance = invoice.credit ? receiver.balance.subtract(invoice.amount) : receiver.balance.add(invoice.amount);
		payer.balance = after;
		invoice.paidBy = payer.username;
		Map<String, Object> reply = success();
		reply.put("newBalance", after);
		return reply;
	}

	private Map<String, Object> checkPayment(String key, String invoiceId) {
		Account caller = user(key);
		Invoice invoice = invoices.get(invoiceId);
		if (caller == null)
			return nok("Unknown user key");
		if (invoice == null || invoice.paidBy == null)
			return nok("Invoice not paid");
		Account payer = accounts.get(invoice.paidBy);
		Map<String, Object> reply = success();
		reply.put("balance", caller.balance);
		reply.put("username", payer.username);
		reply.put("user", payer.fullname());
		return reply;
	}

	private Map<String, Object> avatar(Account account) {
		if (account == null)
			return nok("Unknown user");
		Map<String, Object> reply = success();
		reply.put("avatar", account.avatar);
		return reply;
	}

	private Account user(String key) {
		return key == null ? null : accounts.get(keys.get(key));
	}

	private Account byMail(String mail) {
		for (Account account : accounts.values())
			if (account.mail.equals(mail))
				return account;
		return null;
	}

	private static Map<String, Object> success() {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", "success");
		return reply;
	}

	private static Map<String, Object> nok(String type) {
		Map<String, Object> reply = new LinkedHashMap<String, Object>();
		reply.put("result", "NOK");
		reply.put("Type", type);
		return reply;
	}

	/**
	 * Query and form parameters, both URL-encoded.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	@SuppressWarnings("unchecked")
	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder out = new StringBuilder("{");
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (out.length() > 1)
					out.append(',');
				out.append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return out.append('}').toString();
		} else if (value instanceof byte[]) {
			StringBuilder out = new StringBuilder("[");
			for (byte b : (byte[]) value) {
				if (out.length() > 1)
					out.append(',');
				out.append(b & 0xff);
			}
			return out.append(']').toString();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		} else if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name);
		if (in == null)
			throw new IOException("Missing stub data: " + name);
		return in;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * Starts the server by hand: java -cp target/test-classes stub.StubServer [port], port 80 by
	 * default.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Stub payment server on http://127.0.0.1:" + port + BASE);
	}
}
