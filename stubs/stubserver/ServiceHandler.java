// Stand-in code, not the real server: www.service.example, the app-update host
// (update_check.json for UpdateAgent, latest_version.json for UpdateActivity, the apk file),
// answering from stubs/update/app_version.json.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * app_version.json: {"version_code":"2","version_name":"1.1.0","version_desc":"...",
 * "version_url":"http://www.service.example/app/ebooksystem.apk"}. The apk served is
 * update/ebooksystem.apk when present, else a small generated placeholder archive.
 */
final class ServiceHandler implements HttpHandler {
    private final Path dir;

    ServiceHandler(Path updateDir) {
        this.dir = updateDir;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Http.Req r = new Http.Req(ex);
        if (!"GET".equals(r.method)) {
            Http.notFound(ex);
            return;
        }
        switch (r.path) {
            case "/app/update_check.json": {
                JsonObject v = version();
                if (v == null) { Http.notFound(ex); return; }
                Http.json(ex, Http.obj("version_code", s(v, "version_code"), "version_name", s(v, "version_name"),
                        "version_desc", s(v, "version_desc"), "version_url", s(v, "version_url")));
                return;
            }
            case "/app/latest_version.json": {
                JsonObject v = version();
                if (v == null) {
                    Http.json(ex, Http.obj("errorCode", "1", "errorMsg", "no version information", "versionNum", "",
                            "versionName", "", "versionDes", ""));
                    return;
                }
                Http.json(ex, Http.obj("errorCode", "0", "errorMsg", "", "versionNum", s(v, "version_code"),
                        "versionName", s(v, "version_name"), "versionDes", s(v, "version_desc")));
                return;
            }
            case "/app/ebooksystem.apk": {
                Path apk = dir.resolve("ebooksystem.apk");
                if (Files.isRegularFile(apk)) Http.file(ex, "application/vnd.android.package-archive", apk);
                else Http.bytes(ex, 200, "application/vnd.android.package-archive", placeholderApk());
                return;
            }
            default:
                Http.notFound(ex);
        }
    }

    /** Re-read on every request so a test can edit the file between calls. */
    private JsonObject version() throws IOException {
        Path f = dir.resolve("app_version.json");
        if (!Files.isRegularFile(f)) return null;
        return JsonParser.parseString(new String(Files.readAllBytes(f), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String s(JsonObject o, String k) {
        return AccountsHandler.str(o, k);
    }

    private static byte[] placeholderApk() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bos)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write("Placeholder served by the stand-in www.service.example; not an installable app.\n"
                    .getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return bos.toByteArray();
    }
}
