/*
 * Loads every .json file in the given directory, in sorted name order, into one tree; a later
 * file's top-level key replaces an earlier file's. It then rewrites each "@n" string to epoch
 * milliseconds for 09:00 local time n days from today. That happens before profiles copy missing
 * non-"$" fields from the profile whose "$alias" matches their "$like", before products get
 * default images, units, pack info and empty quantity breaks, and before seed orders and approvals
 * are completed. After loading, all reads and edits work on this one mutable tree. each() prices a
 * base unit from quantity breaks, running promotions and the branch's "$priceFactor". avail()
 * turns "$stock" into codes 1, 2 or 4, and fillOrder() recomputes line amounts, subtotal lines,
 * tax, freight (zero at or above "$freeOver"), total and balance. clean() drops "$" keys from the
 * data it returns.
 */
package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.LongNode;
import org.codehaus.jackson.node.ObjectNode;

import stub.BackendServer.HttpError;

/**
 * The backend stand-in's data: every stubs/data/*.json file merged into one tree, plus the rules
 * the stub prices, stocks and totals by. Keys that start with "$" are the stub's own bookkeeping
 * and never leave it. A string "@n" in the seed data is a date n days from today (09:00), so the
 * orders, invoices and AR ages stay current.
 */
final class Store {
    static final ObjectMapper M = new ObjectMapper();
    static final long DAY = 86_400_000L;
    final ObjectNode db = M.createObjectNode();
    final long today = LocalDate.now().atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    final Map<String, byte[]> images = new HashMap<>();

    Store(Path dir) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> p.toString().endsWith(".json")).sorted().toList();
        }
        for (Path f : files) db.putAll((ObjectNode) M.readTree(f.toFile()));
        dates(db);
        for (ObjectNode p : list("profiles")) {
            ObjectNode base = find("profiles", "$alias", s(p, "$like"));
            if (base == null) continue;
            for (Iterator<Map.Entry<String, JsonNode>> it = base.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!p.has(e.getKey()) && !e.getKey().startsWith("$")) p.put(e.getKey(), copy(e.getValue()));
            }
        }
        for (ObjectNode p : list("products")) {
            String id = s(p, "productId");
            if (!p.has("imageURL")) p.put("imageURL", "{root}/img/" + id + ".png");
            if (!p.has("thumbnailURL")) p.put("thumbnailURL", "{root}/img/" + id + ".png?size=thumb");
            if (!p.has("uomTable")) p.put("uomTable", M.readTree("{\"defaults\":[1,1,1,1,1],\"uoms\":[{\"uom\":\"EA\",\"quantity\":1}]}"));
            if (!p.has("packInfo")) p.put("packInfo", obj("sellPackQty", 1, "sellPackUOM", lowestUom(p)));
            if (!p.has("qtyBreaks")) p.putArray("qtyBreaks");
        }
        for (ObjectNode o : list("orders")) fillOrder(o);
        for (ObjectNode a : list("approvals")) fillItems(a, customer(s(a, "$cn")));
    }

    // ---- JSON helpers ----

    static ObjectNode obj(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) set(n, (String) kv[i], kv[i + 1]);
        return n;
    }

    static void set(ObjectNode n, String k, Object v) {
        if (v == null) n.putNull(k);
        else n.put(k, v instanceof JsonNode ? (JsonNode) v : M.valueToTree(v));
    }

    static ArrayNode arr(Iterable<? extends JsonNode> items) {
        ArrayNode a = M.createArrayNode();
        for (JsonNode n : items) a.add(n);
        return a;
    }

    static String s(JsonNode n, String f) {
        JsonNode v = n == null ? null : n.get(f);
        return v == null || v.isNull() ? null : v.asText();
    }

    static double d(JsonNode n, String f, double dflt) {
        JsonNode v = n == null ? null : n.get(f);
        return v == null || v.isNull() || v.asText().isEmpty() ? dflt : v.asDouble();
    }

    static boolean b(JsonNode n, String f) {
        return n != null && n.path(f).asBoolean();
    }

    static boolean nn(JsonNode n, String f) {
        return n != null && n.get(f) != null && !n.get(f).isNull();
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static JsonNode copy(JsonNode n) {
        try {
            return M.readTree(M.writeValueAsString(n));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy without the stub's own "$" keys, as it goes on the wire. */
    static JsonNode clean(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = M.createObjectNode();
            for (Iterator<Map.Entry<String, JsonNode>> it = n.getFields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                if (!e.getKey().startsWith("$")) o.put(e.getKey(), clean(e.getValue()));
            }
            return o;
        }
        if (n.isArray()) {
            ArrayNode a = M.createArrayNode();
            for (JsonNode x : n) a.add(clean(x));
            return a;
        }
        return n;
    }

    List<ObjectNode> list(String coll) {
        List<ObjectNode> l = new ArrayList<>();
        for (JsonNode n : db.path(coll)) l.add((ObjectNode) n);
        return l;
    }

    ArrayNode coll(String name) {
        return (ArrayNode) db.get(name);
    }

    ObjectNode find(String coll, String key, String value) {
        if (value == null) return null;
        for (ObjectNode n : list(coll)) if (value.equalsIgnoreCase(s(n, key))) return n;
        return null;
    }

    static boolean contains(JsonNode array, String value) {
        for (JsonNode n : array) if (n.asText().equals(value)) return true;
        return false;
    }

    /** The next free number after the largest one in the ids of a collection, e.g. S100106. */
    int next(String coll, String path, int floor) {
        int max = floor;
        for (ObjectNode n : list(coll)) {
            String id = n.has(path) ? s(n, path) : s(n.path("order"), path);
            String digits = id == null ? "" : id.replaceAll("\\D", "");
            if (!digits.isEmpty() && digits.length() < 10) max = Math.max(max, Integer.parseInt(digits));
        }
        return max + 1;
    }

    // ---- dates ----

    private void dates(JsonNode n) {
        if (n.isObject()) {
            ObjectNode o = (ObjectNode) n;
            List<String> keys = new ArrayList<>();
            o.getFieldNames().forEachRemaining(keys::add);
            for (String k : keys) {
                Long t = rel(o.get(k));
                if (t != null) o.put(k, t);
                else dates(o.get(k));
            }
        } else if (n.isArray()) {
            for (int i = 0; i < n.size(); i++) {
                Long t = rel(n.get(i));
                if (t != null) ((ArrayNode) n).set(i, LongNode.valueOf(t));
                else dates(n.get(i));
            }
        }
    }

    private Long rel(JsonNode n) {
        return n.isTextual() && n.asText().matches("@-?\\d+") ? today + Long.parseLong(n.asText().substring(1)) * DAY : null;
    }

    /** Dates in queries and bodies: epoch milliseconds, MM/dd/yyyy, yyyy-MM-dd or MM/dd/yy. */
    static Long parseDate(String s) {
        if (empty(s)) return null;
        if (s.matches("-?\\d{9,}")) return Long.parseLong(s);
        for (String f : new String[] {"MM/dd/yyyy", "yyyy-MM-dd", "MM/dd/yy", "yyyy-MM-dd'T'HH:mm:ss"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s).getTime();
            } catch (ParseException e) {
                // next format
            }
        }
        throw new HttpError(400, "Unreadable date: " + s);
    }

    static Long date(JsonNode n, String f) {
        JsonNode v = n == null ? null : n.get(f);
        if (v == null || v.isNull()) return null;
        return v.isNumber() ? v.asLong() : parseDate(v.asText());
    }

    static String fmt(long t) {
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(t));
    }

    static double round(double v, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(v * f) / f;
    }

    // ---- customers and products ----

    ObjectNode customer(String id) {
        return find("customers", "customerId", id);
    }

    ObjectNode product(String id) {
        return find("products", "productId", id);
    }

    ObjectNode branch(String id) {
        return find("branches", "id", id);
    }

    static List<ObjectNode> uoms(ObjectNode p) {
        List<ObjectNode> l = new ArrayList<>();
        for (JsonNode u : p.path("uomTable").path("uoms")) l.add((ObjectNode) u);
        return l;
    }

    static String lowestUom(ObjectNode p) {
        return s(uoms(p).get(0), "uom");
    }

    /** The sales unit: the first of the table's defaults, a 1-based index into its units. */
    static ObjectNode salesUom(ObjectNode p) {
        List<ObjectNode> u = uoms(p);
        int i = p.path("uomTable").path("defaults").path(0).asInt(1) - 1;
        return u.get(i >= 0 && i < u.size() ? i : 0);
    }

    static int uomQty(ObjectNode p, String uom) {
        for (ObjectNode u : uoms(p)) if (s(u, "uom").equalsIgnoreCase(uom)) return u.path("quantity").asInt(1);
        if (uom == null) return salesUom(p).path("quantity").asInt(1);
        throw new HttpError(400, "Product " + s(p, "productId") + " is not sold by " + uom);
    }

    static int pricePerQty(ObjectNode p) {
        return Math.max(1, p.path("price").path("pricePerQty").asInt(1));
    }

    boolean promoActive(ObjectNode pr) {
        long now = System.currentTimeMillis();
        Long from = date(pr, "startDate"), to = date(pr, "endDate");
        return (from == null || from <= now) && (to == null || now <= to + DAY);
    }

    /**
     * The price of one base unit at a branch for a quantity in base units: the product's price,
     * lowered by the quantity breaks reached and by any running promotion that holds the
     * product, times the branch's price factor.
     */
    double each(ObjectNode p, double qty, String branchId) {
        double base = d(p.path("price"), "price", 0), e = base;
        for (JsonNode br : p.path("qtyBreaks")) if (Math.abs(qty) >= d(br, "quantity", 0)) e = Math.min(e, d(br, "price", e));
        for (ObjectNode pr : list("promos")) {
            if (promoActive(pr) && contains(pr.path("$products"), s(p, "productId"))) e = Math.min(e, base * (1 - d(pr, "$discount", 0)));
        }
        return round(e * d(branch(branchId), "$priceFactor", 1), 3);
    }

    int stock(ObjectNode p, String branchId) {
        return branchId == null ? 0 : p.path("$stock").path(branchId).asInt(0);
    }

    /** Availability of a quantity (base units) at a branch, in the app's codes: 1 all, 2 part, 4 none. */
    ObjectNode avail(ObjectNode p, String branchId, int qty) {
        int have = stock(p, branchId);
        ObjectNode br = branch(branchId);
        String where = br == null ? "the branch" : s(br, "name");
        String base = lowestUom(p);
        Long restock = date(p, "$restock");
        if (have >= Math.max(qty, 1)) return obj("availType", 1, "availComment", "In stock at " + where, "availQuantity", have, "availUom", base, "availDate", null);
        if (have > 0) return obj("availType", 2, "availComment", "Only " + have + " " + base + " in stock at " + where, "availQuantity", have, "availUom", base, "availDate", restock);
        return obj("availType", 4, "availComment", "Out of stock at " + where + (restock == null ? "" : "; expected " + fmt(restock)),
                "availQuantity", 0, "availUom", base, "availDate", restock);
    }

    // ---- orders ----

    static String status(ObjectNode rec) {
        String st = s(rec.path("order"), "orderStatus");
        return st == null || st.isEmpty() ? "O" : st.substring(0, 1).toUpperCase();
    }

    boolean expiredBid(ObjectNode rec) {
        Long exp = date(rec, "$bidExpires");
        return "B".equals(status(rec)) && exp != null && exp < System.currentTimeMillis();
    }

    /**
     * Completes an order from its lines: product details, units, prices (kept where the line
     * has one), availability at the order's branch, line and subtotal-line amounts, tax at the
     * ship-to's rate, freight by ship via, total and balance. Used for the seed orders, for
     * submitted ones and after every edit.
     */
    void fillOrder(ObjectNode rec) {
        ObjectNode o = (ObjectNode) rec.get("order");
        ObjectNode ship = customer(s(rec, "$cn"));
        String branchId = rec.has("$branch") ? s(rec, "$branch") : s(ship, "shipBranch");
        String st = status(rec);
        boolean shipped = st.equals("S") || st.equals("I");
        if (!o.has("orderReleaseId")) o.put("orderReleaseId", s(o, "orderId") + ".001");
        o.put("shipToCustomerName", s(ship, "name"));
        if (!o.has("shipments")) o.putArray("shipments");
        double sub = 0, run = 0;
        int n = 0;
        for (JsonNode ln : rec.path("orderLines")) {
            ObjectNode l = (ObjectNode) ln;
            n++;
            if (!l.has("lineItemId")) l.put("lineItemId", String.valueOf(n));
            for (String f : new String[] {"jobManagementLine", "orderCommentLine", "subtotalLine", "nonstockLine"}) {
                if (!l.has(f)) l.put(f, false);
            }
            String pid = s(l, "productId");
            ObjectNode p = product(pid);
            if (b(l, "subtotalLine")) {
                l.put("extendedPrice", round(run, 2));
                run = 0;
                continue;
            }
            if ("C".equals(pid)) {
                l.put("orderCommentLine", true);
                l.put("extendedPrice", 0.0);
                continue;
            }
            int q = l.path("orderQuantity").asInt(1);
            l.put("orderQuantity", q);
            double ext;
            if (p == null) {
                l.put("nonstockLine", true);
                if (!l.has("orderUom")) l.put("orderUom", "EA");
                l.put("priceUom", s(l, "orderUom"));
                l.put("unitPrice", d(l, "unitPrice", 0));
                ext = q * d(l, "unitPrice", 0);
            } else {
                ObjectNode su = salesUom(p);
                if (!l.has("orderUom")) l.put("orderUom", s(su, "uom"));
                int uq = uomQty(p, s(l, "orderUom")), ppq = pricePerQty(p);
                l.put("orderUomQty", uq);
                l.put("productDescription", s(p, "description"));
                l.put("thumbnailURL", s(p, "thumbnailURL"));
                l.put("priceUom", s(p.path("price"), "uom"));
                l.put("defaultUom", s(su, "uom"));
                l.put("sellPackQty", p.path("packInfo").path("sellPackQty").asInt(1));
                if (!l.has("unitPrice")) l.put("unitPrice", round(each(p, q * uq, branchId) * ppq, 3));
                ext = q * uq * d(l, "unitPrice", 0) / ppq;
                ObjectNode av = avail(p, branchId, q * uq);
                if (shipped) av = obj("availType", 1, "availComment", "Shipped", "availQuantity", q * uq, "availUom", lowestUom(p), "availDate", null);
                for (String f : new String[] {"availType", "availComment", "availQuantity", "availUom", "availDate"}) {
                    if (!nn(l, f)) l.put(f, av.get(f));
                }
            }
            if (!l.has("shipQuantity")) l.put("shipQuantity", q);
            l.put("extendedPrice", round(ext, 2));
            sub += ext;
            run += ext;
        }
        sub = round(sub, 2);
        ObjectNode fr = (ObjectNode) db.path("freight");
        double freight = Math.abs(sub) >= d(fr, "$freeOver", Double.MAX_VALUE) ? 0 : d(fr, s(o, "shipVia"), 0);
        if (!o.has("handlingAmount")) o.put("handlingAmount", 0.0);
        if (!o.has("discountAmount")) o.put("discountAmount", 0.0);
        double tax = round(sub * d(ship, "$taxRate", 0), 2);
        double total = round(sub + tax + freight + d(o, "handlingAmount", 0) - d(o, "discountAmount", 0), 2);
        o.put("subtotalAmount", sub);
        o.put("taxAmount", tax);
        o.put("freightAmount", sub < 0 ? 0 : freight);
        o.put("total", sub < 0 ? round(sub + tax, 2) : total);
        JsonNode paid = rec.get("$paid");
        double settled = paid == null ? 0 : "all".equals(paid.asText()) ? d(o, "total", 0) : paid.asDouble();
        o.put("balance", round(d(o, "total", 0) - settled, 2));
    }

    /** Fills approval request items (productId, quantity, uom) with description, image, units and extended price. */
    void fillItems(ObjectNode approval, ObjectNode shipTo) {
        String branchId = s(shipTo, "shipBranch");
        for (JsonNode it : approval.path("products")) {
            ObjectNode i = (ObjectNode) it;
            ObjectNode p = product(s(i, "productId"));
            if (p == null) throw new HttpError(400, "Unknown product " + s(i, "productId"));
            if (!i.has("uom")) i.put("uom", s(salesUom(p), "uom"));
            int q = i.path("quantity").asInt(1), uq = uomQty(p, s(i, "uom"));
            i.put("quantity", q);
            i.put("uomQty", uq);
            i.put("description", s(p, "description"));
            i.put("url", s(p, "thumbnailURL"));
            i.put("price", round(each(p, q * uq, branchId) * q * uq, 2));
        }
    }
}
