// Stand-in for GDAL's org.gdal.ogr.Driver: names the output format of the data sources it creates.
package org.gdal.ogr;

import java.io.File;
import java.util.Vector;

public class Driver {
    private final String name;

    Driver(String name) {
        this.name = name;
    }

    /** Like GDAL, refuses (null) a path where a file already exists. */
    public DataSource CreateDataSource(String path, Vector options) {
        if (path == null || new File(path).isFile()) return null;
        return new DataSource(name, path);
    }
}
