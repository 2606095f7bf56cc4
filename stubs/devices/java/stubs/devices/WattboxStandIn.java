/*
 * Stand-in for a Wattbox power strip on the network, as WattboxDevice reaches it over HTTP: it
 * listens on 127.0.0.1 on an ephemeral port (give "127.0.0.1:" + getPort() to setIp) and asks for
 * the HTTP Basic credentials it was made with, else it answers 401.
 *   GET /wattbox_info.xml                   the status, with the tags WattboxDevice reads, in the
 *                                           units it divides (voltage and current in tenths)
 *   GET /control.cgi?outlet=N&command=M     outlet N (from 1): 0 off, 1 on, 3 reset (ends on)
 * The world's own side: setVoltage and setCurrent change what the strip measures.
 */
package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class WattboxStandIn {
    private final HttpServer server;
    private final String expectedAuthorization;
    private final String hostName;
    private final String serialNumber;
    private final String[] siteIps;
    private final String[] outletNames;
    private final int[] outletStatuses;
    private double voltage = 120.0;
    private double current = 1.5;

    public WattboxStandIn(String username, String password, String hostName, String serialNumber,
            String[] siteIps, String[] outletNames) throws IOException {
        this.expectedAuthorization = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.hostName = hostName;
        this.serialNumber = serialNumber;
        this.siteIps = siteIps;
        this.outletNames = outletNames;
        this.outletStatuses = new int[outletNames.length];
        java.util.Arrays.fill(outletStatuses, 1);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/wattbox_info.xml", this::status);
        server.createContext("/control.cgi", this::control);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** The mains voltage the strip measures, in volts. */
    public synchronized void setVoltage(double volts) {
        voltage = volts;
    }

    /** The current drawn through the strip, in amperes. */
    public synchronized void setCurrent(double amperes) {
        current = amperes;
    }

    public synchronized int getOutletStatus(int outlet) {
        return outletStatuses[outlet - 1];
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Wattbox\"");
        answer(exchange, 401, "");
        return false;
    }

    private synchronized void status(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        int count = outletNames.length;
        String[] connectStatuses = new String[siteIps.length];
        String[] siteLosses = new String[siteIps.length];
        String[] statuses = new String[count];
        String[] methods = new String[count];
        for (int i = 0; i < siteIps.length; i++) {
            // Every site shows as connected with no loss because nothing is ever pinged; a real
            // strip sets these from testing its site IPs.
            connectStatuses[i] = "1";
            siteLosses[i] = "0";
        }
        for (int i = 0; i < count; i++) {
            statuses[i] = Integer.toString(outletStatuses[i]);
            methods[i] = "1";
        }
        // Each element on a line of its own.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<request>\n"
                + element("host_name", hostName)
                + element("hardware_version", "WB-800-IPVM-" + count)
                + element("serial_number", serialNumber)
                + element("site_ip", String.join(",", siteIps))
                + element("connect_status", String.join(",", connectStatuses))
                + element("site_lost", String.join(",", siteLosses))
                + element("auto_reboot", "0")
                + element("outlet_name", String.join(",", outletNames))
                + element("outlet_status", String.join(",", statuses))
                + element("outlet_method", String.join(",", methods))
                + element("led_status", String.join(",", statuses))
                + element("safe_voltage_status", voltage >= 100 && voltage <= 130 ? "1" : "0")
                + element("voltage_value", Long.toString(Math.round(voltage * 10)))
                + element("current_value", Long.toString(Math.round(current * 10)))
                + element("power_value", Long.toString(Math.round(voltage * current)))
                + "</request>";
        answer(exchange, 200, xml);
    }

    private synchronized void control(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        int outlet, command;
        try {
            outlet = Integer.parseInt(query.get("outlet"));
            command = Integer.parseInt(query.get("command"));
        } catch (NumberFormatException e) {
            answer(exchange, 400, "");
            return;
        }
        if (outlet < 1 || outlet > outletStatuses.length || (command != 0 && command != 1 && command != 3)) {
            answer(exchange, 400, "");
            return;
        }
        // Reset (3) leaves the outlet on at once; a real strip's reset switches the outlet off for
        // a while before turning it back on.
        outletStatuses[outlet - 1] = command == 0 ? 0 : 1;
        answer(exchange, 200, "");
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
