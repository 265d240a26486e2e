/*
 * Stand-in for the web servers that the app's remote, live-stream and podcast-feed tracks name.
 * It serves, on this machine (http://localhost:18686 unless started on another port):
 *   /audio/NAME.wav  a short generated tone whose pitch comes from NAME (audio/wav)
 *   /slow/NAME.wav   a longer tone sent slowly, for cancelling a running download
 *   /stream          a live stream: a tone sent at its own rate until the listener leaves
 *   /7.html          the stream's status line, from what /stream has served: current listeners,
 *                    status (1, up), peak, maximum allowed, unique (by client address), bitrate
 *                    (from the tone's format) and the name of what it streams
 *   /feed.xml        an RSS feed whose items carry enclosures under /audio/
 *   /page.html       an HTML page (text/html)
 * Anything else answers 404. Used by the tests and the start command.
 */
package com.mivorio.dev686881.app843150.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInServer {
    public static final int DEFAULT_PORT = 18686;
    /** Listeners that /stream takes at once; one more is refused. */
    public static final int MAX_LISTENERS = 32;
    private static final int SAMPLE_RATE = 8000;
    private static final int BITS_PER_SAMPLE = 8;
    /** What /stream sends. */
    public static final String STREAM_NAME = "Stand-in Radio - " + pitch("stream") + " Hz tone";

    private final HttpServer server;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        StandInServer standIn = new StandInServer(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return standIn;
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + exchange.getLocalAddress().getPort();
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(8000, pitch(name)), 0);
            } else if (path.startsWith("/slow/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(400000, pitch(name)), 20);
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                String status = listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                        + uniqueListeners.size() + "," + SAMPLE_RATE * BITS_PER_SAMPLE / 1000 + "," + STREAM_NAME;
                send(exchange, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/feed.xml")) {
                send(exchange, "application/rss+xml", feed(base).getBytes(StandardCharsets.UTF_8), 0);
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), 0);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static String feed(String base) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            items.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Episode ").append(i).append(" of the stand-in podcast.</description>")
                    .append("<enclosure url=\"").append(base).append("/audio/episode").append(i)
                    .append(".wav\" length=\"8044\" type=\"audio/wav\"/></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
                + "<title>Stand-in podcast</title><description>Episodes served on this machine.</description>"
                + items + "</channel></rss>";
    }

    /** Sends the stream's tone, a second a second, until the listener leaves or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        if (now > MAX_LISTENERS) {
            listeners.decrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            return;
        }
        peakListeners.accumulateAndGet(now, Math::max);
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] second = tone(SAMPLE_RATE, pitch("stream"));
            Arrays.fill(second, 4, 8, (byte) 0xff);   // a stream has no end: its sizes are unknown
            Arrays.fill(second, 40, 44, (byte) 0xff);
            out.write(second);
            while (true) {
                out.flush();
                Thread.sleep(1000);
                out.write(second, 44, SAMPLE_RATE);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            listeners.decrementAndGet();
        }
    }

    /** A pitch between 220 and 880 Hz that the name decides, so that two names sound apart. */
    static int pitch(String name) {
        return 220 + Math.floorMod(name.hashCode(), 661);
    }

    /** A mono 8-bit 8 kHz WAV of the given number of samples: a tone of the given pitch. */
    static byte[] tone(int samples, int hertz) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        out.write(1); out.write(0);          // PCM
        out.write(1); out.write(0);          // mono
        writeInt(out, SAMPLE_RATE);          // sample rate
        writeInt(out, SAMPLE_RATE * BITS_PER_SAMPLE / 8); // byte rate
        out.write(1); out.write(0);          // block align
        out.write(BITS_PER_SAMPLE); out.write(0); // bits per sample
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / (double) SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body, int delayMillisPerBlock)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int block = delayMillisPerBlock > 0 ? 8192 : body.length;
        for (int offset = 0; offset < body.length; offset += block) {
            out.write(body, offset, Math.min(block, body.length - offset));
            out.flush();
            if (delayMillisPerBlock > 0) {
                try {
                    Thread.sleep(delayMillisPerBlock);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) {
        out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }
}
