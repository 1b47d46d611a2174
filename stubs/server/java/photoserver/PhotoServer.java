/*
 * Stand-in for the photo server the app calls (www.fotoserver.example:86/ssphoto.ashx,
 * www.frames-server.example:8789/server.ashx and www.photoserver.example:8789/server.ashx, which
 * stubs/hosts maps to 127.0.0.1): a small JDK HTTP server on 127.0.0.1 that answers from the
 * records and images in stubs/server/data.
 *   :86   /ssphoto.ashx?action=SHOWADSFULL                 TRUE or FALSE, from showAds
 *   :8789 /server.ashx?action=MYARTFRAMESLAYOUTS&groupid=G   the frames as FrameList JSON:
 *                                                           -1 (or none) newest first,
 *                                                           -2 most opened first, -3 most loved
 *   :8789 /server.ashx?action=MYARTFRAMESLAYOUTOPEN&id=N     counts an open of frame N
 *   :8789 MYARTCOVERLAYOUTS, MYARTCOVERLAYOUTOPEN            the same for the covers
 *   :8789 /data/...                                         the images under baseUrl
 */
package photoserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoServer {
    /** What SHOWADSFULL answers; set it, or start with -Dphotoserver.ads=true. */
    public static boolean showAds = Boolean.getBoolean("photoserver.ads");

    // a record's id tells its age: the highest id is the newest
    private static final File DATA = new File("stubs/server/data");
    private static final Map<String, Integer> opens = new HashMap<String, Integer>();
    private static HttpServer[] servers;

    /** A frame or cover record in the data folder; slots are {left, top, width, height}. */
    static class Record {
        int id;
        String image;
        int width;
        int height;
        int[][] slots;
        int loved;
    }

    static class Listing {
        String baseUrl;
        List<Record> frames;
    }

    public static void start() throws IOException {
        servers = new HttpServer[] {serve(86, "/ssphoto.ashx"), serve(8789, "/server.ashx", "/data/")};
    }

    public static void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers = null;
    }

    private static HttpServer serve(int port, String... paths) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String path : paths) {
            server.createContext(path, new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    answer(exchange);
                }
            });
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String action = String.valueOf(query.get("action"));
        String kind = action.contains("COVER") ? "covers" : "frames";
        byte[] body = null;
        if (path.startsWith("/data/")) {
            File file = new File(DATA, path.substring(6));
            body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } else if (action.equals("SHOWADSFULL")) {
            body = (showAds ? "TRUE" : "FALSE").getBytes("UTF-8");
        } else if (action.endsWith("LAYOUTS")) {
            String group = query.get("groupid");
            String host = exchange.getRequestHeaders().getFirst("Host");
            body = list(kind, group == null ? -1 : Integer.parseInt(group), host).getBytes("UTF-8");
        } else if (action.endsWith("LAYOUTOPEN")) {
            synchronized (opens) {
                opens.put(kind + query.get("id"), opens(kind, query.get("id")) + 1);
            }
            body = "OK".getBytes("UTF-8");
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static String list(final String kind, final int group, String host) throws IOException {
        Gson gson = new Gson();
        File[] files = new File(DATA, kind).listFiles();
        Arrays.sort(files);
        Listing listing = new Listing();
        listing.baseUrl = "http://" + host + "/data/";
        listing.frames = new ArrayList<Record>();
        for (File file : files) {
            if (file.getName().endsWith(".json")) {
                listing.frames.add(gson.fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"), Record.class));
            }
        }
        Collections.sort(listing.frames, new Comparator<Record>() {
            public int compare(Record a, Record b) {
                return rank(b) - rank(a);
            }

            private int rank(Record r) {
                return group == -2 ? opens(kind, String.valueOf(r.id)) : group == -3 ? r.loved : r.id;
            }
        });
        return gson.toJson(listing);
    }

    private static int opens(String kind, String id) {
        synchronized (opens) {
            Integer n = opens.get(kind + id);
            return n == null ? 0 : n;
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
