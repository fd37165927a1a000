package com.zalberen.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in of the app's web service for running and testing here (the real one can't be had): a
 * small HTTP server on localhost:18765 that keeps its data in memory, seeded from seed.json.
 * It answers the JSON POSTs at /v2/&lt;Service&gt;.asmx/&lt;Method&gt;, the multipart uploads
 * /v2/ImageUpload.aspx and /v2/videoupload.aspx, and serves uploads back under /uploads/ (videos
 * under /&lt;VIDEO_BUCKET&gt;/, as the app's VideoImageView expects them). It also
 * stands in for two outside services the app names: the text-style image
 * (GET /v2/StylizeText.aspx?text=&amp;style=&amp;size=, a plain solid-colour PNG) and the
 * Foursquare sign-in (GET /foursquare/oauth2/authenticate, which sends the browser back to the
 * redirect_uri with an access token it makes, and GET /foursquare/v2/users/self?oauth_token=). The
 * web site's pages that the app opens (/web/help, /web/lost-password, profiles, ads) are plain
 * pages; /web/coin-history lists the coin total and coin events of the token's user.
 * Start it with {@link #main} or, from tests, {@link #start()}; {@link #reset()} puts the seed
 * state back.
 */
public final class StubServer {

    public static final int PORT = 18765;
    public static final String BASE = "http://localhost:" + PORT;
    private static final String STARTED = "com.zalberen.stubs.started";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Color[] STYLES = {Color.ORANGE, Color.CYAN, Color.PINK, Color.GREEN, Color.YELLOW, Color.LIGHT_GRAY};

    private static StubServices sServices;
    private static long sFoursquareIds = 7000000;

    private StubServer() {
    }

    /** Starts the server and keeps the process alive. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub web service on " + BASE + "/v2 (seed users ann/secret1, bob/secret2, dan/secret3)");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM; later calls (from any class loader) do nothing. Its threads
     * are daemons, so it ends with the tests.
     */
    public static synchronized void start() {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        try {
            sServices = new StubServices(new StubData(BASE));
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newSingleThreadExecutor(r -> {
                final Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts the server.
            final Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stubs: cannot start the server on port " + PORT, e);
        }
        System.setProperty(STARTED, "true");
    }

    /** Starts the server if needed and puts its data back to the seed state. */
    public static void reset() {
        start();
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/stubs/reset").openConnection();
            c.setRequestMethod("POST");
            c.getResponseCode();
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("stubs: reset failed", e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            final byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (StubServer.class) {
                route(ex, path, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void route(HttpExchange ex, String path, byte[] body) throws IOException {
        final Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        final int asmx = path.indexOf(".asmx/");
        JsonObject reply = null;
        if (path.equals("/stubs/reset")) {
            sServices.mData = new StubData(BASE);
            send(ex, 200, "text/plain", "reset".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/v2/") && asmx > 0) {
            final String text = new String(body, StandardCharsets.UTF_8).trim();
            reply = sServices.answer(path.substring(4, asmx) + "/" + path.substring(asmx + 6).trim(),
                    text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject(), null);
        } else if (path.equals("/v2/ImageUpload.aspx") || path.equals("/v2/videoupload.aspx")) {
            final Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            final JsonObject request = new JsonObject();
            final String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8).trim() : "";
            // The image form sends the token as {"token":"..."}, the video form sends it bare.
            request.add("token", token.startsWith("{") ? JsonParser.parseString(token) : tokenObject(token));
            if (parts.containsKey("imageType")) {
                request.addProperty("imageType", new String(parts.get("imageType"), StandardCharsets.UTF_8).trim());
            }
            final boolean image = path.endsWith("ImageUpload.aspx");
            reply = sServices.answer(image ? "Upload/Image" : "Upload/Video", request, parts.get(image ? "image" : "video"));
        } else if (path.equals("/v2/StylizeText.aspx")) {
            final int size = Math.max(1, Math.min(1024, Integer.parseInt(query.getOrDefault("size", "200"))));
            final int style = Math.abs(Integer.parseInt(query.getOrDefault("style", "0")));
            send(ex, 200, "image/png", png(size, size, STYLES[style % STYLES.length]));
            return;
        } else if (path.startsWith("/uploads/") || path.startsWith("/" + StubData.VIDEO_BUCKET + "/")) {
            // Videos are kept under the video bucket; an image also answers under the density
            // names that the app asks for ("13-med.jpg", "13-small.jpg").
            final StubData.Upload upload = sServices.mData.mUploads.get(path.substring(path.indexOf('/', 1) + 1)
                    .replaceFirst("-(med|small)(\\.\\w+)$", "$2"));
            if (upload != null) {
                send(ex, 200, upload.mType, upload.mBytes);
            } else if (path.startsWith("/uploads/seed/")) {
                send(ex, 200, "image/png", png(96, 96, new Color(path.hashCode() & 0x7f7f7f | 0x404040)));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
            return;
        } else if (path.equals("/foursquare/oauth2/authenticate") && query.containsKey("redirect_uri")) {
            // Real Foursquare shows its own sign-in and consent page and checks the client_id
            // before it redirects. This stub skips both and sends the browser straight back with a
            // fresh token. It reads no query parameter but redirect_uri.
            final String token = UUID.randomUUID().toString();
            sServices.mData.mFoursquareTokens.put(token, ++sFoursquareIds);
            ex.getResponseHeaders().set("Location", query.get("redirect_uri") + "#access_token=" + token);
            send(ex, 302, "text/plain", new byte[0]);
            return;
        } else if (path.equals("/foursquare/v2/users/self")) {
            final Long id = sServices.mData.mFoursquareTokens.get(query.get("oauth_token"));
            // Real Foursquare's users/self answers with a much fuller user object. This stub gives
            // only id and firstName.
            final String json = id == null ? "{\"meta\":{\"code\":401,\"errorType\":\"invalid_auth\"}}"
                    : "{\"meta\":{\"code\":200},\"response\":{\"user\":{\"id\":" + id + ",\"firstName\":\"Foursquare user " + id + "\"}}}";
            send(ex, id == null ? 401 : 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/web/coin-history")) {
            // The coin total and coin events of the token's user.
            final StubData.User u = sServices.mData.mUsers.get(sServices.mData.mTokens.get(query.get("token")));
            final StringBuilder page = new StringBuilder("<html><head><title>coin-history</title></head><body><h1>");
            if (u == null) {
                page.append("Sign in to see your coins</h1>");
            } else {
                page.append(u.mUserName).append(": ").append(u.mCoins).append(" coins</h1><ul>");
                u.mCoinEvents.forEach(e -> page.append("<li>").append(e).append("</li>"));
                page.append("</ul>");
            }
            send(ex, u == null ? 401 : 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.startsWith("/web/")) {
            // The web site's pages (help, lost password, profiles, ads): a plain page named for
            // the path.
            final String title = path.substring(5);
            send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (reply == null) {
            send(ex, 404, "text/plain", ("stubs: no such path " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JsonObject tokenObject(String token) {
        final JsonObject o = new JsonObject();
        o.addProperty("token", token.isEmpty() || token.equals("null") ? null : token);
        return o;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        final Map<String, byte[]> parts = new HashMap<>();
        final String boundary = "--" + contentType.replaceFirst("(?i).*boundary=", "").replace("\"", "").trim();
        // ISO-8859-1 keeps one char per byte, so the indexes found in the text are byte offsets.
        final String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
            final int headersEnd = text.indexOf("\r\n\r\n", at);
            final int next = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            final Matcher m = PART_NAME.matcher(text.substring(at, headersEnd));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            at = next + 2;
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /** A plain PNG of one colour. */
    static byte[] png(int width, int height, Color color) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
