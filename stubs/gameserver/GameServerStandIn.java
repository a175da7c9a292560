// Stand-in for the game's servers (routing service, dispatcher, world pages, flags, images, shop,
// purchase validation, push settings, TOS, building radii, tracking): a small HTTP server on 127.0.0.1 that answers from what it is sent and
// from the worlds data file beside it. Used by the tests and the start command, never by the app.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServerStandIn {
    public static final String WORLDS_FILE = "stubs/gameserver/worlds.json";

    /** The coin packages every world sells, in the shape the app's ShopWorker reads. */
    static final String PRODUCTS = "{\"products\": ["
            + "{\"identifier\": \"coins_200\", \"coins\": 200, \"sale_type\": \"regular\", \"start_date\": null, \"end_date\": null},"
            + "{\"identifier\": \"coins_500\", \"coins\": 500, \"sale_type\": \"regular\", \"start_date\": null, \"end_date\": null},"
            + "{\"identifier\": \"coins_1200\", \"coins\": 1200, \"sale_type\": \"sale\", \"start_date\": null, \"end_date\": null}],"
            + "\"recommended_sale_packages\": [], \"recommended_regular_packages\": [\"coins_500\"]}";

    private final HttpServer server;
    private final String base;
    /** "METHOD path?query body" of every request, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While true, the routing service answers 503. */
    public volatile boolean routingDown = false;
    /** The recommended_version_ios of the routing answer. */
    public volatile int[] recommendedVersion = {3, 0, 6};
    /** The world the dispatcher suggests for a signed-in player. */
    public volatile String continuityWorldId = "us";
    /** The player's push settings: what the app last posted, at first every channel on. */
    public volatile String pushSettings = "{\"notification_settings\":[{\"key\":\"missions\",\"title\":\"New missions\","
            + "\"enabled\":true},{\"key\":\"alliance\",\"title\":\"Alliance chat\",\"enabled\":true}]}";

    public GameServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return base + path;
    }

    public String routingServiceURL() {
        return url("/routing");
    }

    public String dispatcherURL() {
        return url("/dispatcher");
    }

    /** The worlds of the data file, their URLs pointing back at this server. */
    public JSONArray worlds() throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(WORLDS_FILE)), StandardCharsets.UTF_8);
        return new JSONArray(text.replace("{base}", base));
    }

    private JSONObject world(String id) throws IOException, JSONException {
        JSONArray worlds = worlds();
        for (int i = 0; i < worlds.length(); i++) {
            if (worlds.getJSONObject(i).getString("id").equals(id)) return worlds.getJSONObject(i);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (body.isEmpty() ? "" : " " + body));
        try {
            answer(exchange, path, body);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, String path, String body) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (path.equals("/routing")) {
            if (routingDown) {
                send(exchange, 503, "text/plain", new byte[0]);
                return;
            }
            JSONObject answer = new JSONObject();
            answer.put("worlds", worlds());
            answer.put("inject_server_selection", false);
            answer.put("direct_play_rollback", false);
            answer.put("recommended_version_ios", new JSONArray(recommendedVersion));
            json(exchange, answer.toString());
        } else if (path.startsWith("/dispatcher/")) {
            // The auth code stands last in the path; the answer names the player's world.
            JSONObject world = world(continuityWorldId);
            JSONObject answer = new JSONObject();
            answer.put("url", world.getString("url") + "/continue?code=" + parts[parts.length - 1]);
            answer.put("world_id", continuityWorldId);
            json(exchange, answer.toString());
        } else if (path.equals("/images/special.apng")) {
            send(exchange, 200, "image/png", apng(0xFFFF0000, 0xFF0000FF));
        } else if (path.startsWith("/flags/") || path.startsWith("/images/")) {
            send(exchange, 200, "image/png", png(path.hashCode() | 0xFF000000));
        } else if (path.endsWith("/api/tracking/xy")) {
            // Confirms the attribution id of the form it was sent; without one the form is refused.
            String xyId = body.startsWith("xy_id=") ? java.net.URLDecoder.decode(body.substring(6).split("&")[0], "UTF-8") : "";
            send(exchange, xyId.isEmpty() ? 422 : 200, "application/json",
                    new JSONObject().put("xy_id", xyId).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/api/products")) {
            json(exchange, PRODUCTS);
        } else if (path.endsWith("/purchases/validate")) {
            // No store to look tokens up in: a token "valid:<order id>" is validated (its order id
            // comes back), any other token fails.
            JSONArray validated = new JSONArray();
            JSONArray failed = new JSONArray();
            JSONArray purchases = new JSONObject(body).getJSONArray("purchases");
            for (int i = 0; i < purchases.length(); i++) {
                String token = purchases.getJSONObject(i).getString("token");
                if (token.startsWith("valid:")) validated.put(token.substring(6));
                else failed.put(token);
            }
            json(exchange, new JSONObject().put("validated_transactions", validated).put("failed_tokens", failed)
                    .put("pending_transactions", new JSONArray()).put("custom_message", "").toString());
        } else if (path.startsWith("/world/") && path.endsWith("/api/tos")) {
            // A world's TOS choice (URLBuilder.GetTOS): the answer holds the value it was sent.
            JSONObject answer = new JSONObject();
            answer.put("new_tos_value", new JSONObject(body).getBoolean("new_tos_value"));
            json(exchange, answer.toString());
        } else if ((path.endsWith("/api/push_settings") || path.endsWith("/api/buildings_info"))
                && !String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).matches(".*_session_id=[^;]+.*")) {
            // Only a request with the player's session cookie gets (or stores) these.
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.endsWith("/api/push_settings")) {
            if (exchange.getRequestMethod().equals("POST")) pushSettings = body;
            json(exchange, pushSettings);
        } else if (path.endsWith("/api/rate_loop/remove") || path.contains("/api/tracking/")) {
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (path.endsWith("/api/buildings_info")) {
            // The radii of the building types.
            json(exchange, "[{\"building_type\":0,\"display_name\":\"Fire station\",\"range_km\":3,\"can_generate_missions\":true},"
                    + "{\"building_type\":2,\"display_name\":\"Ambulance station\",\"range_km\":5,\"can_generate_missions\":true},"
                    + "{\"building_type\":7,\"display_name\":\"Dispatch center\",\"range_km\":0}]");
        } else if (path.startsWith("/world/") && parts.length > 2 && world(parts[2]) != null) {
            String page = "<html><head><title>" + world(parts[2]).getString("name") + "</title></head>"
                    + "<body><h1>" + world(parts[2]).getString("name") + "</h1><p>" + path + "</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A 16x16 PNG of one solid colour. */
    static byte[] png(int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(argb >> 16 & 0xFF);
                raw.write(argb >> 8 & 0xFF);
                raw.write(argb & 0xFF);
                raw.write(argb >>> 24);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(deflated)) {
            z.write(raw.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(16).putInt(16);
        header.put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** A 16x16 APNG of two solid-colour frames, 500 ms each, its image data taken from two PNGs. */
    static byte[] apng(int first, int second) throws IOException {
        byte[] one = png(first), two = png(second);
        ByteArrayOutputStream apng = new ByteArrayOutputStream();
        apng.write(one, 0, 33);
        chunk(apng, "acTL", java.nio.ByteBuffer.allocate(8).putInt(2).putInt(0).array());
        chunk(apng, "fcTL", frameControl(0));
        apng.write(one, 33, one.length - 45);
        chunk(apng, "fcTL", frameControl(1));
        chunk(apng, "fdAT", java.nio.ByteBuffer.allocate(two.length - 53).putInt(2).put(two, 41, two.length - 57).array());
        chunk(apng, "IEND", new byte[0]);
        return apng.toByteArray();
    }

    private static byte[] frameControl(int sequence) {
        return java.nio.ByteBuffer.allocate(26).putInt(sequence).putInt(16).putInt(16).putInt(0).putInt(0)
                .putShort((short) 1).putShort((short) 2).array();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
