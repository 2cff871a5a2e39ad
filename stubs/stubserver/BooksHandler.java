// Stand-in code, not the real servers: www.exam-books.example (book download info and the pack
// files) and sdata.exam-books.example (data-version list).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BooksHandler implements HttpHandler {
    static final String PACK_URL_PREFIX = "http://www.exam-books.example/packs/";

    private final UserStore users;
    private final Packs packs;

    BooksHandler(UserStore users, Packs packs) {
        this.users = users;
        this.packs = packs;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Http.Req r = new Http.Req(ex);
        if (r.path.startsWith("/packs/") && r.path.endsWith(".zip") && "GET".equals(r.method)) {
            Path f;
            try {
                f = packs.fileFor(r.path.substring("/packs/".length(), r.path.length() - ".zip".length()));
            } catch (Exception e) {
                throw new IOException(e);
            }
            if (f == null) Http.notFound(ex);
            else Http.file(ex, "application/zip", f);
        } else if (r.path.equals("/index.php") && r.route().equals("check_update_platform_ctrl/get_download_url")) {
            downloadUrl(r);
        } else {
            Http.notFound(ex);
        }
    }

    private void downloadUrl(Http.Req r) throws IOException {
        UserStore.User u = users.get(r.param("user_name"));
        if (u == null) { // no key: plain refusal (the client only reads method 2 / type 3 answers)
            Http.json(r.ex, Http.obj("encrypt_method", 0, "encrypt_key_type", 0, "user_name", r.param("user_name"),
                    "device_id", r.param("device_id"), "data", Http.GSON.toJson(Http.obj("status", 1, "msg", "用户不存在"))));
            return;
        }
        Map<String, Object> answer;
        try {
            // request data: [{"id":"<dataId>","version":"<local version or empty>"}]
            JsonElement req = JsonParser.parseString(StubCrypto.aesDecrypt(u.password, r.param("data")));
            JsonArray items = req.isJsonArray() ? req.getAsJsonArray() : new JsonArray();
            if (req.isJsonObject()) items.add(req);
            List<Object> infos = new ArrayList<>();
            for (JsonElement e : items) {
                String id = AccountsHandler.str(e.getAsJsonObject(), "id");
                Packs.Pack p = packs.get(id);
                if (p == null) continue;
                infos.add(Http.obj("need_update_app", tooOld(r.param("app_version"), p.appVersionLow) ? "1" : "0",
                        "id", p.id, "cur_version", AccountsHandler.str(e.getAsJsonObject(), "version"),
                        "latest_version", p.version, "download_url", PACK_URL_PREFIX + p.id + ".zip",
                        "data_encrypt_key", "", "update_type", "0", "update_info", p.updateInfo, "release_time", 0));
            }
            answer = infos.isEmpty()
                    ? Http.obj("status", 1, "msg", "没有找到该书籍", "update_info", infos)
                    : Http.obj("status", 0, "msg", "", "update_info", infos);
        } catch (Exception e) {
            answer = Http.obj("status", 1, "msg", "请求数据无法解密", "update_info", new ArrayList<>());
        }
        try {
            Http.json(r.ex, Http.obj("encrypt_method", 2, "encrypt_key_type", 3, "user_name", u.name,
                    "device_id", r.param("device_id"), "data", StubCrypto.aesEncrypt(u.password, Http.GSON.toJson(answer))));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The app is too old only when it sent a positive version code below the pack's app_version_low. */
    private static boolean tooOld(String appVersion, String low) {
        try {
            int app = Integer.parseInt(appVersion.trim());
            return app > 0 && app < Integer.parseInt(low.trim());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** sdata.exam-books.example: GET /kaoyan/app-update-pack/kaoyan_data_version.json, one JSON object per line. */
    static final class DataVersions implements HttpHandler {
        private final Packs packs;

        DataVersions(Packs packs) {
            this.packs = packs;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            Http.Req r = new Http.Req(ex);
            if (!"GET".equals(r.method) || !r.path.equals("/kaoyan/app-update-pack/kaoyan_data_version.json")) {
                Http.notFound(ex);
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (Packs.Pack p : packs.all()) {
                sb.append(Http.GSON.toJson(Http.obj("id", p.id, "data_name_en", p.dataNameEn, "version", p.version,
                        "app_version_low", p.appVersionLow, "app_version_high", p.appVersionHigh,
                        "update_info", p.updateInfo))).append('\n');
            }
            Http.json(ex, sb.toString());
        }
    }
}
