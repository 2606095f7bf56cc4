/*
 * Stand-in for a Notbox watchdog/relay box on the network, as NotboxDevice reaches it over HTTP:
 * it listens on 127.0.0.1 on an ephemeral port (give getUrl() to setUrl) and answers each GET with
 * JSON holding "id", "name", "hardware", "connected" and the field the request reads:
 *   /rel1Del /rel2Del /current /pingTO /failMax      the setting or reading of that name
 *   /rel{N}Ctl?params=V   relay N set to V           /kwdt?params=S   watchdog interval S seconds
 *   /writeSettings?params=A|B|C|P|D<value>           relay 1 delay, relay 2 delay, ping timeout,
 *                                                    ping start, fail maximum
 * Commands answer "return_value": 1, or 0 once when a shutdown has been asked for on the box.
 * The world's own side: setCurrent (the current the box measures, in mA) and pressShutdownButton.
 */
package stubs.devices;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotboxStandIn {
    private static final Pattern RELAY_CONTROL = Pattern.compile("/rel([12])Ctl");

    private final HttpServer server;
    private final String id;
    private final String name;
    private final String hardware;
    private final int[] relays = new int[2];
    private int rel1Del = 1000;
    private int rel2Del = 1000;
    private int pingTO = 10;
    private int pingStart = 60000;
    private int failMax = 3;
    private int watchdogSeconds = 0;
    private int current = 0;
    private boolean shutdownAsked = false;

    public NotboxStandIn(String id, String name, String hardware) throws IOException {
        this.id = id;
        this.name = name;
        this.hardware = hardware;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** The current the box measures, in mA. */
    public synchronized void setCurrent(int milliamperes) {
        current = milliamperes;
    }

    /** As the box's own button does: the next command's answer asks the computer to shut down. */
    public synchronized void pressShutdownButton() {
        shutdownAsked = true;
    }

    public synchronized int getRelay(int relay) {
        return relays[relay - 1];
    }

    public synchronized int getWatchdogSeconds() {
        return watchdogSeconds;
    }

    public synchronized int getPingStart() {
        return pingStart;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String params = query != null && query.startsWith("params=") ? query.substring(7) : null;
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("name", name);
        reply.addProperty("hardware", hardware);
        reply.addProperty("connected", true);
        Matcher relayControl = RELAY_CONTROL.matcher(path);
        try {
            if (path.equals("/rel1Del")) reply.addProperty("rel1Del", rel1Del);
            else if (path.equals("/rel2Del")) reply.addProperty("rel2Del", rel2Del);
            else if (path.equals("/current")) reply.addProperty("current", current);
            else if (path.equals("/pingTO")) reply.addProperty("pingTO", pingTO);
            else if (path.equals("/failMax")) reply.addProperty("failMax", failMax);
            else if (params != null && relayControl.matches()) {
                relays[Integer.parseInt(relayControl.group(1)) - 1] = Integer.parseInt(params);
                addReturnValue(reply);
            }
            else if (params != null && path.equals("/kwdt")) {
                watchdogSeconds = Integer.parseInt(params);
                addReturnValue(reply);
            }
            else if (params != null && !params.isEmpty() && path.equals("/writeSettings")) {
                int value = Integer.parseInt(params.substring(1));
                switch (params.charAt(0)) {
                    case 'A': rel1Del = value; break;
                    case 'B': rel2Del = value; break;
                    case 'C': pingTO = value; break;
                    case 'P': pingStart = value; break;
                    case 'D': failMax = value; break;
                    default: throw new NumberFormatException(params);
                }
                addReturnValue(reply);
            }
            else {
                answer(exchange, 404, "");
                return;
            }
        } catch (NumberFormatException e) {
            answer(exchange, 400, "");
            return;
        }
        answer(exchange, 200, reply.toString());
    }

    private void addReturnValue(JsonObject reply) {
        reply.addProperty("return_value", shutdownAsked ? 0 : 1);
        shutdownAsked = false;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
