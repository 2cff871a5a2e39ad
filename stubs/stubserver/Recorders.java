// Stand-in code, not the real servers: the three write-only collectors the app reports to -
// www.learnrecords.example (learn-record upload), stats.example (install-channel ping) and
// www.stats.example (app log upload). They keep what they receive for tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class Recorders {
    private Recorders() {}

    /** POST index.php?c=learnorderctrl&m=insert_data: keeps the latest `data` per `user_name`. */
    static final class LearnRecords implements HttpHandler {
        final Map<String, String> records = new ConcurrentHashMap<>();

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Http.Req r = new Http.Req(ex);
            if (!"POST".equals(r.method) || !r.path.equals("/index.php") || !r.route().equals("learnorderctrl/insert_data")) {
                Http.notFound(ex);
                return;
            }
            String user = r.param("user_name"), data = r.param("data");
            if (user.isEmpty() || data.isEmpty()) {
                Http.json(ex, Http.obj("status", 1, "msg", "user_name and data are required"));
                return;
            }
            records.put(user, data);
            Http.json(ex, Http.obj("status", 0));
        }
    }

    /** GET /qd.txt?qd=..&app=..&ver=..&deviceid=..&t=..&r=..: records the ping, answers the body "qd". */
    static final class ChannelPings implements HttpHandler {
        final List<Map<String, String>> pings = new CopyOnWriteArrayList<>();

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Http.Req r = new Http.Req(ex);
            if (!"GET".equals(r.method) || !r.path.equals("/qd.txt")) {
                Http.notFound(ex);
                return;
            }
            if (r.q("qd").isEmpty()) {
                Http.text(ex, 400, "");
                return;
            }
            Map<String, String> ping = new LinkedHashMap<>();
            for (String k : new String[] {"qd", "app", "ver", "deviceid", "t", "r"}) ping.put(k, r.q(k));
            pings.add(Collections.unmodifiableMap(ping));
            Http.text(ex, 200, "qd");
        }
    }

    /** POST index.php?c=applogctrl&m=log_android with data[] values: stores each row. */
    static final class AppLogs implements HttpHandler {
        final List<String> rows = new CopyOnWriteArrayList<>();

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Http.Req r = new Http.Req(ex);
            if (!"POST".equals(r.method) || !r.path.equals("/index.php") || !r.route().equals("applogctrl/log_android")) {
                Http.notFound(ex);
                return;
            }
            rows.addAll(new ArrayList<>(r.formAll("data[]")));
            Http.json(ex, Http.obj("status", "0", "error_msg", ""));
        }
    }
}
