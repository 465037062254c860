/*
 * Routes every request through one root handler by path: /forum goes to the XML-RPC stream server,
 * whose handler mapping copies the request's parameters into an array for ForumStub.call. Feed and
 * image files are read from classpath resources under /stubdata. start must run before stop,
 * because stop uses the server that start creates.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the servers the app's metadata links to (a stub, not the real sites): answers the
 * forum's XML-RPC calls at /forum (ForumStub), serves the sample feeds of stubs/data/feeds (with ETags, answering 304 when unchanged), their images,
 * generated audio enclosures (/audio/N.wav, N seconds of a tone) and a plain page for every other
 * link. Start: mvn -B test-compile exec:java -Dexec.mainClass=stub.StubServer -Dexec.classpathScope=test
 * [-Dexec.args=PORT]; the port is 8765 by default, on localhost. Tests hold it as a ClassRule.
 */
public class StubServer extends ExternalResource {
    public static final int DEFAULT_PORT = 8765;

    private final int port;
    private HttpServer server;
    private ForumStub forum;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
    };

    public StubServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.start();
        System.out.println("Stub server on http://localhost:" + stub.port);
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        forum = new ForumStub("http://localhost:" + port);
        rpc.setHandlerMapping(name -> request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
            return forum.call(name, params);
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    protected void before() {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/forum")) {
                XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
                config.setEnabledForExtensions(true);
                rpc.execute(config, new ServerStreamConnection() {
                    @Override
                    public InputStream newInputStream() {
                        return exchange.getRequestBody();
                    }

                    @Override
                    public OutputStream newOutputStream() throws IOException {
                        exchange.getResponseHeaders().set("Content-Type", "text/xml");
                        exchange.sendResponseHeaders(200, 0);
                        return exchange.getResponseBody();
                    }

                    @Override
                    public void close() {
                        exchange.close();
                    }
                });
            } else if (path.startsWith("/feeds/") || path.startsWith("/images/")) {
                byte[] body = resource(path);
                if (body == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/xml", body);
            } else if (path.matches("/audio/\\d+\\.wav")) {
                int seconds = Integer.parseInt(path.replaceAll("\\D", ""));
                send(exchange, 200, "audio/wav", wav(seconds));
            } else {
                String page = "<html><body><h1>" + path + "</h1></body></html>";
                send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ex) {
            send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] resource(String path) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubdata" + path)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** A mono 16-bit 8 kHz WAV of a 440 Hz tone. */
    static byte[] wav(int seconds) {
        int rate = 8000;
        // Each sample is two bytes, so 3 seconds gives 24000 samples and 48000 data bytes, plus
        // the 44-byte header for 48044 bytes in all.
        int dataSize = rate * 2 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + dataSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        for (int i = 0; i < rate * seconds; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
