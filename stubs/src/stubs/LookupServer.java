/*
 * Stand-in for the app's lookup service (www.lookup.example and www.callerscore.example), which
 * can't be had here. It serves every path the app requests over TLS, in the form each of the app's
 * parsers reads, computed from its data file (see stubs/data.txt) and from what clients sent it
 * before. The sign-in page (/login) is the sign-in service and is not rebuilt.
 *
 * Run alone (as root for port 443):
 *   java stubs/src/stubs/LookupServer.java stubs/data.txt
 * Port and key store: -Dlookup.port=443, -Dlookup.keystore=stubs/lookup.p12 (password changeit).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LookupServer {
    static class Entry {
        String number, name = "", location = "", country = "", callerTypeId = "", callerType = "",
                street = "", zipcode = "", description = "";
        Integer baseScore;
        int searches;
        final List<Map<String, String>> comments = new ArrayList<>();
        final List<List<String[]>> subcomments = new ArrayList<>(); // per comment: user id, text
    }

    final Map<String, Entry> numbers = new LinkedHashMap<>();
    final Map<String, String[]> users = new HashMap<>(); // auth -> id, email, name
    final Map<String, Integer> coupons = new HashMap<>(); // code -> days valid
    final List<String[]> messages = new ArrayList<>(); // id, text
    final Map<String, Set<String>> referrals = new HashMap<>(); // user id -> android keys
    /** Referrals that earn one reward, and the days of premium a reward gives; none without a reward line. */
    int referralsPerReward, rewardDays;
    /** What clients sent that the service keeps: purchases, events, tokens. */
    public final List<String> records = new ArrayList<>();
    private HttpsServer server;

    public LookupServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "number":
                    Entry e = entry(f[1]);
                    e.baseScore = Integer.valueOf(f[2]);
                    e.name = f[3]; e.location = f[4]; e.country = f[5]; e.callerTypeId = f[6];
                    e.callerType = f[7]; e.street = f[8]; e.zipcode = f[9]; e.description = f[10];
                    break;
                case "comment":
                    addComment(entry(f[1]), comment(f[2], f[3], f[4], f[5], f[6], f[7]));
                    break;
                case "subcomment":
                    entry(f[1]).subcomments.get(Integer.parseInt(f[2])).add(new String[]{f[3], f[4]});
                    break;
                case "user": users.put(f[2], new String[]{f[1], f[3], f[4]}); break;
                case "coupon": coupons.put(f[1], Integer.valueOf(f[2])); break;
                case "reward": referralsPerReward = Integer.parseInt(f[1]); rewardDays = Integer.parseInt(f[2]); break;
                case "message": messages.add(new String[]{f[1], f[2]}); break;
                default: throw new IOException("unknown line: " + line);
            }
        }
    }

    private Entry entry(String number) {
        return numbers.computeIfAbsent(number, n -> { Entry e = new Entry(); e.number = n; return e; });
    }

    private static void addComment(Entry e, Map<String, String> comment) {
        e.comments.add(comment);
        e.subcomments.add(new ArrayList<>());
    }

    private static Map<String, String> comment(String userScore, String complainType, String userId,
                                               String userName, String callerName, String text) {
        Map<String, String> c = new LinkedHashMap<>();
        c.put("userScore", userScore); c.put("complainType", complainType); c.put("userId", userId);
        c.put("userName", userName); c.put("callerName", callerName); c.put("text", text);
        c.put("created", LocalDate.now().toString());
        return c;
    }

    /** A rating 1 (trustworthy) to 3 (annoying) as a score 1 to 10. */
    static int ratingScore(int rating) {
        return 1 + (rating - 1) * 9 / 2;
    }

    /** The mean of the listed score and every rating's score; 5 (neutral) when there are none. */
    static int score(Entry e) {
        int sum = 0, n = 0;
        if (e.baseScore != null) { sum += e.baseScore; n++; }
        for (Map<String, String> c : e.comments) { sum += ratingScore(Integer.parseInt(c.get("userScore"))); n++; }
        return n == 0 ? 5 : Math.round((float) sum / n);
    }

    public LookupServer start() throws Exception {
        int port = Integer.getInteger("lookup.port", 443);
        String keystore = System.getProperty("lookup.keystore", "stubs/lookup.p12");
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        try {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            body = answer(ex.getRequestURI().getPath(), q);
            if (body == null) { status = 404; body = "not served here"; }
        } catch (RuntimeException e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    protected synchronized String answer(String path, Map<String, String> q) {
        if (path.startsWith("/basic/num/")) {
            String number = path.substring("/basic/num/".length());
            return q.containsKey("createcomment") ? postComment(number, q) : lookup(number, q.containsKey("showcomments"));
        }
        switch (path) {
            case "/app/validatecoupon": return validateCoupon(q);
            case "/app/savecouponpurchase": return record("couponpurchase " + userId(q.get("user_auth")) + " " + q.get("coupon"));
            case "/app/getreferrals": return referrals(q);
            case "/app/savereferrals":
                referrals.computeIfAbsent(q.get("user"), k -> new HashSet<>()).add(q.get("androidkey"));
                return "<result><savedreferral>1</savedreferral></result>";
            case "/app/saveevent": return record("event " + q.get("number") + " " + q.get("event"));
            case "/app/savenotificationtoken": return record("token " + q.get("token") + " " + q.get("active"));
            case "/app/message": return message(Integer.parseInt(q.getOrDefault("lastID", "0")));
            case "/stats/partnerscoredata": return scoreList(q);
            default: return null;
        }
    }

    private String record(String what) {
        records.add(what);
        return "<result><success>1</success></result>";
    }

    private String userId(String auth) {
        String[] user = auth == null ? null : users.get(auth);
        return user == null ? "0" : user[0];
    }

    private String lookup(String number, boolean withComments) {
        Entry e = entry(number);
        e.searches++;
        StringBuilder x = new StringBuilder("<result>");
        tag(x, "normalizedNumber", number);
        if (!e.country.isEmpty()) tag(x, "country", e.country);
        tag(x, "location", e.location);
        if (!e.name.isEmpty() || !e.street.isEmpty()) {
            x.append("<numberDetails>");
            tag(x, "name", e.name); tag(x, "zipcode", e.zipcode); tag(x, "street", e.street);
            x.append("</numberDetails>");
        }
        int score = score(e);
        tag(x, "scorePath", "/score/" + score);
        tag(x, "score", String.valueOf(score));
        tag(x, "comments", String.valueOf(e.comments.size()));
        tag(x, "searches", String.valueOf(e.searches));
        if (!e.callerType.isEmpty()) {
            x.append("<callerTypes><caller>");
            tag(x, "id", e.callerTypeId); tag(x, "name", e.callerType);
            x.append("</caller></callerTypes>");
        }
        if (!e.name.isEmpty()) x.append("<callerNames><caller>").append(esc(e.name)).append("</caller></callerNames>");
        if (withComments) {
            x.append("<commentList>");
            for (int i = 0; i < e.comments.size(); i++) {
                Map<String, String> c = e.comments.get(i);
                x.append("<comment>");
                tag(x, "subject", "Rating " + c.get("userScore"));
                tag(x, "text", c.get("text")); tag(x, "created", c.get("created"));
                tag(x, "userScore", c.get("userScore")); tag(x, "userId", c.get("userId"));
                tag(x, "userName", c.get("userName")); tag(x, "callerName", c.get("callerName"));
                tag(x, "callerType", c.get("complainType"));
                tag(x, "differentCountry", "0");
                x.append("<subcomments>");
                for (String[] sub : e.subcomments.get(i)) {
                    x.append("<subcomment>");
                    tag(x, "subject", "Answer"); tag(x, "text", sub[1]);
                    tag(x, "created", c.get("created")); tag(x, "userId", sub[0]);
                    x.append("</subcomment>");
                }
                x.append("</subcomments>");
                tag(x, "moreInfo", "-"); tag(x, "helpful", "0");
                x.append("</comment>");
            }
            x.append("</commentList>");
        }
        return x.append("</result>").toString();
    }

    /** Stores a rating when its score (1 to 3) and complaint type are given; answers true then. */
    private String postComment(String number, Map<String, String> f) {
        boolean stored = false;
        try {
            int rating = Integer.parseInt(f.get("userscore"));
            int complainType = Integer.parseInt(f.get("complain_type_id"));
            if (rating >= 1 && rating <= 3 && complainType >= 1) {
                addComment(entry(number), comment(String.valueOf(rating), String.valueOf(complainType),
                        userId(f.get("user_auth")), f.getOrDefault("user", ""), f.getOrDefault("caller", ""),
                        f.getOrDefault("comment", "")));
                if (f.containsKey("pushmessage_token")) records.add("pushtoken " + f.get("pushmessage_token"));
                stored = true;
            }
        } catch (NumberFormatException | NullPointerException refused) {
            // refused: answered below
        }
        return "<result><success>" + stored + "</success></result>";
    }

    private String validateCoupon(Map<String, String> q) {
        Integer days = coupons.get(q.get("coupon"));
        if (days == null) {
            return "<result><valid>0</valid><valid_until>-</valid_until></result>";
        }
        LocalDate until = LocalDate.now().plusDays(days);
        StringBuilder x = new StringBuilder("<result><valid>1</valid>");
        tag(x, "valid_until", until.toString());
        if (q.containsKey("subscription")) {
            // A coupon redeemed beside a subscription defers its next payment to the coupon's end.
            tag(x, "subscription_deferred", "true");
            tag(x, "subscription_deferred_value", String.valueOf(millis(until)));
        }
        return x.append("</result>").toString();
    }

    private String referrals(Map<String, String> q) {
        String id = userId(q.get("user_auth"));
        int count = referrals.getOrDefault(id, Set.of()).size();
        StringBuilder x = new StringBuilder("<result>");
        tag(x, "referrals", String.valueOf(count));
        int rewards = referralsPerReward > 0 ? count / referralsPerReward : 0;
        if (rewards > 0) {
            LocalDate until = LocalDate.now().plusDays((long) rewards * rewardDays);
            tag(x, "premiumuntil", until.toString());
            if (q.containsKey("subscription")) {
                tag(x, "subscription_deferred", "true");
                tag(x, "subscription_deferred_value", String.valueOf(millis(until)));
            }
        }
        return x.append("</result>").toString();
    }

    private String message(int lastId) {
        String[] newest = null;
        for (String[] m : messages) {
            if (Integer.parseInt(m[0]) > lastId && (newest == null || Integer.parseInt(m[0]) > Integer.parseInt(newest[0]))) newest = m;
        }
        if (newest == null) return "<result></result>";
        StringBuilder x = new StringBuilder("<result><message>");
        tag(x, "id", newest[0]); tag(x, "text", newest[1]);
        return x.append("</message></result>").toString();
    }

    private String scoreList(Map<String, String> q) {
        int minScore = Integer.parseInt(q.getOrDefault("minscore", "0"));
        int minComments = Integer.parseInt(q.getOrDefault("mincomments", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        StringBuilder out = new StringBuilder("number;score;comments;category;;;location;name;description\n");
        int rows = 0;
        for (Entry e : numbers.values()) {
            if (rows < limit && score(e) >= minScore && e.comments.size() >= minComments) {
                out.append(String.join(";", e.number, String.valueOf(score(e)), String.valueOf(e.comments.size()),
                        e.callerTypeId, "", "", e.location, e.name, e.description)).append('\n');
                rows++;
            }
        }
        return out.toString();
    }

    private static long millis(LocalDate date) {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static void tag(StringBuilder x, String name, String value) {
        x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws Exception {
        new LookupServer(Paths.get(args.length > 0 ? args[0] : "stubs/data.txt")).start();
        System.out.println("lookup stand-in serving on port " + Integer.getInteger("lookup.port", 443));
    }
}
