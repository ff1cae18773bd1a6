// Stand-in for the outside web services the mod calls (download hosts, the Modrinth and
// CurseForge APIs): serves the files of one folder over HTTP on 127.0.0.1, with byte ranges, and
// answers the API routes from the folder's layout:
//   modrinth/<project>/<version>/<file>     GET /modrinth/v2/version/<version>
//   modrinth/<project>/<version>/deps.txt   (lines "<project> <version>": required dependencies)
//                                           GET /modrinth/v2/project/<project>/version
//   curseforge/<project>/<fileId>/<file>    GET /curseforge/v1/mods/<project>/files[/<fileId>]
//   releases/<owner>/<repo>/<tag>/<assets>  GET /releases/repos/<owner>/<repo>/releases
//                                           (a release per tag folder; its changelog.md is the body)
// Start: java -cp target/classes:<deps> standin.web.WebServer DIR [PORT]
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Serves one folder over HTTP on the loopback address. A request whose path starts with a
 * registered prefix goes to that prefix's handler, which builds JSON from the folder layout. Any
 * other path is sent as the file under the root, with HEAD and a single byte range supported.
 * Replies are rebuilt from disk on each request, so files changed while the server runs show up at
 * once.
 */
public class WebServer implements AutoCloseable {
    private final Path root;
    private final HttpServer server;
    private final Map<String, Function<String[], JsonElement>> routes = new ConcurrentHashMap<>();

    public WebServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        route("modrinth/v2/version", p -> p.length == 1 ? modrinthVersion(p[0]) : null);
        route("modrinth/v2/project", p -> p.length == 2 && p[1].equals("version") ? modrinthVersions(p[0]) : null);
        route("curseforge/v1/mods", this::curseforge);
        route("releases/repos", p -> p.length == 3 && p[2].equals("releases") ? releases(p[0], p[1]) : null);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        WebServer web = new WebServer(Path.of(args.length > 0 ? args[0] : "."), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("[web] serving " + web.root + " on " + web.baseUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public Path root() { return root; }

    /** Answers GET <prefix>/<parts...> with the JSON a handler computes (null: not found). */
    public void route(String prefix, Function<String[], JsonElement> handler) { routes.put(prefix, handler); }

    @Override
    public void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            for (var r : routes.entrySet()) {
                if (path.startsWith(r.getKey() + "/")) {
                    JsonElement json = r.getValue().apply(path.substring(r.getKey().length() + 1).split("/"));
                    if (json == null) {
                        ex.sendResponseHeaders(404, -1);
                    } else {
                        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
                        ex.getResponseHeaders().set("Content-Type", "application/json");
                        ex.sendResponseHeaders(200, body.length);
                        ex.getResponseBody().write(body);
                    }
                    return;
                }
            }
            Path file = root.resolve(path).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            serveFile(ex, file);
        }
    }

    private void serveFile(HttpExchange ex, Path file) throws IOException {
        long size = Files.size(file);
        long from = 0, to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", 2);
            from = r[0].isEmpty() ? size - Long.parseLong(r[1]) : Long.parseLong(r[0]);
            to = r.length > 1 && !r[1].isEmpty() && !r[0].isEmpty() ? Math.min(Long.parseLong(r[1]), size - 1) : size - 1;
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = to - from + 1;
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", Long.toString(length));
        ex.sendResponseHeaders(status, head ? -1 : length);
        if (head) return;
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private String url(Path file) { return baseUrl() + "/" + root.relativize(file).toString().replace('\\', '/'); }

    /** The content file of a version folder (the first regular file that is not deps.txt). */
    private Path contentFile(Path dir) {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().equals("deps.txt")).sorted().findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private JsonElement modrinthVersion(String versionId) {
        try (Stream<Path> projects = list(root.resolve("modrinth"))) {
            for (Path project : (Iterable<Path>) projects::iterator) {
                Path dir = project.resolve(versionId);
                if (Files.isDirectory(dir)) return modrinthVersionJson(project.getFileName().toString(), dir);
            }
        }
        return null;
    }

    /**
     * Query parameters are dropped, so filters such as loaders or game_versions are ignored, and
     * versions come newest folder name first; Modrinth filters by those parameters and orders by
     * publication.
     */
    private JsonElement modrinthVersions(String projectId) {
        Path project = root.resolve("modrinth").resolve(projectId);
        if (!Files.isDirectory(project)) return null;
        JsonArray out = new JsonArray();
        try (Stream<Path> versions = list(project)) {
            versions.filter(Files::isDirectory).sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                .forEach(v -> { JsonElement j = modrinthVersionJson(projectId, v); if (j != null) out.add(j); });
        }
        return out;
    }

    /**
     * Version objects carry only id, project_id, files and dependencies; the real Modrinth API
     * also returns fields such as version_number, loaders and game_versions.
     */
    private JsonElement modrinthVersionJson(String projectId, Path dir) {
        Path file = contentFile(dir);
        if (file == null) return null;
        JsonObject v = new JsonObject();
        v.addProperty("id", dir.getFileName().toString());
        v.addProperty("project_id", projectId);
        JsonObject f = fileJson(file);
        f.addProperty("filename", file.getFileName().toString());
        f.addProperty("primary", true);
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", hash(file, "SHA-1"));
        hashes.addProperty("sha512", hash(file, "SHA-512"));
        f.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(f);
        v.add("files", files);
        JsonArray deps = new JsonArray();
        Path depsFile = dir.resolve("deps.txt");
        if (Files.isRegularFile(depsFile)) {
            for (String line : read(depsFile)) {
                String[] p = line.trim().split("\\s+");
                if (p.length < 2) continue;
                JsonObject d = new JsonObject();
                d.addProperty("project_id", p[0]);
                d.addProperty("version_id", p[1]);
                // Every dependency is marked required; Modrinth also uses optional, incompatible
                // and embedded.
                d.addProperty("dependency_type", "required");
                deps.add(d);
            }
        }
        v.add("dependencies", deps);
        return v;
    }

    /**
     * All tags come in one reply in ascending folder-name order; the real releases API pages its
     * results and lists the newest first.
     */
    private JsonElement releases(String owner, String repo) {
        Path dir = root.resolve("releases").resolve(owner).resolve(repo);
        if (!Files.isDirectory(dir)) return null;
        JsonArray out = new JsonArray();
        try (Stream<Path> tags = list(dir)) {
            tags.filter(Files::isDirectory).sorted().forEach(tag -> {
                JsonObject r = new JsonObject();
                r.addProperty("tag_name", tag.getFileName().toString());
                Path log = tag.resolve("changelog.md");
                r.addProperty("body", Files.isRegularFile(log) ? String.join("\n", read(log)) : "");
                JsonArray assets = new JsonArray();
                try (Stream<Path> files = list(tag)) {
                    files.filter(Files::isRegularFile).filter(f -> !f.getFileName().toString().equals("changelog.md")).sorted().forEach(f -> {
                        JsonObject a = fileJson(f);
                        a.addProperty("name", f.getFileName().toString());
                        // Both url and browser_download_url point at the file here; in the real
                        // releases API an asset's url is an API endpoint, not the download.
                        a.addProperty("browser_download_url", a.get("url").getAsString());
                        assets.add(a);
                    });
                }
                r.add("assets", assets);
                out.add(r);
            });
        }
        return out;
    }

    /**
     * No API key is checked and the whole file list comes without a pagination object; CurseForge
     * requires an x-api-key header and pages its results.
     */
    private JsonElement curseforge(String[] p) {
        if (p.length < 2 || !p[1].equals("files")) return null;
        Path project = root.resolve("curseforge").resolve(p[0]);
        if (!Files.isDirectory(project)) return null;
        JsonObject out = new JsonObject();
        if (p.length == 3) {
            JsonElement file = curseforgeFile(project.resolve(p[2]));
            if (file == null) return null;
            out.add("data", file);
        } else {
            JsonArray all = new JsonArray();
            try (Stream<Path> files = list(project)) {
                files.sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                    .forEach(d -> { JsonElement j = curseforgeFile(d); if (j != null) all.add(j); });
            }
            out.add("data", all);
        }
        return out;
    }

    private JsonElement curseforgeFile(Path dir) {
        if (!Files.isDirectory(dir)) return null;
        Path file = contentFile(dir);
        if (file == null) return null;
        JsonObject f = fileJson(file);
        f.addProperty("fileName", file.getFileName().toString());
        f.addProperty("fileLength", f.get("size").getAsLong());
        f.addProperty("downloadUrl", f.get("url").getAsString());
        JsonArray hashes = new JsonArray();
        JsonObject sha1 = new JsonObject();
        sha1.addProperty("value", hash(file, "SHA-1"));
        sha1.addProperty("algo", 1);
        hashes.add(sha1);
        f.add("hashes", hashes);
        return f;
    }

    private JsonObject fileJson(Path file) {
        JsonObject f = new JsonObject();
        f.addProperty("url", url(file));
        try {
            f.addProperty("size", Files.size(file));
        } catch (IOException e) {
            f.addProperty("size", 0);
        }
        return f;
    }

    private static Stream<Path> list(Path dir) {
        try {
            return Files.isDirectory(dir) ? Files.list(dir) : Stream.empty();
        } catch (IOException e) {
            return Stream.empty();
        }
    }

    private static List<String> read(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static String hash(Path file, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(Files.readAllBytes(file));
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            return "";
        }
    }
}
