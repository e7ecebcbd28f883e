package stub;

import static stub.Store.DAY;
import static stub.Store.M;
import static stub.Store.arr;
import static stub.Store.b;
import static stub.Store.clean;
import static stub.Store.contains;
import static stub.Store.copy;
import static stub.Store.d;
import static stub.Store.date;
import static stub.Store.empty;
import static stub.Store.nn;
import static stub.Store.obj;
import static stub.Store.round;
import static stub.Store.s;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import stub.BackendServer.HttpError;
import stub.BackendServer.Req;
import stub.BackendServer.Res;

/** The account API (/innovo/api/...) of the backend stand-in, worked on the seed data in Store. */
final class AccountApi {
    /** A text search matching more products than this is refused with "Please narrow your search". */
    static final int MAX_MATCHES = 20;
    static final int PAGE = 10;
    private static final String[] AGES = {"Future", "Current", "Thirty", "Sixty", "Ninety", "OneTwenty"};
    private final BackendServer srv;
    private final Store st;

    AccountApi(BackendServer srv) {
        this.srv = srv;
        this.st = srv.store;
    }

    /** The signed-in ERP user and the customer (bill-to, and ship-to when one is named) a call is for. */
    final class Ctx {
        String alias;
        ObjectNode user;
        boolean sales;
        ObjectNode shipTo;
        ObjectNode billTo;
        String branch;
    }

    Ctx ctx(String alias, String cn) {
        Ctx c = new Ctx();
        c.alias = alias;
        c.user = st.find("profiles", "$alias", alias);
        c.sales = "salesperson".equals(s(c.user, "$role"));
        if (!empty(cn)) {
            ObjectNode cust = st.customer(cn);
            if (cust == null) throw new HttpError(404, "No customer " + cn);
            boolean ok = false;
            for (ObjectNode x : allowed(c)) ok |= x == cust || s(x, "$billTo").equals(s(cust, "customerId"));
            if (!ok) throw new HttpError(403, "Customer " + cn + " is not authorized for this user");
            String bt = s(cust, "$billTo");
            c.shipTo = bt == null ? null : cust;
            c.billTo = bt == null ? cust : st.customer(bt);
        } else if (!c.sales) {
            c.billTo = st.customer(s(c.user, "customerId"));
        }
        c.branch = c.shipTo != null ? s(c.shipTo, "shipBranch") : c.billTo != null ? s(c.billTo, "shipBranch") : s(c.user, "homeBranch");
        return c;
    }

    /** The ship-tos the user may work on: a customer's own, or every ship-to of a salesperson's customers. */
    List<ObjectNode> allowed(Ctx c) {
        List<ObjectNode> l = new ArrayList<>();
        for (ObjectNode x : st.list("customers")) {
            String bt = s(x, "$billTo");
            if (bt != null && (c.sales ? contains(c.user.path("$customers"), bt) : contains(c.user.path("$shipTos"), s(x, "customerId")))) l.add(x);
        }
        return l;
    }

    /** The ship-to ids a call covers: the one ship-to, or (wide, or no ship-to named) all of the bill-to's. */
    Set<String> scope(Ctx c, boolean wide) {
        Set<String> ids = new HashSet<>();
        for (ObjectNode x : allowed(c)) {
            boolean in = c.shipTo != null && !wide ? x == c.shipTo : c.billTo == null || s(x, "$billTo").equals(s(c.billTo, "customerId"));
            if (in) ids.add(s(x, "customerId"));
        }
        return ids;
    }

    Res route(Req r, String alias) {
        if (r.is("GET", "commerce/users/authorizations")) {
            JsonNode auth = ctx(alias, null).user.path("$authorizedForLogin");
            return srv.json(obj("authorizedForLogin", !auth.isBoolean() || auth.asBoolean()));
        }
        if (r.is("GET", "commerce/users")) return user(ctx(alias, r.q("cn")));
        if (r.is("GET", "salesperson/*/customers")) return customerSearch(r, ctx(alias, null));
        if (r.is("GET", "commerce/products")) return products(r, ctx(alias, r.q("cn")));
        if (r.is("GET", "commerce/products/*")) return product(r, ctx(alias, r.q("cn")));
        if (r.is("GET", "commerce/drills")) return drills(null);
        if (r.is("GET", "commerce/drills/*")) return drills(r.v(0));
        if (r.is("GET", "commerce/promos")) return promos();
        if (r.is("PUT", "images/product/*")) return upload(r, ctx(alias, null));
        if (r.is("GET", "sales/customers/*/products/*/branchavail")) return branchAvail(ctx(alias, r.v(0)), r.v(1));
        if (r.is("GET", "sales/customers/*/branches")) return branches(ctx(alias, r.v(0)));
        if (r.is("GET", "sales/customers/branches")) return branches(ctx(alias, null));
        if (r.is("POST", "sales/customers/*/cart/reprice")) return reprice(r, ctx(alias, r.v(0)));
        if (r.is("POST", "sales/cart/changePrice")) return changePrice(r, ctx(alias, r.q("cn")));
        if (r.is("PUT", "sales/cart/savedCart")) return saveCart(r, ctx(alias, null));
        if (r.is("GET", "sales/users/*/cart/savedCart")) return savedCart(r.v(0), ctx(alias, null));
        if (r.is("GET", "sales/customers/*/orders")) return orders(r, ctx(alias, r.v(0)));
        if (r.is("POST", "sales/customers/*/orders")) return submit(r, ctx(alias, r.v(0)));
        if (r.is("GET", "sales/orders/*/releases/*")) return release(r, ctx(alias, null));
        if (r.is("PUT", "sales/orders/*/releases/*/*")) return update(r, ctx(alias, null));
        if (r.is("PUT", "sales/orders/*/sendemail")) return email(r, ctx(alias, null));
        if (r.is("POST", "sales/orders/*/printorder")) return print(r, ctx(alias, null));
        if (r.is("GET", "sales/printers/locations")) return srv.json(obj("printerLocations", arr(st.list("printerLocations"))));
        if (r.is("GET", "sales/printers/locations/*/printers")) {
            ObjectNode loc = st.find("printerLocations", "id", r.v(0));
            if (loc == null) throw new HttpError(404, "No printer location " + r.v(0));
            return srv.json(obj("printers", loc.path("$printers"), "isEclipseForms", b(loc, "$eclipseForms")));
        }
        if (r.is("PUT", "approvals/orderapproval")) return requestApproval(r, ctx(alias, null));
        if (r.is("GET", "approvals")) return approvals(ctx(alias, null));
        if (r.is("GET", "approvals/approvalrequest/*")) {
            ObjectNode a = approval(r.v(0), ctx(alias, null));
            return srv.json(obj("approvalId", s(a, "approvalId"), "products", a.get("products")));
        }
        if (r.is("GET", "approvals/*/sendapproval")) return resendApproval(r.v(0), ctx(alias, null));
        if (r.is("DELETE", "approvals/*/approval")) {
            Ctx c = ctx(alias, null);
            st.coll("approvals").remove(st.list("approvals").indexOf(approval(r.v(0), c)));
            return approvals(c);
        }
        if (r.is("GET", "ar/customers/*/summary")) return arSummary(r, ctx(alias, r.v(0)));
        if (r.is("GET", "contacts")) return contacts(r, ctx(alias, r.q("customerId")));
        if (r.is("GET", "commerce/groups")) return groups(r, ctx(alias, r.q("cn")));
        if (r.is("GET", "commerce/groups/*")) return srv.json(groupOut(group(r.v(0), ctx(alias, r.q("cn")), false), ctx(alias, r.q("cn"))));
        if (r.is("POST", "commerce/groups")) return createGroup(r, ctx(alias, r.q("cn")));
        if (r.is("PUT", "commerce/groups/*")) return renameGroup(r, ctx(alias, r.q("cn")));
        if (r.is("DELETE", "commerce/groups/*")) {
            Ctx c = ctx(alias, r.q("cn"));
            st.coll("groups").remove(st.list("groups").indexOf(group(r.v(0), c, true)));
            return groups(r, c);
        }
        if (r.is("POST", "commerce/groups/*/items")) return addToGroup(r, ctx(alias, r.q("cn")));
        if (r.is("GET", "oetouch/customhelppages")) {
            ArrayNode pages = M.createArrayNode();
            for (ObjectNode p : st.list("helpPages")) pages.add(s(p, "name"));
            return srv.json(obj("pages", pages));
        }
        if (r.is("GET", "oetouch/customhelppages/*")) {
            ObjectNode p = st.find("helpPages", "name", r.v(0));
            if (p == null) throw new HttpError(404, "No help page " + r.v(0));
            String html = "<html><head><meta charset=\"utf-8\"><title>" + s(p, "name") + "</title></head><body>" + s(p, "html") + "</body></html>";
            return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (r.is("GET", "v3/oetouch/videos")) {
            ArrayNode urls = M.createArrayNode();
            for (ObjectNode v : st.list("videos")) urls.add("https://www.youtube.com/watch?v=" + s(v, "id"));
            return srv.json(obj("videoUrls", urls));
        }
        if (r.is("POST", "sales/customers/*/nonstock")) return nonstock(r, ctx(alias, r.v(0)));
        if (r.is("GET", "sales/customers/*/nonstock")) {
            Ctx c = ctx(alias, r.v(0));
            List<JsonNode> l = new ArrayList<>();
            for (ObjectNode n : st.list("nonstockRequests")) if (scope(c, false).contains(s(n, "$cn"))) l.add(n);
            return srv.json(obj("requests", arr(l)));
        }
        throw new HttpError(404, "No such resource: " + r.method + " /innovo/api/" + String.join("/", r.seg.subList(2, r.seg.size())));
    }

    // ---- session ----

    private JsonNode customerOut(ObjectNode x) {
        ObjectNode o = (ObjectNode) clean(x);
        o.put("billToCustomerName", s(st.customer(s(x, "$billTo")), "name"));
        return o;
    }

    /** GET /commerce/users[?cn]: the ERP profile with its ship-tos; for a salesperson, those of the customer cn names. */
    private Res user(Ctx c) {
        ObjectNode u = (ObjectNode) clean(c.user);
        List<JsonNode> tos = new ArrayList<>();
        int index = u.path("defaultShipToIndex").asInt(-1);
        for (ObjectNode x : allowed(c)) if (c.billTo == null || s(x, "$billTo").equals(s(c.billTo, "customerId"))) tos.add(customerOut(x));
        if (c.sales) {
            index = -1;
            if (c.billTo != null) {
                u.put("customerId", s(c.billTo, "customerId"));
                u.put("customerName", s(c.billTo, "name"));
                u.put("address", c.billTo.get("address"));
                u.put("billToEmail", s(c.billTo.path("emails").path(0), "address"));
                u.put("billToPhone", s(c.billTo.path("phones").path(0), "number"));
            }
            for (int i = 0; c.shipTo != null && i < tos.size(); i++) if (s(tos.get(i), "customerId").equals(s(c.shipTo, "customerId"))) index = i;
        }
        u.put("defaultShipToIndex", index);
        u.put("shipTos", arr(tos));
        return srv.json(u);
    }

    private Res customerSearch(Req r, Ctx c) {
        if (!c.sales) throw new HttpError(403, "Only salespeople can search customers");
        String who = r.v(0), erpId = null;
        for (ObjectNode u : st.list("users")) for (JsonNode a : u.path("aliases")) if (c.alias.equalsIgnoreCase(s(a, "username"))) erpId = s(a, "userId");
        if (!who.equalsIgnoreCase(c.alias) && !who.equalsIgnoreCase(erpId)) throw new HttpError(403, "Customers of " + who + " are not yours to search");
        String[] words = r.q("keywords") == null ? new String[0] : r.q("keywords").toLowerCase().trim().split("\\s+");
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode x : allowed(c)) {
            JsonNode a = x.path("address");
            String hay = String.join(" ", s(x, "customerId"), s(x, "$billTo"), s(x, "name"), s(x, "index"), s(a, "locality"), s(a, "postalCode"),
                    s(st.customer(s(x, "$billTo")), "name")).toLowerCase();
            if (Arrays.stream(words).allMatch(hay::contains)) hits.add(x);
        }
        hits.sort(Comparator.comparing(x -> s(x, "name")));
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode x : hits) out.add(customerOut(x));
        return srv.json(obj("items", arr(out)));
    }

    // ---- catalogue ----

    private static Set<String> includes(Req r) {
        String inc = r.q("include");
        return inc == null ? null : new HashSet<>(Arrays.asList(inc.toLowerCase().split(",")));
    }

    private static boolean has(Set<String> inc, String what) {
        return inc == null || inc.contains(what);
    }

    /** What the customer bought before (orders and invoices, not bids): product id to {last date, last quantity}. */
    private Map<String, long[]> history(Ctx c) {
        Map<String, long[]> h = new HashMap<>();
        Set<String> scope = scope(c, false);
        for (ObjectNode rec : st.list("orders")) {
            if (Store.status(rec).equals("B") || !scope.contains(s(rec, "$cn"))) continue;
            long when = date(rec.path("order"), "orderDate");
            for (JsonNode l : rec.path("orderLines")) {
                String pid = s(l, "productId");
                int q = l.path("orderQuantity").asInt();
                if (st.product(pid) == null || q <= 0) continue;
                long[] prev = h.get(pid);
                if (prev == null || prev[0] < when) h.put(pid, new long[] {when, q});
            }
        }
        return h;
    }

    private ObjectNode related(JsonNode ref, boolean required, boolean details) {
        ObjectNode p = st.product(s(ref, "id"));
        ObjectNode o = obj("productId", s(ref, "id"), "quantity", required ? ref.path("qty").asInt(1) : 1,
                "productType", required ? "Required" : s(ref, "type"), "isRequired", required, "shouldPrompt", !required && b(ref, "prompt"));
        if (details && p != null) {
            o.put("description", s(p, "description"));
            o.put("imageUrl", s(p, "thumbnailURL"));
        }
        return o;
    }

    /** A product as the app reads it, with only the parts the include list asks for, priced and stocked for the caller's branch. */
    JsonNode productOut(ObjectNode p, Set<String> inc, Ctx c, Map<String, long[]> hist) {
        ObjectNode o = M.createObjectNode();
        for (String f : new String[] {"productId", "description", "partNumber", "catalogNumber", "upc", "nonstockMessage", "reminderMessage", "imageURL", "thumbnailURL", "uomTable"}) {
            if (p.has(f)) o.put(f, p.get(f));
        }
        if (c.billTo != null) o.put("customerPartNumber", s(p.path("$custPN"), s(c.billTo, "customerId")));
        double factor = d(st.branch(c.branch), "$priceFactor", 1);
        if (has(inc, "price")) {
            double each = st.each(p, 1, c.branch);
            int ppq = Store.pricePerQty(p);
            o.put("price", obj("price", each, "unitPrice", round(each * ppq, 3), "uom", s(p.path("price"), "uom"), "pricePerQty", ppq,
                    "listPrice", d(p.path("price"), "listPrice", 0)));
            ArrayNode breaks = o.putArray("qtyBreaks");
            for (JsonNode qb : p.path("qtyBreaks")) breaks.add(obj("quantity", qb.path("quantity").asInt(), "price", round(d(qb, "price", 0) * factor, 3)));
            if (c.sales) {
                double cogs = d(p.path("$cost"), "cogs", 0), comm = d(p.path("$cost"), "comm", 0);
                o.put("cost", obj("cogs", cogs, "comm", comm, "cogsGP", gp(each, cogs), "commGP", gp(each, comm)));
            }
        }
        if (has(inc, "pack")) o.put("packInfo", p.get("packInfo"));
        if (has(inc, "avail")) {
            int have = st.stock(p, c.branch);
            o.put("availability", obj("quantity", have, "uom", Store.lowestUom(p), "availDate", have > 0 ? null : p.get("$restock"),
                    "customMessage", have > 0 ? null : s(p, "nonstockMessage")));
        }
        if (has(inc, "specs")) o.put("specifications", p.has("specifications") ? p.get("specifications") : obj("techSpecs", M.createArrayNode(), "externalLinks", M.createArrayNode()));
        if (has(inc, "related")) {
            boolean det = has(inc, "reldet");
            ArrayNode rel = o.putArray("relatedProducts"), req = o.putArray("requiredProducts");
            for (JsonNode x : p.path("$related")) rel.add(related(x, false, det));
            for (JsonNode x : p.path("$required")) {
                req.add(related(x, true, det));
                rel.add(related(x, true, det));
            }
        }
        long[] h = hist == null ? null : hist.get(s(p, "productId"));
        if (h != null && has(inc, "reorderpad")) o.put("reorderPadInfo", obj("lastDate", h[0], "lastQty", h[1]));
        return o;
    }

    static double gp(double price, double cost) {
        return price == 0 ? 0 : round((price - cost) / price * 100, 2);
    }

    /** GET /commerce/products: text, drill, promotion, pns list or reorder-pad search, sorted and paged. */
    private Res products(Req r, Ctx c) {
        Set<String> inc = includes(r);
        boolean pad = inc != null && inc.contains("reorderpad");
        Map<String, long[]> hist = pad ? history(c) : null;
        List<ObjectNode> hits = new ArrayList<>();
        String pns = r.q("pns");
        if (pns != null) {
            for (String id : pns.split(",")) {
                ObjectNode p = st.product(id.trim());
                if (p != null) hits.add(p);
            }
        } else {
            String search = r.q("search"), drill = r.q("drill"), promo = r.q("promoid");
            String[] words = empty(search) ? new String[0] : search.toLowerCase().trim().split("\\s+");
            Set<String> drills = null;
            if (!empty(drill)) {
                drills = new HashSet<>();
                for (String id : drill.split(",")) {
                    if (st.find("drills", "id", id.trim()) == null) throw new HttpError(404, "No category " + id);
                    subDrills(id.trim(), drills);
                }
            }
            ObjectNode pr = empty(promo) ? null : st.find("promos", "id", promo);
            if (!empty(promo) && (pr == null || !st.promoActive(pr))) throw new HttpError(404, "No running promotion " + promo);
            for (ObjectNode p : st.list("products")) {
                String hay = String.join(" ", s(p, "productId"), s(p, "description"), s(p, "partNumber"), s(p, "catalogNumber"), s(p, "upc"), s(p, "$brand"),
                        c.billTo == null ? null : s(p.path("$custPN"), s(c.billTo, "customerId"))).toLowerCase();
                if (!Arrays.stream(words).allMatch(hay::contains)) continue;
                if (pad && !hist.containsKey(s(p, "productId"))) continue;
                if (drills != null) {
                    boolean in = false;
                    for (JsonNode dId : p.path("$drills")) in |= drills.contains(dId.asText());
                    if (!in) continue;
                }
                if (pr != null && !contains(pr.path("$products"), s(p, "productId"))) continue;
                hits.add(p);
            }
            if (!pad && drills == null && pr == null && hits.size() > MAX_MATCHES) {
                throw new HttpError(400, hits.size() + " products match" + (empty(search) ? "" : " \"" + search + "\"") + ". Please narrow your search.");
            }
            hits.sort(sorter(r.q("sortby"), c, hist));
        }
        int total = hits.size();
        int start = Math.max(0, intParam(r, "startindex", 0)), max = intParam(r, "maxresults", pns != null ? total : PAGE);
        List<ObjectNode> page = hits.subList(Math.min(start, total), max < 0 ? total : Math.min(total, start + max));
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode p : page) out.add(productOut(p, inc, c, hist));
        return srv.json(obj("products", arr(out),
                "pagingInfo", obj("startIndex", start, "endIndex", start + page.size() - 1, "maxResults", max < 0 ? total : max, "totalItems", total)));
    }

    private static int intParam(Req r, String name, int dflt) {
        try {
            return r.q(name) == null ? dflt : Integer.parseInt(r.q(name));
        } catch (NumberFormatException e) {
            throw new HttpError(400, name + " must be a number");
        }
    }

    private void subDrills(String id, Set<String> into) {
        into.add(id);
        for (ObjectNode d : st.list("drills")) if (id.equals(s(d, "$parent"))) subDrills(s(d, "id"), into);
    }

    /** The app's sort codes: 1 availability, 2/3 price up/down, 4/5 description, 6 brand, 7 most popular, 8/9 last bought, 10 catalogue order. */
    private Comparator<ObjectNode> sorter(String code, Ctx c, Map<String, long[]> hist) {
        Comparator<ObjectNode> byDesc = Comparator.comparing(p -> s(p, "description"));
        Comparator<ObjectNode> byPrice = Comparator.comparingDouble(p -> st.each(p, 1, c.branch));
        Comparator<ObjectNode> byLast = Comparator.comparingLong(p -> hist == null || !hist.containsKey(s(p, "productId")) ? 0 : hist.get(s(p, "productId"))[0]);
        switch (code == null ? "4" : code) {
            case "1": return Comparator.comparingInt((ObjectNode p) -> -st.stock(p, c.branch)).thenComparing(byDesc);
            case "2": return byPrice.thenComparing(byDesc);
            case "3": return byPrice.reversed().thenComparing(byDesc);
            case "5": return byDesc.reversed();
            case "6": return Comparator.comparing((ObjectNode p) -> s(p, "$brand")).thenComparing(byDesc);
            case "7": return Comparator.comparingInt((ObjectNode p) -> -p.path("$popularity").asInt()).thenComparing(byDesc);
            case "8": return byLast.thenComparing(byDesc);
            case "9": return byLast.reversed().thenComparing(byDesc);
            case "10": return (a, b) -> 0;
            default: return byDesc;
        }
    }

    /** GET /commerce/products/{id}[?upc]: one product in full; the id may come double-encoded, or be a scanned UPC. */
    private Res product(Req r, Ctx c) {
        String id = r.v(0);
        ObjectNode p = st.product(id);
        if (p == null && id.contains("%")) p = st.product(id = Req.dec(id));
        if (p == null) p = st.find("products", "upc", r.q("upc") != null ? r.q("upc") : id);
        if (p == null) throw new HttpError(404, "Product " + id + " not found");
        return srv.json(productOut(p, includes(r), c, history(c)));
    }

    private Res drills(String parent) {
        if (parent != null && st.find("drills", "id", parent) == null) throw new HttpError(404, "No category " + parent);
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode d : st.list("drills")) {
            if (parent == null ? d.has("$parent") : !parent.equals(s(d, "$parent"))) continue;
            int subs = 0;
            for (ObjectNode x : st.list("drills")) if (s(d, "id").equals(s(x, "$parent"))) subs++;
            out.add(obj("id", s(d, "id"), "description", s(d, "description"), "subDrillCount", subs));
        }
        return srv.json(obj("items", arr(out)));
    }

    private Res promos() {
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode pr : st.list("promos")) {
            if (!st.promoActive(pr)) continue;
            ObjectNode o = (ObjectNode) clean(pr);
            o.put("productCount", pr.path("$products").size());
            out.add(o);
        }
        return srv.json(obj("promos", arr(out)));
    }

    /** PUT /images/product/.{id}: a multipart upload whose part "imageData" becomes the product's photo. */
    private Res upload(Req r, Ctx c) {
        if (!b(c.user, "prdImageUploadAllowed")) throw new HttpError(403, "This user may not upload product images");
        String id = r.v(0).startsWith(".") ? r.v(0).substring(1) : r.v(0);
        ObjectNode p = st.product(id);
        if (p == null) throw new HttpError(404, "Product " + id + " not found");
        String ct = r.header("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) throw new HttpError(400, "A multipart/form-data body is required");
        byte[] delim = ("--" + ct.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        String raw = new String(r.body, StandardCharsets.ISO_8859_1);
        String d = new String(delim, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(java.util.regex.Pattern.quote(d))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"imageData\"")) continue;
            String data = part.substring(head + 4);
            for (int k = 0; k < 2 && data.endsWith("\r\n"); k++) data = data.substring(0, data.length() - 2);
            if (data.isEmpty()) break;
            st.images.put(id, data.getBytes(StandardCharsets.ISO_8859_1));
            p.put("imageURL", "{root}/img/" + id + ".png?v=" + System.currentTimeMillis());
            p.put("thumbnailURL", s(p, "imageURL") + "&size=thumb");
            return BackendServer.none();
        }
        throw new HttpError(400, "No imageData part in the upload");
    }

    private List<ObjectNode> branchesFirst(String first) {
        List<ObjectNode> l = st.list("branches");
        l.sort(Comparator.comparing((ObjectNode x) -> !s(x, "id").equals(first)).thenComparing(x -> s(x, "name")));
        return l;
    }

    private Res branchAvail(Ctx c, String productId) {
        ObjectNode p = st.product(productId);
        if (p == null && productId.contains("%")) p = st.product(Req.dec(productId));
        if (p == null) throw new HttpError(404, "Product " + productId + " not found");
        if (b(p, "$availError")) throw new HttpError(500, "Branch availability is not available for " + productId + " right now");
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode br : branchesFirst(c.branch)) {
            int have = st.stock(p, s(br, "id"));
            out.add(obj("branch", s(br, "id"), "name", s(br, "name"), "phone", s(br, "phone"), "address", br.get("address"),
                    "availQty", have, "availUom", Store.lowestUom(p), "availDate", have > 0 ? null : p.get("$restock")));
        }
        return srv.json(obj("items", arr(out)));
    }

    private Res branches(Ctx c) {
        return srv.json(obj("items", arr(branchesFirst(c.branch))));
    }

    // ---- cart ----

    /** One priced line: the product's price for the quantity (base units) at the branch, its units and availability, and for salespeople its costs. */
    ObjectNode priceLine(ObjectNode p, int qty, String branch, Ctx c) {
        double each = st.each(p, qty, branch);
        int ppq = Store.pricePerQty(p);
        ObjectNode su = Store.salesUom(p), av = st.avail(p, branch, qty);
        ObjectNode o = obj("productId", s(p, "productId"), "description", s(p, "description"), "imageUrl", s(p, "thumbnailURL"),
                "price", each, "unitPrice", round(each * ppq, 3), "priceUom", s(p.path("price"), "uom"), "pricePerQty", ppq,
                "availType", av.get("availType"), "availComment", av.get("availComment"),
                "defaultUom", s(su, "uom"), "defaultQty", su.path("quantity").asInt(1), "lowestUom", Store.lowestUom(p),
                "sellPackQty", p.path("packInfo").path("sellPackQty").asInt(1), "basisNames", M.createArrayNode());
        if (c.sales) {
            double cogs = d(p.path("$cost"), "cogs", 0), comm = d(p.path("$cost"), "comm", 0);
            o.put("cogsCost", round(cogs * qty, 2));
            o.put("commCost", round(comm * qty, 2));
            o.put("cogsGP", gp(each, cogs));
            o.put("commGP", gp(each, comm));
            o.put("unitCogsCost", round(cogs * ppq, 3));
            o.put("unitCommCost", round(comm * ppq, 3));
            o.put("currentBasis", "Sell");
            o.put("currentFormula", "");
            o.put("basisNames", M.valueToTree(Arrays.asList("List", "Sell", "Cost")));
        }
        return o;
    }

    /** POST /sales/customers/{cn}/cart/reprice: prices for cart lines, required products or order lines, echoing each cartId. */
    private Res reprice(Req r, Ctx c) {
        JsonNode body = r.json();
        String branch = s(body, "shipBranch");
        if (!empty(branch) && st.branch(branch) == null) throw new HttpError(400, "Unknown ship branch " + branch);
        if (empty(branch)) branch = c.branch;
        List<JsonNode> out = new ArrayList<>();
        for (JsonNode it : body.path("items")) {
            ObjectNode p = st.product(s(it, "productId"));
            JsonNode q = it.get("quantity");
            ObjectNode line = p != null ? priceLine(p, q == null || q.isNull() ? 1 : q.asInt(), branch, c)
                    : obj("productId", s(it, "productId"), "price", 0.0, "unitPrice", 0.0, "pricePerQty", 1, "availType", 0, "availComment", "Item not found",
                        "basisNames", M.createArrayNode());
            line.put("cartId", it.get("cartId"));
            line.put("quantity", q);
            out.add(line);
        }
        return srv.json(obj("items", arr(out)));
    }

    /**
     * POST /sales/cart/changePrice: a salesperson's price override, given as a price, a GP % or a
     * basis with a formula ("*0.9", "-10%", "+5%"). Needs the line's productId to work out GP;
     * refused (changeAllowed false) below cost or without the right.
     */
    private Res changePrice(Req r, Ctx c) {
        ObjectNode b = (ObjectNode) r.json();
        ObjectNode o = obj("cartItemId", b.get("cartItemId"), "basis", b.get("basis"), "formula", b.get("formula"));
        if (!b(c.user, "priceChangeAllowed")) return srv.json(refuse(o, "Price changes are not allowed for this user"));
        ObjectNode p = st.product(s(b, "productId"));
        double cogs = p == null ? d(b, "unitCogsCost", 0) : d(p.path("$cost"), "cogs", 0), comm = p == null ? d(b, "unitCommCost", 0) : d(p.path("$cost"), "comm", 0);
        String branch = empty(s(b, "shipBranch")) ? c.branch : s(b, "shipBranch");
        Double price = b.get("priceOverride") == null || b.get("priceOverride").isNull() ? null : b.get("priceOverride").asDouble();
        if (price == null && nn(b, "gpOverride")) {
            double g = b.get("gpOverride").asDouble();
            if (p == null && cogs == 0) return srv.json(refuse(o, "The product is needed to price by GP"));
            if (g >= 100) return srv.json(refuse(o, "GP must be below 100%"));
            price = round(cogs / (1 - g / 100), 3);
        }
        if (price == null && !empty(s(b, "basis"))) {
            if (p == null) return srv.json(refuse(o, "The product is needed to price from a basis"));
            String basis = s(b, "basis").toLowerCase();
            double base = basis.startsWith("list") ? d(p.path("price"), "listPrice", 0) : basis.startsWith("cost") ? cogs : st.each(p, 1, branch);
            String f = empty(s(b, "formula")) ? "*1" : s(b, "formula").trim();
            try {
                double v = Double.parseDouble(f.replaceAll("[*%+\\-]", ""));
                price = round(f.startsWith("*") ? base * v : f.startsWith("-") ? base * (1 - v / 100) : f.startsWith("+") ? base * (1 + v / 100) : v, 3);
            } catch (NumberFormatException e) {
                return srv.json(refuse(o, "Unreadable formula " + f));
            }
        }
        if (price == null) return srv.json(refuse(o, "No price, GP or basis given"));
        if (price < cogs) return srv.json(refuse(o, String.format(Locale.US, "%.2f is below cost (%.2f)", price, cogs)));
        int ppq = p == null ? Math.max(1, b.path("pricePerQty").asInt(1)) : Store.pricePerQty(p);
        o.put("changeAllowed", true);
        o.put("priceOverride", price);
        o.put("gpOverride", b.get("gpOverride"));
        o.put("updatedPrice", price);
        o.put("updatedUnitPrice", round(price * ppq, 3));
        o.put("updatedGPCogsCost", gp(price, cogs));
        o.put("updatedGPCommCost", gp(price, comm));
        o.put("message", "");
        if (empty(s(o, "basis"))) o.put("basis", "Override");
        return srv.json(o);
    }

    private static ObjectNode refuse(ObjectNode o, String why) {
        o.put("changeAllowed", false);
        o.put("message", why);
        return o;
    }

    private Res saveCart(Req r, Ctx c) {
        String user = r.q("user");
        if (user != null && !user.equalsIgnoreCase(c.alias)) throw new HttpError(403, "Cannot save the cart of " + user);
        ObjectNode cart = (ObjectNode) r.json();
        if (!cart.path("savedCartItems").isArray()) cart.putArray("savedCartItems");
        for (JsonNode i : cart.path("savedCartItems")) {
            String pid = s(i, "productId");
            if (!"C".equals(pid) && !"***ProductNotFound***".equals(pid) && st.product(pid) == null) throw new HttpError(400, "Unknown product " + pid);
        }
        ((ObjectNode) st.db.get("savedCarts")).put(c.alias.toUpperCase(), cart);
        return srv.json(cart);
    }

    private Res savedCart(String user, Ctx c) {
        if (!user.equalsIgnoreCase(c.alias)) throw new HttpError(403, "Cannot read the cart of " + user);
        JsonNode cart = st.db.path("savedCarts").get(c.alias.toUpperCase());
        if (cart == null) throw new HttpError(404, "No saved cart");
        return srv.json(cart);
    }

    // ---- orders ----

    /** The order (with its lines) a release id names, if the user may see it. */
    private ObjectNode order(String orderId, String releaseId, Ctx c) {
        Set<String> mine = new HashSet<>();
        for (ObjectNode x : allowed(c)) mine.add(s(x, "customerId"));
        for (ObjectNode rec : st.list("orders")) {
            JsonNode o = rec.path("order");
            if ((orderId == null || orderId.equalsIgnoreCase(s(o, "orderId"))) && releaseId.equalsIgnoreCase(s(o, "orderReleaseId")) && mine.contains(s(rec, "$cn"))) return rec;
        }
        throw new HttpError(404, "Order " + (orderId == null ? releaseId : orderId + " release " + releaseId) + " not found");
    }

    private ObjectNode orderOut(ObjectNode rec, Long asOf) {
        ObjectNode o = (ObjectNode) clean(rec.path("order"));
        String st0 = Store.status(rec);
        boolean expired = st.expiredBid(rec);
        o.put("expiredBid", expired);
        o.put("editNotAllowed", st0.equals("S") || st0.equals("I") || expired);
        o.put("allowQuoteApproval", st0.equals("B") && !expired);
        if (asOf != null) o.put("arAge", age(rec, asOf));
        return o;
    }

    private String age(ObjectNode rec, long asOf) {
        Long when = date(rec.path("order"), "shipDate");
        long days = Math.floorDiv(asOf - (when == null ? date(rec.path("order"), "orderDate") : when), DAY);
        return AGES[days < 0 ? 0 : (int) Math.min(5, 1 + days / 30)];
    }

    /** GET /sales/customers/{cn}/orders: bids (0), open (1), invoices (2), all (3) or open AR invoices (4), filtered by text, item and dates. */
    private Res orders(Req r, Ctx c) {
        String type = r.q("ordertype") == null ? "3" : r.q("ordertype");
        boolean ar = type.equals("4");
        Set<String> scope = scope(c, !ar || !"1".equals(r.q("arCustType")));
        String only = r.q("searchst");
        Long from = Store.parseDate(r.q("stdt")), to = Store.parseDate(r.q("edt"));
        Long asOf = ar ? (r.q("arAsOfDate") == null ? System.currentTimeMillis() : Store.parseDate(r.q("arAsOfDate")) + DAY - 1) : null;
        String text = r.q("searchtext") == null ? null : r.q("searchtext").toLowerCase();
        String item = r.q("itemtext") == null ? null : r.q("itemtext").toLowerCase();
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode rec : st.list("orders")) {
            ObjectNode o = (ObjectNode) rec.path("order");
            String status = Store.status(rec);
            if (!scope.contains(s(rec, "$cn")) || (only != null && !only.equalsIgnoreCase(s(rec, "$cn")))) continue;
            boolean kind = switch (type) {
                case "0" -> status.equals("B");
                case "1" -> status.equals("O") || status.equals("S") || status.equals("H");
                case "2" -> status.equals("I");
                case "4" -> status.equals("I") && d(o, "balance", 0) != 0;
                default -> true;
            };
            long when = date(o, "orderDate");
            if (!kind || (from != null && when < from) || (to != null && when >= to + DAY)) continue;
            if (text != null) {
                String f = r.q("searchtype") == null ? "3" : r.q("searchtype");
                List<String> fields = switch (f) {
                    case "0" -> Arrays.asList(s(o, "orderId"), s(o, "orderReleaseId"));
                    case "1" -> Arrays.asList(s(o, "customerPo"));
                    case "2" -> Arrays.asList(s(o, "releaseNumber"));
                    default -> Arrays.asList(s(o, "orderId"), s(o, "orderReleaseId"), s(o, "customerPo"), s(o, "releaseNumber"), s(o, "shipToCustomerName"));
                };
                if (fields.stream().noneMatch(v -> v != null && v.toLowerCase().contains(text))) continue;
            }
            if (item != null && !hasItem(rec, r.q("itemtype"), item, c)) continue;
            hits.add(rec);
        }
        hits.sort(Comparator.comparingLong((ObjectNode x) -> date(x.path("order"), "orderDate")).reversed());
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode rec : hits) out.add(orderOut(rec, asOf));
        return srv.json(obj("items", arr(out)));
    }

    /** Whether an order has a line matching an item search: 0 customer part number, 1 catalogue number, 2 keyword, 3 product id. */
    private boolean hasItem(ObjectNode rec, String type, String text, Ctx c) {
        for (JsonNode l : rec.path("orderLines")) {
            ObjectNode p = st.product(s(l, "productId"));
            String v = switch (type == null ? "2" : type) {
                case "0" -> p == null || c.billTo == null ? null : s(p.path("$custPN"), s(c.billTo, "customerId"));
                case "1" -> p == null ? null : s(p, "catalogNumber");
                case "3" -> s(l, "productId");
                default -> s(l, "productDescription") + " " + s(l, "productComment") + (p == null ? "" : " " + s(p, "partNumber"));
            };
            if (v != null && v.toLowerCase().contains(text)) return true;
        }
        return false;
    }

    /** GET /sales/orders/{orderId}/releases/{releaseId}[?subtotals=YES]: the release with its lines; subtotal lines only when asked. */
    private Res release(Req r, Ctx c) {
        ObjectNode rec = order(r.v(0), r.v(1), c);
        boolean subtotals = "YES".equalsIgnoreCase(r.q("subtotals"));
        List<JsonNode> lines = new ArrayList<>();
        for (JsonNode l : rec.path("orderLines")) if (subtotals || !b(l, "subtotalLine")) lines.add(l);
        return srv.json(obj("order", orderOut(rec, null), "orderLines", arr(lines)));
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** POST /sales/customers/{cn}/orders: stores the submitted order or bid, priced and totalled, and confirms its ids. */
    private Res submit(Req r, Ctx c) {
        if (c.shipTo == null) throw new HttpError(400, "Choose a ship-to before submitting an order");
        if (b(c.user, "disableOrderSubmit")) throw new HttpError(403, "Order submission is turned off for this account");
        if (b(c.user, "useOrderApproval")) throw new HttpError(403, "Orders for this user have to be sent for approval");
        JsonNode b = r.json();
        String status = empty(s(b, "orderStatus")) ? "O" : s(b, "orderStatus").substring(0, 1).toUpperCase();
        checkStatus(c, status);
        checkShipVia(c, s(b, "shipVia"));
        String rule = s(c.user, "poRelRequired") == null ? "N" : s(c.user, "poRelRequired");
        if ((rule.startsWith("P") || rule.startsWith("B")) && empty(s(b, "customerPo"))) throw new HttpError(400, "A PO number is required");
        if ((rule.startsWith("R") || rule.startsWith("B")) && empty(s(b, "releaseNumber"))) throw new HttpError(400, "A release number is required");
        String branch = s(b, "shipBranch");
        if (!empty(branch) && st.branch(branch) == null) throw new HttpError(400, "Unknown ship branch " + branch);
        ArrayNode lines = M.createArrayNode();
        int items = 0;
        for (JsonNode l : b.path("orderLines")) {
            String pid = s(l, "productId");
            if (empty(pid)) throw new HttpError(400, "An order line has no product");
            ObjectNode line = obj("lineItemId", s(l, "lineItemId"), "productId", pid, "parentLineItemId", s(l, "parentLineItemId"),
                    "productComment", s(l, "productComment"), "availComment", s(l, "availComment"));
            if (pid.equals("C")) {
                line.put("productDescription", s(l, "productDescription"));
            } else {
                items++;
                if (l.path("orderQuantity").asInt() == 0) throw new HttpError(400, "The quantity of " + pid + " must not be zero");
                line.put("orderQuantity", l.path("orderQuantity").asInt());
                if (!empty(s(l, "orderUom"))) line.put("orderUom", s(l, "orderUom"));
                if (st.product(pid) == null) {
                    line.put("productDescription", s(l, "productDescription"));
                    line.put("unitPrice", d(l, "unitPrice", 0));
                } else if (b(l, "priceOverride") && b(c.user, "priceChangeAllowed") && nn(l, "unitPrice")) {
                    line.put("unitPrice", l.get("unitPrice").asDouble());
                }
            }
            if (line.path("lineItemId").isNull()) line.remove("lineItemId");
            lines.add(line);
        }
        if (items == 0) throw new HttpError(400, "The order has no items");
        boolean bid = status.equals("B");
        String id = (bid ? "B" : "S") + st.next("orders", "orderId", 100000);
        Long required = date(b, "requiredDate");
        ObjectNode rec = obj("$cn", s(c.shipTo, "customerId"), "$user", c.alias, "$branch", empty(branch) ? c.branch : branch,
                "$shippingAddress", b.get("shippingAddress"), "$orderedBy", (Objects.toString(s(b, "orderByFirstName"), "") + " " + Objects.toString(s(b, "orderByLastName"), "")).trim(),
                "order", obj("orderId", id, "orderDate", now(), "requestedDate", required, "customerPo", s(b, "customerPo"), "releaseNumber", s(b, "releaseNumber"),
                        "orderStatus", status, "shipVia", s(b, "shipVia"), "shippingInstructions", s(b, "shipInstr"), "internalNotes", s(b, "internalNotes")),
                "orderLines", lines);
        if (bid) {
            Long follow = date(b, "bidFollowupDate");
            rec.put("$bidExpires", now() + 30 * DAY);
            rec.put("$followup", obj("date", follow, "notes", s(b, "bidFollowupNotes")));
        }
        st.fillOrder(rec);
        st.coll("orders").add(rec);
        return srv.json(obj("orderId", id, "orderReleaseId", s(rec.path("order"), "orderReleaseId"), "orderType", bid ? "B" : "O"));
    }

    private void checkStatus(Ctx c, String status) {
        boolean ok = false;
        for (JsonNode v : c.user.path("validStatuses")) ok |= v.asText().toUpperCase().startsWith(status);
        if (!ok && !(status.equals("B") && c.user.path("validStatuses").size() == 0)) throw new HttpError(400, "Order status " + status + " is not allowed");
    }

    private void checkShipVia(Ctx c, String via) {
        if (empty(via)) return;
        for (JsonNode v : c.user.path("validShipVias")) if (via.equalsIgnoreCase(s(v, "id"))) return;
        throw new HttpError(400, "Ship via " + via + " is not allowed");
    }

    /**
     * PUT /sales/orders/{id}/releases/{rel}/updateOrderHeader|updateOrderLines: applies the
     * release's overrides. 409 when the order can no longer be changed (shipped, invoiced,
     * expired) or was changed since the caller read it (its copy of the header differs).
     */
    private Res update(Req r, Ctx c) {
        String what = r.v(2);
        if (!what.equalsIgnoreCase("updateOrderHeader") && !what.equalsIgnoreCase("updateOrderLines")) throw new HttpError(404, "No such update " + what);
        ObjectNode rec = order(r.v(0), r.v(1), c);
        ObjectNode o = (ObjectNode) rec.get("order");
        JsonNode body = r.json(), mine = body.path("order");
        if (b(orderOut(rec, null), "editNotAllowed")) throw new HttpError(409, "Order " + s(o, "orderId") + " can no longer be changed");
        for (String f : new String[] {"customerPo", "releaseNumber", "orderStatus", "shipVia", "shippingInstructions", "requestedDate", "total"}) {
            JsonNode seen = mine.get(f);
            if (seen == null || seen.isNull()) continue;
            boolean same = f.equals("total") ? Math.abs(seen.asDouble() - d(o, f, 0)) < 0.005 : f.equals("requestedDate") ? date(mine, f).equals(date(o, f)) : seen.asText().equals(String.valueOf(s(o, f)));
            if (!same) throw new HttpError(409, "Order " + s(o, "orderId") + " was changed by someone else; reload it");
        }
        if (what.equalsIgnoreCase("updateOrderHeader")) {
            JsonNode ov = mine.path("orderOverrides");
            if (!empty(s(ov, "orderStatus"))) {
                String status = s(ov, "orderStatus").substring(0, 1).toUpperCase();
                checkStatus(c, status);
                if (status.equals("B") ? !rec.has("$bidExpires") : Store.status(rec).equals("B")) rec.put("$bidExpires", now() + 30 * DAY);
                o.put("orderStatus", status);
            }
            if (!empty(s(ov, "shipVia"))) {
                checkShipVia(c, s(ov, "shipVia"));
                o.put("shipVia", s(ov, "shipVia"));
            }
            for (String[] f : new String[][] {{"customerPo", "customerPo"}, {"releaseNumber", "releaseNumber"}, {"shippingInstructions", "shippingInstructions"}, {"internalNotes", "internalNotes"}}) {
                if (nn(ov, f[0])) o.put(f[1], s(ov, f[0]));
            }
            if (nn(ov, "requiredDate")) o.put("requestedDate", date(ov, "requiredDate"));
        } else {
            for (JsonNode sent : body.path("orderLines")) {
                JsonNode lo = sent.path("lineOverrides");
                if (!lo.isObject()) continue;
                ObjectNode l = null;
                for (JsonNode x : rec.path("orderLines")) if (String.valueOf(s(x, "lineItemId")).equals(s(sent, "lineItemId"))) l = (ObjectNode) x;
                if (l == null) throw new HttpError(409, "Line " + s(sent, "lineItemId") + " is no longer on the order; reload it");
                if (lo.has("productComment")) l.put("productComment", s(lo, "productComment"));
                if (nn(lo, "orderQuantity") && lo.get("orderQuantity").asInt() != l.path("orderQuantity").asInt()) {
                    if (lo.get("orderQuantity").asInt() <= 0) throw new HttpError(400, "The quantity must be above zero");
                    l.put("orderQuantity", lo.get("orderQuantity").asInt());
                    l.remove(Arrays.asList("unitPrice", "shipQuantity", "availType", "availComment", "availQuantity", "availUom", "availDate"));
                }
                if (nn(lo, "unitPrice")) {
                    if (!b(c.user, "priceChangeAllowed")) throw new HttpError(403, "Price changes are not allowed for this user");
                    l.put("unitPrice", lo.get("unitPrice").asDouble());
                }
            }
        }
        st.fillOrder(rec);
        return srv.json(obj("order", orderOut(rec, null), "orderLines", rec.get("orderLines")));
    }

    private Res email(Req r, Ctx c) {
        if (!b(c.user, "emailAllowed")) throw new HttpError(403, "This user may not e-mail orders");
        ObjectNode rec = order(null, r.v(0), c);
        JsonNode b = r.json();
        String to = s(b, "emailAddress");
        if (to == null || !to.matches("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+([,;]\\s*[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+)*")) throw new HttpError(400, "Enter a valid e-mail address");
        st.coll("sentEmails").add(obj("to", to, "message", s(b, "message"), "orderReleaseId", s(rec.path("order"), "orderReleaseId"), "by", c.alias, "at", now()));
        return BackendServer.none();
    }

    private Res print(Req r, Ctx c) {
        ObjectNode rec = order(null, r.v(0), c);
        ObjectNode loc = st.find("printerLocations", "id", r.q("printerlocation"));
        if (loc == null) throw new HttpError(400, "Choose a printer location in Settings");
        boolean known = false;
        for (JsonNode p : loc.path("$printers")) known |= s(p, "id").equals(r.q("printer"));
        // A location whose forms choose the printer takes a print with none.
        if (!known && !(b(loc, "$eclipseForms") && empty(r.q("printer")))) throw new HttpError(400, "Choose a printer at " + s(loc, "name") + " in Settings");
        st.coll("printJobs").add(obj("orderReleaseId", s(rec.path("order"), "orderReleaseId"), "printer", r.q("printer"), "printerLocation", s(loc, "id"), "by", c.alias, "at", now()));
        return BackendServer.none();
    }

    // ---- approvals ----

    private ObjectNode approval(String id, Ctx c) {
        ObjectNode a = st.find("approvals", "approvalId", id);
        if (a == null || !c.alias.equalsIgnoreCase(s(a, "$user"))) throw new HttpError(404, "No approval request " + id);
        return a;
    }

    private Res approvals(Ctx c) {
        List<ObjectNode> mine = new ArrayList<>();
        for (ObjectNode a : st.list("approvals")) if (c.alias.equalsIgnoreCase(s(a, "$user")) && !"approved".equals(s(a, "$status"))) mine.add(a);
        mine.sort(Comparator.comparingLong((ObjectNode a) -> date(a, "date")).reversed());
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode a : mine) out.add(obj("approvalId", s(a, "approvalId"), "date", a.get("date"), "time", s(a, "time"), "denyReason", s(a, "denyReason")));
        return srv.json(obj("approvals", arr(out)));
    }

    /** PUT /approvals/orderapproval: stores the cart (the submittal's lines) as a pending approval request. */
    private Res requestApproval(Req r, Ctx c) {
        if (!b(c.user, "useOrderApproval")) throw new HttpError(403, "Orders for this user do not need approval");
        JsonNode b = r.json();
        ObjectNode shipTo = null;
        for (ObjectNode x : allowed(c)) if (x == st.customer(s(b, "customerId")) || shipTo == null) shipTo = x;
        ArrayNode items = M.createArrayNode();
        for (JsonNode l : b.path("orderLines")) {
            String pid = s(l, "productId");
            if ("C".equals(pid) || st.product(pid) == null) continue;
            ObjectNode i = obj("productId", pid, "quantity", l.path("orderQuantity").asInt(1));
            if (!empty(s(l, "orderUom"))) i.put("uom", s(l, "orderUom"));
            items.add(i);
        }
        for (JsonNode l : b.path("products")) items.add(obj("productId", s(l, "productId"), "quantity", l.path("quantity").asInt(1), "uom", s(l, "uom")));
        if (items.size() == 0) throw new HttpError(400, "The request has no items");
        ObjectNode a = obj("approvalId", "A" + st.next("approvals", "approvalId", 5000), "$user", c.alias, "$cn", s(shipTo, "customerId"), "$status", "pending",
                "date", now(), "time", new SimpleDateFormat("h:mm a", Locale.US).format(new Date()), "denyReason", null, "products", items, "$submittal", b);
        st.fillItems(a, shipTo);
        st.coll("approvals").add(a);
        return srv.json(obj("approvalId", s(a, "approvalId"), "products", a.get("products")));
    }

    private Res resendApproval(String id, Ctx c) {
        ObjectNode a = approval(id, c);
        if (!"pending".equals(s(a, "$status"))) throw new HttpError(409, "Only pending requests can be sent again");
        a.put("$sent", a.path("$sent").asInt() + 1);
        st.coll("sentEmails").add(obj("approvalId", id, "by", c.alias, "at", now()));
        return BackendServer.none();
    }

    // ---- account ----

    /** GET /ar/customers/{cn}/summary: aged open balances from the invoices, credit from the bill-to's terms. */
    private Res arSummary(Req r, Ctx c) {
        long asOf = (r.q("asOfDate") == null ? st.today : Store.parseDate(r.q("asOfDate"))) + DAY - 1;
        Set<String> scope = scope(c, !"1".equals(r.q("customerType")));
        double[] buckets = new double[6];
        double open = 0, mtd = 0, ytd = 0, lastSaleAmt = 0;
        Long lastSale = null;
        Calendar at = Calendar.getInstance(), inv = Calendar.getInstance();
        at.setTimeInMillis(asOf);
        for (ObjectNode rec : st.list("orders")) {
            if (!scope.contains(s(rec, "$cn"))) continue;
            JsonNode o = rec.path("order");
            String status = Store.status(rec);
            boolean isOpen = status.equals("O") || status.equals("S") || status.equals("H");
            if (isOpen && date(o, "orderDate") <= asOf) open += d(o, "total", 0);
            if (!status.equals("I")) continue;
            buckets[Arrays.asList(AGES).indexOf(age(rec, asOf))] += d(o, "balance", 0);
            long when = date(o, "shipDate");
            if (when > asOf) continue;
            inv.setTimeInMillis(when);
            if (inv.get(Calendar.YEAR) == at.get(Calendar.YEAR)) {
                ytd += d(o, "total", 0);
                if (inv.get(Calendar.MONTH) == at.get(Calendar.MONTH)) mtd += d(o, "total", 0);
            }
            if (d(o, "total", 0) > 0 && (lastSale == null || when > lastSale)) {
                lastSale = when;
                lastSaleAmt = d(o, "total", 0);
            }
        }
        JsonNode terms = c.billTo == null ? M.createObjectNode() : c.billTo.path("$ar");
        double total = 0;
        for (double v : buckets) total += v;
        ObjectNode out = obj("arBucketNames", M.valueToTree(Arrays.asList("Future", "Current", "30 Days", "60 Days", "90 Days", "120+ Days")),
                "future", round(buckets[0], 2), "current", round(buckets[1], 2), "thirty", round(buckets[2], 2), "sixty", round(buckets[3], 2),
                "ninety", round(buckets[4], 2), "onetwenty", round(buckets[5], 2), "total", round(total, 2),
                "deposits", d(terms, "deposits", 0), "openOrdersAmount", round(open, 2), "mtdAmount", round(mtd, 2), "ytdAmount", round(ytd, 2),
                "daysToPay", d(terms, "daysToPay", 0), "creditLimit", d(terms, "creditLimit", 0),
                "creditAvail", round(d(terms, "creditLimit", 0) - total - open, 2),
                "lastSale", lastSale, "lastSaleAmount", lastSaleAmt, "lastPayment", terms.get("lastPayment"), "lastPaymentAmount", d(terms, "lastPaymentAmount", 0),
                "creditMessage", s(terms, "creditMessage"));
        return srv.json(out);
    }

    private Res contacts(Req r, Ctx c) {
        if (c.billTo == null) throw new HttpError(400, "customerId is required");
        Set<String> ids = new HashSet<>(scope(c, false));
        ids.add(s(c.billTo, "customerId"));
        List<JsonNode> l = new ArrayList<>();
        for (ObjectNode x : st.list("contacts")) if (ids.contains(s(x, "$customerId"))) l.add(x);
        l.sort(Comparator.comparing((JsonNode x) -> s(x, "lastName")).thenComparing(x -> s(x, "firstName")));
        int start = Math.min(l.size(), Math.max(0, intParam(r, "startindex", 0))), max = intParam(r, "maxresults", -1);
        return srv.json(obj("items", arr(l.subList(start, max < 0 ? l.size() : Math.min(l.size(), start + max)))));
    }

    // ---- product groups ----

    private boolean viewOnly(ObjectNode g, Ctx c) {
        return "ViewOnly".equals(s(c.user, "groupViewOnlyStatus")) || c.billTo == null || !s(g, "$cn").equals(s(c.billTo, "customerId"));
    }

    private ObjectNode group(String id, Ctx c, boolean toChange) {
        ObjectNode g = st.find("groups", "id", id);
        Set<String> billTos = new HashSet<>();
        for (ObjectNode x : allowed(c)) billTos.add(s(x, "$billTo"));
        if (g == null || !billTos.contains(s(g, "$cn"))) throw new HttpError(404, "No product group " + id);
        if (toChange && viewOnly(g, c)) throw new HttpError(403, "Group " + s(g, "name") + " is view only for this user");
        return g;
    }

    private JsonNode groupOut(ObjectNode g, Ctx c) {
        ArrayNode items = M.createArrayNode();
        for (JsonNode i : g.path("items")) {
            ObjectNode p = st.product(s(i, "id"));
            items.add(obj("id", s(i, "id"), "description", s(p, "description"), "quantity", i.path("quantity").asInt(1), "imageUrl", s(p, "thumbnailURL"),
                    "sellPackQty", p == null ? 1 : p.path("packInfo").path("sellPackQty").asInt(1), "defaultUom", nn(i, "defaultUom") ? s(i, "defaultUom") : p == null ? "EA" : s(Store.salesUom(p), "uom")));
        }
        boolean other = c.billTo == null || !s(g, "$cn").equals(s(c.billTo, "customerId"));
        return obj("id", s(g, "id"), "name", s(g, "name"), "productCount", items.size(), "alternateCustomerName", other ? s(st.customer(s(g, "$cn")), "name") : null,
                "viewOnly", viewOnly(g, c), "items", items);
    }

    /** GET /commerce/groups[?cn&showall&own]: the current customer's groups; showall adds the user's other customers', own keeps the user's. */
    private Res groups(Req r, Ctx c) {
        boolean all = "true".equalsIgnoreCase(r.q("showall")), own = "true".equalsIgnoreCase(r.q("own"));
        Set<String> billTos = new HashSet<>();
        for (ObjectNode x : allowed(c)) billTos.add(s(x, "$billTo"));
        List<JsonNode> out = new ArrayList<>();
        for (ObjectNode g : st.list("groups")) {
            boolean here = c.billTo != null && s(g, "$cn").equals(s(c.billTo, "customerId"));
            if (!billTos.contains(s(g, "$cn")) || !(here || all || c.billTo == null) || (own && !c.alias.equalsIgnoreCase(s(g, "$owner")))) continue;
            out.add(groupOut(g, c));
        }
        return srv.json(obj("groups", arr(out)));
    }

    private String groupName(JsonNode body, Ctx c, ObjectNode except) {
        String name = s(body, "name");
        if (empty(name)) throw new HttpError(400, "A group name is required");
        for (ObjectNode g : st.list("groups")) {
            if (g != except && s(g, "$cn").equals(s(c.billTo, "customerId")) && s(g, "name").equalsIgnoreCase(name.trim())) throw new HttpError(409, "A group named " + name.trim() + " already exists");
        }
        return name.trim();
    }

    private Res createGroup(Req r, Ctx c) {
        if ("ViewOnly".equals(s(c.user, "groupViewOnlyStatus"))) throw new HttpError(403, "This user may not create product groups");
        if (c.billTo == null) throw new HttpError(400, "Choose a customer first");
        JsonNode body = r.json();
        ObjectNode g = obj("id", "G" + st.next("groups", "id", 0), "name", groupName(body, c, null), "$cn", s(c.billTo, "customerId"), "$owner", c.alias,
                "alternateCustomerName", null, "items", M.createArrayNode());
        addItems(g, body.path("items"));
        st.coll("groups").add(g);
        return srv.json(groupOut(g, c));
    }

    private Res renameGroup(Req r, Ctx c) {
        ObjectNode g = group(r.v(0), c, true);
        g.put("name", groupName(r.json(), c, g));
        return srv.json(groupOut(g, c));
    }

    private Res addToGroup(Req r, Ctx c) {
        ObjectNode g = group(r.v(0), c, true);
        JsonNode body = r.json();
        addItems(g, body.isArray() ? body : body.path("items"));
        return srv.json(groupOut(g, c));
    }

    /** Adds items to a group; an item already there takes the new quantity and unit. */
    private void addItems(ObjectNode g, JsonNode items) {
        ArrayNode have = (ArrayNode) g.get("items");
        Map<String, ObjectNode> byId = new LinkedHashMap<>();
        for (JsonNode i : have) byId.put(s(i, "id"), (ObjectNode) i);
        for (JsonNode i : items) {
            String id = s(i, "id");
            if (st.product(id) == null) throw new HttpError(400, "Unknown product " + id);
            ObjectNode it = byId.get(id);
            if (it == null) {
                it = obj("id", id);
                byId.put(id, it);
                have.add(it);
            }
            it.put("quantity", Math.max(1, i.path("quantity").asInt(1)));
            if (nn(i, "defaultUom")) it.put("defaultUom", s(i, "defaultUom"));
        }
    }

    // ---- forms and content ----

    /** POST /sales/customers/{cn}/nonstock: a request for an item the catalogue doesn't carry. */
    private Res nonstock(Req r, Ctx c) {
        ObjectNode b = (ObjectNode) r.json();
        if (empty(s(b, "description"))) throw new HttpError(400, "Describe the item you need");
        if (b.path("quantity").asInt(1) <= 0) throw new HttpError(400, "The quantity must be above zero");
        ObjectNode n = (ObjectNode) copy(b);
        n.put("requestId", "NS" + st.next("nonstockRequests", "requestId", 1000));
        n.put("quantity", b.path("quantity").asInt(1));
        n.put("status", "Submitted");
        n.put("date", now());
        n.put("$cn", s(c.shipTo != null ? c.shipTo : c.billTo, "customerId"));
        n.put("$user", c.alias);
        st.coll("nonstockRequests").add(n);
        return srv.json(n);
    }

    /** GET /youtube/v3/videos?id=a,b&part=snippet,contentDetails: details of the stub's videos, shaped as the YouTube Data API answers. */
    Res youtube(Req r) {
        // The real YouTube Data API needs an API key or OAuth token and answers 400 when part is
        // missing. This stub ignores any key, and with no part it still lists each known video
        // with only its kind, etag and id.
        String part = r.q("part") == null ? "" : r.q("part");
        ArrayNode items = M.createArrayNode();
        for (String id : (r.q("id") == null ? "" : r.q("id")).split(",")) {
            ObjectNode v = st.find("videos", "id", id.trim());
            if (v == null) continue;
            ObjectNode item = obj("kind", "youtube#video", "etag", Integer.toHexString(id.hashCode()), "id", s(v, "id"));
            if (part.contains("snippet")) {
                ObjectNode thumb = obj("url", "{root}/img/" + s(v, "id") + ".png", "width", 120, "height", 90);
                item.put("snippet", obj("title", s(v, "title"), "description", s(v, "description"), "channelTitle", "Product Training",
                        "thumbnails", obj("default", thumb, "medium", obj("url", "{root}/img/" + s(v, "id") + ".png?size=medium", "width", 320, "height", 180))));
            }
            if (part.contains("contentDetails")) item.put("contentDetails", obj("duration", s(v, "duration"), "definition", "hd", "caption", "false", "licensedContent", false));
            items.add(item);
        }
        return srv.json(obj("kind", "youtube#videoListResponse", "etag", Integer.toHexString(items.toString().hashCode()), "items", items,
                "pageInfo", obj("totalResults", items.size(), "resultsPerPage", items.size())));
    }
}
