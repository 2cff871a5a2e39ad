// Stand-in code, not the real book service: builds the downloadable book packs that the fake
// www.exam-books.example serves, from the node folders in stubs/packs/<dataId>/ (see build()).
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Pack source layout (one folder per book id):
 * <pre>
 * packs/&lt;dataId&gt;/pack.json          {"version","app_version_low","app_version_high"?,"data_name_en","update_info"}
 * packs/&lt;dataId&gt;/&lt;X&gt;/op.lst           lines "&lt;node id&gt;\t&lt;node dir&gt;\t&lt;op 0|1&gt;"
 * packs/&lt;dataId&gt;/&lt;X&gt;/node/&lt;node dir&gt;/meta.json (+ the node's files)
 * </pre>
 * Built pack (outer zip, password 12345678): md5.txt ("&lt;md5hex&gt; &lt;X&gt;.zip" per line) and each
 * &lt;X&gt;.zip (password 12345678, entries X/op.lst, X/node/...). The app extracts the outer zip to D,
 * checks D/md5.txt, extracts every D/*.zip into D and applies D/X/op.lst.
 */
public final class Packs {
    public static final String PASSWORD = "12345678";

    /** One built pack. */
    public static final class Pack {
        public final String id;
        public final String version;
        public final String appVersionLow;
        public final String appVersionHigh;
        public final String dataNameEn;
        public final String updateInfo;
        final Path zip;
        final Path innerDir; // folder holding the inner zips, for the broken-md5 variant
        volatile Path brokenZip;

        Pack(String id, JsonObject meta, Path zip, Path innerDir) {
            this.id = id;
            this.version = AccountsHandler.str(meta, "version");
            this.appVersionLow = AccountsHandler.str(meta, "app_version_low");
            this.appVersionHigh = AccountsHandler.str(meta, "app_version_high");
            this.dataNameEn = AccountsHandler.str(meta, "data_name_en");
            this.updateInfo = AccountsHandler.str(meta, "update_info");
            this.zip = zip;
            this.innerDir = innerDir;
        }
    }

    private final Map<String, Pack> packs = new TreeMap<>();
    private final Set<String> brokenMd5 = ConcurrentHashMap.newKeySet();
    private final Path work;
    private final Path srcRoot;

    /** Builds every pack found under srcRoot (a missing folder gives no packs) into a temp dir. */
    Packs(Path srcRoot) throws IOException {
        this.srcRoot = srcRoot;
        work = Files.createTempDirectory("stubserver-packs");
        File[] dirs = srcRoot.toFile().listFiles(File::isDirectory);
        if (dirs == null) return;
        Arrays.sort(dirs);
        for (File d : dirs) {
            File meta = new File(d, "pack.json");
            if (!meta.isFile()) continue;
            try {
                packs.put(d.getName(), build(d, JsonParser.parseString(
                        new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()));
            } catch (Exception e) {
                System.err.println("stubserver: pack " + d + " not built: " + e);
            }
        }
    }

    private Pack build(File src, JsonObject meta) throws Exception {
        String id = src.getName();
        Path inner = Files.createDirectories(work.resolve(id).resolve("inner"));
        File[] parts = src.listFiles(File::isDirectory);
        Arrays.sort(parts);
        List<File> innerZips = new ArrayList<>();
        StringBuilder md5 = new StringBuilder();
        for (File part : parts) {
            if (!new File(part, "op.lst").isFile()) {
                System.err.println("stubserver: " + part + " has no op.lst, skipped");
                continue;
            }
            File z = inner.resolve(part.getName() + ".zip").toFile();
            Files.deleteIfExists(z.toPath()); // a rebuild (publish) starts a fresh zip
            new ZipFile(z).addFolder(part, params()); // root folder included: entries X/op.lst, X/node/...
            innerZips.add(z);
            md5.append(StubCrypto.md5Hex(Files.readAllBytes(z.toPath()))).append(' ').append(z.getName()).append('\n');
        }
        if (innerZips.isEmpty()) throw new IOException("no inner folder with op.lst");
        Path zip = work.resolve(id).resolve(id + ".zip");
        outer(zip, inner, md5.toString(), innerZips);
        return new Pack(id, meta, zip, inner);
    }

    private static void outer(Path zip, Path dir, String md5Txt, List<File> innerZips) throws Exception {
        Path md5File = dir.resolve("md5.txt");
        Files.write(md5File, md5Txt.getBytes(StandardCharsets.UTF_8));
        ArrayList<File> files = new ArrayList<>();
        files.add(md5File.toFile());
        files.addAll(innerZips);
        Files.deleteIfExists(zip);
        new ZipFile(zip.toFile()).addFiles(files, params());
    }

    private static ZipParameters params() {
        ZipParameters p = new ZipParameters();
        p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(PASSWORD);
        return p;
    }

    public synchronized Pack get(String id) {
        return packs.get(id);
    }

    public synchronized List<Pack> all() {
        return Collections.unmodifiableList(new ArrayList<>(packs.values()));
    }

    /**
     * Test hook: the server publishes a new version of a pack it holds. Rebuilds the pack from a copy of its
     * source folder, overlaid with the files of the folder &lt;id&gt;@&lt;version&gt; if there is one, in which
     * pack.json and the root node's meta.json (id == pack id) carry this version;
     * the download and the version list then serve it.
     */
    public synchronized void publish(String id, String version) throws Exception {
        Path copy = work.resolve("published-" + id + "-" + version).resolve(id);
        for (Path src : new Path[] { srcRoot.resolve(id), srcRoot.resolve(id + "@" + version) }) {
            if (!Files.isDirectory(src)) continue;
            try (Stream<Path> s = Files.walk(src)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    Path to = copy.resolve(src.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        JsonObject meta = null;
        try (Stream<Path> s = Files.walk(copy)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                String name = p.getFileName().toString();
                if (!name.equals("pack.json") && !name.equals("meta.json")) continue;
                JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).getAsJsonObject();
                if (name.equals("meta.json") && !id.equals(AccountsHandler.str(o, "id"))) continue;
                o.addProperty("version", version);
                Files.write(p, Http.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
                if (name.equals("pack.json")) meta = o;
            }
        }
        packs.put(id, build(copy.toFile(), meta));
    }

    /** Test hook: while set, GET /packs/&lt;id&gt;.zip serves a pack whose md5.txt does not match its inner zips. */
    public void breakMd5(String id, boolean broken) {
        if (broken) brokenMd5.add(id); else brokenMd5.remove(id);
    }

    public boolean isMd5Broken(String id) {
        return brokenMd5.contains(id);
    }

    /** The file to serve for a pack id, honouring the breakMd5 hook; null when unknown. */
    synchronized Path fileFor(String id) throws Exception {
        Pack p = packs.get(id);
        if (p == null) return null;
        if (!brokenMd5.contains(id)) return p.zip;
        if (p.brokenZip == null) {
            Path dir = Files.createDirectories(work.resolve(id).resolve("broken"));
            List<File> innerZips = new ArrayList<>();
            StringBuilder md5 = new StringBuilder();
            try (Stream<Path> s = Files.list(p.innerDir)) {
                for (Path z : (Iterable<Path>) s.filter(x -> x.toString().endsWith(".zip")).sorted()::iterator) {
                    innerZips.add(z.toFile());
                    // a well-formed but wrong digest
                    md5.append(StubCrypto.md5Hex("broken:" + z.getFileName())).append(' ').append(z.getFileName()).append('\n');
                }
            }
            Path zip = dir.resolve(id + ".zip");
            Path md5Dir = Files.createDirectories(dir.resolve("src"));
            outer(zip, md5Dir, md5.toString(), innerZips);
            p.brokenZip = zip;
        }
        return p.brokenZip;
    }

    void delete() {
        try (Stream<Path> s = Files.walk(work)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        } catch (IOException ignored) {
        }
    }
}
