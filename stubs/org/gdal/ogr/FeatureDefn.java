// Stand-in for GDAL's org.gdal.ogr.FeatureDefn: the field list of a layer.
package org.gdal.ogr;

import java.util.ArrayList;
import java.util.List;

public class FeatureDefn {
    final List<FieldDefn> fields = new ArrayList<FieldDefn>();
}
