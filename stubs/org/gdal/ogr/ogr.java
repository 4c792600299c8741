// Stand-in for GDAL's org.gdal.ogr.ogr (the JNI library is not served): the field type codes of
// OGR and the driver lookup, answered from the formats gdal-bin's ogr2ogr lists.
package org.gdal.ogr;

import java.io.IOException;
import java.util.Arrays;

import org.gdal.gdal.gdal;

public class ogr {
    public static final int OFTInteger = 0, OFTIntegerList = 1, OFTReal = 2, OFTRealList = 3,
            OFTString = 4, OFTStringList = 5, OFTBinary = 8, OFTDate = 9, OFTTime = 10,
            OFTDateTime = 11, OFTInteger64 = 12, OFTInteger64List = 13;

    private static String formats;

    /** Drivers are built into ogr2ogr; this checks that it runs. */
    public static synchronized void RegisterAll() {
        if (formats != null) return;
        try {
            formats = gdal.run(Arrays.asList("ogr2ogr", "--formats"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The driver, or null when ogr2ogr is missing or cannot write that format. */
    public static Driver GetDriverByName(String name) {
        RegisterAll();
        if (formats == null) return null;
        for (String line : formats.split("\n")) {
            String l = line.trim();
            int mode = l.indexOf(" (");
            if (l.startsWith(name + " ") && mode > 0 && l.indexOf('w', mode) > 0 && l.indexOf('w', mode) < l.indexOf(')', mode))
                return new Driver(name);
        }
        return null;
    }
}
