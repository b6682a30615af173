/*
 * Stand-in replacement for the app's web service, for runs and tests on this machine. It serves
 * the seven endpoints SyncController posts to on 127.0.0.1 and keeps all its state in memory.
 * Start: java -cp <gson jar>:<classes> iouserver.Server <port> [messages-file]
 * Each line of the messages file is Title`Data, Data being what AlarmReceiver splits:
 * 0`text or 1`text`url. Lines are numbered from 20 up and the last one is answered.
 */
package iouserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Serves JSON over HTTP for the app. handle normalises the request path, gives 404 for any path
 * outside PATHS, parses the body as a JSON object and sends the result of answer; a
 * RuntimeException while parsing or answering becomes a 400 reply carrying the exception text.
 * answer holds the object's lock while it reads and changes the accounts, tokens and debts maps.
 * Sign-up, sign-in and message need no token; for the other endpoints the Token field is looked up
 * in tokens, and an unknown token gives Status 1. sync merges the client's debt records into debts
 * by uid and modified time, and answers with the records the client should store: its own debts as
 * sent, debts shared with it with sharetype raised by 2, the contact shown as the sharer,
 * direction and directioninit flipped and payment amounts negated, and removed ones with sharetype
 * 5 and no payments. share, contactEmails and overdue only change the account's maps and the
 * debts' share fields, which later sync calls then report.
 */
public class Server {
    private static final List<String> PATHS = Arrays.asList("/api/signup", "/api/signin", "/api/sync",
            "/api/sharenew", "/api/contactemails", "/api/contactoverduenotifs", "/api/message");
    private static final String[] DEBT_TEXT = {"contactname", "comment", "name", "currency", "parentuid"};
    private static final String[] DEBT_NUMS = {"startdate", "duedate", "enddate", "status", "direction",
            "directioninit", "type", "amount", "curamount", "modified", "payment", "paymentperiod",
            "paymentdue", "reoccurperiod", "reoccurdate", "reoccured"};
    private static final String[] PAYMENT_TEXT = {"comment"};
    private static final String[] PAYMENT_NUMS = {"date", "amount", "amountint", "type", "dontchangeamount"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern MESSAGE = Pattern.compile("[^`]*`(0`[^`]+|1`[^`]+`[^`]+)(`.*)?");
    private static final int MIN_PASSWORD = 6;

    static class Account {
        String email;
        String pwd;
        String fullname = "";
        // Keys are contact names trimmed and in lower case.
        final Map<String, String> contactEmails = new HashMap<>();
        final Map<String, String> overdue = new TreeMap<>();
        final Map<String, String> contactShares = new HashMap<>();
    }

    static class Debt {
        String uid;
        Account owner;
        JsonObject fields = new JsonObject();
        JsonArray payments = new JsonArray();
        // 0 not shared, 1 this debt alone, 2 all debts of its contact; the recipient sees 3 or 4.
        int share;
        String recipient;

        long modified() {
            return fields.get("modified").getAsLong();
        }

        boolean live() {
            return fields.get("status").getAsInt() != 0;
        }
    }

    private final HttpServer http;
    private final List<String[]> messages = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Debt> debts = new LinkedHashMap<>();

    public Server(int port, String messagesFile) throws IOException {
        if (messagesFile != null) {
            for (String line : Files.readAllLines(Paths.get(messagesFile), StandardCharsets.UTF_8)) {
                if (line.trim().isEmpty())
                    continue;
                if (!MESSAGE.matcher(line).matches())
                    throw new IOException("Not a Title`0`text or Title`1`text`url line: " + line);
                int i = line.indexOf('`');
                messages.add(new String[] {line.substring(0, i), line.substring(i + 1)});
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: iouserver.Server <port> [messages-file]");
            System.exit(2);
        }
        Server s = new Server(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        s.start();
        System.out.println("Listening on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        // Paths are taken with or without the trailing slash, and doubled slashes are merged.
        String path = ex.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/")
                .replaceAll("(.)/$", "$1").toLowerCase(Locale.ROOT);
        if (!PATHS.contains(path)) {
            code = 404;
            out = "Not found";
        } else {
            try {
                // The requests are JavaScript literals; parseString reads them leniently.
                JsonObject req = JsonParser.parseString(read(ex.getRequestBody())).getAsJsonObject();
                out = answer(path, req).toString();
            } catch (RuntimeException e) {
                code = 400;
                out = String.valueOf(e);
            }
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (code == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; )
            buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private synchronized JsonObject answer(String path, JsonObject req) {
        switch (path) {
            case "/api/signup":
                return signUp(req);
            case "/api/signin":
                return signIn(req);
            case "/api/message":
                return message();
        }
        Account a = tokens.get(str(req, "Token"));
        if (a == null)
            return status(1);
        switch (path) {
            case "/api/sync":
                return sync(a, req);
            case "/api/sharenew":
                return share(a, req);
            case "/api/contactemails":
                return contactEmails(a, req);
            default:
                return overdue(a, req);
        }
    }

    private JsonObject signUp(JsonObject req) {
        String email = key(str(req, "Email"));
        String pwd = str(req, "Pwd1");
        if (!EMAIL.matcher(email).matches())
            return status(9);
        if (accounts.containsKey(email))
            return status(8);
        if (pwd.length() < MIN_PASSWORD)
            return status(10);
        Account a = new Account();
        a.email = email;
        a.pwd = pwd;
        accounts.put(email, a);
        return token(a);
    }

    private JsonObject signIn(JsonObject req) {
        Account a = accounts.get(key(str(req, "Email")));
        if (a == null || !a.pwd.equals(str(req, "Pwd")))
            return status(1);
        return token(a);
    }

    private JsonObject token(Account a) {
        String t = newId();
        tokens.put(t, a);
        JsonObject res = status(0);
        res.addProperty("Token", t);
        return res;
    }

    private JsonObject sync(Account a, JsonObject req) {
        JsonArray out = new JsonArray();
        Set<String> seen = new HashSet<>();
        // A short record with a uid the account doesn't hold means the device holds another
        // account's data: it is told to load the account anew, before anything is taken from it.
        for (JsonElement e : req.getAsJsonArray("Debts")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.has("contactname") && !str(r, "uid").isEmpty() && !sees(a, debts.get(str(r, "uid"))))
                return status(404);
        }
        for (JsonElement e : req.getAsJsonArray("Debts")) {
            JsonObject r = e.getAsJsonObject();
            long id = num(r, "id").longValue();
            String uid = str(r, "uid");
            long modified = num(r, "modified").longValue();
            int sharetype = num(r, "sharetype").intValue();
            // A short record has only id, modified, uid and parentuid.
            boolean full = r.has("contactname");
            Debt d = debts.get(uid);
            if (d != null && d.owner == a) {
                if (full && modified >= d.modified()) {
                    copy(r, d.fields, DEBT_TEXT, DEBT_NUMS);
                    d.payments = payments(r);
                    if (sharetype != d.share)
                        out.add(view(d, a, id));
                } else if (d.modified() > modified) {
                    out.add(view(d, a, id));
                }
            } else if (sees(a, d)) {
                if (!d.live())
                    out.add(removal(d, a, id));
                else if (d.modified() != modified || sharetype != d.share + 2)
                    out.add(view(d, a, id));
            } else if (!full) {
                // A copy never synced and sent short can't be told apart.
                continue;
            } else if (sharetype >= 3) {
                // A copy that was shared with this account and is no more.
                d = new Debt();
                d.owner = a;
                d.uid = uid;
                copy(r, d.fields, DEBT_TEXT, DEBT_NUMS);
                out.add(removal(d, a, id));
                continue;
            } else {
                d = uid.isEmpty() ? reoccurrence(a, str(r, "parentuid")) : null;
                if (d == null) {
                    d = new Debt();
                    d.owner = a;
                    d.uid = uid.isEmpty() || debts.containsKey(uid) ? newId() : uid;
                    copy(r, d.fields, DEBT_TEXT, DEBT_NUMS);
                    d.payments = payments(r);
                    d.recipient = a.contactShares.get(key(str(r, "contactname")));
                    d.share = d.recipient == null ? 0 : 2;
                    debts.put(d.uid, d);
                }
                out.add(view(d, a, id));
            }
            seen.add(d.uid);
        }
        for (Debt d : debts.values())
            if (!seen.contains(d.uid) && d.live() && sees(a, d))
                out.add(view(d, a, 0));

        JsonObject res = status(0);
        res.add("Debts", out);
        JsonArray names = new JsonArray();
        for (String n : a.overdue.values())
            names.add(n);
        res.add("OverdueContacts", names);
        res.addProperty("FullnameSetting", a.fullname);
        return res;
    }

    private static boolean sees(Account a, Debt d) {
        return d != null && (d.owner == a || a.email.equals(d.recipient));
    }

    /** Another device's copy of the same reoccurring debt, which the new one joins. */
    private Debt reoccurrence(Account a, String parentUid) {
        if (!parentUid.isEmpty())
            for (Debt d : debts.values())
                if (d.owner == a && parentUid.equals(str(d.fields, "parentuid")))
                    return d;
        return null;
    }

    /** The debt as account a sees it, for the client's row id (0 to insert it). */
    private static JsonObject view(Debt d, Account a, long id) {
        JsonObject o = d.fields.deepCopy();
        JsonArray pays = d.payments.deepCopy();
        o.addProperty("id", id);
        o.addProperty("uid", d.uid);
        if (d.owner == a) {
            o.addProperty("sharetype", d.share);
        } else {
            // The recipient sees it from its own side: the sharer as contact, direction and
            // payment signs turned round.
            o.addProperty("sharetype", d.share + 2);
            o.addProperty("contactname", d.owner.fullname.isEmpty() ? d.owner.email : d.owner.fullname);
            o.addProperty("direction", 1 - o.get("direction").getAsInt());
            o.addProperty("directioninit", 1 - o.get("directioninit").getAsInt());
            for (JsonElement p : pays)
                p.getAsJsonObject().addProperty("amount", p.getAsJsonObject().get("amount").getAsBigDecimal().negate());
        }
        o.add("payments", pays);
        return o;
    }

    private static JsonObject removal(Debt d, Account a, long id) {
        JsonObject o = view(d, a, id);
        o.addProperty("sharetype", 5);
        o.add("payments", new JsonArray());
        return o;
    }

    private JsonObject share(Account a, JsonObject req) {
        boolean on = num(req, "Share").intValue() == 1;
        String to = key(str(req, "Email"));
        String contact = key(str(req, "ContactName"));
        String uid = str(req, "DebtId");
        if (on && (!EMAIL.matcher(to).matches() || to.equals(a.email)))
            return status(101);
        List<Debt> targets = new ArrayList<>();
        if (!uid.isEmpty()) {
            Debt d = debts.get(uid);
            if (d == null || d.owner != a)
                return status(101);
            targets.add(d);
        } else {
            // Without a debt, every debt of the contact, and those made later, are shared.
            for (Debt d : debts.values())
                if (d.owner == a && d.live() && key(str(d.fields, "contactname")).equals(contact))
                    targets.add(d);
            if (on)
                a.contactShares.put(contact, to);
        }
        takeName(a, req);
        for (Debt d : targets) {
            if (!on && d.share == 2)
                a.contactShares.remove(key(str(d.fields, "contactname")));
            d.share = on ? (uid.isEmpty() ? 2 : 1) : 0;
            d.recipient = on ? to : null;
            // One step newer, so that the owner's older record takes the server's side.
            d.fields.addProperty("modified", d.modified() + 1);
        }
        return status(0);
    }

    private JsonObject contactEmails(Account a, JsonObject req) {
        takeName(a, req);
        for (JsonElement e : req.getAsJsonArray("Contacts")) {
            JsonObject c = e.getAsJsonObject();
            String email = str(c, "email").trim();
            if (!email.isEmpty())
                a.contactEmails.put(key(str(c, "name")), email);
            else if (num(c, "force").intValue() == 1)
                a.contactEmails.remove(key(str(c, "name")));
        }
        return status(0);
    }

    private JsonObject overdue(Account a, JsonObject req) {
        String name = str(req, "ContactName").trim();
        String email = str(req, "Email").trim();
        takeName(a, req);
        if (num(req, "Enable").intValue() == 1) {
            a.overdue.put(key(name), name);
            if (!email.isEmpty())
                a.contactEmails.put(key(name), email);
        } else {
            a.overdue.remove(key(name));
        }
        return status(0);
    }

    private JsonObject message() {
        String[] m = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        JsonObject res = status(0);
        res.addProperty("MessageId", m == null ? 0 : 19 + messages.size());
        res.addProperty("MinDate", 0);
        res.addProperty("MaxDate", m == null ? 0 : Long.MAX_VALUE);
        res.addProperty("Title", m == null ? "" : m[0]);
        res.addProperty("Data", m == null ? "" : m[1]);
        return res;
    }

    private static void takeName(Account a, JsonObject req) {
        String name = str(req, "Username").trim();
        if (!name.isEmpty())
            a.fullname = name;
    }

    private static JsonArray payments(JsonObject r) {
        JsonArray out = new JsonArray();
        if (r.has("payments"))
            for (JsonElement e : r.getAsJsonArray("payments")) {
                JsonObject p = new JsonObject();
                copy(e.getAsJsonObject(), p, PAYMENT_TEXT, PAYMENT_NUMS);
                out.add(p);
            }
        return out;
    }

    /** Amounts come as quoted strings; every number is kept as a JSON number. */
    private static void copy(JsonObject from, JsonObject to, String[] text, String[] nums) {
        for (String k : text)
            to.addProperty(k, str(from, k));
        for (String k : nums)
            to.addProperty(k, num(from, k));
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static BigDecimal num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? BigDecimal.ZERO : e.getAsBigDecimal();
    }

    private static String key(String s) {
        return s.trim().toLowerCase(Locale.ROOT);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JsonObject status(int n) {
        JsonObject res = new JsonObject();
        res.addProperty("Status", n);
        return res;
    }
}
