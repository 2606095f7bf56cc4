/*
 * Stand-in for a Star receipt printer on the network, answering what the served SDK
 * (com.starmicronics:stario:2.10.1) sends for the port name "TCP:127.0.0.1", as seen on loopback:
 *   UDP 22222   getPort first sends a request datagram ("STR_BCAST...RQ1.0.0..."); any answer
 *               lets it go on, so the request is sent back.
 *   TCP 9100    the data port: everything sent is kept (received()). Read here from the stream:
 *               ESC # * LF NUL, the firmware request, answered "ESC # * ," model "Ver" version
 *               LF NUL; ESC RS E n clears the ETB counter; each ETB (0x17) counts one up.
 *   TCP 9101    the status port: each 51-byte request is answered with the 9-byte status:
 *               byte 2 bit 3 offline, bit 5 cover open; byte 5 bit 3 paper empty; byte 7 the
 *               ETB counter (bits 1-3 its low bits, bits 5-6 its high bits). A checked block
 *               waits for the counter to count the ETB it sends.
 * The SDK uses these fixed ports, so the stand-in only runs where they are free on 127.0.0.1
 * (the tests' loopback-only network namespace). The world's own side: setOffline,
 * setCoverOpen, setPaperEmpty.
 */
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StarPrinterStandIn {
    public static final String PORT_NAME = "TCP:127.0.0.1";

    private static final byte ESC = 0x1B;
    private static final byte ETB = 0x17;
    private static final byte[] FIRMWARE_REQUEST = {ESC, '#', '*', '\n', 0};
    private static final byte[] CLEAR_ETB_COUNTER = {ESC, 0x1E, 'E'};
    private static final int STATUS_REQUEST_LENGTH = 51;

    private final String model;
    private final String firmwareVersion;
    private final DatagramSocket search;
    private final ServerSocket data;
    private final ServerSocket status;
    private final List<Socket> connections = new ArrayList<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int parsed = 0;
    private int etbCounter = 0;
    private boolean offline = false;
    private boolean coverOpen = false;
    private boolean paperEmpty = false;

    public StarPrinterStandIn(String model, String firmwareVersion) throws IOException {
        this.model = model;
        this.firmwareVersion = firmwareVersion;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        search = new DatagramSocket(new InetSocketAddress(loopback, 22222));
        data = listen(loopback, 9100);
        status = listen(loopback, 9101);
        start(this::answerSearch);
        start(() -> accept(data, this::readData));
        start(() -> accept(status, this::answerStatus));
    }

    public void close() {
        search.close();
        try {
            data.close();
            status.close();
            synchronized (connections) {
                for (Socket socket : connections) socket.close();
            }
        } catch (IOException e) { }
    }

    /** Every byte the SDK has sent to the data port, commands included. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
    }

    public synchronized void setPaperEmpty(boolean paperEmpty) {
        this.paperEmpty = paperEmpty;
    }

    private interface Connection {
        void serve(InputStream in, OutputStream out) throws IOException;
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static ServerSocket listen(InetAddress address, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // closed
            }
        }, "StarPrinterStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearch() throws IOException {
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            search.receive(request);
            // A real printer answers the search with details of itself; here the request comes
            // back unchanged.
            search.send(new DatagramPacket(request.getData(), request.getLength(), request.getSocketAddress()));
        }
    }

    private void accept(ServerSocket server, Connection connection) throws IOException {
        while (true) {
            Socket socket = server.accept();
            synchronized (connections) {
                connections.add(socket);
            }
            start(() -> {
                try (Socket s = socket) {
                    connection.serve(s.getInputStream(), s.getOutputStream());
                }
            });
        }
    }

    private void readData(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            byte[] reply;
            synchronized (this) {
                received.write(buffer, 0, count);
                reply = parse();
            }
            out.write(reply);
            out.flush();
        }
    }

    /** Reads the commands in the bytes not yet parsed; returns what the printer answers. */
    private byte[] parse() {
        byte[] bytes = received.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        while (parsed < bytes.length) {
            if (startsWith(bytes, parsed, FIRMWARE_REQUEST)) {
                parsed += FIRMWARE_REQUEST.length;
                reply.writeBytes(new byte[] {ESC, '#', '*', ','});
                reply.writeBytes((model + "Ver" + firmwareVersion).getBytes(StandardCharsets.US_ASCII));
                reply.writeBytes(new byte[] {'\n', 0});
            } else if (startsWith(bytes, parsed, CLEAR_ETB_COUNTER) && parsed + CLEAR_ETB_COUNTER.length < bytes.length) {
                parsed += CLEAR_ETB_COUNTER.length + 1;
                etbCounter = 0;
            } else if (bytes[parsed] == ESC && bytes.length - parsed < FIRMWARE_REQUEST.length
                    && (isPrefix(bytes, parsed, FIRMWARE_REQUEST) || isPrefix(bytes, parsed, CLEAR_ETB_COUNTER))) {
                break; // the rest of the command has not arrived yet
            } else {
                // Every other byte counts as printed and is dropped; a real printer prints this
                // data and acts on the other ESC commands, which are ignored here.
                if (bytes[parsed] == ETB) etbCounter = (etbCounter + 1) % 32;
                parsed++;
            }
        }
        return reply.toByteArray();
    }

    private static boolean startsWith(byte[] bytes, int at, byte[] prefix) {
        return bytes.length - at >= prefix.length
                && Arrays.equals(bytes, at, at + prefix.length, prefix, 0, prefix.length);
    }

    /** Whether the bytes from `at` to the end are the start of `command`. */
    private static boolean isPrefix(byte[] bytes, int at, byte[] command) {
        int length = Math.min(bytes.length - at, command.length);
        return Arrays.equals(bytes, at, at + length, command, 0, length);
    }

    private void answerStatus(InputStream in, OutputStream out) throws IOException {
        byte[] request = new byte[STATUS_REQUEST_LENGTH];
        while (true) {
            int read = 0;
            while (read < request.length) {
                int count = in.read(request, read, request.length - read);
                if (count == -1) return;
                read += count;
            }
            out.write(statusBytes());
            out.flush();
        }
    }

    private synchronized byte[] statusBytes() {
        // All bits besides offline, cover open, paper empty and the counter stay zero, so errors
        // such as a cutter fault or paper near end are never reported here, as a real printer can
        // report them.
        byte[] bytes = {0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0};
        if (offline) bytes[2] |= 0x08;
        if (coverOpen) bytes[2] |= 0x20;
        if (paperEmpty) bytes[5] |= 0x08;
        bytes[7] = (byte) (((etbCounter & 0x07) << 1) | ((etbCounter & 0x18) << 2));
        return bytes;
    }
}
