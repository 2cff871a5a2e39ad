// Stand-in code, not the real servers: small HTTP helpers (request parsing, JSON/text/file answers)
// shared by the stand-in handlers of the fake *.example hosts in this package.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {}

    /** One parsed request: method, path, query and (for url-encoded POSTs) form fields. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getRawPath();
            this.query = parse(ex.getRequestURI().getRawQuery());
            this.form = "POST".equals(method)
                    ? parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                    : Collections.<String, List<String>>emptyMap();
        }

        /** First value of a form field, else of a query parameter; "" when absent. */
        String param(String name) {
            List<String> v = form.get(name);
            if (v == null || v.isEmpty()) v = query.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        String q(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        List<String> formAll(String name) {
            List<String> v = form.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        /** "c/m" route key from the query string, e.g. "passportctrl/login". */
        String route() {
            return q("c") + "/" + q("m");
        }
    }

    static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) { // malformed %-escape: keep it as sent
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    static void json(HttpExchange ex, Object body) throws IOException {
        String text = body instanceof String ? (String) body : GSON.toJson(body);
        bytes(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int code, String body) throws IOException {
        bytes(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void bytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Sends a file with a Content-Length (the app's downloader needs it to reach 100%). */
    static void file(HttpExchange ex, String type, Path file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(file, os);
        }
    }

    /** 404 with an empty body: WebData.httpGet parses any body, and "" is the safe answer. */
    static void notFound(HttpExchange ex) throws IOException {
        ex.sendResponseHeaders(404, -1);
        ex.close();
    }

    /** Ordered map literal helper: obj("k1", v1, "k2", v2, ...). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
