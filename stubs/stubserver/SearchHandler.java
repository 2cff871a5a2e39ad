// Stand-in code, not the real server: www.ebook-search.example, the English word search
// (suggestions, search, word detail) over the word list stubs/search/words.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * words.json: {"words":[{"content":"abandon","in_app":true,"desc":"v. 放弃",
 * "word":{"basic_info":{"know_id":..,"content":..,"soundmark_us":..,"mean_arr":[..],..}}}, ...]}.
 * "word" is the EnglishWord JSON the detail page renders (the same shape the app builds locally with Gson).
 */
final class SearchHandler implements HttpHandler {
    static final String DETAIL_URL = "http://www.ebook-search.example/index.php?c=detailctrl&m=word&q=";
    private static final int MAX_SUGGEST = 10;

    private static final class Word {
        String content;
        boolean inApp;
        String desc;
        String json;
    }

    private final Map<String, Word> words = new LinkedHashMap<>(); // lower-case content -> word

    SearchHandler(Path wordsFile) throws IOException {
        if (!Files.isRegularFile(wordsFile)) {
            System.err.println("stubserver: no word list at " + wordsFile + ", search answers nothing");
            return;
        }
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(wordsFile), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("words")) {
            JsonObject o = e.getAsJsonObject();
            Word w = new Word();
            w.content = AccountsHandler.str(o, "content");
            w.inApp = o.has("in_app") && o.get("in_app").getAsBoolean();
            w.desc = AccountsHandler.str(o, "desc");
            w.json = Http.GSON.toJson(o.get("word"));
            if (!w.content.isEmpty()) words.put(w.content.toLowerCase(Locale.ROOT), w);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Http.Req r = new Http.Req(ex);
        if (!r.path.equals("/index.php")) {
            Http.notFound(ex);
            return;
        }
        switch (r.route()) {
            case "suggestctrl/search": {
                List<String> out = new ArrayList<>();
                String prefix = r.q("content").trim().toLowerCase(Locale.ROOT);
                if (!prefix.isEmpty() && (r.q("subject_id").isEmpty() || r.q("subject_id").equals("english"))) {
                    for (Word w : words.values()) {
                        if (out.size() < MAX_SUGGEST && w.content.toLowerCase(Locale.ROOT).startsWith(prefix)) out.add(w.content);
                    }
                }
                Http.json(ex, Http.obj("data", out));
                return;
            }
            case "searchctrl/search": {
                String q = r.q("q").trim().toLowerCase(Locale.ROOT);
                int rn = parse(r.q("rn"), 20), pn = parse(r.q("pn"), 0);
                List<Word> hits = new ArrayList<>();
                if (!q.isEmpty()) {
                    if (words.containsKey(q)) hits.add(words.get(q)); // exact match first, then other prefix matches
                    for (Word w : words.values()) {
                        if (w != words.get(q) && w.content.toLowerCase(Locale.ROOT).startsWith(q)) hits.add(w);
                    }
                }
                List<Object> data = new ArrayList<>();
                for (int i = pn * rn; i < hits.size() && data.size() < rn; i++) {
                    Word w = hits.get(i);
                    data.add(w.inApp
                            ? Http.obj("title", w.content, "desc", w.desc, "to_app", "1",
                                    "app_url", Http.obj("subject", "english", "data_type", "word", "content", w.content))
                            : Http.obj("title", w.content, "desc", w.desc, "to_app", "0", "url", DETAIL_URL + URLEncoder.encode(w.content, StandardCharsets.UTF_8)));
                }
                Http.json(ex, Http.obj("status", "0", "msg", "", "data", data));
                return;
            }
            case "detailctrl/word": {
                Word w = words.get(r.q("q").trim().toLowerCase(Locale.ROOT));
                Http.json(ex, w == null ? Http.obj("status", 1, "msg", "没有找到该单词")
                        : Http.obj("status", 0, "msg", "", "data", w.json));
                return;
            }
            default:
                Http.notFound(ex);
        }
    }

    private static int parse(String s, int dflt) {
        try {
            return Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
