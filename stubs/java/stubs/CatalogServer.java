/*
 * Stand-in for the app's web server, which can't be had here. It answers the app's three endpoints
 * (/mobile/mobile_app.pl list and company pages, /search/search_visual.cgi search, /users.pl
 * feedback) and the images whose paths it hands out, computing every answer from the request and
 * the small data set in catalog.json beside this file. It listens on 127.0.0.1 only.
 * Start it with the README's command; the tests start it themselves.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class CatalogServer {

    public static final int DEFAULT_PORT = 8642;

    static final String LIST = "/mobile/mobile_app.pl";
    static final String SEARCH = "/search/search_visual.cgi";
    static final String FEEDBACK = "/users.pl";

    /** What a company can list, with its home category, detail view and profile section. */
    enum Kind {
        BIM("bim", "1500", "BIM Library", "bimdetail", "BIM"),
        SPEC("spec", "1400", "Spec Library", "specdetail", "Specs"),
        CAD("cad", "1600", "CAD Library", "caddetail", "CAD"),
        CATALOG("catalog", "2000", "e-Catalogs", "catalogdetail", "Catalogs"),
        VIDEO("video", "1900", "Video", "videodetail", "Videos"),
        LEED("leed", null, null, "leeddetail", "LEED Data"),
        PRODUCT("product", null, null, "products", "Products");

        final String scat;
        final String cat;
        final String title;
        final String targetView;
        final String section;

        Kind(String scat, String cat, String title, String targetView, String section) {
            this.scat = scat;
            this.cat = cat;
            this.title = title;
            this.targetView = targetView;
            this.section = section;
        }

        static Kind find(String value, boolean byCat) {
            for (Kind kind : values()) {
                if (value != null && value.equals(byCat ? kind.cat : kind.scat)) {
                    return kind;
                }
            }
            return null;
        }
    }

    // ***** The data set, as catalog.json holds it

    static final class Data {
        List<Division> divisions;
        List<Company> companies;
        List<News> news;
        List<External> external;
        List<Redirect> redirects;
    }

    static final class Division {
        String id;
        Map<String, String> title;
    }

    static final class Entry {
        String text;
        Map<String, String> section;
        String productName;
        String tradeName;
        String description;
    }

    static final class Company {
        String coid;
        String company;
        String email;
        String website;
        String address;
        boolean client;
        boolean photos;
        boolean logo;
        boolean ad;
        List<String> divisions = Collections.emptyList();
        List<String> phone;
        List<String> keywords = Collections.emptyList();
        List<Entry> bim;
        List<Entry> spec;
        List<Entry> cad;
        List<Entry> catalog;
        List<Entry> video;
        List<Entry> leed;
        List<Entry> products;

        List<Entry> entries(Kind kind) {
            final List<Entry> entries;
            switch (kind) {
                case BIM: entries = bim; break;
                case SPEC: entries = spec; break;
                case CAD: entries = cad; break;
                case CATALOG: entries = catalog; break;
                case VIDEO: entries = video; break;
                case LEED: entries = leed; break;
                default: entries = products;
            }
            return entries == null ? Collections.<Entry>emptyList() : entries;
        }
    }

    static final class News {
        String text;
        String coid;
        String catalog;
        String products;
    }

    static final class External {
        List<String> words;
        String text;
        String page;
        /** A link on this host that is handed out as it is, without the go.cgi?loc= redirect. */
        String url;
    }

    static final class Redirect {
        String query;
        String cat;
    }

    // ***** The running server

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<Map<String, String>> FEEDBACK_RECEIVED = new CopyOnWriteArrayList<>();
    private static HttpServer running;

    private final Data data;

    private CatalogServer(Data data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    /** Starts the server on 127.0.0.1:port unless it runs already. */
    public static synchronized void start(int port) throws IOException {
        if (running == null) {
            final Data data;
            try (Reader reader = new InputStreamReader(
                    CatalogServer.class.getResourceAsStream("catalog.json"), StandardCharsets.UTF_8)) {
                data = GSON.fromJson(reader, Data.class);
            }
            final CatalogServer catalog = new CatalogServer(data);
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", catalog::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running = server;
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.stop(0);
            running = null;
        }
    }

    /** The feedback recorded so far, oldest first: name, email and details of each. */
    public static List<Map<String, String>> feedback() {
        return FEEDBACK_RECEIVED;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        final String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        if (LIST.equals(path)) {
            body = GSON.toJson(Collections.singletonMap("page", listPage(params, host)))
                    .getBytes(StandardCharsets.UTF_8);
        } else if (SEARCH.equals(path)) {
            // The search script answers in JSONP form.
            body = ("JSON_CALLBACK(" + GSON.toJson(search(params, host)) + ");").getBytes(StandardCharsets.UTF_8);
        } else if (FEEDBACK.equals(path)) {
            status = recordFeedback(params) ? 200 : 400;
        } else if (path.startsWith("/images/") || path.startsWith("/ads/")) {
            type = "image/png";
            body = png(path);
        } else {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ***** /mobile/mobile_app.pl

    private Map<String, Object> listPage(Map<String, String> params, String host) {
        final String mf = masterFormat(params);
        final String cat = params.get("cat");
        final String scat = params.get("scat");
        final String coid = params.get("coid");
        if (coid != null) {
            final Company company = company(coid);
            if ("productlist".equals(scat)) {
                return productList(company, params.get("pid"), mf, host);
            } else if ("newproducts".equals(scat)) {
                return productDetail(company, mf);
            } else if (Kind.find(scat, false) != null) {
                return detailPage(company, Kind.find(scat, false), mf, host);
            }
            return companyPage(company, mf);
        }
        if ("500".equals(cat)) {
            return scat == null || "99".equals(scat) ? divisions(mf) : divisionCompanies(scat, mf);
        } else if ("1800".equals(cat)) {
            return whatsNew(mf, host);
        } else if (Kind.find(cat, true) != null) {
            return kindCompanies(Kind.find(cat, true), mf);
        }
        return page("Listings", "listitems", null);
    }

    private Map<String, Object> divisions(String mf) {
        final Map<String, Object> page = page("Building Products", "listitems", data.companies);
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (Division division : data.divisions) {
            rows.add(row("text", division.title.get(mf), "url", listUrl(mf, "cat", "500", "scat", division.id)));
        }
        page.put("list", rows);
        return page;
    }

    private Map<String, Object> divisionCompanies(String divisionId, String mf) {
        String title = "Building Products";
        for (Division division : data.divisions) {
            if (division.id.equals(divisionId)) {
                title = division.title.get(mf);
            }
        }
        final List<Company> members = new ArrayList<>();
        final List<Map<String, Object>> clients = new ArrayList<>();
        final List<Map<String, Object>> nonClients = new ArrayList<>();
        for (Company company : data.companies) {
            if (company.divisions.contains(divisionId)) {
                members.add(company);
                (company.client ? clients : nonClients).add(row("text", company.company,
                        "url", listUrl(mf, "cat", "500", "coid", company.coid)));
            }
        }
        final Map<String, Object> page = page(title, "profiles", members);
        page.put("clients", clients);
        page.put("nonclients", nonClients);
        return page;
    }

    private Map<String, Object> kindCompanies(Kind kind, String mf) {
        final List<Company> listed = new ArrayList<>();
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (Company company : data.companies) {
            if (!company.entries(kind).isEmpty()) {
                listed.add(company);
                rows.add(row("text", company.company, "target_view", kind.targetView,
                        "url", listUrl(mf, "cat", "1300", "scat", kind.scat, "coid", company.coid)));
            }
        }
        final Map<String, Object> page = page(kind.title, "listitems", listed);
        page.put("list", rows);
        return page;
    }

    private Map<String, Object> whatsNew(String mf, String host) {
        final List<Map<String, Object>> rows = new ArrayList<>();
        final List<Company> named = new ArrayList<>();
        for (News news : data.news) {
            if (news.coid != null) {
                named.add(company(news.coid));
                rows.add(row("text", news.text, "target_view", "profiles",
                        "url", listUrl(mf, "cat", "1300", "coid", news.coid)));
            } else if (news.catalog != null) {
                named.add(company(news.catalog));
                rows.add(row("text", news.text, "link", eCatalogUrl(host, news.catalog, 1)));
            } else {
                named.add(company(news.products));
                rows.add(row("text", news.text, "target_view", "productdetail",
                        "url", listUrl(mf, "cat", "1300", "scat", "newproducts", "coid", news.products)));
            }
        }
        final Map<String, Object> page = page("What's New", "listitems", named);
        page.put("list", rows);
        return page;
    }

    private Map<String, Object> detailPage(Company company, Kind kind, String mf, String host) {
        final List<Entry> entries = company == null ? Collections.<Entry>emptyList() : company.entries(kind);
        final String title = company == null ? kind.section : company.company + ": " + kind.section;
        final Map<String, Object> page = page(title, kind.targetView, company == null ? null : List.of(company));
        final List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 1; i <= entries.size(); i++) {
            final Entry entry = entries.get(i - 1);
            final String file = company.coid + "-" + i;
            final Map<String, Object> row;
            switch (kind) {
                case BIM:
                    row = row("graphic", "/images/bim/" + file + ".png", "link", "/files/bim/" + file + ".rfa");
                    break;
                case CAD:
                    row = row("graphic", host + "/files/cad/" + file + ".pdf", "link", "/files/cad/" + file + ".dwg");
                    break;
                case CATALOG:
                    row = row("graphic", "/images/catalog/" + file + ".png", "link", eCatalogUrl(host, company.coid, i));
                    break;
                case SPEC:
                    row = row("url", specUrl(company, entry, mf), "link", specUrl(company, entry, mf));
                    break;
                case LEED:
                    row = row("url", host + "/files/leed/" + file + ".pdf");
                    break;
                case VIDEO:
                    row = row("url", host + "/videos/" + file + ".mp4");
                    break;
                default:
                    row = row("url", listUrl(mf, "cat", "1300", "scat", "productlist", "coid", company.coid,
                            "pid", String.valueOf(i)));
            }
            row.put("company", company.company);
            row.put("text", kind == Kind.PRODUCT ? entry.productName
                    : kind == Kind.SPEC ? entry.section.get(mf) + " " + entry.text : entry.text);
            rows.add(row);
        }
        page.put("list", rows);
        return page;
    }

    private Map<String, Object> productList(Company company, String productId, String mf, String host) {
        final List<Map<String, Object>> products = new ArrayList<>();
        final List<Entry> entries = company == null ? Collections.<Entry>emptyList() : company.entries(Kind.PRODUCT);
        for (int i = 1; i <= entries.size(); i++) {
            if (productId == null || productId.equals(String.valueOf(i))) {
                final Entry entry = entries.get(i - 1);
                products.add(row("company", company.company, "productName", entry.productName,
                        "tradeName", entry.tradeName,
                        "description", entry.description + "<p>Section " + entry.section.get(mf) + "</p>",
                        "graphic", host + "/images/product/" + company.coid + "-" + i + ".png",
                        "link", host + specUrl(company, entry, mf)));
            }
        }
        final Map<String, Object> page = page(company == null ? "Products" : company.company + ": Products",
                "productlist", null);
        // Without products the page carries no "products" at all.
        if (!products.isEmpty()) {
            page.put("products", products);
        }
        return page;
    }

    private Map<String, Object> productDetail(Company company, String mf) {
        final Map<String, Object> page = page(company == null ? "Products" : "New from " + company.company,
                "productdetail", company == null ? null : List.of(company));
        final List<Map<String, Object>> rows = new ArrayList<>();
        if (company != null) {
            for (Entry entry : company.entries(Kind.PRODUCT)) {
                rows.add(row("text", entry.productName));
            }
            page.put("switcher_data", listUrl(mf, "cat", "1300", "scat", "productlist", "coid", company.coid));
        }
        page.put("list", rows);
        return page;
    }

    private Map<String, Object> companyPage(Company company, String mf) {
        final Map<String, Object> page = new LinkedHashMap<>();
        if (company == null) {
            page.put("page_title", "Company Profile");
            return page;
        }
        page.put("page_title", company.company);
        final Map<String, Object> profile = row("coid", company.coid, "company", company.company,
                "website", company.website, "email", company.email, "address", company.address,
                "phone", company.phone);
        if (company.logo) {
            profile.put("graphic", "/images/logo/" + company.coid + ".png");
        }
        page.put("profile", profile);
        final List<Map<String, Object>> sections = new ArrayList<>();
        for (Kind kind : Kind.values()) {
            if (!company.entries(kind).isEmpty()) {
                sections.add(row("text", kind.section,
                        "url", listUrl(mf, "cat", "1300", "scat", kind.scat, "coid", company.coid)));
            }
        }
        page.put("list", sections);
        return page;
    }

    /** A page with its title, target view and the ad of the first client with one among companies. */
    private static Map<String, Object> page(String title, String targetView, List<Company> companies) {
        final Map<String, Object> page = new LinkedHashMap<>();
        page.put("page_title", title);
        page.put("target_view", targetView);
        final Company advertiser = advertiser(companies);
        if (advertiser != null) {
            page.put("ad", row("cat", "1000", "coid", advertiser.coid, "url", "/ads/" + advertiser.coid + ".png"));
        }
        return page;
    }

    // ***** /search/search_visual.cgi

    private Map<String, Object> search(Map<String, String> params, String host) {
        final String mf = masterFormat(params);
        final String query = params.get("qstr") == null ? "" : params.get("qstr").trim().toLowerCase(Locale.ROOT);
        final Map<String, Object> response = new LinkedHashMap<>();
        if (query.length() < 3) {
            response.put("message", "Please enter at least 3 characters.");
            return response;
        }
        for (Redirect redirect : data.redirects) {
            if (redirect.query.equals(query)) {
                response.put("redirect", listUrl(mf, "cat", redirect.cat, "scat", "99"));
                return response;
            }
        }
        final String[] words = query.split("\\s+");
        final List<Company> found = new ArrayList<>();
        for (Company company : data.companies) {
            if (containsAll(searchText(company, mf), words)) {
                found.add(company);
            }
        }
        final List<Map<String, Object>> clients = new ArrayList<>();
        final List<Map<String, Object>> clientsWithoutPhotos = new ArrayList<>();
        final List<Map<String, Object>> nonClients = new ArrayList<>();
        final Set<String> related = new LinkedHashSet<>();
        for (Company company : found) {
            final List<Map<String, Object>> group = !company.client ? nonClients
                    : company.photos ? clients : clientsWithoutPhotos;
            final List<String> productNames = new ArrayList<>();
            for (Entry product : company.entries(Kind.PRODUCT)) {
                productNames.add(product.productName);
            }
            group.add(row("coid", company.coid, "company", company.company,
                    "profile_url", listUrl(mf, "cat", "1000", "coid", company.coid),
                    "products_list_abbreviated", String.join(", ", productNames)));
            for (String division : company.divisions) {
                related.add(divisionTitle(division, mf));
            }
            related.addAll(company.keywords);
        }
        for (External external : data.external) {
            if (!Collections.disjoint(external.words, List.of(words))) {
                nonClients.add(row("coid", "00000", "company", external.text, "profile_url", external.url != null
                        ? host + external.url : "/search/go.cgi?loc=" + host + "/pages/" + external.page + ".html"));
            }
        }
        if (found.isEmpty() && nonClients.isEmpty()) {
            final String suggestion = suggest(words, mf);
            if (suggestion != null) {
                nonClients.add(row("coid", "00001", "company", "Did you mean: " + suggestion + "?",
                        "profile_url", SEARCH + "?cat=100&mf=" + mf + "&qstr=" + suggestion));
            }
        }
        response.put("results", row("clients", clients, "clients_wo_photos", clientsWithoutPhotos,
                "non-clients", nonClients));
        related.remove(query);
        final List<Map<String, Object>> relatedSearches = new ArrayList<>();
        for (String text : related) {
            if (relatedSearches.size() < 5) {
                relatedSearches.add(row("text", text));
            }
        }
        response.put("related", row("related_searches", relatedSearches));
        final Company advertiser = advertiser(found);
        if (advertiser != null) {
            response.put("ad", "<a href=\"" + listUrl(mf, "cat", "1000", "coid", advertiser.coid) + "\"><IMG SRC=\"/ads/"
                    + advertiser.coid + ".png\" ALT=\"" + advertiser.company + "\" BORDER=0></a>");
        }
        return response;
    }

    private String searchText(Company company, String mf) {
        final StringBuilder text = new StringBuilder(company.company);
        for (String keyword : company.keywords) {
            text.append(' ').append(keyword);
        }
        for (String division : company.divisions) {
            text.append(' ').append(divisionTitle(division, mf));
        }
        for (Entry product : company.entries(Kind.PRODUCT)) {
            text.append(' ').append(product.productName);
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAll(String text, String[] words) {
        for (String word : words) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The query with each unknown word replaced by the nearest word of the data set, if near. */
    private String suggest(String[] words, String mf) {
        final Set<String> vocabulary = new LinkedHashSet<>();
        for (Company company : data.companies) {
            vocabulary.addAll(List.of(searchText(company, mf).split("[^a-z0-9]+")));
        }
        final List<String> suggested = new ArrayList<>();
        boolean changed = false;
        for (String word : words) {
            String best = word;
            int bestDistance = vocabulary.contains(word) ? 0 : 3;
            for (String known : vocabulary) {
                final int distance = distance(word, known);
                if (distance < bestDistance) {
                    best = known;
                    bestDistance = distance;
                }
            }
            changed |= !best.equals(word);
            suggested.add(best);
        }
        return changed ? String.join(" ", suggested) : null;
    }

    /** Levenshtein distance. */
    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            final int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    // ***** /users.pl

    /**
     * Records every submission that the form lets through: it needs the action and an email; a name
     * or details left empty are recorded as empty.
     */
    private static boolean recordFeedback(Map<String, String> params) {
        final String name = params.getOrDefault("feedback_name", "");
        final String email = params.get("feedback_email");
        final String details = params.getOrDefault("feedback_details", "");
        if (!"SendFeedback".equals(params.get("action")) || email == null) {
            return false;
        }
        final Map<String, String> feedback = new LinkedHashMap<>();
        feedback.put("name", name);
        feedback.put("email", email);
        feedback.put("details", details);
        FEEDBACK_RECEIVED.add(feedback);
        System.out.println("Feedback from " + name + " <" + email + ">: " + details);
        return true;
    }

    // ***** Images

    /** A solid PNG whose colour follows its path: a banner for ads, a logo, or a square. */
    private static byte[] png(String path) throws IOException {
        final int width = path.startsWith("/ads/") ? 320 : path.startsWith("/images/logo/") ? 160 : 96;
        final int height = path.startsWith("/ads/") ? 50 : path.startsWith("/images/logo/") ? 80 : 96;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ***** Helpers

    private Company company(String coid) {
        for (Company company : data.companies) {
            if (company.coid.equals(coid)) {
                return company;
            }
        }
        return null;
    }

    private String divisionTitle(String divisionId, String mf) {
        for (Division division : data.divisions) {
            if (division.id.equals(divisionId)) {
                return division.title.get(mf);
            }
        }
        return divisionId;
    }

    private static Company advertiser(List<Company> companies) {
        if (companies != null) {
            for (Company company : companies) {
                if (company != null && company.client && company.ad) {
                    return company;
                }
            }
        }
        return null;
    }

    private static String specUrl(Company company, Entry entry, String mf) {
        return "/specs/" + company.coid + "/" + entry.section.get(mf).replace(" ", "") + ".html";
    }

    private static String eCatalogUrl(String host, String coid, int number) {
        return host + "/ecatalog/" + coid + "-" + number + "/html5/index.html";
    }

    /** A list-page path with the given parameters and the master format last. */
    private static String listUrl(String mf, String... keyValues) {
        final StringBuilder url = new StringBuilder(LIST).append('?');
        for (int i = 0; i < keyValues.length; i += 2) {
            url.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('&');
        }
        return url.append("mf=").append(mf).toString();
    }

    private static Map<String, Object> row(Object... keyValues) {
        final Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.put((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    private static String masterFormat(Map<String, String> params) {
        return "95".equals(params.get("mf")) ? "95" : "04";
    }

    /** Decoded query parameters; an empty value or the text "null" counts as absent. */
    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    final String value = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                    if (!value.isEmpty() && !"null".equals(value)) {
                        params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), value);
                    }
                }
            }
        }
        return params;
    }
}
