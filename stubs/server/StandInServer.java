/*
 * Stand-in server (stubs/, not part of the app): stands in for every backend the app calls, so the
 * app keeps its URLs and reaches this process through stubs/hosts and the build's key store.
 * One JDK HttpsServer answers by Host header:
 *   api.boxoffice.example, api.eventvendor.example: the API (login, events, guest lists, scans,
 *       check-in sync, live counts, summary, orders, POS sales report);
 *   gateway.payments.example: the card gateway (/qsapi/3.8/ sale, refund, reversal;
 *       /rsapi/3.8/ reporting; /tsapi/3.8/ status), and (test)payments.provider.example: the
 *       gateway's record of approved transactions (analytics);
 *   api.stripe-provider.example: the card-present payment provider the Stripe SDK stand-in calls
 *       with the box office's connection token (payment intents, the account's Internet readers);
 *   any other host (the login answer's client_domain): the box office (/login/remote, order feed,
 *       transaction status, payment terminal calls, receipts, the POS and notification pages).
 * The providers play their part towards the box office: a confirmed intent and an approved
 * gateway sale that names its order (custom_data) complete that order.
 * State is loaded once from a JSON data file (stubs/server/data.json) and kept in memory; every
 * answer is computed from the request and that state.
 * Usage: java -cp <classes>:gson.jar StandInServer <data.json> <keystore.p12> <storepass> [port]
 */
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final Gson gson = new Gson();
    // event keys the server keeps to itself; the rest of an event goes out as the app reads it
    static final Set<String> PRIVATE = Set.of("instance_id", "day", "hour", "hours", "capacity", "venue_tz", "venue_address", "organization", "ticket_types");

    static class User { String instance, instance_id, username, password, features = "", logo = "", color = "#2c5ab8"; int permission_level = 1; boolean flex; }
    static class Session { User user; long expires; Session(User u, long e) { user = u; expires = e; } }
    static class Ticket {
        long id, event_id, order_id, scan_time, changed; int allowed = 1, used; boolean voided, is_pass;
        String instance_id, first_name = "", last_name = "", email = "", phone = "", section = "", row = "", number = "", ticket_name = "", scan_user = "";
    }
    static class Line { String id, item_type, name; int qty; double price; }
    static class Order {
        String id, instance_id, username = "", first_name = "", last_name = "", email = "", phone = "", payment_info = "cash", status = "complete";
        String transaction_id = "", card_name = "", last4 = "", entry_mode = "";
        long event_id, time_t; int day, hour;
        List<Line> items = new ArrayList<>(); List<Long> tickets = new ArrayList<>(); List<String> sent = new ArrayList<>();
        double tickets_amount, products_amount, total; int total_tickets, total_products;
    }
    static class Data {
        String client_domain; int token_hours = 12; double box_fee, tax_rate, gateway_limit = 500;
        List<User> users; List<JsonObject> events, products; List<Ticket> tickets; List<Order> orders; List<String> bluefin_devices;
        Map<String, Map<String, String>> terminal_readers = new LinkedHashMap<>(); // registration code -> reader
    }
    static class Req {
        final HttpExchange x; final String method, path; final Map<String, String> q; final byte[] body; String[] g;
        Req(HttpExchange x) throws Exception {
            this.x = x; method = x.getRequestMethod(); path = x.getRequestURI().getPath();
            q = decode(x.getRequestURI().getRawQuery()); body = x.getRequestBody().readAllBytes();
        }
        boolean is(String m, String regex) {
            Matcher mt = Pattern.compile(regex).matcher(path);
            if (!method.equals(m) || !mt.matches()) return false;
            g = new String[mt.groupCount() + 1];
            for (int i = 0; i < g.length; i++) g[i] = mt.group(i);
            return true;
        }
        String header(String n) { String v = x.getRequestHeaders().getFirst(n); return v == null ? "" : v; }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        Map<String, String> form() {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("Content-Type"));
            if (!b.find()) return decode(text());
            Map<String, String> f = new HashMap<>();
            for (String part : text().split("--" + Pattern.quote(b.group(1)))) {
                Matcher p = Pattern.compile("name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n$", Pattern.DOTALL).matcher(part);
                if (p.find()) f.put(p.group(1), p.group(2));
            }
            return f;
        }
    }

    final Data d;
    final long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    final Map<String, Session> tokens = new HashMap<>();
    final Map<String, User> vboSessions = new HashMap<>();
    final Map<String, Map<String, String>> gatewayTxns = new LinkedHashMap<>();
    final Map<String, String> terminalTokens = new HashMap<>(); // connection token -> instance_id
    final Map<String, Map<String, Object>> intents = new LinkedHashMap<>();
    final List<String> notifications = new ArrayList<>();
    long nextId = 700000;

    StandInServer(Data data) {
        d = data;
        for (JsonObject e : d.events) {
            long start = at(e.get("day").getAsInt(), e.get("hour").getAsInt());
            long end = start + e.get("hours").getAsLong() * 3600;
            e.addProperty("timeStart", start); e.addProperty("dateStart", start);
            e.addProperty("timeEnd", end); e.addProperty("dateEnd", end);
        }
        for (Ticket t : d.tickets) t.changed = t.scan_time = t.used > 0 ? now() - 3600 : 0;
        for (Order o : d.orders) { o.time_t = at(o.day, o.hour); price(o, event(o.event_id, o.instance_id)); }
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    long at(int day, int hour) { return midnight + day * 86400L + hour * 3600L; }
    static String money(double v) { return java.math.BigDecimal.valueOf(v).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(); }
    static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    static Map<String, String> decode(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    void send(Req r, int code, String type, byte[] b, String... headers) throws Exception {
        r.x.getResponseHeaders().set("Content-Type", type);
        for (int i = 0; i < headers.length; i += 2) r.x.getResponseHeaders().set(headers[i], headers[i + 1]);
        r.x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        r.x.getResponseBody().write(b);
    }
    void json(Req r, int code, Object o) throws Exception { send(r, code, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8)); }
    void html(Req r, String body) throws Exception {
        String page = "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"></head><body>" + body + "</body></html>";
        send(r, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    void handle(HttpExchange x) {
        try {
            Req r = new Req(x);
            String host = r.header("Host").replaceFirst(":\\d+$", "");
            synchronized (this) {
                boolean done = host.equals("gateway.payments.example") || host.endsWith("payments.provider.example") ? gateway(r)
                        : host.equals("api.stripe-provider.example") ? provider(r)
                        : host.equals("api.boxoffice.example") || host.equals("api.eventvendor.example") ? api(r) : vbo(r);
                if (!done) json(r, 404, map("error", "Not found: " + r.method + " " + r.path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    // region API host
    User auth(Req r) {
        String t = r.header("Authorization").startsWith("Bearer ") ? r.header("Authorization").substring(7) : r.q.get("access_token");
        Session s = t == null ? null : tokens.get(t);
        return s != null && s.expires > now() ? s.user : null;
    }
    JsonObject event(long id, String instanceId) {
        for (JsonObject e : d.events) if (e.get("id").getAsLong() == id && s(e, "instance_id").equals(instanceId)) return e;
        return null;
    }
    Ticket ticket(long id) {
        for (Ticket t : d.tickets) if (t.id == id) return t;
        return null;
    }
    boolean admits(Ticket t, JsonObject e) {
        return t.instance_id.equals(s(e, "instance_id")) && (t.event_id == e.get("id").getAsLong()
                || t.is_pass && t.event_id == 0 && e.has("flexPassesAllowed") && e.get("flexPassesAllowed").getAsBoolean());
    }
    Map<String, Object> wire(Ticket t) {
        return map("id", t.id, "event_id", t.event_id, "firstName", t.first_name, "lastName", t.last_name, "email", t.email, "phone", t.phone,
                "scanUser", t.scan_user, "isPass", t.is_pass, "timeStamp", t.scan_time, "remainingScans", t.allowed - t.used,
                "section", t.section, "row", t.row, "number", t.number, "scanned", t.used > 0);
    }
    Order order(String id, String instanceId) {
        for (Order o : d.orders) if (o.id.equals(id) && o.instance_id.equals(instanceId)) return o;
        return null;
    }
    String name(Order o) { return (o.first_name + " " + o.last_name).trim(); }

    boolean api(Req r) throws Exception {
        if (r.is("POST", "/v1/account/auth")) {
            Map<String, String> f = r.form();
            String inst = f.getOrDefault("instance", "");
            // a Flex login sends no client ID: its user is found by user name and password alone
            if (!inst.isEmpty() && d.users.stream().noneMatch(u -> u.instance.equalsIgnoreCase(inst))) {
                json(r, 200, map("result", "failure", "error_msg", "Unknown client ID \"" + inst + "\"."));
                return true;
            }
            User u = d.users.stream().filter(x -> (inst.isEmpty() ? x.flex : x.instance.equalsIgnoreCase(inst)) && x.username.equalsIgnoreCase(f.getOrDefault("username", ""))).findFirst().orElse(null);
            if (u == null || !u.password.equals(f.get("password"))) {
                json(r, 200, map("result", "failure", "error_msg", "Invalid username or password."));
                return true;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            long expires = now() + d.token_hours * 3600L;
            tokens.put(token, new Session(u, expires));
            json(r, 200, map("result", "success", "username", u.username, "access_token", token, "expires_t", expires, "instance", u.instance,
                    "instance_id", u.instance_id, "permission_level", u.permission_level, "client_domain", d.client_domain,
                    "features", u.features, "logo", u.logo, "color", u.color));
            return true;
        }
        User u = auth(r);
        if (u == null) {
            json(r, 401, map("error", "invalid_token", "error_msg", "The access token is missing, unknown or expired."));
            return true;
        }
        if (r.is("GET", "/v4/events")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject e : d.events) {
                if (!s(e, "instance_id").equals(u.instance_id)) continue;
                JsonObject w = e.deepCopy();
                PRIVATE.forEach(w::remove);
                out.add(w);
            }
            json(r, 200, out);
            return true;
        }
        if (r.is("GET", "/v1/passes/flex/guestlist")) {
            long ts = Long.parseLong(r.q.getOrDefault("timestamp", "0"));
            List<Object> passes = new ArrayList<>();
            for (Ticket t : d.tickets) if (t.is_pass && t.event_id == 0 && t.instance_id.equals(u.instance_id) && !t.voided && t.changed >= ts) passes.add(wire(t));
            json(r, 200, map("data", map("passes", passes, "tickets", List.of(), "timestamp", now())));
            return true;
        }
        if (r.is("GET", "/v1/orders")) {
            List<Object> out = new ArrayList<>();
            for (Order o : d.orders) {
                if (!o.instance_id.equals(u.instance_id) || !String.valueOf(o.event_id).equals(r.q.get("event_id"))) continue;
                out.add(map("id", o.id, "first_name", o.first_name, "last_name", o.last_name, "email", o.email, "phone", o.phone,
                        "payment_info", o.payment_info, "instrument_id", o.last4.isEmpty() ? "" : o.card_name + " ****" + o.last4,
                        "transaction_id", o.transaction_id, "status", o.status, "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(o.time_t * 1000)),
                        "time_t", o.time_t, "order_total", money(o.total)));
            }
            json(r, 200, out);
            return true;
        }
        if (r.is("GET", "/v1/events/event/(\\w+)/(\\d+)/user_pos_sales")) {
            JsonObject e = event(Long.parseLong(r.g[2]), u.instance_id);
            if (e == null || !r.g[1].equals(u.instance_id)) { json(r, 404, map("error", "Event not found")); return true; }
            long from = Long.parseLong(r.q.getOrDefault("start_date", "0")), to = Long.parseLong(r.q.getOrDefault("end_date", "" + Long.MAX_VALUE));
            double[] t = new double[4]; // card tickets, cash tickets, card products, cash products
            for (Order o : d.orders) {
                if (o.event_id != e.get("id").getAsLong() || !o.username.equalsIgnoreCase(r.q.getOrDefault("username", ""))
                        || !o.status.equals("complete") || o.time_t < from || o.time_t > to) continue;
                int cash = o.payment_info.equals("cash") || o.payment_info.equals("free") ? 1 : 0;
                t[cash] += o.total - o.products_amount * (1 + d.tax_rate);
                t[2 + cash] += o.products_amount * (1 + d.tax_rate);
            }
            Map<String, Object> totals = map("total_credit_card", money(t[0]), "total_cash", money(t[1]), "total_product_credit_card", money(t[2]), "total_product_cash", money(t[3]));
            if (!"pdf".equals(r.q.get("format"))) { json(r, 200, totals); return true; }
            List<String> lines = new ArrayList<>(List.of("POS sales: " + s(e, "eventName"), "User: " + r.q.get("username")));
            totals.forEach((k, v) -> lines.add(k + ": " + v));
            send(r, 200, "application/pdf", pdf(lines), "Content-Disposition", "attachment; filename=\"report.pdf\"");
            return true;
        }
        if (!r.is(r.method, "/v[14]/events/event/(\\d+)/(.*)")) return false;
        JsonObject e = event(Long.parseLong(r.g[1]), u.instance_id);
        if (e == null) { json(r, 404, map("error", "Event not found")); return true; }
        long eventId = e.get("id").getAsLong();
        String rest = r.g[2];
        if (r.method.equals("GET") && rest.equals("guestlist") && r.path.startsWith("/v4/")) {
            long ts = Long.parseLong(r.q.getOrDefault("timestamp", "0"));
            List<Object> tickets = new ArrayList<>();
            for (Ticket t : d.tickets) if (t.event_id == eventId && t.instance_id.equals(u.instance_id) && !t.voided && t.changed >= ts) tickets.add(wire(t));
            json(r, 200, map("data", map("tickets", tickets, "timestamp", now())));
        } else if (r.method.equals("GET") && rest.equals("guestlist")) {
            String q = r.q.getOrDefault("search", "").toLowerCase();
            List<Object> guests = new ArrayList<>();
            for (Ticket t : d.tickets) {
                if (!admits(t, e) || t.voided || !(t.id + " " + t.first_name + " " + t.last_name + " " + t.email).toLowerCase().contains(q)) continue;
                guests.add(map("id", t.id, "first_name", t.first_name, "last_name", t.last_name, "email", t.email, "phone", t.phone, "scanned", t.used > 0,
                        "scan_time_t", t.scan_time, "scan_user", t.scan_user, "ticket_type_readable", t.ticket_name, "is_pass", t.is_pass,
                        "section", t.section, "row", t.row, "number", t.number));
            }
            json(r, 200, guests);
        } else if (r.method.equals("GET") && rest.equals("liveguestcount")) {
            int total = 0, scanned = 0;
            for (Ticket t : d.tickets) if (t.event_id == eventId && t.instance_id.equals(u.instance_id) && !t.voided) { total++; if (t.used > 0) scanned++; }
            String date = new SimpleDateFormat("EEE MMM d, h:mm a", Locale.US).format(new Date(e.get("timeStart").getAsLong() * 1000));
            json(r, 200, map("total", total, "scanned", scanned, "date_venue", date + " - " + s(e, "venueName")));
        } else if (r.method.equals("POST") && rest.equals("summary")) {
            int issued = 0, scanned = 0; double net = 0;
            for (Ticket t : d.tickets) if (t.event_id == eventId && t.instance_id.equals(u.instance_id) && !t.voided) { issued++; if (t.used > 0) scanned++; }
            for (Order o : d.orders) if (o.event_id == eventId && o.instance_id.equals(u.instance_id) && o.status.equals("complete")) net += o.total;
            json(r, 200, map("event_name", s(e, "eventName"), "event_starts_t", e.get("timeStart").getAsLong(), "event_ends_t", e.get("timeEnd").getAsLong(),
                    "venue_tz", s(e, "venue_tz"), "tickets_issued", issued, "event_capacity", e.get("capacity").getAsInt(), "net_revenue", Math.round(net * 100) / 100.0,
                    "scanned_in", scanned, "attendance", issued == 0 ? 0 : scanned * 100 / issued));
        } else if (r.method.equals("POST") && rest.equals("checkin/sync")) {
            JsonObject req = JsonParser.parseString(r.text()).getAsJsonObject();
            String user = req.has("scanUser") ? req.get("scanUser").getAsString() : u.username;
            List<Object> out = new ArrayList<>();
            int ok = 0;
            for (JsonElement el : req.getAsJsonArray("tickets")) {
                JsonObject st = el.getAsJsonObject();
                String id = st.get("id").getAsString();
                Ticket t = id.matches("\\d+") ? ticket(Long.parseLong(id)) : null;
                int scans = st.get("scans").getAsInt(), status; String msg;
                if (t == null || !admits(t, e)) { status = 3; msg = "Ticket not found"; }
                else if (t.voided) { status = 2; msg = "Ticket voided"; }
                else if (t.used >= t.allowed) { status = 1; msg = "Already scanned"; }
                else {
                    t.used = Math.min(t.allowed, t.used + scans);
                    t.scan_time = st.get("timestamp").getAsLong(); t.scan_user = user; t.changed = now();
                    status = 0; msg = "Checked in"; ok++;
                }
                out.add(map("id", id, "success", status == 0, "status", status, "msg", msg, "scanUser", t == null ? "" : t.scan_user,
                        "remainingScans", t == null ? 0 : t.allowed - t.used, "timestamp", t == null ? 0 : t.scan_time));
            }
            json(r, 200, map("result", ok == out.size() ? "SUCCESS" : "PARTIAL SUCCESS", "data", map("scanSuccess", ok, "tickets", out)));
        } else if (r.method.equals("POST") && rest.matches("checkin(/confirm)?")) {
            json(r, 200, scan(e, r.form().getOrDefault("ticket_id", ""), rest.endsWith("confirm"), "checkout".equals(r.q.get("mode")), u));
        } else return false;
        return true;
    }

    Map<String, Object> scan(JsonObject e, String code, boolean confirm, boolean checkout, User u) {
        Ticket t = code.matches("\\d{1,18}") ? ticket(Long.parseLong(code)) : null;
        String mode = checkout ? "checkout" : confirm ? "checkin" : "validate";
        int result; String msg;
        if (t == null || !t.instance_id.equals(u.instance_id)) { result = 3; msg = "Ticket does not exist"; }
        else if (!admits(t, e)) { result = 4; msg = "Ticket is for another event"; }
        else if (t.voided) { result = 2; msg = "Ticket has been voided"; }
        else if (checkout) {
            if (t.used == 0) { result = 1; msg = "Ticket is not checked in"; }
            else { t.used--; t.changed = now(); result = 0; msg = "Checked out"; }
        } else if (t.used >= t.allowed) { result = 1; msg = "Already scanned" + (t.scan_user.isEmpty() ? "" : " by " + t.scan_user); }
        else if (!confirm) { result = 0; msg = "Valid ticket"; }
        else { t.used++; t.scan_time = t.changed = now(); t.scan_user = u.username; result = 0; msg = "Checked in"; }
        Map<String, Object> data = t == null ? map("_empty", true) : map("purchaserName", (t.first_name + " " + t.last_name).trim(), "orderId", t.order_id,
                "ticketName", t.ticket_name, "section", t.section, "row", t.row, "number", t.number, "scansRemaining", String.valueOf(t.allowed - t.used), "_empty", false);
        return map("result", result, "ticketId", t == null ? 0 : t.id, "mode", mode, "resultMsg", msg, "data", data);
    }
    // endregion

    // region Box office (VBO) host
    void price(Order o, JsonObject e) {
        o.tickets_amount = o.products_amount = 0; o.total_tickets = o.total_products = 0;
        for (Line l : o.items) {
            if (l.item_type.equals("ticket")) { o.tickets_amount += l.qty * l.price; o.total_tickets += l.qty; }
            else { o.products_amount += l.qty * l.price; o.total_products += l.qty; }
        }
        o.total = o.tickets_amount + o.total_tickets * d.box_fee + o.products_amount * (1 + d.tax_rate);
        o.total = Math.round(o.total * 100) / 100.0;
    }
    Line line(JsonObject e, String id, int qty, boolean products) {
        List<JsonObject> from = new ArrayList<>();
        if (products) from.addAll(d.products);
        else e.getAsJsonArray("ticket_types").forEach(el -> from.add(el.getAsJsonObject()));
        for (JsonObject i : from) if (s(i, "id").equals(id)) {
            Line l = new Line();
            l.id = id; l.name = s(i, "name"); l.qty = qty; l.price = i.get("price").getAsDouble(); l.item_type = products ? "product" : "ticket";
            return l;
        }
        return null;
    }
    Map<String, Object> feed(Order o, JsonObject e, boolean withResult) {
        List<Object> items = new ArrayList<>(), tickets = new ArrayList<>();
        for (Line l : o.items) items.add(item(l.id, l.item_type, l.qty, l.price, l.name));
        if (o.total_tickets > 0) items.add(item("box-fee-public", "fee", o.total_tickets, d.box_fee, "Box office fee"));
        if (o.total_products > 0) items.add(item("tax-fee-public", "tax", 1, o.products_amount * d.tax_rate, "Sales tax"));
        for (long id : o.tickets) {
            Ticket t = ticket(id);
            tickets.add(map("id", String.valueOf(t.id), "event_id", String.valueOf(t.event_id), "first_name", t.first_name, "last_name", t.last_name,
                    "seat_descr", t.section.isEmpty() ? "General Admission" : "Sec " + t.section + " Row " + t.row + " Seat " + t.number, "price", money(priceOf(e, t.ticket_name)),
                    "ticket_name", t.ticket_name, "section", t.section, "row", t.row, "number", t.number, "event_name", s(e, "eventName"),
                    "event_start_date", e.get("timeStart").getAsLong(), "comped", "0"));
        }
        String local = new SimpleDateFormat("EEE MMM d, yyyy h:mm a", Locale.US).format(new Date(o.time_t * 1000));
        Map<String, Object> orderData = map("first_name", o.first_name, "last_name", o.last_name, "payment_info", o.payment_info, "time_local", local);
        if (!o.last4.isEmpty()) orderData.put("addl_data_json", gson.toJson(map("transaction", map("brand", o.card_name, "last4", o.last4, "receipt", receipt(o.card_name, o.entry_mode, o.transaction_id)))));
        Map<String, Object> m = map("orderId", o.id, "event_name", s(e, "eventName"), "name_purchaser", name(o), "platform", s(e, "platform"), "venue_name", s(e, "venueName"),
                "orderDesc", o.total_tickets + " ticket(s), " + o.total_products + " product(s)", "currency", "USD", "email", o.email,
                "amount_tickets", money(o.tickets_amount), "amount_products", money(o.products_amount), "amount_to_charge", money(o.total),
                "amount_to_charge_formatted", money(o.total), "application_fee", "0.00", "processor_fee", "0.00", "total_tickets", o.total_tickets, "total_products", o.total_products,
                "eventData", map("organization", s(e, "organization"), "name", s(e, "eventName"), "venue_name", s(e, "venueName"), "start_t", s(e, "timeStart"),
                        "end_t", s(e, "timeEnd"), "start_time_local", new SimpleDateFormat("EEE MMM d, yyyy h:mm a", Locale.US).format(new Date(e.get("timeStart").getAsLong() * 1000)),
                        "venue_address", s(e, "venue_address")),
                "orderData", orderData, "order_items", items, "tickets", tickets);
        if (withResult) m.put("orderResult", map("txn_id", "pi_" + o.id, "payment_description", "Order " + o.id + " - " + s(e, "eventName")));
        return m;
    }
    /** A card reader's receipt fields for a chip or contactless read (the brand's application and AID, a cryptogram drawn from the payment); none for a swiped or keyed card. */
    static Map<String, Object> receipt(String brand, String entry, String transactionId) {
        if (!entry.endsWith("emv") && !entry.equals("contactless")) return map();
        boolean mc = brand.equalsIgnoreCase("mastercard"), amex = brand.equalsIgnoreCase("amex");
        return map("application_preferred_name", mc ? "Mastercard" : amex ? "American Express" : "Visa Credit", "dedicated_file_name", mc ? "A0000000041010" : amex ? "A000000025010801" : "A0000000031010",
                "application_cryptogram", sha256(transactionId).substring(0, 16).toUpperCase());
    }
    Map<String, Object> item(String id, String type, int qty, double price, String name) {
        return map("id", id, "item_type", type, "private", false, "qty", qty, "price", price, "name", name, "total_price_formatted", money(qty * price));
    }
    double priceOf(JsonObject e, String ticketName) {
        for (JsonElement el : e.getAsJsonArray("ticket_types")) if (s(el.getAsJsonObject(), "name").equals(ticketName)) return el.getAsJsonObject().get("price").getAsDouble();
        return 0;
    }

    boolean vbo(Req r) throws Exception {
        if (r.is("POST", "/login/remote")) {
            Session s = tokens.get(r.form().getOrDefault("access_token", ""));
            if (s == null || s.expires <= now()) { json(r, 200, map("valid", false, "ezpzsessid", "")); return true; }
            String sid = UUID.randomUUID().toString().replace("-", "");
            vboSessions.put(sid, s.user);
            json(r, 200, map("valid", true, "ezpzsessid", sid));
            return true;
        }
        Matcher c = Pattern.compile("ezpzsess=([^;\\s]+)").matcher(r.header("Cookie"));
        User u = c.find() ? vboSessions.get(c.group(1)) : null;
        if (u == null) { json(r, 401, map("error", "Not logged in to the box office")); return true; }
        if (r.is("GET", "/admin")) { html(r, "<h2>Box office</h2><p>Signed in as " + u.username + "</p>"); return true; }
        if (r.is(r.method, "/admin/orders/([\\w-]+)/(.*)")) {
            Order o = order(r.g[1], u.instance_id);
            if (o == null) { json(r, 404, map("error", "Order not found")); return true; }
            JsonObject e = event(o.event_id, u.instance_id);
            switch (r.method + " " + r.g[2]) {
                case "GET feed" -> json(r, 200, feed(o, e, false));
                case "POST update-transaction" -> {
                    String st = r.q.getOrDefault("status", "");
                    if (st.equals("complete")) {
                        o.status = "complete"; o.transaction_id = r.q.getOrDefault("transaction_id", "");
                        o.card_name = r.q.getOrDefault("card_name", ""); o.last4 = r.q.getOrDefault("last4", "");
                    } else if (st.equals("canceled")) {
                        o.status = "canceled";
                        for (long id : o.tickets) { Ticket t = ticket(id); t.voided = true; t.changed = now(); }
                    } else { json(r, 400, map("result", "error", "error_msg", "Unknown status \"" + st + "\"")); return true; }
                    json(r, 200, map("result", "success", "orderId", o.id, "status", o.status));
                }
                case "GET edit" -> {
                    if (r.q.containsKey("email")) o.email = r.q.get("email");
                    if (r.q.containsKey("phone")) o.phone = r.q.get("phone");
                    html(r, "<p>Order " + o.id + " updated</p>");
                }
                case "GET receipt", "GET receipt/txt" -> {
                    boolean sms = r.g[2].endsWith("txt");
                    String to = sms ? o.phone : o.email;
                    if (to.isEmpty()) { json(r, 400, map("error", "No " + (sms ? "phone" : "email") + " on order")); return true; }
                    String text = "Receipt for order " + o.id + " (" + s(e, "eventName") + "): " + money(o.total) + " USD, " + o.payment_info;
                    o.sent.add(to + ": " + text);
                    send(r, 200, "text/plain", ("Sent to " + to + "\n" + text).getBytes(StandardCharsets.UTF_8));
                }
                default -> { return false; }
            }
            return true;
        }
        if (r.is("POST", "/api/payment/bluefin/verify-device")) { send(r, 200, "text/plain", String.valueOf(d.bluefin_devices.contains(r.q.get("serial_number"))).getBytes()); return true; }
        if (r.path.startsWith("/api/payment/terminal/")) {
            JsonObject e = event(Long.parseLong(r.q.getOrDefault("event_id", "0")), u.instance_id);
            if (e == null) { json(r, 404, map("error", "Event not found")); return true; }
            if (r.is("POST", "/api/payment/terminal/location")) json(r, 200, List.of(map("id", "tml_" + u.instance_id + "_" + s(e, "venueId"))));
            else if (r.is("POST", "/api/payment/terminal/token")) {
                String secret = "pst_test_" + UUID.randomUUID().toString().replace("-", "");
                terminalTokens.put(secret, u.instance_id);
                json(r, 200, map("secret", secret));
            } else if (r.is("POST", "/api/payment/terminal/register-device")) {
                String code = r.q.getOrDefault("code", "");
                if (!code.matches("[a-z]+-[a-z]+-[a-z]+")) { json(r, 400, map("error", "Invalid registration code")); return true; }
                if (d.terminal_readers.containsKey(code)) { json(r, 400, map("error", "Reader already registered")); return true; }
                // the code names the reader it is shown on; its serial number follows from it
                String serial = "WSC5" + String.format("%011d", Math.abs((long) code.hashCode()) % 100000000000L);
                d.terminal_readers.put(code, Map.of("instance_id", u.instance_id, "serial_number", serial,
                        "label", r.q.getOrDefault("label", ""), "location", "tml_" + u.instance_id + "_" + s(e, "venueId")));
                json(r, 200, map("id", "tmr_" + d.terminal_readers.size(), "label", r.q.getOrDefault("label", ""), "location", "tml_" + u.instance_id + "_" + s(e, "venueId")));
            } else return false;
            return true;
        }
        if (r.is(r.method, "/admin/events/(\\d+)/(order|product)-pos(/calculate|/submit)?")) {
            JsonObject e = event(Long.parseLong(r.g[1]), u.instance_id);
            if (e == null) { json(r, 404, map("error", "Event not found")); return true; }
            boolean products = r.g[2].equals("product");
            if (r.g[3] == null) { posPage(r, e, products); return true; }
            JsonObject req = JsonParser.parseString(r.text()).getAsJsonObject();
            Order o = new Order();
            o.id = ""; o.instance_id = u.instance_id; o.event_id = e.get("id").getAsLong(); o.username = u.username; o.time_t = now();
            o.first_name = s(req, "first_name"); o.last_name = s(req, "last_name"); o.email = s(req, "email");
            for (JsonElement el : req.getAsJsonArray("items")) {
                Line l = line(e, s(el.getAsJsonObject(), "id"), el.getAsJsonObject().get("qty").getAsInt(), products);
                if (l != null && l.qty > 0) o.items.add(l);
            }
            price(o, e);
            o.payment_info = o.total == 0 ? "free" : s(req, "payment_info");
            boolean card = !o.payment_info.equals("cash") && !o.payment_info.equals("free");
            if (r.g[3].equals("/submit")) {
                if (o.items.isEmpty()) { json(r, 400, map("error", "The cart is empty")); return true; }
                o.id = String.valueOf(++nextId); o.status = card ? "pending" : "complete";
                for (Line l : o.items) for (int i = 0; l.item_type.equals("ticket") && i < l.qty; i++) {
                    Ticket t = new Ticket();
                    t.id = Long.parseLong(o.event_id + "" + (++nextId)); t.event_id = o.event_id; t.order_id = Long.parseLong(o.id); t.instance_id = u.instance_id;
                    t.first_name = o.first_name; t.last_name = o.last_name; t.email = o.email; t.ticket_name = l.name; t.changed = now();
                    d.tickets.add(t); o.tickets.add(t.id);
                }
                d.orders.add(o);
                // the box office creates the order's payment intent with the provider
                if (card && s(e, "platform").equals("Stripe"))
                    intents.put("pi_" + o.id, map("id", "pi_" + o.id, "amount", Math.round(o.total * 100), "currency", "usd",
                            "status", "requires_payment_method", "instance_id", o.instance_id, "order", o.id));
            }
            json(r, 200, feed(o, e, card && r.g[3].equals("/submit")));
            return true;
        }
        if (r.is(r.method, "/admin/events/notifications/(\\d+)/embed")) {
            JsonObject e = event(Long.parseLong(r.g[1]), u.instance_id);
            if (e == null) { json(r, 404, map("error", "Event not found")); return true; }
            if (r.method.equals("POST")) {
                Map<String, String> f = r.form();
                Set<String> to = new TreeSet<>();
                for (Ticket t : d.tickets) if (t.event_id == e.get("id").getAsLong() && !t.voided && !t.email.isEmpty()) to.add(t.email);
                notifications.add(s(e, "eventName") + " -> " + to + ": " + f.get("subject") + " / " + f.get("message"));
                html(r, "<p>Notification sent to " + to.size() + " guest(s): " + String.join(", ", to) + "</p>");
            } else html(r, "<h3>Notify guests of " + s(e, "eventName") + "</h3><form method=post><input name=subject placeholder=Subject><br>"
                    + "<textarea name=message placeholder=Message></textarea><br><button>Send</button></form>");
            return true;
        }
        return false;
    }

    void posPage(Req r, JsonObject e, boolean products) throws Exception {
        List<Object> items = new ArrayList<>();
        if (products) d.products.forEach(p -> items.add(map("id", s(p, "id"), "name", s(p, "name"), "price", s(p, "price"))));
        else e.getAsJsonArray("ticket_types").forEach(t -> items.add(map("id", s(t.getAsJsonObject(), "id"), "name", s(t.getAsJsonObject(), "name"), "price", s(t.getAsJsonObject(), "price"))));
        html(r, "<h3>" + s(e, "eventName") + "</h3><div id=items></div><p id=total>Total: 0.00</p>"
                + "<input id=fn placeholder='First name'> <input id=ln placeholder='Last name'> <input id=em placeholder=Email>\n<script>\n"
                + "var items = " + gson.toJson(items) + ", qty = {}, pay = 'cash', app = window.HomeTownTixApp;\n"
                + "function post(u, cb) { var x = new XMLHttpRequest(); x.open('POST', location.pathname + u); x.onload = function () { cb(x.responseText); };\n"
                + "  x.send(JSON.stringify({items: Object.keys(qty).map(function (k) { return {id: k, qty: qty[k]}; }),\n"
                + "    payment_info: pay, first_name: fn.value, last_name: ln.value, email: em.value})); }\n"
                + "function calc() { post('/calculate', function (t) { total.textContent = 'Total: ' + JSON.parse(t).amount_to_charge_formatted; if (app) app.handleCalculateOrder(t); }); }\n"
                + "function add(id, n) { qty[id] = Math.max(0, (qty[id] || 0) + n); document.getElementById('q' + id).textContent = qty[id]; calc(); }\n"
                + "function setPaymentInfo(p) { pay = p; }\n"
                + "function resetQty() { qty = {}; items.forEach(function (i) { document.getElementById('q' + i.id).textContent = 0; }); calc(); }\n"
                + "function executeOrder() { post('/submit', function (t) { var o = JSON.parse(t);\n"
                + "  if (app && o.orderResult) app.handleFormSubmitted(t); else if (app && o.orderId) app.handleCompleteOrder(t); }); }\n"
                + "items.forEach(function (i) { document.getElementById('items').innerHTML += '<p>' + i.name + ' $' + i.price\n"
                + "  + ' <button onclick=\"add(\\'' + i.id + '\\', -1)\">-</button> <span id=q' + i.id + '>0</span> <button onclick=\"add(\\'' + i.id + '\\', 1)\">+</button></p>'; });\n"
                + "</script>");
    }
    // endregion

    // region Payment gateway host
    boolean gateway(Req r) throws Exception {
        if (r.is("GET", "/tsapi/3.8/")) { json(r, 200, map("status", "OK")); return true; }
        if (r.is("POST", "/merchant/terminal/analytics/recordPayconexTransaction")) {
            JsonObject rec = JsonParser.parseString(r.text()).getAsJsonObject();
            Map<String, String> t = gatewayTxns.get(s(rec, "transactionId"));
            json(r, 200, map("code", t != null && t.get("transaction_approved").equals("true") ? "OK" : "NOT_FOUND"));
            return true;
        }
        if (!r.method.equals("POST")) return false;
        Map<String, String> f = r.form();
        if (r.is("POST", "/rsapi/3.8/")) {
            List<Object> out = new ArrayList<>();
            String from = f.getOrDefault("start_date", ""), to = f.getOrDefault("end_date", "");
            for (Map<String, String> t : gatewayTxns.values()) {
                String day = t.get("transaction_timestamp").substring(0, 10);
                if (t.get("account_id").equals(f.get("account_id")) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0)
                    out.add(map("transaction_id", t.get("transaction_id"), "transaction_amount", t.get("transaction_amount"), "name", (t.get("first_name") + " " + t.get("last_name")).trim(),
                            "card_brand", t.get("card_brand"), "card_expiration", t.get("card_expiration"), "authorization_date", t.get("transaction_timestamp"),
                            "authorization_msg", t.get("authorization_message"), "transaction_type", t.get("transaction_type")));
            }
            json(r, 200, map("transactions", out));
            return true;
        }
        if (!r.is("POST", "/qsapi/3.8/")) return false;
        String type = f.getOrDefault("transaction_type", "");
        if (f.getOrDefault("account_id", "").isEmpty()) { json(r, 200, map("error", "true", "error_message", "Missing field: account_id")); return true; }
        Map<String, String> t = new LinkedHashMap<>(), orig = null;
        if (type.equals("REFUND") || type.equals("REVERSAL")) {
            orig = gatewayTxns.get(f.getOrDefault("token_id", ""));
            if (orig == null) { json(r, 200, map("error", "true", "error_message", "Transaction not found")); return true; }
            if (orig.containsKey("reversed_by")) { json(r, 200, map("error", "true", "error_message", "Transaction already reversed")); return true; }
            for (String k : List.of("card_brand", "last4", "first_name", "last_name", "card_expiration", "entry_mode", "currency")) t.put(k, orig.get(k));
            t.put("transaction_amount", type.equals("REFUND") ? f.get("transaction_amount") : orig.get("transaction_amount"));
        } else if (type.equals("SALE") || type.equals("AUTHORIZATION")) {
            String tracks = f.getOrDefault("card_tracks", ""), number = f.getOrDefault("card_number", "");
            if (number.isEmpty()) number = readerCard(tracks);
            Matcher entry = Pattern.compile("Entry=\"([^\"]*)\"").matcher(tracks);
            String mode = entry.find() ? entry.group(1) : "MANUAL";
            t.put("entry_mode", mode.contains("SWIPE") ? "swiped" : mode.equals("EMV") ? "emv" : mode.equals("MANUAL") ? "keyed" : "contactless");
            t.put("card_brand", number.startsWith("5") ? "MASTERCARD" : number.startsWith("3") ? "AMEX" : "VISA");
            t.put("last4", number.length() >= 4 ? number.substring(number.length() - 4) : "0000");
            t.put("first_name", f.getOrDefault("first_name", "")); t.put("last_name", f.getOrDefault("last_name", ""));
            t.put("card_expiration", f.getOrDefault("card_expiration", "")); t.put("currency", "USD");
            t.put("transaction_amount", f.getOrDefault("transaction_amount", ""));
        } else { json(r, 200, map("error", "true", "error_message", "Unknown transaction_type \"" + type + "\"")); return true; }
        double amount;
        try {
            amount = Double.parseDouble(t.get("transaction_amount"));
        } catch (Exception ex) {
            json(r, 200, map("error", "true", "error_message", "Missing field: transaction_amount"));
            return true;
        }
        boolean approved = amount > 0 && (orig != null || amount <= d.gateway_limit);
        String id = String.valueOf(100000000000L + gatewayTxns.size() + 1);
        t.put("transaction_id", id); t.put("transaction_type", type); t.put("account_id", f.get("account_id"));
        t.put("transaction_approved", String.valueOf(approved)); t.put("authorization_code", approved ? String.format("%06d", Math.abs(id.hashCode()) % 1000000) : "");
        t.put("authorization_message", approved ? "APPROVED" : "DECLINED");
        t.put("transaction_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        t.put("error", String.valueOf(!approved)); t.put("error_message", approved ? "" : "DECLINED");
        if (approved && orig != null) orig.put("reversed_by", id);
        if (approved && orig == null) complete(f.getOrDefault("custom_data", ""), id, t.get("card_brand"), t.get("last4"), t.get("entry_mode"));
        gatewayTxns.put(id, t);
        Map<String, String> answer = new LinkedHashMap<>(t);
        answer.remove("account_id");
        json(r, 200, answer);
        return true;
    }
    /** The card number in a reader's card data, decrypted with the key drawn from its KSN as the reader encrypts it. */
    static String readerCard(String tracks) {
        Matcher ksn = Pattern.compile("CDataKSN=\"(\\w+)\"").matcher(tracks), data = Pattern.compile("(ETLV|ETrk2|ECData)=\"([0-9A-Fa-f]+)\"").matcher(tracks);
        if (!ksn.find() || !data.find()) return "";
        String key = sha256(ksn.group(1)), hex = data.group(2);
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < hex.length() / 2; i++)
            plain.append((char) (Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16) ^ Integer.parseInt(key.substring(i * 2 % key.length(), i * 2 % key.length() + 2), 16)));
        return plain.toString().split("=")[0].replaceAll("\\D", "");
    }
    static String sha256(String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.US_ASCII))) hex.append(String.format("%02x", b & 0xFF));
            return hex.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    /** A gateway sale's custom_data (Base64 JSON naming order_id and client_id) completes that pending order. */
    void complete(String customData, String transactionId, String cardName, String last4, String entryMode) {
        try {
            JsonObject m = JsonParser.parseString(new String(Base64.getDecoder().decode(customData), StandardCharsets.UTF_8)).getAsJsonObject();
            User u = d.users.stream().filter(x -> x.instance_id.equals(s(m, "client_id"))).findFirst().orElse(null);
            Order o = u == null ? null : order(s(m, "order_id"), u.instance_id);
            if (o != null && o.status.equals("pending")) { o.status = "complete"; o.transaction_id = transactionId; o.card_name = cardName; o.last4 = last4; o.entry_mode = entryMode; }
        } catch (RuntimeException ignored) { } // no order named: a sale of its own
    }
    // endregion

    // region Card-present payment provider host (payment intents, Internet readers)
    boolean provider(Req r) throws Exception {
        String account = terminalTokens.get(r.header("Authorization").replaceFirst("^Bearer ", ""));
        if (account == null) { json(r, 401, map("error", map("code", "invalid_connection_token", "message", "Invalid connection token"))); return true; }
        // Stripe treats location as an optional filter on this list. Here a request without a
        // location, or with one that matches no stored reader, gets an empty list. Each entry also
        // lacks fields a Stripe reader has, such as id and status. The reply carries only data,
        // without Stripe's object and has_more keys.
        if (r.is("GET", "/v1/terminal/readers")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, String> reader : d.terminal_readers.values())
                if (reader.get("instance_id").equals(account) && reader.get("location").equals(r.q.get("location")))
                    out.add(map("device_type", "bbpos_wisepos_e", "serial_number", reader.get("serial_number"), "label", reader.get("label"), "location", reader.get("location")));
            json(r, 200, map("data", out));
            return true;
        }
        Map<String, String> f = r.form();
        if (r.is("POST", "/v1/payment_intents")) {
            long amount = Long.parseLong(f.getOrDefault("amount", "0"));
            // Stripe rejects a missing amount as a missing required parameter and sets the minimum
            // per currency. Here a missing amount counts as 0 and fails this check, and the 50
            // floor applies to every currency.
            if (amount < 50) { json(r, 400, map("error", map("code", "amount_too_small", "message", "Amount must be at least 50 cents."))); return true; }
            if (Long.parseLong(f.getOrDefault("application_fee_amount", "0")) > amount) { json(r, 400, map("error", map("code", "parameter_invalid_integer", "message", "The application fee cannot exceed the amount."))); return true; }
            String id = "pi_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            // Stripe requires currency and returns an error without it; here a missing currency
            // becomes usd. The stored map also lacks fields of Stripe's PaymentIntent object, such
            // as client_secret. It holds an instance_id key that Stripe's object does not have,
            // and that key goes out in every reply that carries the intent.
            intents.put(id, map("id", id, "amount", amount, "currency", f.getOrDefault("currency", "usd"), "status", "requires_payment_method", "instance_id", account));
            json(r, 200, intents.get(id));
            return true;
        }
        if (!r.is(r.method, "/v1/payment_intents/(\\w+)(/confirm|/cancel)?")) return false;
        Map<String, Object> pi = intents.get(r.g[1]);
        if (pi == null || !pi.get("instance_id").equals(account)) { json(r, 404, map("error", map("code", "resource_missing", "message", "No such payment_intent: '" + r.g[1] + "'"))); return true; }
        String status = (String) pi.get("status");
        if ("/cancel".equals(r.g[2])) {
            if (status.equals("succeeded") || status.equals("canceled")) {
                json(r, 400, map("error", map("code", "payment_intent_unexpected_state", "message", "You cannot cancel this PaymentIntent because it has a status of " + status + ".", "payment_intent", pi)));
                return true;
            }
            pi.put("status", "canceled");
        } else if ("/confirm".equals(r.g[2])) {
            if (!status.startsWith("requires_")) { json(r, 400, map("error", map("code", "payment_intent_unexpected_state", "message", "The PaymentIntent has a status of " + status + ".", "payment_intent", pi))); return true; }
            // Stripe's test mode declines by the amount's last two digits
            String decline = Map.of(1L, "call_issuer", 5L, "generic_decline", 55L, "incorrect_pin", 65L, "withdrawal_count_limit_exceeded", 75L, "pin_try_exceeded").get((Long) pi.get("amount") % 100);
            if (decline != null) {
                json(r, 402, map("error", map("code", "card_declined", "decline_code", decline, "message", "Your card was declined.", "payment_intent", pi)));
                return true;
            }
            // With a manual capture method, Stripe leaves a confirmed intent in requires_capture.
            // Here capture_method is never read, so every confirm that is not declined goes
            // straight to succeeded.
            pi.put("status", "succeeded");
            // Stripe's confirm takes no brand, last4 or read_method parameters and keeps card
            // details under the charge's payment_method_details. Here they come from the form and
            // sit in a card_present key on the intent itself.
            pi.put("card_present", map("brand", f.get("brand"), "last4", f.get("last4"), "receipt", receipt(f.get("brand"), f.getOrDefault("read_method", ""), r.g[1])));
            Order o = pi.containsKey("order") ? order((String) pi.get("order"), account) : null;
            if (o != null) { o.status = "complete"; o.transaction_id = r.g[1]; o.card_name = f.get("brand"); o.last4 = f.get("last4"); o.entry_mode = f.getOrDefault("read_method", ""); }
        }
        json(r, 200, pi);
        return true;
    }
    // endregion

    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 750 Td");
        for (String l : lines) text.append(" (").append(l.replaceAll("[()\\\\]", "")).append(") Tj T*");
        text.append(" ET");
        String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>", "<</Length " + text.length() + ">>stream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
        for (int i = 0; i < obj.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n").append(xref)
                .append("trailer\n<</Size ").append(obj.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void main(String[] a) throws Exception {
        StandInServer s = new StandInServer(gson.fromJson(new FileReader(a[0], StandardCharsets.UTF_8), Data.class));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(a[1]), a[2].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, a[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), a.length > 3 ? Integer.parseInt(a[3]) : 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", s::handle);
        server.start();
        System.out.println("Stand-in server listening on port " + server.getAddress().getPort() + " with " + a[0]);
    }
}
