// Stand-in for the FreshUpdate update server, which can't be had here. It serves what the
// plug-in asks for, computed from a releases folder: <releases>/<version>/www/... and, where
// given, <releases>/<version>/meta_data. The newest version is the folder name that sorts last.
// Start: java stubs/UpdateServer.java <port> <releases-folder>   (binds 127.0.0.1 only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public class UpdateServer {
    private static Path releases;

    public static void main(String[] args) throws IOException {
        releases = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", UpdateServer::handle);
        server.start();
        System.out.println("UpdateServer on 127.0.0.1:" + args[0] + " serving " + releases.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            if (path.endsWith("/current")) {
                body = current(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/vault/") && path.endsWith(".manifest")) {
                body = manifest(path.substring("/vault/".length(), path.length() - ".manifest".length()));
            } else if (path.matches("/vault/[0-9a-f]{2}/[0-9a-f]{32}")) {
                body = vaultEntry(path.substring(path.lastIndexOf('/') + 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static List<String> versions() {
        String[] names = releases.toFile().list((dir, name) -> new File(dir, name).isDirectory());
        List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
        list.sort(null);
        return list;
    }

    /** One line of JSON; "{}" while nothing is published. */
    private static String current(String host) throws IOException {
        List<String> versions = versions();
        if (versions.isEmpty()) {
            return "{}\n";
        }
        String version = versions.get(versions.size() - 1);
        Path metaFile = releases.resolve(version).resolve("meta_data");
        String meta = Files.exists(metaFile) ? Files.readString(metaFile).trim() : "{}";
        return "{\"version\":" + quote(version) + ",\"meta_data\":" + quote(meta)
                + ",\"vault_url\":" + quote("http://" + host + "/vault") + "}\n";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** Lines "<md5> www/<path>" for each file of that version, or null for an unknown version. */
    private static byte[] manifest(String version) throws Exception {
        if (!versions().contains(version)) {
            return null;
        }
        Path versionDir = releases.resolve(version);
        StringBuilder lines = new StringBuilder();
        for (Path file : files(versionDir.resolve("www"))) {
            lines.append(md5(file)).append(' ')
                    .append(versionDir.relativize(file).toString().replace(File.separatorChar, '/')).append('\n');
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The bytes of any published file with that MD5, or null. */
    private static byte[] vaultEntry(String md5) throws Exception {
        for (String version : versions()) {
            for (Path file : files(releases.resolve(version).resolve("www"))) {
                if (md5(file).equals(md5)) {
                    return Files.readAllBytes(file);
                }
            }
        }
        return null;
    }

    private static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String md5(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
    }
}
