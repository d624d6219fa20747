/*
 * Stand-in for the player's web services, which this machine lacks: the variant resolver, the
 * update server and the video hosts. It serves one folder:
 *   java stubs/java/com/cydaria/pro/stubs/WebStandIn.java FOLDER [--http PORT] [--https PORT]
 *        [--trust FILE] [--rate KBITS] [--clip NAME SECONDS] [--live-close SECONDS]
 * HTTP and HTTPS listen on 127.0.0.1. Over HTTPS, with a self-signed certificate made by keytool at start
 * (for localhost, 127.0.0.1 and player-updates.example) and written as a PKCS12 trust store,
 * password changeit:
 *   /resolve/<name>  {"url":"http://<host>:<http port>/<name>"} when the file is in the folder,
 *                    404 when it is not, so a variant whose file is missing fails for real;
 *   any other path   the folder's file, such as download/player/com.cydaria.pro.json.
 * Over plain HTTP: the folder's files, and /live/<name>, an endless MPEG-TS stream made on the
 * fly at real time that closes every few seconds and starts each connection a second back.
 * --clip writes a generated MPEG-TS clip (silent MPEG audio) into the folder first; after --rate,
 * null packets fill it up to that many kbit/s, as a video's bytes would.
 */
package com.cydaria.pro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WebStandIn {
    static final char[] PASSWORD = "changeit".toCharArray();
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 417 bytes and 1152 samples a frame. */
    private static final int FRAME_BYTES = 417, PACKETS_PER_FRAME = 3;
    private static final double FRAME_SECONDS = 1152 / 44100.0;

    public final int httpPort, httpsPort;
    /** Connections to /live/ so far; each is printed as it opens. */
    public final AtomicInteger liveConnections = new AtomicInteger();
    private final HttpServer http;
    private final HttpsServer https;
    private final Path folder;
    private final long started = System.nanoTime(), closeEveryMs;

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[0]);
        int httpPort = 8000, httpsPort = 8443;
        Path trust = Path.of("target/web-trust.p12");
        long close = 5;
        int padding = 0;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--http": httpPort = Integer.parseInt(args[++i]); break;
                case "--https": httpsPort = Integer.parseInt(args[++i]); break;
                case "--trust": trust = Path.of(args[++i]); break;
                case "--live-close": close = Long.parseLong(args[++i]); break;
                case "--rate": padding = padding(Integer.parseInt(args[++i])); break;
                case "--clip":
                    Files.createDirectories(folder);
                    Files.write(folder.resolve(args[++i]), transportStream(0, frames(Double.parseDouble(args[++i])), padding));
                    break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        WebStandIn server = new WebStandIn(folder, httpPort, httpsPort, trust, close * 1000);
        System.out.println("HTTP on " + server.httpPort + ", HTTPS on " + server.httpsPort + ", trust store " + trust);
    }

    /** Ports 0 take free ones. The trust store for clients is written to trust. */
    public WebStandIn(Path folder, int httpPort, int httpsPort, Path trust, long closeEveryMs) throws Exception {
        this.folder = folder;
        this.closeEveryMs = closeEveryMs;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/live/", this::live);
        http.createContext("/", this::file);
        http.setExecutor(Executors.newCachedThreadPool());
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(trust)));
        https.createContext("/resolve/", this::resolve);
        https.createContext("/", this::file);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        this.httpPort = http.getAddress().getPort();
        this.httpsPort = https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext serverContext(Path trust) throws Exception {
        Path dir = Files.createTempDirectory("web-stand-in");
        Path keys = dir.resolve("keys.p12"), cert = dir.resolve("cert.der");
        keytool("-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:player-updates.example",
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit");
        keytool("-exportcert", "-alias", "web", "-keystore", keys.toString(), "-storepass", "changeit",
                "-file", cert.toString());
        if (trust.getParent() != null) Files.createDirectories(trust.getParent());
        Files.deleteIfExists(trust);
        keytool("-importcert", "-noprompt", "-alias", "web", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", "changeit");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }

    /** A client context that trusts the certificate in the trust store. */
    public static SSLContext clientContext(Path trust) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(trust)) {
            store.load(in, PASSWORD);
        }
        TrustManagerFactory managers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        managers.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers.getTrustManagers(), null);
        return context;
    }

    private File local(String path) {
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(folder.normalize()) ? file.toFile() : null;
    }

    private void resolve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/resolve/".length());
        File file = local(name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        send(exchange, 200, "{\"url\":\"http://" + host + ":" + httpPort + "/" + name + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder's file, with a "bytes=N-" range honoured. */
    private void file(HttpExchange exchange) throws IOException {
        File file = local(exchange.getRequestURI().getPath());
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length(), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) from = Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        if (from >= length && length > 0) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }

    /** A second behind the live edge, then at real time, until the connection is closed. */
    private void live(HttpExchange exchange) throws IOException {
        System.out.println("live connection " + liveConnections.incrementAndGet() + ": " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        long end = System.nanoTime() + closeEveryMs * 1_000_000L;
        long frame = Math.max(0, frames(seconds()) - frames(1));
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.nanoTime() < end) {
                long edge = frames(seconds());
                if (frame < edge) {
                    out.write(transportStream(frame, edge - frame));
                    out.flush();
                    frame = edge;
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException ignored) {
        }
        exchange.close();
    }

    private double seconds() {
        return (System.nanoTime() - started) / 1e9;
    }

    public static long frames(double seconds) {
        return (long) (seconds / FRAME_SECONDS);
    }

    /** Null packets a frame that bring a stream up to kbits per second. */
    public static int padding(int kbits) {
        return Math.max(0, (int) Math.round(kbits * 125 * FRAME_SECONDS / 188) - PACKETS_PER_FRAME);
    }

    public static byte[] transportStream(long first, long count) {
        return transportStream(first, count, 0);
    }

    /**
     * MPEG-TS for audio frames [first, first + count): PAT and PMT before every fourth frame, then
     * the frame as one PES packet in three TS packets, the first with the clock (PCR), then padding
     * null packets. Every byte depends on the frame number alone, so a replayed frame is the same
     * packets again.
     */
    public static byte[] transportStream(long first, long count, int padding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] nothing = new byte[188];
        java.util.Arrays.fill(nothing, (byte) 0xFF);
        nothing[0] = 0x47;
        nothing[1] = 0x1F;
        nothing[3] = 0x10;
        for (long frame = first; frame < first + count; frame++) {
            if (frame % 4 == 0) {
                int counter = (int) (frame / 4 % 16);
                out.writeBytes(section(0, counter, new byte[]{0x00, 0x01, (byte) 0xC1, 0, 0, 0x00, 0x01, (byte) 0xF0, 0x00}));
                out.writeBytes(section(0x1000, counter, new byte[]{0x00, 0x01, (byte) 0xC1, 0, 0, (byte) 0xE1, 0x00,
                        (byte) 0xF0, 0x00, 0x03, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00}));
            }
            long pcr = Math.round(frame * FRAME_SECONDS * 27_000_000L);
            long pts = pcr / 300 + 9000;
            byte[] pes = new byte[14 + FRAME_BYTES];
            pes[2] = 1;
            pes[3] = (byte) 0xC0;
            pes[4] = (byte) ((pes.length - 6) >> 8);
            pes[5] = (byte) (pes.length - 6);
            pes[6] = (byte) 0x80;
            pes[7] = (byte) 0x80;
            pes[8] = 5;
            pes[9] = (byte) (0x21 | (pts >> 29 & 0x0E));
            pes[10] = (byte) (pts >> 22);
            pes[11] = (byte) (0x01 | (pts >> 14 & 0xFE));
            pes[12] = (byte) (pts >> 7);
            pes[13] = (byte) (0x01 | (pts << 1 & 0xFE));
            pes[14] = (byte) 0xFF;
            pes[15] = (byte) 0xFB;
            pes[16] = (byte) 0x90;
            pes[17] = (byte) 0xC0;
            int offset = 0;
            for (int k = 0; k < PACKETS_PER_FRAME; k++) {
                byte[] packet = new byte[188];
                packet[0] = 0x47;
                packet[1] = (byte) ((k == 0 ? 0x40 : 0) | 0x01);
                packet[2] = 0x00;
                int counter = (int) ((frame * PACKETS_PER_FRAME + k) % 16);
                int field = k == 0 ? 7 : 0;
                int payload = Math.min(184 - (k == 0 ? 8 : 0), pes.length - offset);
                if (k > 0 && payload < 184) field = 184 - payload;
                packet[3] = (byte) ((field > 0 || k == 0 ? 0x30 : 0x10) | counter);
                int at = 4;
                if (k == 0) {
                    long base = pcr / 300, extension = pcr % 300;
                    packet[4] = 7;
                    packet[5] = 0x10;
                    packet[6] = (byte) (base >> 25);
                    packet[7] = (byte) (base >> 17);
                    packet[8] = (byte) (base >> 9);
                    packet[9] = (byte) (base >> 1);
                    packet[10] = (byte) ((base & 1) << 7 | 0x7E | (extension >> 8 & 1));
                    packet[11] = (byte) extension;
                    at = 12;
                } else if (field > 0) {
                    packet[4] = (byte) (field - 1);
                    if (field > 1) packet[5] = 0x00;
                    for (int i = 6; i < 4 + field; i++) packet[i] = (byte) 0xFF;
                    at = 4 + field;
                }
                System.arraycopy(pes, offset, packet, at, payload);
                offset += payload;
                out.writeBytes(packet);
            }
            for (int k = 0; k < padding; k++) out.writeBytes(nothing);
        }
        return out.toByteArray();
    }

    /** One TS packet holding a PSI section (PAT or PMT) with its CRC-32. */
    private static byte[] section(int pid, int counter, byte[] body) {
        byte[] section = new byte[3 + body.length + 4];
        section[0] = (byte) (pid == 0 ? 0x00 : 0x02);
        int length = body.length + 4;
        section[1] = (byte) (0xB0 | length >> 8);
        section[2] = (byte) length;
        System.arraycopy(body, 0, section, 3, body.length);
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < section.length - 4; i++) {
            crc ^= (section[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) section[section.length - 4 + i] = (byte) (crc >> 24 - 8 * i);
        byte[] packet = new byte[188];
        java.util.Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | pid >> 8);
        packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | counter);
        packet[4] = 0;
        System.arraycopy(section, 0, packet, 5, section.length);
        return packet;
    }
}
