/*
 * Stand-in for the web servers that the app's remote, live-stream and podcast-feed tracks name.
 * It serves, on this machine (http://localhost:18686 unless started on another port):
 *   /audio/NAME.wav  a short generated tone (audio/wav)
 *   /slow/NAME.wav   a longer tone sent slowly, for cancelling a running download
 *   /stream          a tone standing in for a live stream (audio/mpeg)
 *   /7.html          the stream's status line: listeners, status, peak, max, unique, bitrate, song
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

public final class StandInServer {
    public static final int DEFAULT_PORT = 18686;

    private final HttpServer server;

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static StandInServer start() throws IOException {
        return start(DEFAULT_PORT);
    }

    /** Port 0 picks a free port. */
    public static StandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        return new StandInServer(server);
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + exchange.getLocalAddress().getPort();
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(8000), 0);
            } else if (path.startsWith("/slow/") && path.endsWith(".wav")) {
                send(exchange, "audio/wav", tone(400000), 20);
            } else if (path.equals("/stream")) {
                send(exchange, "audio/mpeg", tone(8000), 0);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                        + "<body>3,1,5,100,2,128,Stand-in Artist - Stand-in Song</body></html>").getBytes(StandardCharsets.UTF_8), 0);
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

    /** A mono 8-bit 8 kHz WAV of the given number of samples: a 440 Hz tone. */
    static byte[] tone(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        out.write(1); out.write(0);          // PCM
        out.write(1); out.write(0);          // mono
        writeInt(out, 8000);                 // sample rate
        writeInt(out, 8000);                 // byte rate
        out.write(1); out.write(0);          // block align
        out.write(8); out.write(0);          // bits per sample
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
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
