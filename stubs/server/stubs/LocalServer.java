// Stand-in for the app's outside servers (Google News feeds, the TV web services, image and article
// hosts), which can't be reached here. It is an HTTP proxy on this machine: the JVM's http and https
// proxy settings point at it, it answers CONNECT by speaking TLS with the key that
// build/resources.sh makes, and it answers each request with the file <folder>/<host><path>[?query],
// or 404 when the folder has none. No served server package answers plain proxied requests and
// CONNECT tunnels on one port.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LocalServer implements Closeable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File folder;
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tls;

    /** Serves the files of folder and points the JVM's http and https proxies at itself. */
    public LocalServer(File folder) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        tls = context.getSocketFactory();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "LocalServer");
        acceptor.setDaemon(true);
        acceptor.start();
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", serverSocket.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(serverSocket.getLocalPort()));
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (true) {
            try {
                Socket client = serverSocket.accept();
                Thread connection = new Thread(() -> serve(client, null));
                connection.setDaemon(true);
                connection.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers one request; tunnelHost is the host of the CONNECT that the socket came through. */
    private void serve(Socket socket, String tunnelHost) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            String host = tunnelHost;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (host == null && header.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = header.substring(5).trim().replaceFirst(":\\d+$", "");
                }
            }
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket secure = (SSLSocket) tls.createSocket(s, null, s.getPort(), false);
                secure.setUseClientMode(false);
                serve(secure, request[1].replaceFirst(":\\d+$", ""));
                return;
            }
            URI target = URI.create(request[1]);
            if (target.getHost() != null) {
                host = target.getHost();
            }
            String query = target.getRawQuery() == null ? "" : "?" + target.getRawQuery();
            File file = new File(folder, host + target.getRawPath() + query);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            String head = (file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                    + "\r\nContent-Type: " + contentType(body)
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.US_ASCII));
            if (!request[0].equals("HEAD")) {
                out.write(body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no request
        }
    }

    /** RSS as XML, so that jsoup parses it as XML; the type of the rest is told by its first bytes. */
    private static String contentType(byte[] body) {
        String start = new String(body, 0, Math.min(body.length, 64), StandardCharsets.ISO_8859_1).trim();
        if (start.startsWith("<?xml") || start.startsWith("<rss")) {
            return "application/rss+xml; charset=utf-8";
        } else if (start.startsWith("<")) {
            return "text/html; charset=utf-8";
        } else if (start.startsWith("{") || start.startsWith("[")) {
            return "application/json; charset=utf-8";
        } else if (start.startsWith("\u0089PNG")) {
            return "image/png";
        }
        return body.length == 0 ? "text/plain" : "image/jpeg";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}
