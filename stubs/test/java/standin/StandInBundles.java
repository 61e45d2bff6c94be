package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the JS-bundle update server (a server that can't be had): on 127.0.0.1 it answers
 * jsFiles/<page> with the newest bundle's time stamp and URL, from a folder of bundles named
 * XC_<page>_<timestamp>.js, and serves the files.
 */
public final class StandInBundles {
    private static StandInBundles instance;
    private final HttpServer server;
    /** The folder of bundles. */
    public volatile File root;
    /** Every request path, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInBundles() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized StandInBundles get() throws IOException {
        if (instance == null) instance = new StandInBundles();
        return instance;
    }

    /** The update URL to set as the app's setting. */
    public String updateUrl() {
        return base() + "jsFiles/";
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        requests.add(path);
        byte[] body;
        int code = 200;
        if (path.startsWith("/jsFiles/")) {
            String page = path.substring("/jsFiles/".length());
            File newest = null;
            long newestStamp = -1;
            File[] files = root == null ? null : root.listFiles();
            if (files != null) {
                Pattern name = Pattern.compile("^XC_(.*?)_(\\d+)\\.js$");
                for (File f : files) {
                    Matcher m = name.matcher(f.getName());
                    if (m.find() && m.group(1).equals(page) && Long.parseLong(m.group(2)) > newestStamp) {
                        newest = f;
                        newestStamp = Long.parseLong(m.group(2));
                    }
                }
            }
            String json = newest == null ? "{\"code\":1,\"message\":\"no bundle\"}"
                    : "{\"code\":0,\"jsFile\":{\"timeStamp\":" + newestStamp + ",\"url\":\"" + base() + "files/"
                    + newest.getName() + "\"}}";
            body = json.getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/files/") && file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
