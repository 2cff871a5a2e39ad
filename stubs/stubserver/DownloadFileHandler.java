// Stand-in code, not the real server: dldir1.qq.com, the outside file host of the download list
// (data.downloader.DownloadActivity: every row fetches /qqfile/QQforMac/QQ_V3.1.1.dmg). It serves that
// path as a generated body of a fixed length with a Content-Length, sent in paced chunks so that a
// download's progress is seen to move; a Range "bytes=N-" request gets the rest from byte N (206).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;

final class DownloadFileHandler implements HttpHandler {
    /** Length of the served file: 1.5 MB. */
    static final int SIZE = 1536 * 1024;
    private static final int CHUNK = 64 * 1024;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/qqfile/QQforMac/QQ_V3.1.1.dmg")) {
            Http.notFound(ex);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
        ex.sendResponseHeaders(range != null ? 206 : 200, SIZE - from);
        byte[] chunk = new byte[CHUNK];
        try (OutputStream os = ex.getResponseBody()) {
            for (int pos = from; pos < SIZE; pos += CHUNK) {
                for (int i = 0; i < CHUNK; i++) chunk[i] = (byte) (pos + i); // byte n of the file is (n & 0xff)
                os.write(chunk, 0, Math.min(CHUNK, SIZE - pos));
                os.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) { // the app closed the connection (pause)
        }
    }
}
