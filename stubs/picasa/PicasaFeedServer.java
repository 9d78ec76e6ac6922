/*
 * Stand-in for Picasa Web Albums' feed server, which is gone. It serves the two JSON feeds that
 * PicasaAlbumHttpAccess and PicasaImageListHttpAccess read, and the photos they point at, from a
 * folder laid out <root>/<user>/<album>/<image files>, on 127.0.0.1.
 * Run alone: java -cp target/classes picasa.PicasaFeedServer <photo folder> <port>
 */
package picasa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PicasaFeedServer {

    private final File root;
    private final HttpServer server;

    /** Starts serving root at the given port, 0 for any free one. */
    public PicasaFeedServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving at " + new PicasaFeedServer(new File(args[0]), Integer.parseInt(args[1])).url());
    }

    /** The base address, e.g. http://127.0.0.1:8080, to give as the system property picasa.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] p = path.split("/");
        byte[] body = null;
        if (path.startsWith("/data/feed/base/user/") && p.length == 6) {
            body = albumFeed(p[5]);
        } else if (path.startsWith("/data/feed/base/user/") && p.length == 8 && p[6].equals("albumid")) {
            body = photoFeed(p[5], p[7]);
        } else if (path.startsWith("/photo/") && p.length == 6) {
            File photo = new File(root, p[2] + "/" + p[3] + "/" + p[5]);
            body = photo.isFile() ? Files.readAllBytes(photo.toPath()) : null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** One entry per album folder of the user, or null for an unknown user. */
    private byte[] albumFeed(String user) {
        File[] albums = new File(root, user).listFiles(File::isDirectory);
        if (albums == null) return null;
        StringBuilder entries = new StringBuilder();
        for (File album : sorted(albums)) {
            entries.append(entries.length() == 0 ? "" : ",")
                    .append("{\"id\":{\"$t\":\"").append(url()).append("/data/entry/base/user/").append(encode(user))
                    .append("/albumid/").append(encode(album.getName()))
                    .append("\"},\"title\":{\"type\":\"text\",\"$t\":\"").append(quote(album.getName())).append("\"}}");
        }
        return feed(entries);
    }

    /** One entry per image file of the album, each with three thumbnail URLs, or null. */
    private byte[] photoFeed(String user, String album) {
        File[] photos = new File(root, user + "/" + album).listFiles(File::isFile);
        if (photos == null) return null;
        String path = url() + "/photo/" + encode(user) + "/" + encode(album) + "/";
        StringBuilder entries = new StringBuilder();
        for (File photo : sorted(photos)) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"media$group\":{\"media$thumbnail\":[");
            for (String size : new String[] { "s72", "s144", "s288" }) {
                entries.append(size.equals("s72") ? "" : ",")
                        .append("{\"url\":\"").append(path + size + "/" + encode(photo.getName())).append("\"}");
            }
            entries.append("]}}");
        }
        return feed(entries);
    }

    private static byte[] feed(StringBuilder entries) {
        return ("{\"feed\":{\"entry\":[" + entries + "]}}").getBytes(StandardCharsets.UTF_8);
    }

    private static File[] sorted(File[] files) {
        Arrays.sort(files);
        return files;
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
