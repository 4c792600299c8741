// Stand-in for GDAL's org.gdal.ogr.Layer. SyncToDisk writes the fields and features to a GeoJSON
// temp file and has gdal-bin's ogr2ogr convert it to the data source's format, an OGR SQL CAST per
// field giving the types, widths and precisions set, with the config options set in gdal (such as
// SHAPE_ENCODING) and the layer's SRS; the files come out under the data source's path.
package org.gdal.ogr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gdal.gdal.gdal;
import org.gdal.osr.SpatialReference;

public class Layer {
    private final DataSource ds;
    private final String name;
    private final SpatialReference srs;
    private final int geomType;
    private final FeatureDefn defn = new FeatureDefn();
    private final List<Feature> features = new ArrayList<Feature>();
    private boolean dirty = true;

    Layer(DataSource ds, String name, SpatialReference srs, int geomType) {
        this.ds = ds;
        this.name = name;
        this.srs = srs;
        this.geomType = geomType;
    }

    public int CreateField(FieldDefn field) {
        defn.fields.add(field);
        dirty = true;
        return 0;
    }

    public FeatureDefn GetLayerDefn() {
        return defn;
    }

    public int CreateFeature(Feature f) {
        features.add(f);
        dirty = true;
        return 0;
    }

    public int SyncToDisk() {
        if (!dirty) return 0;
        try {
            write();
            dirty = false;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
    }

    private void write() throws IOException {
        Path tmp = Files.createTempDirectory("ogr-layer");
        try {
            StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"name\":\"src\",\"features\":[");
            for (int k = 0; k < features.size(); k++) {
                Feature f = features.get(k);
                json.append(k > 0 ? ",\n" : "").append("{\"type\":\"Feature\",\"properties\":{");
                for (int i = 0; i < defn.fields.size(); i++)
                    json.append(i > 0 ? "," : "").append(Feature.quote(defn.fields.get(i).GetName())).append(':')
                            .append(i < f.json.length && f.json[i] != null ? f.json[i] : "null");
                json.append("},\"geometry\":")
                        .append(f.geometry != null ? io.jeo.geom.Geom.json(f.geometry.jts) : "null").append('}');
            }
            json.append("]}");
            Path src = tmp.resolve("src.geojson");
            Files.write(src, json.toString().getBytes(StandardCharsets.UTF_8));

            boolean shp = ds.driver.equals("ESRI Shapefile");
            String ext = shp ? ".shp" : "";
            File target = new File(ds.path);
            String base;
            if (shp && !ds.path.toLowerCase().endsWith(".shp")) {
                target.mkdirs();
                base = new File(target, name).getPath();
            } else
                base = shp ? ds.path.substring(0, ds.path.length() - 4) : ds.path;
            Path out = tmp.resolve("out" + ext);

            List<String> cmd = new ArrayList<String>(Arrays.asList("ogr2ogr", "-f", ds.driver));
            cmd.addAll(gdal.configArgs(null));
            if (srs != null && !srs.ExportToProj4().isEmpty()) cmd.addAll(Arrays.asList("-a_srs", srs.ExportToProj4()));
            String shpt = shp ? shapeType(geomType) : null;
            if (shpt != null) cmd.addAll(Arrays.asList("-lco", "SHPT=" + shpt));
            if (!features.isEmpty() && !defn.fields.isEmpty()) {
                Path sql = tmp.resolve("cast.sql");
                Files.write(sql, castSql().getBytes(StandardCharsets.UTF_8));
                cmd.addAll(Arrays.asList("-sql", "@" + sql, "-nln", "out"));
            }
            cmd.add(out.toString());
            cmd.add(src.toString());
            gdal.run(cmd);

            if (!shp) {
                Files.copy(out, Path.of(base), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            for (String e : new String[]{".shp", ".shx", ".dbf", ".prj", ".cpg"}) {
                Path p = tmp.resolve("out" + e);
                if (Files.exists(p)) Files.copy(p, Path.of(base + e), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            gdal.deleteTree(tmp);
        }
    }

    /** SELECT CAST("f" AS type(width,precision)) AS "f", ... FROM "src" */
    private String castSql() {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < defn.fields.size(); i++) {
            FieldDefn f = defn.fields.get(i);
            String q = "\"" + f.GetName().replace("\"", "\"\"") + "\"";
            String type = castType(f);
            sb.append(i > 0 ? ", " : "").append(type == null ? q : "CAST(" + q + " AS " + type + ") AS " + q);
        }
        return sb.append(" FROM \"src\"").toString();
    }

    private static String castType(FieldDefn f) {
        int w = f.GetWidth(), p = f.GetPrecision();
        switch (f.GetFieldType()) {
            case ogr.OFTInteger:
                return w > 0 ? "integer(" + w + ")" : "integer";
            case ogr.OFTInteger64:
                return w > 0 ? "bigint(" + w + ")" : "bigint";
            case ogr.OFTReal:
                return w > 0 ? "numeric(" + w + "," + p + ")" : "float";
            case ogr.OFTDate:
                return "date";
            case ogr.OFTTime:
                return "time";
            case ogr.OFTDateTime:
                return "timestamp";
            case ogr.OFTString:
            case ogr.OFTBinary:
                return w > 0 ? "character(" + w + ")" : "character";
            default:
                return null; // lists: ogr2ogr converts them itself
        }
    }

    /** Shapefile type for the OGR codes 1-6 (point, line, polygon and their multi forms). */
    private static String shapeType(int geomType) {
        switch (geomType) {
            case 1: return "POINT";
            case 4: return "MULTIPOINT";
            case 2: case 5: return "ARC";
            case 3: case 6: return "POLYGON";
            default: return null;
        }
    }
}
