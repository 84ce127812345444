/*
 * Stand-in for the app's web music API server (AppConfig.apiUrl), for the tests and the launcher.
 * HTTPS on 127.0.0.1 at an ephemeral port, with the key of the PKCS12 keystore named by the system
 * property "stub.keystore" (password "changeit"). Every answer is computed from its own data file,
 * stub-music.json; songs are served as short WAV tones and images as small PNGs made here.
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MusicApiStub {
    private static final int PAGE_SIZE = 10;
    private static final char[] PASSWORD = "changeit".toCharArray();
    /** Every song's audio: ten minutes of a tone, 8 kHz mono 16-bit PCM. */
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 600;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<Map<String, Object>> productions;
    private final List<Map<String, Object>> albums;
    private final List<Map<String, Object>> singers;
    private final List<Map<String, Object>> categories;
    private final List<Map<String, Object>> songs;
    private final Map<String, Integer> views = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    private final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<>();

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        BadRequest(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @SuppressWarnings("unchecked")
    private MusicApiStub() throws Exception {
        Map<String, Object> data;
        try (InputStream in = MusicApiStub.class.getResourceAsStream("/stub-music.json")) {
            data = (Map<String, Object>) new JsonReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)).value();
        }
        productions = (List<Map<String, Object>>) data.get("productions");
        albums = (List<Map<String, Object>>) data.get("albums");
        singers = (List<Map<String, Object>>) data.get("singers");
        categories = (List<Map<String, Object>>) data.get("categories");
        songs = (List<Map<String, Object>>) data.get("songs");

        String keystore = System.getProperty("stub.keystore");
        if (keystore == null) throw new IllegalStateException("system property stub.keystore is not set");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "music-api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static MusicApiStub start() {
        try {
            MusicApiStub stub = new MusicApiStub();
            stub.server.start();
            return stub;
        } catch (Exception e) {
            throw new IllegalStateException("music API stub did not start", e);
        }
    }

    /** What AppConfig.apiUrl is set to: "https://127.0.0.1:<port>"; the app appends "/music?...". */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Requests of /music/view for this song id so far. */
    public int views(String songId) {
        return views.getOrDefault(songId, 0);
    }

    /** Requests of /music/download for this song id so far. */
    public int downloads(String songId) {
        return downloads.getOrDefault(songId, 0);
    }

    /** The suggestions posted so far, in order, each the multipart form fields by name. */
    public List<Map<String, String>> suggestions() {
        return Collections.unmodifiableList(new ArrayList<>(suggestions));
    }

    // ---- requests ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            boolean post = path.equals("/music/suggestion");
            if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) throw new BadRequest(405, "method");
            switch (path) {
                case "/music":
                    sendJson(ex, 200, page(q, musicList(q).stream().map(this::songJson).collect(Collectors.toList())));
                    return;
                case "/album":
                    sendJson(ex, 200, page(q, albums.stream()
                            .filter(a -> !has(q, "production_id") || a.get("production_id").equals(q.get("production_id")))
                            .filter(a -> !has(q, "search") || matches(q.get("search"), a.get("name")))
                            .map(a -> obj("id", a.get("id"), "name", a.get("name"), "image", imageUrl("album", a)))
                            .collect(Collectors.toList())));
                    return;
                case "/singer":
                    sendJson(ex, 200, page(q, singers.stream()
                            .filter(s -> !has(q, "search") || matches(q.get("search"), s.get("name")))
                            .map(s -> obj("name", s.get("name"), "image", imageUrl("singer", s)))
                            .collect(Collectors.toList())));
                    return;
                case "/category":
                    sendJson(ex, 200, page(q, categories.stream()
                            .filter(c -> !has(q, "search") || matches(q.get("search"), c.get("name")))
                            .map(c -> obj("id", c.get("id"), "name", c.get("name")))
                            .collect(Collectors.toList())));
                    return;
                case "/production":
                    sendJson(ex, 200, page(q, productions.stream()
                            .filter(p -> !has(q, "search") || matches(q.get("search"), p.get("title")))
                            .map(p -> obj("id", p.get("id"), "title", p.get("title"), "image", imageUrl("production", p)))
                            .collect(Collectors.toList())));
                    return;
                case "/music/view":
                    sendJson(ex, 200, count(q, views, "views"));
                    return;
                case "/music/download":
                    sendJson(ex, 200, count(q, downloads, "downloads"));
                    return;
                case "/music/suggestion":
                    Map<String, String> fields = multipart(ex);
                    if (!has(fields, "title") || !has(fields, "description")) throw new BadRequest(400, "title and description");
                    suggestions.add(Collections.unmodifiableMap(fields));
                    sendJson(ex, 200, obj("id", suggestions.size()));
                    return;
                default:
                    Matcher m = Pattern.compile("/media/([^/]+)\\.wav").matcher(path);
                    if (m.matches()) {
                        sendMedia(ex, wav(find(songs, m.group(1))));
                        return;
                    }
                    m = Pattern.compile("/image/(album|singer|production)/([^/]+)\\.png").matcher(path);
                    if (m.matches()) {
                        List<Map<String, Object>> list = m.group(1).equals("album") ? albums
                                : m.group(1).equals("singer") ? singers : productions;
                        find(list, m.group(2));
                        send(ex, 200, "image/png", png(m.group(0)));
                        return;
                    }
                    throw new BadRequest(404, "no such path");
            }
        } catch (BadRequest e) {
            send(ex, e.code, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Songs for GET /music: filtered by each of album, singer, category and search given, ordered by sort. */
    private List<Map<String, Object>> musicList(Map<String, String> q) {
        Predicate<Map<String, Object>> keep = s -> true;
        if (has(q, "album")) keep = keep.and(s -> s.get("albumId").equals(q.get("album")));
        if (has(q, "singer")) keep = keep.and(s -> singersOf(s).stream().anyMatch(n -> n.equalsIgnoreCase(q.get("singer"))));
        if (has(q, "category")) {
            // by id (the category list) or by name (the dashboard's tabs)
            keep = keep.and(s -> s.get("categoryId").equals(q.get("category"))
                    || find(categories, (String) s.get("categoryId")).get("name").equals(q.get("category")));
        }
        if (has(q, "search")) keep = keep.and(s -> matches(q.get("search"), s.get("title"), s.get("subTitle"),
                s.get("singer"), find(albums, (String) s.get("albumId")).get("name")));
        // newest first unless sorted by views
        Comparator<Map<String, Object>> order = Comparator.comparing(s -> -Integer.parseInt((String) s.get("id")));
        String sort = q.getOrDefault("sort", "");
        switch (sort) {
            case "":
            case "null":
                break;
            case "view":
                order = Comparator.comparing(s -> -totalViews(s));
                break;
            case "couple_singer":
                keep = keep.and(s -> singersOf(s).size() > 1);
                break;
            default:
                throw new BadRequest(400, "unknown sort");
        }
        return songs.stream().filter(keep).sorted(order).collect(Collectors.toList());
    }

    private Map<String, Object> count(Map<String, String> q, Map<String, Integer> counter, String key) {
        if (!has(q, "id")) throw new BadRequest(400, "id");
        Map<String, Object> song = find(songs, q.get("id"));
        counter.merge(q.get("id"), 1, Integer::sum);
        return obj("id", song.get("id"), key, String.valueOf(key.equals("views") ? totalViews(song) : totalDownloads(song)));
    }

    private Map<String, Object> songJson(Map<String, Object> s) {
        String id = (String) s.get("id");
        Map<String, Object> album = find(albums, (String) s.get("albumId"));
        Map<String, Object> singer = find(singers, singersOf(s).get(0), "name");
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", id);
        json.put("albumId", s.get("albumId"));
        json.put("title", s.get("title"));
        json.put("subTitle", s.get("subTitle"));
        json.put("album", album.get("name"));
        json.put("singer", s.get("singer"));
        json.put("url", baseUrl() + "/media/" + id + ".wav");
        json.put("image", imageUrl("singer", singer));
        json.put("cover", imageUrl("album", album));
        json.put("duration", String.format(Locale.ROOT, "%02d:%02d", SECONDS / 60, SECONDS % 60));
        json.put("size", String.valueOf(44 + SAMPLE_RATE * SECONDS * 2));
        json.put("views", String.valueOf(totalViews(s)));
        json.put("downloads", String.valueOf(totalDownloads(s)));
        json.put("desc", s.get("desc"));
        json.put("category", find(categories, (String) s.get("categoryId")).get("name"));
        return json;
    }

    private int totalViews(Map<String, Object> s) {
        return ((Number) s.get("views")).intValue() + views((String) s.get("id"));
    }

    private int totalDownloads(Map<String, Object> s) {
        return ((Number) s.get("downloads")).intValue() + downloads((String) s.get("id"));
    }

    /** The names in a song's singer text; a duet names two, joined by " & ". */
    private static List<String> singersOf(Map<String, Object> song) {
        return List.of(((String) song.get("singer")).split(" & "));
    }

    private String imageUrl(String kind, Map<String, Object> item) {
        return baseUrl() + "/image/" + kind + "/" + item.get("id") + ".png";
    }

    private static List<Object> page(Map<String, String> q, List<?> items) {
        int page;
        try {
            page = Integer.parseInt(q.get("page"));
        } catch (NumberFormatException e) {
            throw new BadRequest(400, "page");
        }
        if (page < 1) throw new BadRequest(400, "page");
        int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + PAGE_SIZE)));
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String id) {
        return find(list, id, "id");
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String value, String key) {
        return list.stream().filter(m -> m.get(key).equals(value)).findFirst()
                .orElseThrow(() -> new BadRequest(404, "no such " + key + " " + value));
    }

    private static boolean matches(String search, Object... texts) {
        String needle = search.toLowerCase(Locale.ROOT);
        for (Object text : texts) {
            if (((String) text).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    /** A parameter counts as given unless it is missing, empty, or the app's literal "null". */
    private static boolean has(Map<String, String> q, String key) {
        String v = q.get(key);
        return v != null && !v.isEmpty() && !v.equals("null");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new BadRequest(400, "query");
            }
        }
        return q;
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, String> multipart(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("multipart/form-data;.*boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) throw new BadRequest(400, "not multipart/form-data");
        // ISO-8859-1 keeps one char per byte, so the values can be turned back into UTF-8 bytes
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (!name.find()) continue;
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        if (fields.isEmpty()) throw new BadRequest(400, "no form fields");
        return fields;
    }

    // ---- answers ----

    private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        send(ex, code, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Audio with byte ranges, as the player asks for them when it seeks. */
    private static void sendMedia(HttpExchange ex, byte[] wav) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            send(ex, 200, "audio/wav", wav);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? wav.length - 1 : Math.min(wav.length - 1, Integer.parseInt(m.group(2)));
        if (from >= wav.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + wav.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(wav, from, part, 0, part.length);
        send(ex, 206, "audio/wav", part);
    }

    /** A song's audio: a tone whose pitch follows its id, as a PCM WAV file. */
    private static byte[] wav(Map<String, Object> song) {
        int samples = SAMPLE_RATE * SECONDS;
        double hz = 220 + 20 * Integer.parseInt((String) song.get("id"));
        ByteBuffer buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buf.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return buf.array();
    }

    /** An image: a small square of one colour drawn from its path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- JSON ----

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    private static void writeJson(StringBuilder out, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            out.append(v);
        } else if (v instanceof Map) {
            out.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.append(sep);
                writeJson(out, e.getKey());
                out.append(':');
                writeJson(out, e.getValue());
                sep = ",";
            }
            out.append('}');
        } else if (v instanceof List) {
            out.append('[');
            String sep = "";
            for (Object item : (List<?>) v) {
                out.append(sep);
                writeJson(out, item);
                sep = ",";
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    /** Reads the data file: objects, arrays, strings, numbers, true, false, null. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("} expected at " + i);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("] expected at " + i);
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n': b.append('\n'); break;
                            case 't': b.append('\t'); break;
                            case 'r': b.append('\r'); break;
                            case 'b': b.append('\b'); break;
                            case 'f': b.append('\f'); break;
                            case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: b.append(c);
                        }
                    } else {
                        b.append(c);
                    }
                }
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + i);
            return number.matches("-?\\d+") ? (Number) Long.valueOf(number) : Double.valueOf(number);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException(c + " expected at " + i);
        }
    }
}
