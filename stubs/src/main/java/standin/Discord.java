// Stand-in of Discord for the JDA client: the REST routes and the gateway events that the plug-in's bot uses, and a
// console where one acts as Discord users (numeric ids): `dm <userId> <text>` and `click <userId> <button label>`.
// It prints every message the bot sends and every reply it gives to a click. Any bot token is accepted.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Discord extends WebSocketServer {
    private static final Gson GSON = new Gson();
    private static final String BOT_ID = "1";
    private static final Pattern USER = Pattern.compile("/users/(\\d+)$");
    private static final Pattern MESSAGES = Pattern.compile("/channels/(\\d+)/messages$");
    private static final Pattern CALLBACK = Pattern.compile("/interactions/(\\d+)/[^/]+/callback$");

    private final PrintStream out;
    private final HttpServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, String> channelOfUser = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> newestButtonsTo = new ConcurrentHashMap<>();
    private final Map<String, String> userOfInteraction = new ConcurrentHashMap<>();
    private volatile WebSocket bot;
    private int sequence;

    /** Port 0 takes a free port. */
    public Discord(int restPort, int gatewayPort, PrintStream out) throws IOException {
        super(new InetSocketAddress("localhost", gatewayPort));
        this.out = out;
        rest = HttpServer.create(new InetSocketAddress("localhost", restPort), 0);
        rest.createContext("/", this::route);
    }

    public void launch() throws InterruptedException {
        rest.start();
        start();
        started.await();
    }

    public void shutdown() throws InterruptedException {
        rest.stop(0);
        stop();
    }

    public String apiUrl() {
        return "http://localhost:" + rest.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://localhost:" + getPort() + "/";
    }

    private String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private static JsonObject user(String id) {
        return json("id", id, "username", id.equals(BOT_ID) ? "Rlogin" : "user" + id, "discriminator", "0", "bot", id.equals(BOT_ID));
    }

    private JsonObject directChannel(String userId) {
        return json("id", channelOfUser.computeIfAbsent(userId, user -> nextId()), "type", 1, "recipients", List.of(user(userId)));
    }

    private String userOfChannel(String channelId) {
        return channelOfUser.entrySet().stream().filter(entry -> entry.getValue().equals(channelId))
                .map(Map.Entry::getKey).findFirst().orElse("?");
    }

    private static List<JsonObject> buttons(JsonObject message) {
        List<JsonObject> buttons = new ArrayList<>();
        for (JsonElement row : message.getAsJsonArray("components")) {
            row.getAsJsonObject().getAsJsonArray("components").forEach(button -> buttons.add(button.getAsJsonObject()));
        }
        return buttons;
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        Matcher matcher;
        int status = 200;
        JsonObject answer = null;
        if (path.endsWith("/users/@me")) {
            answer = user(BOT_ID);
        } else if ((matcher = USER.matcher(path)).find()) {
            // Any numeric id gives a user here, named user plus the id, whereas Discord answers
            // 404 Unknown User for an id no account has.
            answer = user(matcher.group(1));
        } else if (path.endsWith("/users/@me/channels")) {
            answer = directChannel(body.get("recipient_id").getAsString());
        } else if ((matcher = MESSAGES.matcher(path)).find()) {
            answer = botMessage(matcher.group(1), body);
        } else if ((matcher = CALLBACK.matcher(path)).find()) {
            status = 204;
            // Every callback is accepted whatever its delay, token or repetition, whereas Discord
            // rejects one sent more than three seconds after the interaction or a second one for
            // it.
            out.println("[bot reply -> " + userOfInteraction.get(matcher.group(1)) + "] " + body.getAsJsonObject("data").get("content").getAsString());
        } else {
            status = 404;
            answer = json("message", "404: Not Found", "code", 0);
            out.println("(no route for " + exchange.getRequestMethod() + " " + path + ")");
        }
        // No response carries rate-limit headers and no request is refused with 429, unlike
        // Discord.
        byte[] bytes = answer == null ? new byte[0] : GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject botMessage(String channelId, JsonObject body) {
        // A channel this stub never opened maps to the user "?" and the message is still accepted,
        // whereas Discord answers 404 Unknown Channel.
        String userId = userOfChannel(channelId);
        JsonObject message = json("id", nextId(), "type", 0, "channel_id", channelId, "author", user(BOT_ID),
                "content", body.has("content") ? body.get("content").getAsString() : "",
                "mentions", List.of(), "mention_roles", List.of(), "components", body.has("components") ? body.get("components") : List.of());
        StringBuilder labels = new StringBuilder();
        buttons(message).forEach(button -> labels.append(" [").append(button.get("label").getAsString()).append(']'));
        if (labels.length() > 0) newestButtonsTo.put(userId, message);
        out.println("[bot -> " + userId + "] " + message.get("content").getAsString() + labels);
        return message;
    }

    private synchronized void dispatch(String type, JsonObject data) {
        bot.send(GSON.toJson(json("op", 0, "t", type, "s", ++sequence, "d", data)));
    }

    /** Takes one console line: what a Discord user does. */
    public void handle(String line) {
        String[] words = line.trim().split(" ", 3);
        if (bot == null) {
            out.println("No bot is connected.");
        } else if (words.length == 3 && words[0].equals("dm")) {
            dispatch("MESSAGE_CREATE", json("id", nextId(), "type", 0, "channel_id", directChannel(words[1]).get("id"),
                    "author", user(words[1]), "content", words[2], "mentions", List.of(), "mention_roles", List.of()));
        } else if (words.length == 3 && words[0].equals("click")) {
            click(words[1], words[2]);
        } else {
            out.println("Type 'dm <userId> <text>' or 'click <userId> <button label>'.");
        }
    }

    private void click(String userId, String label) {
        JsonObject message = newestButtonsTo.get(userId);
        JsonObject button = message == null ? null : buttons(message).stream()
                .filter(candidate -> candidate.get("label").getAsString().equals(label)).findFirst().orElse(null);
        if (button == null) {
            out.println("The bot's newest message with buttons to " + userId + " has no button '" + label + "'.");
            return;
        }
        String id = nextId();
        userOfInteraction.put(id, userId);
        dispatch("INTERACTION_CREATE", json("id", id, "application_id", BOT_ID, "type", 3, "version", 1, "token", "token" + id,
                "channel_id", message.get("channel_id"), "channel", directChannel(userId), "user", user(userId), "context", 1,
                "authorizing_integration_owners", json(), "data", json("custom_id", button.get("custom_id"), "component_type", 2),
                "message", message));
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        // The stub never checks that heartbeats keep coming, whereas Discord closes a connection
        // that misses them.
        connection.send(GSON.toJson(json("op", 10, "d", json("heartbeat_interval", 41250))));
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        int op = JsonParser.parseString(text).getAsJsonObject().get("op").getAsInt();
        // Only heartbeat and identify get answers; a resume (op 6) gets nothing, whereas Discord
        // replays missed events and sends RESUMED.
        if (op == 1) {
            connection.send(GSON.toJson(json("op", 11)));
        } else if (op == 2) {
            bot = connection;
            dispatch("READY", json("v", 10, "user", user(BOT_ID), "guilds", List.of(), "private_channels", List.of(),
                    "session_id", nextId(), "application", json("id", BOT_ID)));
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        if (connection == bot) bot = null;
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        out.println("(gateway error: " + e + ")");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Arguments: the REST port and the gateway port, 8090 and 8091 if not given. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Discord discord = new Discord(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? Integer.parseInt(args[1]) : 8091, out);
        discord.launch();
        out.println("Discord stand-in: discord.api_url " + discord.apiUrl() + ", discord.gateway_url " + discord.gatewayUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) discord.handle(line);
        }
        discord.shutdown();
    }
}
