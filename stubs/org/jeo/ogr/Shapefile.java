// Stand-in for the jeo OGR module the product imports (org.jeo.ogr.Shapefile; none is served): a
// VectorDataset over any file OGR reads (shapefile, DXF, ...). Debian's gdal-bin does the reading:
// ogrinfo gives the layer name, fields (type, width, precision), geometry type and extent when the
// file is opened; ogr2ogr converts the features to a GeoJSON temp file, read by io.jeo:jeo, on the
// first cursor, again whenever the schema's charset (passed as SHAPE_ENCODING / DXF_ENCODING) or
// the files change. Values are matched to the schema's fields by name, through the schema's
// dictionary (original -> temporary name), or else by position, so renamed fields keep them.
package org.jeo.ogr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import org.gdal.gdal.gdal;
import org.jeo.vector.BasicFeature;
import org.jeo.vector.Feature;
import org.jeo.vector.FeatureCursor;
import org.jeo.vector.Field;
import org.jeo.vector.Schema;
import org.jeo.vector.VectorDataset;
import org.jeo.vector.VectorQuery;

public class Shapefile implements VectorDataset {
    private static final Pattern FIELD = Pattern.compile(
            "^(.+): (Integer64List|IntegerList|RealList|StringList|Integer64|Integer|Real|String|DateTime|Date|Time|Binary)(\\(\\w+\\))? \\((\\d+)\\.(\\d+)\\)$");
    private static final Pattern EXTENT = Pattern.compile(
            "^Extent: \\((\\S+), (\\S+)\\) - \\((\\S+), (\\S+)\\)");

    private final File file;
    private final Schema schema;
    private Envelope extent;
    private List<Feature> cache;
    private String cacheKey;

    private Shapefile(File file, Schema schema, Envelope extent) {
        this.file = file;
        this.schema = schema;
        this.extent = extent;
    }

    public static Shapefile open(File file) throws IOException {
        if (!file.exists()) throw new IOException("no such file: " + file);
        List<String> cmd = new ArrayList<String>(Arrays.asList("ogrinfo", "-ro", "-so", "-al"));
        cmd.add(file.getPath());
        String info = gdal.run(cmd);
        String name = null;
        Class<?> geomType = Geometry.class;
        Envelope extent = null;
        List<Field> fields = new ArrayList<Field>();
        for (String line : info.split("\r?\n")) {
            if (line.startsWith("Layer name: ")) {
                if (name != null) break; // first layer only
                name = line.substring(12).trim();
            } else if (line.startsWith("Geometry: ")) {
                geomType = geometryClass(line.substring(10).trim());
            } else {
                Matcher m = EXTENT.matcher(line);
                if (m.find()) {
                    extent = new Envelope(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(3)),
                            Double.parseDouble(m.group(2)), Double.parseDouble(m.group(4)));
                    continue;
                }
                m = FIELD.matcher(line);
                if (m.matches())
                    fields.add(new Field(m.group(1), javaType(m.group(2)),
                            Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))));
            }
        }
        if (name == null) throw new IOException("no layer in " + file);
        fields.add(0, new Field("geometry", geomType));
        return new Shapefile(file, new Schema(name, fields), extent);
    }

    public String name() {
        return schema.name();
    }

    public Schema schema() {
        return schema;
    }

    public Envelope bounds() throws IOException {
        if (extent == null) {
            Envelope env = new Envelope();
            for (Feature f : features())
                if (f.geometry() != null) env.expandToInclude(f.geometry().getEnvelopeInternal());
            extent = env;
        }
        return new Envelope(extent);
    }

    public FeatureCursor cursor(VectorQuery query) throws IOException {
        return new FeatureCursor(query.select(features()));
    }

    private synchronized List<Feature> features() throws IOException {
        String key = schema.charset() + "|" + stamp(file) + "|" + stamp(sibling("dbf"));
        if (cache != null && key.equals(cacheKey)) return cache;
        Path tmp = Files.createTempDirectory("ogr-read");
        try {
            Path json = tmp.resolve("out.geojson");
            Map<String, String> enc = new HashMap<String, String>();
            enc.put("SHAPE_ENCODING", schema.charset());
            enc.put("DXF_ENCODING", schema.charset());
            List<String> cmd = new ArrayList<String>(Arrays.asList("ogr2ogr", "-f", "GeoJSON"));
            cmd.addAll(gdal.configArgs(enc));
            cmd.add(json.toString());
            cmd.add(file.getPath());
            gdal.run(cmd);
            List<Feature> list = new ArrayList<Feature>();
            // The "crs" member names the CRS by URN, which io.jeo's parser rejects; the schema's
            // user has the .prj for that, so it is dropped before parsing.
            String text = new String(Files.readAllBytes(json), StandardCharsets.UTF_8)
                    .replaceFirst("\"crs\"\\s*:\\s*\\{[^{}]*\\{[^{}]*\\}\\s*\\}\\s*,?", "");
            for (io.jeo.vector.Feature f : new io.jeo.geojson.GeoJSONReader().features(text))
                list.add(convert(f));
            cache = list;
            cacheKey = key;
            return list;
        } finally {
            gdal.deleteTree(tmp);
        }
    }

    private Feature convert(io.jeo.vector.Feature f) {
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : f.map().entrySet())
            if (!(e.getValue() instanceof Geometry) && !(e.getKey().equals("geometry") && e.getValue() == null))
                props.put(e.getKey(), e.getValue());
        List<String> keys = new ArrayList<String>(props.keySet());
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        int i = 0;
        for (Field field : schema) {
            if (field.isGeometry()) {
                attrs.put(field.name(), f.geometry());
                continue;
            }
            String temp = schema.dictionary().get(field.name());
            Object v;
            if (props.containsKey(field.name())) v = props.get(field.name());
            else if (temp != null && props.containsKey(temp)) v = props.get(temp);
            else if (keys.size() == schema.size() - 1) v = props.get(keys.get(i));
            else v = null;
            attrs.put(field.name(), value(v, field.type()));
            i++;
        }
        return new BasicFeature(f.id(), attrs, schema);
    }

    /** The value as the field's Java type (numbers, dates and lists as the schema declares). */
    static Object value(Object v, Class<?> type) {
        if (v == null) return null;
        try {
            if (v instanceof Number || type == Integer.class || type == Long.class || type == Double.class) {
                Number n = v instanceof Number ? (Number) v : Double.valueOf(v.toString().trim());
                if (type == Integer.class) return n.intValue();
                if (type == Long.class) return n.longValue();
                if (type == Double.class) return n.doubleValue();
                if (type == String.class) return v.toString();
                return v;
            }
            String s = v.toString().trim().replace('/', '-');
            if (type == java.sql.Date.class) return java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
            if (type == java.sql.Time.class) return java.sql.Time.valueOf(s.length() > 8 ? s.substring(0, 8) : s);
            if (type == java.sql.Timestamp.class) return java.sql.Timestamp.valueOf(s.replace('T', ' ').replaceAll("[+Z].*$", ""));
            if (v instanceof List) {
                List<?> l = (List<?>) v;
                if (type == int[].class) return l.stream().mapToInt(o -> ((Number) o).intValue()).toArray();
                if (type == double[].class) return l.stream().mapToDouble(o -> ((Number) o).doubleValue()).toArray();
                if (type == String[].class) return l.stream().map(String::valueOf).toArray(String[]::new);
            }
        } catch (RuntimeException e) {
            return v;
        }
        return v;
    }

    private File sibling(String ext) {
        String p = file.getPath();
        int dot = p.lastIndexOf('.');
        return new File((dot > 0 ? p.substring(0, dot) : p) + "." + ext);
    }

    private static String stamp(File f) {
        return f.exists() ? f.lastModified() + ":" + f.length() : "-";
    }

    static Class<?> geometryClass(String ogrName) {
        String n = ogrName.replace("3D ", "").replaceAll(" (Z|M|ZM)$", "");
        switch (n) {
            case "Point": return Point.class;
            case "Line String": return LineString.class;
            case "Polygon": return Polygon.class;
            case "Multi Point": return MultiPoint.class;
            case "Multi Line String": return MultiLineString.class;
            case "Multi Polygon": return MultiPolygon.class;
            default: return Geometry.class;
        }
    }

    static Class<?> javaType(String ogrType) {
        switch (ogrType) {
            case "Integer": return Integer.class;
            case "Integer64": return Long.class;
            case "Real": return Double.class;
            case "Date": return java.sql.Date.class;
            case "Time": return java.sql.Time.class;
            case "DateTime": return java.sql.Timestamp.class;
            case "IntegerList": case "Integer64List": return int[].class;
            case "RealList": return double[].class;
            case "StringList": return String[].class;
            case "Binary": return byte[].class;
            default: return String.class;
        }
    }

    @Override
    public String toString() {
        return "Shapefile[" + file + ", " + schema + "]";
    }

}
