/*
 * Extracts every AAR found under the first argument, then has aapt build one resource APK and the
 * library R sources, which the in-process javac compiles; last, it records the paths for
 * Robolectric. Class jars are unpacked once per AAR, as marked by a stamp file in classesDir. The
 * res folders and R sources are wiped and rebuilt on every run. The aapt command gains one -S per
 * AAR during extraction and runs only after all of them.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/*
 * Build step run by the pom (maven-antrun-plugin), as a single-file Java program.
 * args: aarDir classesDir workDir manifest appResDir frameworkRes
 * For every aarDir/x/y.aar: unzip classes.jar and libs/*.jar into classesDir, and res/ into
 * workDir/res/<aar> with the two fixes aapt v1 needs. Then one aapt call compiles the app's res
 * with all the libraries' res into workDir/resources.ap_ and writes an R class per library
 * package (same ids as the APK), which are compiled into classesDir. The app keeps its
 * checked-in R.java. Last, com/android/tools/test_config.properties tells Robolectric where the
 * APK and the manifest are.
 */
public class AarTool {
  public static void main(String[] args) throws Exception {
    Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), work = Paths.get(args[2]);
    Path manifest = Paths.get(args[3]), appRes = Paths.get(args[4]);
    String frameworkRes = args[5];
    Files.createDirectories(classes);
    List<Path> list = new ArrayList<>();
    try (DirectoryStream<Path> dirs = Files.newDirectoryStream(aars)) {
      for (Path d : dirs) {
        if (!Files.isDirectory(d)) continue;
        try (DirectoryStream<Path> fs = Files.newDirectoryStream(d, "*.aar")) { for (Path p : fs) list.add(p); }
      }
    }
    // Directory streams give no fixed order; sorting keeps the -S order and the jar overwrite
    // order the same on every run.
    Collections.sort(list);
    Path resRoot = work.resolve("res");
    // Wiped on every run so resources from a dropped or changed AAR don't linger.
    deleteTree(resRoot);
    // -m puts R sources in package folders under -J, -f overwrites the output, and
    // --auto-add-overlay lets a later -S folder add resources that earlier ones lack.
    List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-S", appRes.toString()));
    Set<String> packages = new TreeSet<>();
    for (Path aar : list) {
      Path stamp = classes.resolve("META-INF/aar-stamps/" + aar.getFileName() + ".done");
      // With a stamp, the jars are skipped, but the manifest package and res are still read on
      // every run.
      boolean explode = !Files.exists(stamp);
      Path res = resRoot.resolve(aar.getFileName().toString()).resolve("res");
      String pkg = null;
      boolean hasRes = false;
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
          ZipEntry e = en.nextElement();
          String n = e.getName();
          if (n.equals("AndroidManifest.xml")) {
            // Takes the first package attribute; an AAR without one adds nothing to packages and
            // so gets no R class.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(z, e));
            if (m.find()) pkg = m.group(1);
          } else if (explode && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
            try (InputStream in = z.getInputStream(e)) { unzip(in, classes); }
          } else if (n.startsWith("res/") && !e.isDirectory()) {
            Path t = res.resolve(n.substring(4)).normalize();
            if (!t.startsWith(res)) continue;
            Files.createDirectories(t.getParent());
            if (n.startsWith("res/values")) {
              // Example: <id name="x"/> becomes <item type="id" name="x"/>. Only the exact text
              // <attr name="android:lStar"/> is removed.
              String text = read(z, e)
                  .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                  .replace("<attr name=\"android:lStar\"/>", "");
              Files.write(t, text.getBytes(StandardCharsets.UTF_8));
            } else {
              try (InputStream in = z.getInputStream(e)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
            }
            hasRes = true;
          }
        }
      }
      // The stamp is written only after the whole AAR is read, so a failure part-way unpacks its
      // jars again on the next run.
      if (explode) {
        Files.createDirectories(stamp.getParent());
        Files.write(stamp, new byte[0]);
      }
      if (hasRes) {
        command.add("-S");
        command.add(res.toString());
      }
      if (pkg != null) packages.add(pkg);
    }
    Path gen = work.resolve("r");
    deleteTree(gen);
    Files.createDirectories(gen);
    Path apk = work.resolve("resources.ap_").toAbsolutePath();
    command.addAll(List.of("-I", frameworkRes, "-F", apk.toString(), "-J", gen.toString(),
        "--extra-packages", String.join(":", packages)));
    Process aapt = new ProcessBuilder(command).inheritIO().start();
    if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
    // Files.delete throws NoSuchFileException if aapt wrote no app R.java, which stops the build.
    Files.delete(gen.resolve("fr/renteto/R.java"));
    List<String> sources = new ArrayList<>();
    try (var walk = Files.walk(gen)) { walk.filter(p -> p.toString().endsWith(".java")).forEach(p -> sources.add(p.toString())); }
    List<String> javac = new ArrayList<>(List.of("-nowarn", "--release", "17", "-d", classes.toString()));
    javac.addAll(sources);
    // Needs a JDK: getSystemJavaCompiler gives null on a runtime without javac.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
      throw new IllegalStateException("javac failed for library R classes");
    }
    Path config = classes.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(config.getParent());
    Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest="
        + manifest.toAbsolutePath() + "\nandroid_custom_package=fr.renteto\n");
    System.out.println("AarTool: " + list.size() + " AARs, " + sources.size() + " library R classes");
  }

  static String read(ZipFile z, ZipEntry e) throws IOException {
    try (InputStream in = z.getInputStream(e)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  /**
   * Copies every entry of a jar into one shared folder. A later jar overwrites same-named files,
   * and META-INF/MANIFEST.MF is never copied.
   */
  static void unzip(InputStream jar, Path out) throws IOException {
    ZipInputStream zin = new ZipInputStream(jar);
    for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
      if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
      Path t = out.resolve(e.getName()).normalize();
      if (!t.startsWith(out)) continue;
      Files.createDirectories(t.getParent());
      Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void deleteTree(Path root) throws IOException {
    if (!Files.exists(root)) return;
    try (var walk = Files.walk(root)) {
      // Reverse order puts children before parents, as res/x/y.xml, res/x, res, so each folder is
      // empty when it is deleted.
      for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }
}
