// Stand-in for GDAL's Java binding class org.gdal.gdal.gdal, whose JNI library no registry serves.
// It keeps the config options the code sets and runs Debian's gdal-bin programs (ogr2ogr,
// ogrinfo, gdalsrsinfo) with them; the other org.gdal stand-ins and org.jeo.ogr use run().
package org.gdal.gdal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class gdal {
    private static final Map<String, String> config = new LinkedHashMap<String, String>();

    public static synchronized void SetConfigOption(String key, String value) {
        if (value == null) config.remove(key);
        else config.put(key, value);
    }

    /** "--config KEY VALUE" for every option set, overridden by extra (a null value drops one). */
    public static synchronized List<String> configArgs(Map<String, String> extra) {
        Map<String, String> all = new LinkedHashMap<String, String>(config);
        if (extra != null) all.putAll(extra);
        List<String> args = new ArrayList<String>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getValue() == null) continue;
            args.add("--config");
            args.add(e.getKey());
            args.add(e.getValue());
        }
        return args;
    }

    /** Runs a gdal-bin program; returns its standard output (UTF-8), throws on a non-zero exit. */
    public static String run(List<String> command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            throw new IOException(command.get(0) + " not found: install gdal-bin (apt-get install gdal-bin)", e);
        }
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed:\n" + out);
        } catch (InterruptedException e) {
            p.destroy();
            throw new IOException("interrupted", e);
        }
        return out;
    }

    /** deletes a temporary folder and all in it */
    public static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
