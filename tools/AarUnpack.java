/*
 * Reads a path-separated list of AAR files and unpacks each one into its own folder under
 * target/aars. It then copies the entries of that AAR's jars into target/classes, so a later jar
 * overwrites a same-named class from an earlier one. An AAR that has a res folder gets its XML
 * rewritten in place, is added as one more -S folder, and adds its manifest package once to
 * --extra-packages. A single aapt run then links everything against the given framework APK, and a
 * nonzero exit becomes an exception.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper (run by Maven with the JDK's single-file launcher): Maven cannot unpack AARs, so this
 * puts each AAR's classes into target/classes and links the app's and the AARs' resources with
 * Debian's aapt into R sources and a resource table that Robolectric reads.
 *
 * Arguments: AAR list file (a class path), src/main folder, framework-res.apk, target folder.
 */
public class AarUnpack {

    /** An attr tag that names a framework attribute, in either attribute order. */
    private static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
    /**
     * Group 1 is the first package attribute in a manifest.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        String list = Files.readString(Path.of(args[0])).trim();
        Path main = Path.of(args[1]);
        Path target = Path.of(args[3]);
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aars");
        Files.createDirectories(classes);

        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-S", main.resolve("res").toString()));
        List<String> packages = new ArrayList<>();
        // Without the isEmpty check, splitting an empty string would yield one empty path instead
        // of no AARs.
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            // For example, libs/foo-1.0.aar unpacks into aars/foo-1.0, so two AARs with the same
            // file name share one folder.
            String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(Path.of(aar), dir);
            for (Path jar : jars(dir)) {
                try (InputStream in = Files.newInputStream(jar)) {
                    unzip(in, classes);
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                // The files must be rewritten before aapt reads them at the end of main.
                rewrite(res);
                command.add("-S");
                command.add(res.toString());
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                // Duplicates are skipped, so the joined list names each package once, as in
                // "a.b:c.d".
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path generated = target.resolve("generated-sources/r");
        Files.createDirectories(generated);
        // -I links against the framework APK, -J receives the R sources, and -F receives the
        // packaged resource table.
        command.addAll(List.of("-I", args[2], "-J", generated.toString(), "-F", target.resolve("app.ap_").toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO sends aapt's messages to the build log, and waitFor blocks until aapt exits.
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
    }

    /** classes.jar and libs/*.jar of an unpacked AAR. */
    private static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, followed by libs jars in the order Files.list returns them;
        // later jars overwrite earlier ones.
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    /** The aapt2-era forms in the AARs' resources, rewritten for aapt v1 with the same meaning. */
    private static void rewrite(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".xml"))::iterator) {
                String folder = file.getParent().getFileName().toString();
                String text = Files.readString(file, StandardCharsets.UTF_8);
                String out = text;
                if (folder.startsWith("values")) {
                    // First <id name="x"/> becomes <item type="id" name="x"/>. Then any attr tag
                    // naming an android: attribute loses its format, so <attr
                    // name="android:textColor" format="color"/> becomes <attr
                    // name="android:textColor"/>. quoteReplacement keeps a $ or backslash in the
                    // tag literal.
                    out = ANDROID_ATTR.matcher(out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>"))
                            .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                } else if (folder.startsWith("layout")) {
                    // With this change a layout that references "@id/foo" creates that id itself
                    // when no values file declares it.
                    out = out.replace("\"@id/", "\"@+id/");
                }
                // Unchanged files are not written again, which keeps their timestamps.
                if (!out.equals(text)) Files.writeString(file, out, StandardCharsets.UTF_8);
            }
        }
    }

    private static void unzip(Path zip, Path dir) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                try (InputStream in = file.getInputStream(entry)) {
                    write(entry, in, dir);
                }
            }
        }
    }

    private static void unzip(InputStream jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            // write reads from the shared stream, which ends at each entry's end; the jar manifest
            // is left out so jars cannot overwrite one another's.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (!entry.getName().equals("META-INF/MANIFEST.MF")) write(entry, in, dir);
            }
        }
    }

    private static void write(ZipEntry entry, InputStream in, Path dir) throws IOException {
        Path out = dir.resolve(entry.getName()).normalize();
        // Normalizing and then checking startsWith skips any entry whose name leads outside dir.
        // Directory entries are skipped because the next line creates parent folders as they are
        // needed.
        if (!out.startsWith(dir) || entry.isDirectory()) return;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
    }
}
