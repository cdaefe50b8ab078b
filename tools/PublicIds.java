/*
 * Runs in two passes that share one map: first it walks the res directory and records each
 * resource by an R-style "type/name" key, then it scans R.java and writes a public entry only
 * where that key was found. The map must be complete before the second pass, since R.java names
 * that are not under res/ get no public entry except for ids.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step: writes an aapt values file that gives every resource present under res/ the id that
 * R.java names for it, and declares every id of R.java, so that the compiled R.java matches the
 * packed resources. Usage: java tools/PublicIds.java R.java res-dir out/values/public.xml
 */
public class PublicIds {
    public static void main(String[] args) throws IOException {
        Map<String, String> present = new HashMap<>(); // "type/r_name" -> name as written in res
        try (Stream<Path> files = Files.walk(Paths.get(args[1]))) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The type is the folder name up to its first dash, so "drawable-hdpi" gives
                // "drawable".
                String type = file.getParent().getFileName().toString().split("-")[0];
                // Drops the extension together with a nine-patch ".9", so "btn.9.png" gives "btn".
                String name = file.getFileName().toString().replaceAll("(\\.9)?\\.[a-z]+$", "");
                if (!type.equals("values")) {
                    present.put(type + "/" + name, name);
                    continue;
                }
                String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<([\\w-]+)((?:\\s+[\\w:]+=\"[^\"]*\")*)").matcher(xml);
                while (m.find()) {
                    String tag = m.group(1), attrs = m.group(2);
                    String named = attribute(attrs, "name"), itemType = attribute(attrs, "type");
                    if (named == null || named.startsWith("android:")) continue;
                    // An item with a type attribute counts as that type; other items and
                    // styleables are skipped.
                    if (tag.equals("item") && itemType != null) tag = itemType;
                    else if (tag.equals("item") || tag.equals("declare-styleable")) continue;
                    // "string-array" and the like become "array", and a dotted name keys with
                    // underscores as R.java writes it: "Theme.App" keys as "style/Theme_App" but
                    // keeps its dotted name.
                    present.put((tag.endsWith("-array") ? "array" : tag) + "/" + named.replace('.', '_'), named);
                }
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        // Each field takes the type of the last class header seen; only 0x7f ints match, so int[]
        // fields never do.
        Matcher m = Pattern.compile("class (\\w+)|int (\\w+)\\s*=\\s*(0x7f[0-9a-fA-F]{6})")
                .matcher(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        while (m.find()) {
            if (m.group(1) != null) {
                type = m.group(1);
                continue;
            }
            String name = present.get(type + "/" + m.group(2));
            // Ids are declared from R.java's own name, so every id gets an entry even when absent
            // from res.
            if (type.equals("id")) {
                out.append("  <item type=\"id\" name=\"").append(name = m.group(2)).append("\"/>\n");
            }
            if (name != null) {
                out.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                        .append("\" id=\"").append(m.group(3)).append("\"/>\n");
            }
        }
        Path target = Paths.get(args[2]);
        Files.createDirectories(target.getParent());
        Files.write(target, out.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String attribute(String attrs, String key) {
        // The leading start or whitespace stops "name" from matching inside "android:name".
        Matcher m = Pattern.compile("(?:^|\\s)" + key + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? m.group(1) : null;
    }
}
