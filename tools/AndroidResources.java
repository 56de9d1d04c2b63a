// Build step run by Maven (exec-maven-plugin) before kotlinc: what the Android Gradle plugin does,
// kept to what this app needs. It unpacks each AAR in target/aars (classes into target/classes,
// resources into target/libres), links all resources with Debian's aapt into target/resources.ap_
// (the package Robolectric loads), writes R for the app and each library package, and writes the
// view binding classes of src/main/res/layout into target/gen.
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/**
 * Every path here is relative to the working directory, so the step must run from the project
 * root, where target/ and src/main/ sit.
 */
public class AndroidResources {
    /**
     * The app package decides where aapt's R.java lands under target/gen, which library package is
     * skipped, and which R every generated binding refers to.
     */
    static final String APP = "com.example.pjumaping";
    /**
     * Used with getAttributeNS on a namespace-aware parse, so android:id is found by its URI
     * whatever prefix a layout gives it.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target"), classes = target.resolve("classes"), gen = target.resolve("gen");
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        // With several -S folders aapt lets the first match win, so src/main/res, listed first,
        // takes priority over every library added later; --auto-add-overlay lets those later
        // folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", "target/resources.ap_", "-J", "target/gen", "-S", "src/main/res"));
        // The sorted set merges duplicates, so two AARs declaring one package still get a single
        // R.
        Set<String> libraryPackages = new TreeSet<>();
        List<Path> aars = new ArrayList<>();
        // Sorting fixes the order of the -S arguments and of unpacking, so when two AARs hold the
        // same class, the later name's copy is the one left in target/classes.
        try (var files = Files.list(target.resolve("aars"))) { files.sorted().forEach(aars::add); }
        for (Path aar : aars) {
            // For example, target/aars/foo-1.0.aar unpacks its resources under
            // target/libres/foo-1.0.
            Path res = target.resolve("libres").resolve(aar.getFileName().toString().replace(".aar", ""));
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Both the main classes.jar and any jars under libs/ are merged flat into the
                    // one classes folder.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    } else if (name.startsWith("res/") && !entry.isDirectory()) {
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(entry).readAllBytes();
                        // Matches every values folder, including qualified ones such as
                        // values-v21.
                        if (name.startsWith("res/values")) {
                            // aapt v1 does not know the short <id name="x"/> form.
                            data = new String(data, "UTF-8").replaceAll("<id name=", "<item type=\"id\" name=").getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(zip.getInputStream(entry).readAllBytes(), "UTF-8"));
                        // An AAR declaring the app's own package is left out, because aapt already
                        // writes that R.
                        if (m.find() && !m.group(1).equals(APP)) libraryPackages.add(m.group(1));
                    }
                }
            }
            // Entries keep their res/ prefix when unpacked, so the folder handed to aapt is
            // libres/<name>/res, and only AARs that had resources add one.
            if (Files.isDirectory(res.resolve("res"))) { aapt.add("-S"); aapt.add(res.resolve("res").toString()); }
        }
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // A failing aapt stops the build here, before any R or binding source is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library bytecode reads <libpkg>.R$x.y: each library R nests subclasses of the app's R.
        Path appR = gen.resolve(APP.replace('.', '/')).resolve("R.java");
        // Dropping final from the nested classes lets the library R classes extend them; a library
        // reference like lib.R.string.x then resolves to the static field inherited from the app's
        // R.string.x.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> nested = new ArrayList<>();
        // After the replacement every nested class, such as id, layout or string, matches; the
        // outer final class R does not, because the pattern needs static.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) nested.add(m.group(1));
        for (String pkg : libraryPackages) {
            StringBuilder s = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
            // Each library R gets an empty subclass for every nested class, so all libraries share
            // the ids aapt assigned in its single linked table.
            for (String n : nested) s.append("  public static final class ").append(n).append(" extends ").append(APP).append(".R.").append(n).append(" {}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, s.append("}\n").toString());
        }

        Path bindings = gen.resolve(APP.replace('.', '/')).resolve("databinding");
        Files.createDirectories(bindings);
        // Every file in the layout folder is treated as a layout and gets one Binding class.
        try (var layouts = Files.list(Path.of("src/main/res/layout"))) {
            for (Path layout : (Iterable<Path>) layouts::iterator) writeBinding(layout, bindings);
        }
    }

    /**
     * Directory entries and META-INF files are dropped, except .kotlin_module files, which kotlinc
     * needs to see top-level Kotlin declarations in the unpacked classes; later copies overwrite
     * earlier ones.
     */
    static void unjar(InputStream in, Path dir) throws Exception {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module"))) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * For example, activity_main becomes ActivityMain; a name with an empty part, such as a double
     * underscore, throws at charAt(0).
     */
    static String pascal(String snake) {
        StringBuilder s = new StringBuilder();
        for (String part : snake.split("_")) s.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        return s.toString();
    }

    static String viewType(String tag) {
        // A fully qualified tag such as a library view class is used as written.
        if (tag.contains(".")) return tag;
        // For example, TextView becomes android.widget.TextView and View becomes
        // android.view.View.
        return (Set.of("View", "ViewGroup", "ViewStub", "SurfaceView", "TextureView").contains(tag) ? "android.view." : "android.widget.") + tag;
    }

    // One public field per android:id, as Android's view binding names them (snake_case to camelCase).
    static void writeBinding(Path layout, Path dir) throws Exception {
        var factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getAttributeNS would not find android:id.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
        String layoutName = layout.getFileName().toString().replace(".xml", "");
        // For example, activity_main.xml gives ActivityMainBinding, typed on its root tag.
        String cls = pascal(layoutName) + "Binding", rootType = viewType(root.getTagName());
        StringBuilder fields = new StringBuilder(), init = new StringBuilder();
        // The wildcard lists only descendants, in document order, so the root is put first by hand
        // to get a field when it has an id too.
        var all = root.getElementsByTagName("*");
        List<Element> elements = new ArrayList<>(List.of(root));
        for (int i = 0; i < all.getLength(); i++) elements.add((Element) all.item(i));
        for (Element e : elements) {
            String id = e.getAttributeNS(ANDROID_NS, "id");
            // Only ids declared with @+id/ give fields; plain @id/ references are skipped.
            if (!id.startsWith("@+id/")) continue;
            id = id.substring(5);
            int cut = id.indexOf('_');
            // Only the first underscore is cut and the rest is PascalCased: btn_save_data gives
            // btnSaveData.
            String field = cut < 0 ? id : id.substring(0, cut) + pascal(id.substring(cut + 1));
            String find = "root.findViewById(" + APP + ".R.id." + id + ")";
            if (e.getTagName().equals("include")) {
                // For example, layout="@layout/item_row" gives an ItemRowBinding field, built by
                // that class's bind on the view found by the include's id.
                String type = pascal(e.getAttribute("layout").replace("@layout/", "")) + "Binding";
                fields.append("  public final ").append(type).append(' ').append(field).append(";\n");
                init.append("    this.").append(field).append(" = ").append(type).append(".bind(").append(find).append(");\n");
            } else {
                String type = viewType(e.getTagName());
                fields.append("  public final ").append(type).append(' ').append(field).append(";\n");
                init.append("    this.").append(field).append(" = (").append(type).append(") ").append(find).append(";\n");
            }
        }
        // The generated inflate always inflates with attachToRoot false and adds the view to the
        // parent itself when attach is true; the one-argument form passes a null parent without
        // attaching.
        String src = "package " + APP + ".databinding;\n\n"
                + "public final class " + cls + " {\n"
                + "  private final " + rootType + " rootView;\n" + fields
                + "  private " + cls + "(android.view.View root) {\n    this.rootView = (" + rootType + ") root;\n" + init + "  }\n"
                + "  public " + rootType + " getRoot() { return rootView; }\n"
                + "  public static " + cls + " inflate(android.view.LayoutInflater inflater) { return inflate(inflater, null, false); }\n"
                + "  public static " + cls + " inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attach) {\n"
                + "    android.view.View root = inflater.inflate(" + APP + ".R.layout." + layoutName + ", parent, false);\n"
                + "    if (attach) parent.addView(root);\n    return bind(root);\n  }\n"
                + "  public static " + cls + " bind(android.view.View root) { return new " + cls + "(root); }\n}\n";
        // The binding source is rewritten on every run.
        Files.writeString(dir.resolve(cls + ".java"), src);
    }
}
