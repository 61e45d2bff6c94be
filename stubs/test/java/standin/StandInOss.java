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

/**
 * Stand-in for Aliyun OSS (a server that can't be had): one bucket at an address on 127.0.0.1
 * (the SDK sends no bucket name to an address). It lists the bucket's objects under a prefix in the
 * XML the SDK parses and serves each object, from a folder (the firmware files
 * app_<hw>.<tail>.<small>_<crc>.bin). One server serves the whole run, as the app keeps its OSS
 * client for the life of the process.
 */
public final class StandInOss {
    private static StandInOss instance;
    private final HttpServer server;
    /** The bucket's folder. */
    public volatile File root;
    /** Every request line, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInOss() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized StandInOss get() throws IOException {
        if (instance == null) instance = new StandInOss();
        return instance;
    }

    /** The endpoint to set as the app's OSS setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String key = path.replaceFirst("^/", "");
        byte[] body;
        int code = 200;
        String type = "application/xml";
        if (key.isEmpty()) {
            String prefix = "";
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("prefix=")) prefix = URLDecoder.decode(pair.substring(7), "UTF-8");
                }
            }
            body = list(root, prefix).getBytes(StandardCharsets.UTF_8);
        } else {
            File object = new File(root, key);
            if (object.isFile()) {
                body = Files.readAllBytes(object.toPath());
                type = "application/octet-stream";
            } else {
                code = 404;
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>no such key</Message>"
                        + "<RequestId>1</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.getResponseHeaders().add("x-oss-request-id", "standin");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder object first, as OSS lists a "directory", then the files under the prefix. */
    private static String list(File bucket, String prefix) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>")
                .append(bucket.getName()).append("</Name><Prefix>").append(prefix)
                .append("</Prefix><Marker></Marker><MaxKeys>100</MaxKeys><Delimiter></Delimiter><IsTruncated>false</IsTruncated>");
        File folder = new File(bucket, prefix);
        File[] files = folder.isDirectory() ? folder.listFiles() : null;
        if (files != null) {
            String dir = prefix.endsWith("/") ? prefix : prefix + "/";
            entry(xml, dir, 0);
            List<File> sorted = new ArrayList<>();
            Collections.addAll(sorted, files);
            Collections.sort(sorted);
            for (File f : sorted) entry(xml, dir + f.getName(), f.length());
        }
        return xml.append("</ListBucketResult>").toString();
    }

    private static void entry(StringBuilder xml, String key, long size) {
        xml.append("<Contents><Key>").append(key).append("</Key><LastModified>2026-12-01T00:00:00.000Z</LastModified>")
                .append("<ETag>\"0\"</ETag><Type>Normal</Type><Size>").append(size)
                .append("</Size><StorageClass>Standard</StorageClass><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
    }
}
