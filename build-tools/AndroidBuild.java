// Build helper, run by maven-antrun-plugin as a single-file Java program (java AndroidBuild.java --k=v ...).
// 0. unpacks the AARs that maven-dependency-plugin copied (its unpack goal has no 'aar' unarchiver):
//    classes.jar and libs/*.jar are extracted into target/classes (main AARs) or target/test-classes (test AARs),
//    res/, assets/, AndroidManifest.xml and R.txt into target/android/aar/{main,test}/<aar>/;
// 1. turns the committed R.java (fixed ids) into values/public.xml in a copy of the app res, so that aapt
//    assigns exactly those ids;
// 2. copies every AAR's res, rewritten for aapt v1 and an API 29 framework-res.apk (see copyTree);
// 2b. merges the AAR manifests into the app manifest (a small merger, see mergeManifests);
// 3. runs aapt (v1) package: target/android/resources.ap_ for Robolectric, and non-final R.java for every
//    library package (--extra-packages), copied to the generated sources; the app's own R stays the committed one;
// 4. checks that aapt gave every id of the committed R.java its value, and fails the build if not.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The only state is the static opts map, which main fills once from the arguments. Every step
 * reads its paths through opt or optList, so the helpers below can run only after the arguments
 * have been parsed.
 */
public class AndroidBuild {
    /**
     * Each key maps to every value given for it, in argument order. Repeatable options such as
     * --assets, --aapt-arg or --merge-manifests collect into one list, and LinkedHashMap keeps
     * keys in first-seen order.
     */
    static final Map<String, List<String>> opts = new LinkedHashMap<>();

    /**
     * Returns the first value of a required option, so a second value for the same key is ignored
     * here. An absent key aborts with IllegalArgumentException, naming the option.
     */
    static String opt(String k) {
        List<String> v = opts.get(k);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing --" + k);
        return v.get(0);
    }

    /**
     * Optional, repeatable options: an absent key gives an empty immutable list, so callers loop
     * zero times instead of checking for null.
     */
    static List<String> optList(String k) { return opts.getOrDefault(k, List.of()); }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) throw new IllegalArgumentException("bad arg " + a);
            // The split is at the first '=', so a value may itself contain '=':
            // --aapt-arg=--foo=bar gives key aapt-arg and value --foo=bar.
            String k = a.substring(2, a.indexOf('=')), v = a.substring(a.indexOf('=') + 1);
            opts.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        long t0 = System.nanoTime();
        Path out = Paths.get(opt("out"));
        Path gen = Paths.get(opt("gen"));
        String pkg = opt("package");
        // Both output trees are wiped before each run, so resources, R classes or unpacked AAR
        // files from an earlier run cannot survive into this one.
        deleteTree(out);
        deleteTree(gen);
        Files.createDirectories(out);
        Files.createDirectories(gen);

        // 0. AARs
        int aars = 0;
        // main is handled before test, and each kind writes classes to its own directory; both
        // aars-main and aars-test options are required even when their directory is absent.
        for (String kind : List.of("main", "test")) {
            Path from = Paths.get(opt("aars-" + kind));
            Path classes = Paths.get(opt(kind.equals("main") ? "classes" : "test-classes"));
            // A missing AAR directory only skips that kind, because its options were already read
            // on the two lines above.
            if (!Files.isDirectory(from)) continue;
            List<Path> files;
            // Sorting by name fixes the unpack order; unpackAar overwrites existing files, so a
            // later AAR wins over an earlier one on a same-named class file.
            try (Stream<Path> s = Files.list(from)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : files) {
                // Only a trailing .aar is removed, so foo-1.2.aar unpacks into a directory named
                // foo-1.2.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                unpackAar(aar, out.resolve("aar").resolve(kind).resolve(name), classes);
                aars++;
            }
        }
        System.out.printf("AndroidBuild: %d AARs unpacked, %d ms%n", aars, (System.nanoTime() - t0) / 1_000_000);

        // 1. ids of the committed R.java
        Map<String, Map<String, Integer>> fixed = parseR(Paths.get(opt("r-java")));
        // until every R.java entry has its resource, only the entries that res/ defines get their <public> id
        Set<String> defined = definedResources(Paths.get(opt("res")));
        int undefined = 0;
        for (var t : fixed.entrySet()) {
            int before = t.getValue().size();
            // Entries are matched as type/fieldName. For example, layout/main stays only if
            // definedResources found layout/main; removed entries get no public line and are not
            // checked in step 4.
            t.getValue().keySet().removeIf(n -> !defined.contains(t.getKey() + "/" + n));
            undefined += before - t.getValue().size();
        }
        if (undefined > 0) System.out.printf("AndroidBuild: %d R.java entries have no resource in res/ yet%n", undefined);
        Path appRes = out.resolve("res-app");
        // A null framework set makes copyTree copy every file unchanged; only library resources
        // are rewritten.
        copyTree(Paths.get(opt("res")), appRes, null);
        Path publicXml = appRes.resolve("values/public.xml");
        // An app that already has values/public.xml keeps it, and the generated declarations go
        // into a separate file beside it.
        if (Files.exists(publicXml)) publicXml = appRes.resolve("values/public-generated.xml");
        Files.createDirectories(publicXml.getParent());
        try (Writer w = Files.newBufferedWriter(publicXml, StandardCharsets.UTF_8)) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from R.java by AndroidBuild.java -->\n<resources>\n");
            // R field names use '_' where a resource name has '.' or '-'. The map turns field
            // Theme_X back into <public name="Theme.X">, and names not in the map are written as
            // they are.
            Map<String, String> realNames = valuesNames(Paths.get(opt("res")));
            for (var t : fixed.entrySet())
                for (var e : t.getValue().entrySet())
                    w.write(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", t.getKey(),
                            realNames.getOrDefault(e.getKey(), e.getKey()), e.getValue()));
            w.write("</resources>\n");
        }

        // 2. library res + packages
        Set<String> fwAttrs = frameworkPublicResources(opt("aapt"), opt("framework"));
        List<Path> libRes = new ArrayList<>();
        TreeSet<String> packages = new TreeSet<>();
        int dropped = 0;
        for (String kind : List.of("main", "test")) {
            Path d = out.resolve("aar").resolve(kind);
            if (!Files.isDirectory(d)) continue;
            List<Path> libs;
            try (Stream<Path> s = Files.list(d)) { libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
            for (Path lib : libs) {
                Path manifest = lib.resolve("AndroidManifest.xml");
                Path rtxt = lib.resolve("R.txt");
                Path res = lib.resolve("res");
                // A library counts if it has at least one resource file or a non-empty R.txt. With
                // symbols but no res, it still needs its package passed to aapt so that its R
                // class is generated.
                boolean hasRes = Files.isDirectory(res) && countFiles(res) > 0;
                boolean hasSymbols = Files.exists(rtxt) && Files.size(rtxt) > 0;
                if (hasRes || hasSymbols) {
                    String p = manifestPackage(manifest);
                    // The app's own package is left out, so its R is never copied into the
                    // generated sources. A manifest without a package attribute gives null and
                    // adds nothing.
                    if (p != null && !p.equals(pkg)) packages.add(p);
                }
                if (hasRes) {
                    Path dst = out.resolve("res-lib").resolve(lib.getFileName());
                    // Each library's res goes to its own res-lib/<name> directory. The returned
                    // count of edited lines and left-out files is summed for the final report.
                    dropped += copyTree(res, dst, fwAttrs);
                    libRes.add(dst);
                }
            }
        }

        // 2b. merged manifest: the app's, plus the <application> components and <uses-permission> of the AARs
        //     of the kinds named by --merge-manifests (main, test), as AGP's manifest merger would add them
        Path mergedManifest = out.resolve("AndroidManifest.xml");
        List<Path> libManifests = new ArrayList<>();
        // Only kinds named by --merge-manifests are merged. Without that option the app manifest
        // still goes through placeholder replacement and tools:node removal.
        for (String kind : optList("merge-manifests")) {
            Path d = out.resolve("aar").resolve(kind);
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> s = Files.list(d)) {
                // Sorted by directory name, so when two libraries declare the same component, the
                // first in name order is the one imported.
                s.sorted().map(p -> p.resolve("AndroidManifest.xml")).filter(Files::exists).forEach(libManifests::add);
            }
        }
        mergeManifests(Paths.get(opt("manifest")), libManifests, pkg, mergedManifest);

        // 3. aapt
        Path rJava = out.resolve("r-java");
        Files.createDirectories(rJava);
        // The app res is the first -S directory and the library directories follow.
        // --auto-add-overlay lets later directories add resources the first lacks, and
        // --non-constant-id makes the generated fields non-final.
        List<String> cmd = new ArrayList<>(List.of(opt("aapt"), "package", "-f", "--auto-add-overlay", "--non-constant-id",
                "-M", mergedManifest.toString(), "-I", opt("framework"), "-S", appRes.toString()));
        for (Path p : libRes) { cmd.add("-S"); cmd.add(p.toString()); }
        // An --assets path that is not an existing directory is skipped without a message.
        for (String a : optList("assets")) if (Files.isDirectory(Paths.get(a))) { cmd.add("-A"); cmd.add(a); }
        // -m with -J makes aapt write each R.java into package directories under r-java; -F writes
        // the resource package.
        cmd.addAll(List.of("-F", out.resolve("resources.ap_").toString(), "-m", "-J", rJava.toString()));
        // Library packages are joined with ':' in sorted order, so a.b and c.d give a.b:c.d.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // Extra --aapt-arg values come last, in the order they were given.
        cmd.addAll(optList("aapt-arg"));
        Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so aapt cannot block on a full pipe
        // while this thread waits for it to exit.
        String log = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        Files.writeString(out.resolve("aapt.log"), log);
        if (rc != 0) {
            System.err.println(log);
            throw new RuntimeException("aapt failed (" + rc + "), command in " + out.resolve("aapt-command.txt"));
        }

        // 4. the app's ids must be exactly the committed ones
        Path genAppR = rJava.resolve(pkg.replace('.', '/')).resolve("R.java");
        Map<String, Map<String, Integer>> got = parseR(genAppR);
        List<String> bad = new ArrayList<>();
        for (var t : fixed.entrySet())
            for (var e : t.getValue().entrySet()) {
                // A type or field that aapt did not produce gives null, which equals no Integer
                // and is reported as missing.
                Integer g = got.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
                if (!e.getValue().equals(g))
                    bad.add(String.format("%s/%s: R.java 0x%08x, aapt %s", t.getKey(), e.getKey(), e.getValue(), g == null ? "missing" : String.format("0x%08x", g)));
            }
        // All mismatches are collected before failing, so one run lists every differing id.
        if (!bad.isEmpty()) {
            bad.forEach(System.err::println);
            throw new RuntimeException(bad.size() + " resource ids differ from the committed R.java");
        }
        // library R classes only: the app's own R is the committed one
        int rCount = 0;
        for (String p : packages) {
            Path src = rJava.resolve(p.replace('.', '/')).resolve("R.java");
            // A package passed to aapt that produced no R.java is skipped rather than failing the
            // build.
            if (!Files.exists(src)) continue;
            Path dst = gen.resolve(p.replace('.', '/')).resolve("R.java");
            Files.createDirectories(dst.getParent());
            Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            rCount++;
        }
        System.out.printf("AndroidBuild: %d app ids kept, %d library res dirs, %d library R classes, %d lines edited, %d ms%n",
                fixed.values().stream().mapToInt(Map::size).sum(), libRes.size(), rCount, dropped, (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * Drops directory entries, the jar manifest, signature files such as META-INF/CERT.SF, and any
     * module-info.class before the jar's entries are merged into one classes directory.
     */
    static boolean skipClassEntry(String n) {
        return n.endsWith("/") || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")
                || n.endsWith("module-info.class");
    }

    /**
     * Reads the AAR in a single pass, and nested jars are read straight from the outer stream.
     * Entries other than jars, res/, assets/, the manifest and R.txt are ignored.
     */
    static void unpackAar(Path aar, Path dir, Path classes) throws IOException {
        Files.createDirectories(dir);
        Files.createDirectories(classes);
        try (var zin = new java.util.zip.ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            java.util.zip.ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    var jin = new java.util.zip.ZipInputStream(zin);   // not closed: it would close the outer stream
                    java.util.zip.ZipEntry je;
                    while ((je = jin.getNextEntry()) != null) {
                        if (skipClassEntry(je.getName())) continue;
                        Path q = classes.resolve(je.getName()).normalize();
                        // normalize followed by startsWith rejects entry names such as ../x that
                        // would resolve outside the classes directory.
                        if (!q.startsWith(classes)) throw new IOException("bad entry " + je.getName());
                        Files.createDirectories(q.getParent());
                        // The nested stream ends at each entry boundary, so only that entry's
                        // bytes are copied; a later jar replaces a same-named file.
                        Files.copy(jin, q, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("AndroidManifest.xml") || n.equals("R.txt")) {
                    Path q = dir.resolve(n).normalize();
                    // Same containment check for the AAR's own entries against its unpack
                    // directory.
                    if (!q.startsWith(dir)) throw new IOException("bad entry " + n);
                    Files.createDirectories(q.getParent());
                    Files.copy(zin, q, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Matches only the self-closing form, so <id name="x"/> becomes <item type="id" name="x"/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Works line by line: the class name, such as drawable, becomes the current type. The outer
     * class R matches too, and parseR skips it.
     */
    static final Pattern CLASS = Pattern.compile("\\bclass\\s+(\\w+)\\s*\\{");
    /**
     * Accepts hex or decimal values, and Integer.decode parses both: 0x1f and 31 give the same
     * int.
     */
    static final Pattern FIELD = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");

    /** type -> name -> id, from an R.java (hand-written or aapt's); int[] styleables are skipped. */
    static Map<String, Map<String, Integer>> parseR(Path f) throws IOException {
        // TreeMap orders the types alphabetically, while each type's LinkedHashMap keeps the
        // fields in file order.
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            // Lines before the first class header, in the body of R itself or inside styleable are
            // skipped, so the styleable index ints are never read.
            if (type == null || type.equals("styleable") || type.equals("R")) continue;
            Matcher m = FIELD.matcher(line);
            // A field name repeated within one type keeps its later value.
            if (m.find()) r.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(m.group(1), Integer.decode(m.group(2)));
        }
        return r;
    }

    /** R field name -> resource name, for values resources whose name has '.' (styles): Theme_X -> Theme.X */
    static Map<String, String> valuesNames(Path res) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (!Files.isDirectory(res)) return m;
        Pattern name = Pattern.compile("<[\\w-]+\\s[^>]*?\\bname\\s*=\\s*\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files directly inside a folder whose name starts with values are scanned.
            for (Path p : s.filter(x -> x.getParent().getFileName().toString().startsWith("values") && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher mm = name.matcher(Files.readString(p));
                while (mm.find()) {
                    String n = mm.group(1);
                    // Only names containing '.' or '-' are mapped, for example Theme.X under key
                    // Theme_X. putIfAbsent keeps the first spelling found when two names give the
                    // same key.
                    if (n.contains(".") || n.contains("-")) m.putIfAbsent(n.replaceAll("[.:-]", "_"), n);
                }
            }
        }
        return m;
    }

    /** type/R-field-name of each resource that res/ defines: files by folder type, values by element */
    static Set<String> definedResources(Path res) throws IOException {
        Set<String> d = new HashSet<>();
        if (!Files.isDirectory(res)) return d;
        Pattern el = Pattern.compile("<([\\w-]+)\\s[^>]*?\\bname\\s*=\\s*\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Folder qualifiers are cut at the first '-', so drawable-v21 counts as drawable.
                String type = p.getParent().getFileName().toString().replaceAll("-.*", "");
                // Extensions are cut at the first '.', so icon.9.png gives icon.
                String file = p.getFileName().toString().replaceAll("\\..*", "");
                if (!type.equals("values")) { d.add(type + "/" + file); continue; }
                Matcher m = el.matcher(Files.readString(p));
                while (m.find()) {
                    // <item> elements are skipped. string-array and integer-array both count as
                    // array, and any other tag, such as string or style, is used as the type.
                    String tag = m.group(1), t = tag.equals("item") ? null : tag.replaceAll("^(string|integer)-array$", "array");
                    // attr and public elements add nothing. Names get the same '_' spelling as R
                    // fields, so style Theme.X is recorded as style/Theme_X.
                    if (t != null && !t.equals("attr") && !t.equals("public")) d.add(t + "/" + m.group(2).replaceAll("[.:-]", "_"));
                }
            }
        }
        return d;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." anywhere in the text; a missing file or attribute gives
        // null.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static long countFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).count(); }
    }

    /** the public resources (type/name) of the -I framework apk (API 29 for Debian's framework-res.apk) */
    static Set<String> frameworkPublicResources(String aapt, String framework) throws Exception {
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
        String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Set<String> attrs = new HashSet<>();
        // Reads aapt's resource dump and keeps type/name pairs such as attr/textColor whose flags
        // have the public bit.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+/[\\w.]+): flags=0x([0-9a-f]+)").matcher(dump);
        while (m.find()) if ((Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) attrs.add(m.group(1));   // SPEC_PUBLIC
        // A dump with fewer than 1000 public entries is treated as unreadable and stops the build
        // with the full output, instead of letting every framework reference look unknown.
        if (attrs.size() < 1000) throw new IllegalStateException("could not read the public resources of " + framework + ":\n" + dump);
        return attrs;
    }

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Identity used for merging: tag plus android:name, such as activity|.Main. An element without
     * android:name gets an empty name, so same-tag unnamed elements share one key.
     */
    static String key(Element e) { return e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"); }

    /**
     * Returns element children only, in document order. The list is a snapshot, so callers may
     * remove or append nodes while looping over it.
     */
    static List<Element> children(Element e) {
        List<Element> r = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) r.add((Element) n);
        return r;
    }

    /** A small manifest merger: components are keyed by tag + android:name; a component that is already there
     *  gets the library's <meta-data> children it lacks (androidx.startup's InitializationProvider). */
    static void mergeManifests(Path app, List<Path> libs, String pkg, Path out) throws Exception {
        var f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // ${applicationId} is replaced as text before parsing, in the app manifest and in every
        // library manifest.
        String appText = Files.readString(app).replace("${applicationId}", pkg);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(appText.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        Element application = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElse(null);
        // An app manifest without <application> gets an empty one appended, so library components
        // have somewhere to go.
        if (application == null) { application = doc.createElement("application"); root.appendChild(application); }
        Map<String, Element> have = new HashMap<>();
        for (Element e : children(application)) have.put(key(e), e);
        Set<String> perms = new HashSet<>();
        // Keys of the app's uses-permission elements and their variants. Library permission
        // elements are checked against the same set.
        for (Element e : children(root)) if (e.getTagName().startsWith("uses-permission")) perms.add(key(e));
        int added = 0;
        for (Path lib : libs) {
            String text = Files.readString(lib).replace("${applicationId}", pkg);
            Document ld = f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            for (Element e : children(ld.getDocumentElement())) {
                if (e.getTagName().startsWith("uses-permission") || e.getTagName().equals("permission")) {
                    // A library permission whose key is not yet present is inserted before
                    // <application> in the app root; repeats are skipped.
                    if (perms.add(key(e))) { root.insertBefore(doc.importNode(e, true), application); added++; }
                } else if (e.getTagName().equals("application")) {
                    for (Element c : children(e)) {
                        Element mine = have.get(key(c));
                        // A new component is imported whole and recorded, so a later library with
                        // the same key only adds children to it.
                        if (mine == null) {
                            Element imp = (Element) doc.importNode(c, true);
                            application.appendChild(imp);
                            have.put(key(c), imp);
                            added++;
                        } else {
                            // An existing component keeps its own attributes and only gains child
                            // elements whose key it lacks.
                            Set<String> sub = children(mine).stream().map(AndroidBuild::key).collect(Collectors.toSet());
                            for (Element cc : children(c)) if (sub.add(key(cc))) mine.appendChild(doc.importNode(cc, true));
                        }
                    }
                }
            }
        }
        // tools:node="remove" in the app manifest: drop that element (and what the libraries had added under it)
        NodeList all = doc.getElementsByTagName("*");
        // getElementsByTagName returns a live list, so the marked elements are collected first and
        // removed only after the scan.
        List<Element> remove = new ArrayList<>();
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if ("remove".equals(e.getAttributeNS("http://schemas.android.com/tools", "node"))) remove.add(e);
        }
        for (Element e : remove) {
            Node parent = e.getParentNode();
            // Compares keys with every other child of the same parent, so an element of that key
            // added from a library also goes.
            for (Element sib : children((Element) parent)) if (sib != e && key(sib).equals(key(e))) parent.removeChild(sib);
            parent.removeChild(e);
        }
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out.toFile()));
        System.out.printf("AndroidBuild: merged manifest %s (%d library manifests, %d elements added)%n", out, libs.size(), added);
    }

    static final Pattern FW_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");

    /**
     * Returns true at the first framework reference whose type/name is not in fw. A line with no
     * android: reference gives false.
     */
    static boolean unknownFrameworkRef(String line, Set<String> fw) {
        Matcher m = FW_REF.matcher(line);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (type.equals("id")) continue;   // @android:id/* is not checked
            if (!fw.contains(type + "/" + m.group(2))) return true;
        }
        return false;
    }

    static final Pattern STYLEABLE_FW_ATTR = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>");
    static final Pattern STYLE_FW_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"");
    /**
     * The match includes the whitespace in front of the attribute, so removing it leaves no
     * doubled space in the line.
     */
    static final Pattern XML_FW_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

    /**
     * Copies a library res tree. XML files are rewritten for aapt v1 against an older framework:
     * <id name=".."/> becomes <item type="id" .../>; a framework attr that the -I framework lacks
     * (android:lStar, android:clipToOutline on API 29) is, in a declare-styleable, replaced by a local
     * placeholder attr android_X (so R.styleable.*_android_X still exists for the library's code),
     * dropped as a style item, and dropped as an XML attribute. Returns how many edits were made.
     */
    static int copyTree(Path from, Path to, Set<String> fwAttrs) throws IOException {
        int[] edits = {0};
        // A missing source still yields an empty target directory and zero edits.
        if (!Files.isDirectory(from)) { Files.createDirectories(to); return 0; }
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) { Files.createDirectories(q); continue; }
                // Non-XML files, and every file when fwAttrs is null, are copied byte for byte.
                if (fwAttrs == null || !p.toString().endsWith(".xml")) { Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING); continue; }
                boolean values = p.getParent().getFileName().toString().startsWith("values");
                List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
                // Outside values, a single unknown framework reference leaves the whole file out
                // and counts as one edit.
                if (!values && lines.stream().anyMatch(l -> unknownFrameworkRef(l, fwAttrs))) {
                    // e.g. glance's drawable-v31/* use @android:dimen/system_app_widget_background_radius (API 31):
                    // leave the file out, the unqualified variant is used instead
                    System.out.println("AndroidBuild: left out " + p + " (framework resource newer than -I)");
                    edits[0]++;
                    continue;
                }
                List<String> keep = new ArrayList<>();
                for (String line : lines) {
                    String orig = line;
                    // In values files only the offending line is dropped, for example an <item>
                    // whose value is an @android:dimen missing from the framework.
                    if (values && unknownFrameworkRef(line, fwAttrs)) { edits[0]++; continue; }
                    line = ID_TAG.matcher(line).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    Matcher m = STYLEABLE_FW_ATTR.matcher(line);
                    if (m.find() && !fwAttrs.contains("attr/" + m.group(1)))
                        line = m.replaceFirst("<attr name=\"android_$1\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>");
                    m = STYLE_FW_ITEM.matcher(line);
                    // A style item for a framework attr the framework lacks is dropped with its
                    // whole line.
                    if (m.find() && !fwAttrs.contains("attr/" + m.group(1))) { edits[0]++; continue; }
                    m = XML_FW_ATTR.matcher(line);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, fwAttrs.contains("attr/" + m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                    m.appendTail(sb);
                    line = sb.toString();
                    // Each changed line counts once, however many rewrites it received.
                    if (!line.equals(orig)) edits[0]++;
                    keep.add(line);
                }
                // Files.write ends every kept line with the platform line separator.
                Files.write(q, keep, StandardCharsets.UTF_8);
            }
        }
        return edits[0];
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
