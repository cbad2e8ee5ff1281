/*
 * Runs as one pass in main. It first clears the old output folders. It then walks each AAR in name
 * order, copying its class jars into target/classes and its resources into target/aar-res/NAME/res
 * and noting its manifest package. Every library must be scanned before any file is adjusted,
 * because all the later rewrites share the macro map filled during the scan. The rewritten folders
 * then become -S arguments of one aapt run, after which main drops the app's generated R.java,
 * patches the library R classes and writes the test properties file.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (JDK only): puts the classes of every AAR in target/aars on the class
 * path (target/classes), adjusts a copy of their resources so that Debian's aapt can read them,
 * links the app's and the libraries' resources into target/resources.ap_ with the libraries'
 * R classes, and tells Robolectric where that apk and the manifest are.
 *
 * Usage: java tools/AndroidResources.java PROJECT_DIR
 */
public class AndroidResources {
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Matches a macro definition on one line, capturing name and body; a body containing '<' is
     * not matched, so such a macro is neither collected nor removed.
     */
    private static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Finds an API-level qualifier such as -v31 in a folder name; only the first one found is
     * checked.
     */
    private static final Pattern VERSION = Pattern.compile("-v(\\d+)");

    /**
     * Expects the project directory as args[0]; any failing step throws, so the build stops.
     */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = project.resolve("target");
        Path classes = target.resolve("classes");
        Path libraryRes = target.resolve("aar-res");
        Path generated = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("resources.ap_");
        // These two trees are rebuilt from scratch; target/classes is not cleared, so unpacked
        // classes from earlier runs stay.
        deleteTree(libraryRes);
        deleteTree(generated);
        Files.createDirectories(classes);
        Files.createDirectories(generated);

        List<Path> aars;
        try (Stream<Path> files = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of the -S folders and of overwrites when two AARs ship the
            // same class or file, since a later copy replaces an earlier one.
            aars = files.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
                "--auto-add-overlay", "--non-constant-id",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", project.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        Map<String, String> macros = new LinkedHashMap<>();
        List<Path> resDirs = new ArrayList<>();

        for (Path aar : aars) {
            // The AAR's file name without .aar names its folder, e.g. appcompat.aar gives
            // target/aar-res/appcompat/res.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path res = libraryRes.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : zip.stream().toList()) {
                    String entryName = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Only the top-level classes.jar and jars directly under libs/ are unpacked; a
                    // jar in a deeper folder matches neither test.
                    if (entryName.equals("classes.jar") || entryName.matches("libs/[^/]+\\.jar")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unpackJar(in, classes);
                        }
                    } else if (entryName.startsWith("res/") && keepResource(entryName)) {
                        // Dropping the leading res/ keeps the qualifier folder, so
                        // res/values-v21/x.xml lands in .../res/values-v21/x.xml.
                        Path out = res.resolve(entryName.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (entryName.equals("AndroidManifest.xml")) {
                        // This stream is not closed here; closing the ZipFile at the end of the
                        // try releases it.
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(),
                                StandardCharsets.UTF_8);
                        // Only the first package attribute counts; a manifest without one adds
                        // nothing, so that library gets no R class from --extra-packages.
                        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (matcher.find()) {
                            packages.add(matcher.group(1));
                        }
                    }
                }
            }
            // An AAR with no kept resources leaves no folder and adds no -S argument.
            if (Files.isDirectory(res)) {
                resDirs.add(res);
                collectMacros(res, macros);
            }
        }

        // By now the macros of all libraries are known, so a reference to another library's macro
        // is replaced too.
        for (Path res : resDirs) {
            try (Stream<Path> files = Files.walk(res)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
                    adjust(file, macros);
                }
            }
            command.add("-S");
            command.add(res.toString());
        }
        // Each colon-separated package gets its own R.java with the linked ids; with no AARs the
        // argument is an empty string.
        command.addAll(List.of("--extra-packages", String.join(":", packages),
                "-J", generated.toString(), "-F", apk.toString()));

        // A non-zero exit aborts before the properties file is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The app keeps its own R.java, whose ids res/values/public.xml pins.
        Files.deleteIfExists(generated.resolve("com/lordatix/sharkerdrug/R.java"));
        // Runs after the app's R.java is deleted, so only library R classes are patched.
        addLStarIndex(generated);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_resource_apk=" + apk + "\n"
                        + "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_custom_package=com.lordatix.sharkerdrug\n");
    }

    /** Resource folders qualified above API 29 use what this aapt can't link. */
    private static boolean keepResource(String entryName) {
        // Expects a folder after res/: the text up to the next slash, e.g. values-v31 from
        // res/values-v31/x.xml.
        Matcher matcher = VERSION.matcher(entryName.substring(4, entryName.indexOf('/', 4)));
        // values-v31 gives 31 and is dropped; values-v21 and folders with no -vN are kept.
        return !matcher.find() || Integer.parseInt(matcher.group(1)) <= 29;
    }

    private static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Skipping these keeps each jar's descriptors and manifests out of the shared classes
            // folder, where jars would overwrite one another's.
            if (entry.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/")) {
                continue;
            }
            Path out = classes.resolve(name);
            Files.createDirectories(out.getParent());
            // Copying stops at the end of the current entry, so the loop goes on with the next
            // one.
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only files whose parent folder name starts with values, such as values or
            // values-night, are scanned.
            for (Path file : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).toList()) {
                Matcher matcher = MACRO.matcher(Files.readString(file));
                while (matcher.find()) {
                    // A macro name defined twice keeps the body from the later file scanned.
                    macros.put(matcher.group(1), matcher.group(2).trim());
                }
            }
        }
    }

    /** Rewrites what aapt (API 29) rejects in library resources into forms it reads. */
    private static void adjust(Path file, Map<String, String> macros) throws IOException {
        String text = Files.readString(file);
        String original = text;
        boolean values = file.getParent().getFileName().toString().startsWith("values");
        // Definitions are removed first; each reference is then replaced by the macro's body,
        // either as element text (@macro/name<) or as a whole quoted attribute.
        text = MACRO.matcher(text).replaceAll("");
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            text = text.replace("@macro/" + macro.getKey() + "<", macro.getValue() + "<")
                    .replace("\"@macro/" + macro.getKey() + "\"", "\"" + macro.getValue() + "\"");
        }
        if (values) {
            // For example, <dimen name="x">50%</dimen> becomes <item type="dimen"
            // name="x">50%</item>, and <id name="a"/> becomes <item type="id" name="a"/>.
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                            "<item type=\"dimen\" name=\"$1\">$2</item>")
                    .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
        } else {
            // Turns each quoted @id/ reference into @+id/, so the id is created where it is used.
            text = text.replace("\"@id/", "\"@+id/");
        }
        // Unchanged files are left untouched.
        if (!text.equals(original)) {
            Files.writeString(file, text);
        }
    }

    /** Core still reads ColorStateListItem_android_lStar, whose attr was dropped above. */
    private static void addLStarIndex(Path generated) throws IOException {
        // If ColorStateListItem_lStar = 3, the line ColorStateListItem_android_lStar = 3 is added
        // after it; the contains check keeps a rerun from adding it twice.
        Pattern field = Pattern.compile("public static int ColorStateListItem_lStar = (\\d+);");
        try (Stream<Path> files = Files.walk(generated)) {
            // Path.endsWith compares whole names, so only files named exactly R.java match.
            for (Path file : files.filter(f -> f.endsWith("R.java")).toList()) {
                String text = Files.readString(file);
                Matcher matcher = field.matcher(text);
                if (matcher.find() && !text.contains("int ColorStateListItem_android_lStar ")) {
                    Files.writeString(file, text.replace(matcher.group(),
                            matcher.group() + "\n        public static int ColorStateListItem_android_lStar = "
                                    + matcher.group(1) + ";"));
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their folder, so each folder is empty when it is
            // deleted.
            for (Path path : files.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(path);
            }
        }
    }
}
