// Stand-in for GDAL's org.gdal.ogr.DataSource: holds its layers until SyncToDisk writes them.
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.gdal.osr.SpatialReference;

public class DataSource {
    final String driver, path;
    private final List<Layer> layers = new ArrayList<Layer>();

    DataSource(String driver, String path) {
        this.driver = driver;
        this.path = path;
    }

    public Layer CreateLayer(String name, SpatialReference srs, int geomType, Vector options) {
        Layer l = new Layer(this, name, srs, geomType);
        layers.add(l);
        return l;
    }

    /** 0 when every layer was written, 1 (OGRERR_NOT_ENOUGH_DATA) otherwise. */
    public int SyncToDisk() {
        int err = 0;
        for (Layer l : layers)
            if (l.SyncToDisk() != 0) err = 1;
        return err;
    }
}
