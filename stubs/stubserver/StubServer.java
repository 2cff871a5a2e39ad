// Stand-in code, not the real servers: ONE local HTTP server replacing all the fixed *.example hosts
// the app calls (accounts, books, data versions, search, update, stats, learn records) and the download
// list's outside file host dldir1.qq.com. It routes by
// the request's Host header; stubs/hosts maps those names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start in-process with {@code StubServer.start(port)}, stop with {@link #stop()}; or alone with
 * {@code java -cp <classes>:gson.jar:zip4j.jar stubserver.StubServer [port]} from the project root.
 * Data folder: system property {@code stubserver.dir}, default {@code stubs} (relative to the working dir).
 * <p>Test hooks (all refer to the most recently started server):
 * {@link #packs} ({@code packs.breakMd5(id, true)}, {@code packs.publish(id, version)}), {@link #learnRecords()}, {@link #channelPings()},
 * {@link #appLogRows()}, {@link #users()}.
 */
public final class StubServer {
    /** Book packs of the most recently started server (test hook: {@code packs.breakMd5(id, true)}). */
    public static volatile Packs packs;
    private static volatile StubServer current;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, HttpHandler> hosts = new LinkedHashMap<>();
    private final UserStore userStore = new UserStore();
    private final Packs packStore;
    private final Recorders.LearnRecords learn = new Recorders.LearnRecords();
    private final Recorders.ChannelPings channel = new Recorders.ChannelPings();
    private final Recorders.AppLogs appLogs = new Recorders.AppLogs();

    private StubServer(int port, Path dir) throws IOException {
        packStore = new Packs(dir.resolve("packs"));
        BooksHandler books = new BooksHandler(userStore, packStore);
        hosts.put("www.studyportal.example", new AccountsHandler(userStore));
        hosts.put("www.exam-books.example", books);
        hosts.put("sdata.exam-books.example", new BooksHandler.DataVersions(packStore));
        hosts.put("www.learnrecords.example", learn);
        hosts.put("stats.example", channel);
        hosts.put("www.stats.example", appLogs);
        hosts.put("www.ebook-search.example", new SearchHandler(dir.resolve("search").resolve("words.json")));
        hosts.put("www.service.example", new ServiceHandler(dir.resolve("update")));
        hosts.put("dldir1.qq.com", new DownloadFileHandler());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::dispatch);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static synchronized StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port, dataDir());
        current = s;
        packs = s.packStore;
        return s;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        packStore.delete();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<String> hostNames() {
        return new ArrayList<>(hosts.keySet());
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
            if (host.startsWith("[")) host = host.substring(0, host.indexOf(']') + 1);
            else if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            HttpHandler h = hosts.get(host);
            if (h == null) Http.notFound(ex);
            else h.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) { // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static Path dataDir() {
        String p = System.getProperty("stubserver.dir");
        if (p != null && !p.isEmpty()) return Paths.get(p);
        Path stubs = Paths.get("stubs");
        if (!Files.isDirectory(stubs) && Files.isRegularFile(Paths.get("hosts"))) return Paths.get("."); // started inside stubs/
        return stubs;
    }

    // ---- test hooks (most recently started server) ----

    private static StubServer cur() {
        if (current == null) throw new IllegalStateException("StubServer not started");
        return current;
    }

    /** user_name -> last posted learn-record JSON (www.learnrecords.example). */
    public static Map<String, String> learnRecords() {
        return Collections.unmodifiableMap(cur().learn.records);
    }

    /** Channel pings received by stats.example, each {qd, app, ver, deviceid, t, r}. */
    public static List<Map<String, String>> channelPings() {
        return Collections.unmodifiableList(cur().channel.pings);
    }

    /** data[] rows received by www.stats.example. */
    public static List<String> appLogRows() {
        return Collections.unmodifiableList(cur().appLogs.rows);
    }

    /** The shared in-memory accounts (defaultuser/defaultpwd present at start). */
    public static UserStore users() {
        return cur().userStore;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stubserver (stand-in for the app's *.example hosts) on 127.0.0.1:" + s.port()
                + ", data folder " + dataDir().toAbsolutePath().normalize());
        for (String h : s.hostNames()) System.out.println("  serving http://" + h + "/");
        for (Packs.Pack p : packs.all()) System.out.println("  pack " + p.id + " version " + p.version);
        System.out.println("Ctrl-C to stop.");
    }
}
