// Stand-in for GDAL's org.gdal.ogr.Geometry: a JTS geometry read from WKB.
package org.gdal.ogr;

import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

public class Geometry {
    final com.vividsolutions.jts.geom.Geometry jts;

    private Geometry(com.vividsolutions.jts.geom.Geometry jts) {
        this.jts = jts;
    }

    /** null when the bytes are not WKB, as GDAL answers. */
    public static Geometry CreateFromWkb(byte[] wkb) {
        try {
            return new Geometry(new WKBReader().read(wkb));
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }
}
