// Stand-in for GDAL's org.gdal.osr.SpatialReference: gdalsrsinfo (gdal-bin) turns the input (a
// .prj file, WKT, EPSG:n or proj4 text) into the proj4 text this object holds.
package org.gdal.osr;

import java.io.IOException;
import java.util.Arrays;

import org.gdal.gdal.gdal;

public class SpatialReference {
    private String proj4;

    public int ImportFromProj4(String proj4) {
        return SetFromUserInput(proj4);
    }

    /** 0 on success, 5 (OGRERR_CORRUPT_DATA) when gdalsrsinfo cannot read the input. */
    public int SetFromUserInput(String definition) {
        try {
            String out = gdal.run(Arrays.asList("gdalsrsinfo", "-o", "proj4", definition)).trim();
            out = out.replaceAll("^'|'$", "").replace("+type=crs", "").trim();
            if (!out.startsWith("+")) return 5;
            proj4 = out;
            return 0;
        } catch (IOException e) {
            return 5;
        }
    }

    /** gdalsrsinfo already reads ESRI .prj text, so there is nothing left to convert. */
    public int MorphFromESRI() {
        return 0;
    }

    public String ExportToProj4() {
        return proj4 != null ? proj4 : "";
    }
}
