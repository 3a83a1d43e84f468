/*
 * Stand-in for the weather server https://weather-server.example/, which can't be had here: a small
 * HTTPS server on 127.0.0.1 that serves a folder of maps laid out as <yyyyMMdd>/<map file>.
 * /status.json is computed from the files at each request, unless the folder holds a status.json of
 * its own, which is served as it is; /<path>/<name> returns a file's bytes.
 * Run: java stubs/server/WeatherServer.java <folder> <PKCS12 key store> <password>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServer {

    private final Path folder;
    private final HttpsServer server;

    public WeatherServer(Path folder, int port, Path keyStore, char[] password) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(1)).normalize();
        byte[] body = null;
        if (path.equals("/status.json") && !Files.isRegularFile(file)) {
            body = status().getBytes(StandardCharsets.UTF_8);
        } else if (file.startsWith(folder) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /**
     * "updated" is the newest file's time; each file gives one map whose key is the same for the
     * same path and name.
     */
    private String status() throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        long updated = 0;
        StringBuilder maps = new StringBuilder();
        for (Path file : files) {
            long modified = Files.getLastModifiedTime(file).toMillis();
            updated = Math.max(updated, modified);
            String path = folder.relativize(file.getParent()).toString().replace('\\', '/');
            String name = file.getFileName().toString();
            maps.append(maps.length() == 0 ? "" : ",")
                    .append("{\"path\":\"").append(path)
                    .append("\",\"name\":\"").append(name)
                    .append("\",\"last-modified\":\"").append(date(modified))
                    .append("\",\"key\":").append((path + "/" + name).hashCode()).append('}');
        }
        return "{\"updated\":\"" + date(updated) + "\",\"weatherMaps\":[" + maps + "]}";
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    public static void main(String[] args) throws Exception {
        new WeatherServer(Paths.get(args[0]), 443, Paths.get(args[1]), args[2].toCharArray());
        System.out.println("Serving " + args[0] + " as https://weather-server.example/ on 127.0.0.1:443");
    }
}
