/*
 * Draws a vector dataset with rule-based styles into render buckets, places labels so that no two
 * overlap, and answers attribute queries and taps on the map. Each draw turns the visible bound
 * into the dataset's coordinates, queries the features inside it, and matches each feature against
 * the rules. It then sends each geometry part to drawPoint, drawLine or drawPolygon, which fill
 * bucket slots numbered from ruleIndex, and may label the part with drawLabel. Taps convert the
 * screen point in the same order and pick the nearest feature, or a polygon that holds the point.
 * placedLabels and drawSemaphore are static, so every instance of this layer shares them.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import io.jeo.map.RGB;
import io.jeo.map.Rule;
import io.jeo.map.RuleList;
import io.jeo.map.Selector;
import io.jeo.map.Style;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jeo.data.Cursor;
import org.jeo.filter.Comparison;
import org.jeo.filter.Expression;
import org.jeo.filter.Filter;
import org.jeo.filter.Id;
import org.jeo.filter.In;
import org.jeo.filter.Like;
import org.jeo.filter.Literal;
import org.jeo.filter.Logic;
import org.jeo.filter.Null;
import org.jeo.filter.Property;
import org.jeo.filter.TypeOf;
import org.jeo.filter.cql.CQL;
import org.jeo.filter.cql.ParseException;
import org.jeo.geom.Geom;
import org.jeo.vector.Feature;
import org.jeo.vector.Field;
import org.jeo.vector.VectorDataset;
import org.jeo.vector.VectorQuery;
import org.slf4j.LoggerFactory;

class GeoJsonLayer extends JtsLayer implements GestureListener, MapInputListener {
    static {
        LoggerFactory.getLogger(GeoJsonLayer.class);
    }

    /**
     * Maps each placed TextItem to its label box in screen pixels. It is shared across all
     * instances, so labels from different layers also block each other.
     */
    private static Hashtable placedLabels = new Hashtable();
    /**
     * One permit, so while useSemaphore is set only one draw of any GeoJsonLayer runs at a time.
     */
    private static Semaphore drawSemaphore = new Semaphore(1);
    static boolean useSemaphore = false;
    private VectorDataset dataset;
    private RuleList rules;
    /**
     * Fraction of one screen pixel's map-unit size that draw stores in stepX and stepY; a value of
     * 0 or less leaves them unchanged.
     */
    private double tolerance = 0.01;

    private double stepX;
    private double stepY;
    /**
     * Values of 1 or more are screen pixels and are scaled by the map-unit size of one pixel in
     * onGestureTap; values below 1 are used as map units directly.
     */
    private double searchRadius = 30;
    /**
     * The symbol bucket of the current draw, which heads the bucket chain; drawPoint adds its
     * pattern symbols here.
     */
    private SymbolBucket layer;
    /**
     * Both caches are keyed by the texture name with its first and last characters stripped, and
     * nothing in this class removes their entries.
     */
    private Hashtable patternCache;
    private Hashtable textureCache;
    private db labelSet;
    private TextStyle labelStyle;

    private String labelField = null;
    /**
     * Set by drawPoint (the circle radius from buffer-size, or half the pattern's larger side) and
     * read by drawLabel to push point labels clear of the symbol.
     */
    private float bufferSize;
    /**
     * Maps each selector filter to its position in the order of setStyle; it is null when no
     * selector has a filter.
     */
    private Hashtable ruleIndexes;

    private Listener listener;

    /**
     * Source of the space prefixes for point labels; a label can take only as many spaces as this
     * string holds, since substring throws past its end.
     */
    private String spaces = "                                                                                                                                                              ";

    /**
     * Scratch point that fromMap fills on each drawLabel call, reused rather than allocated.
     */
    private PlanePoint labelPoint = new PlanePoint();

    private int ruleIndex;

    public GeoJsonLayer(MapEngine map, VectorDataset dataset, Style style, Listener listener) {
        super(map);
        if (dataset != null) {
            this.dataset = dataset;
            // The rules are narrowed to those selecting this dataset's name only when a dataset is
            // given; with a null dataset, rules stays null and draw skips all querying.
            this.rules = style.getRules().selectById(dataset.name(), true).flatten();
        }
        this.renderer = new Painter();
        this.listener = listener;
        this.labelStyle = new TextStyle.Builder().
                isCaption(true).
                fontSize(32f).
                color(Color.BLACK).
                strokeWidth(4.4f).
                strokeColor(Color.WHITE).build();
        patternCache = new Hashtable();
        textureCache = new Hashtable();
        FeatureLayerUtils.loadTexture("", "assets:patterns/cemetery.svg", 0, 0, 100);
        try {
            GraphicsFactory.loadBitmap("", "assets:patterns/cemetery.svg", 0, 0, 100);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null with no dataset; otherwise it returns the dataset's own bounds, which may throw
     * IOException.
     */
    public Envelope getBounds() throws IOException {
        if (dataset == null) {
            return null;
        }
        return dataset.bounds();
    }

    public void setSearchRadius(double searchRadius) {
        this.searchRadius = searchRadius;
    }

    public double getSearchRadius() {
        return searchRadius;
    }

    public void setDataset(VectorDataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Needs a dataset already set, since dataset.name() is read first. Each selector with a filter
     * takes the next index, so rule order fixes the bucket slots that the draw methods use.
     */
    public void setStyle(Style style) {
        this.rules = style.getRules().selectById(dataset.name(), true).flatten();

        ruleIndexes = new Hashtable();
        int index = 0;
        for (Iterator iter = rules.iterator(); iter.hasNext(); ) {
            Rule r = (Rule) iter.next();
            for (Selector s : r.getSelectors()) {
                if (s.getFilter() != null) {
                    // Hashtable replaces the value for an equal key, so a filter that repeats
                    // keeps the index of its last occurrence.
                    ruleIndexes.put(s.getFilter(), index++);
                }
            }
        }

        // With no filtered selectors the table is dropped, and draw then leaves ruleIndex at 0 for
        // every feature.
        if (ruleIndexes.size() == 0)
            ruleIndexes = null;

    }

    public void setLabelField(String labelField) {
        this.labelField = labelField;
    }

    public String getLabelField() {
        return labelField;
    }

    private String idField;

    /** An id filter (IN ('a', ...)) then matches the values of this field. */
    public void setIdField(String idField) {
        this.idField = idField;
    }

    /**
     * An Id filter becomes a non-negated IN on the idField property with the same ids; any other
     * filter, or an Id filter with no idField set, passes through unchanged.
     */
    private Filter byIdField(Filter f) {
        return f instanceof Id && idField != null ? new In(new Property(idField), ((Id) f).ids(), false) : f;
    }

    public VectorDataset getDataset() {
        return dataset;
    }

    boolean clearLabels = false;

    /**
     * Finds an anchor for the label in buffer coordinates, converts it to screen pixels and keeps
     * the label only if its box overlaps no stored box. The anchor comes from whatever geomBuffer
     * holds when this runs, which in draw is right after the part being labelled was added.
     */
    private void drawLabel(Geom.Type type, String label, AbstractVectorLayer.Job drawState) {
        float textWidth = labelStyle.paint.getTextWidth(label);
        float leftOffset = 0;
        if (type == Geom.Type.POINT) {
            // prefix spaces so the label is drawn to the right of the point symbol
            float spaceWidth = labelStyle.paint.getTextWidth(" ");
            // Example: bufferSize 10, textWidth 50 and spaceWidth 8 give ceil((14 + 50) / 8) = 8
            // spaces. The collision box is then shifted right by the width of those 8 spaces,
            // while its width stays that of the bare text.
            int spaceNum = (int) Math.ceil((bufferSize * 1.4 + textWidth) / spaceWidth);
            String prefix = spaces.substring(0, spaceNum);
            leftOffset = labelStyle.paint.getTextWidth(prefix);
            label = prefix + label;
        }
        // geomBuffer.index[0] counts the floats in geomBuffer.coords, read as x,y pairs; nothing is placed when it is 0.
        int n = geomBuffer.index[0];
        if (n > 0) {
            float minx = 0, miny = 0;
            if (type == Geom.Type.POINT) {
                minx = geomBuffer.coords[0];
                miny = geomBuffer.coords[1];
            } else if (type == Geom.Type.LINESTRING) {
                // c is half the point count. With 8 floats (4 points), c is 2, so the anchor is
                // the midpoint of points 1 and 2, the middle of the line. An odd float count falls
                // back to the first point.
                int c = n / 4;
                if ((n % 2) == 0) {
                    minx = (geomBuffer.coords[2 * c] + geomBuffer.coords[2 * (c - 1)]) / 2;
                    miny = (geomBuffer.coords[2 * c + 1] + geomBuffer.coords[2 * (c - 1) + 1]) / 2;
                } else {
                    minx = geomBuffer.coords[0];
                    miny = geomBuffer.coords[1];
                }
            } else if (type == Geom.Type.POLYGON) {
                // Averages every vertex in the buffer. n / 2 is the point count, so 4 points
                // summing to (20, 12) give the anchor (5, 3); a repeated closing vertex counts
                // twice.
                int i = 0;
                while (i < n) {
                    minx = minx + geomBuffer.coords[i++];
                    miny = miny + geomBuffer.coords[i++];
                }
                minx /= n / 2;
                miny /= n / 2;
            }
            float textHeight = labelStyle.paint.getTextHeight(label);
            // Local offsets are divided by this scale and added to drawState.transform's origin before fromMap
            // writes the result into labelPoint.
            double scale = drawState.transform.zoom * TileKey.tileSize / 4.0;
            map.getPixels().fromMap(
                    drawState.transform.x + minx / scale,
                    drawState.transform.y + miny / scale,
                    false, labelPoint);
            // The box is textWidth wide and textHeight tall, centred on the screen point plus
            // leftOffset. overlaps counts touching as overlap, so labels that merely touch also
            // clash.
            BBox od = new BBox(labelPoint.x - textWidth / 2 + leftOffset, labelPoint.y - textHeight / 2, labelPoint.x + textWidth / 2 + leftOffset, labelPoint.y + textHeight / 2);

            boolean conflict = false;

            // Placement is first come, first served: a label is dropped when overlaps returns true
            // against any stored box, and it is never retried.
            for (Enumeration e = placedLabels.elements(); e.hasMoreElements(); ) {
                BBox value = (BBox) e.nextElement();
                if (value.overlaps(od)) {
                    conflict = true;
                    break;
                }
            }

            if (!conflict) {
                TextItem lab = (TextItem) TextItem.pool.get();
                // The text item keeps the buffer coordinates and the space-prefixed string, so the
                // prefix is what moves a point label off its symbol when it is drawn.
                lab.set(minx, miny, label, labelStyle);

                labelSet.addText(lab);
                placedLabels.put(lab, od);
            }

        }
    }

    @Override
    protected void draw(AbstractVectorLayer.Job drawState, Envelope bound) {
        // A hidden layer returns before taking the semaphore, so it never holds a permit.
        if (!isVisible()) return;
        if (useSemaphore)
            try {
                drawSemaphore.acquire();
            } catch (InterruptedException e) {
                // no permit was taken, so this draw is skipped and releases nothing
                Thread.currentThread().interrupt();
                return;
            }


        BBox geoBound;
        // Fresh buckets for every draw: the symbol bucket is linked before the label bucket, and
        // the mesh starts from the symbol bucket, so earlier styles and labels are not carried
        // over.
        labelSet = new db();

        layer = new SymbolBucket();
        layer.next = labelSet;
        drawState.mesh.set(layer);

        if (tolerance > 0) {
            // Example: a bound 1000 map units wide on a 500-pixel map gives 2 units per pixel, and
            // a tolerance of 0.01 makes stepX 0.02.
            stepX = (bound.getMaxX() - bound.getMinX()) / map.getWidth();
            stepY = (bound.getMaxY() - bound.getMinY()) / map.getHeight();
            stepX *= tolerance;
            stepY *= tolerance;
        }

        try {

            if (dataset != null && rules != null) {
                // A NaN bound means no extent was given. The viewport box is then polled every 10
                // ms until it is readable, and an interrupt during the sleep is printed and the
                // loop keeps polling.
                if (Double.isNaN(bound.getMinX())) {


                    while (true) {

                        geoBound = map.getPixels().getBBox((BBox) null, 0);
                        if (Double.isNaN(geoBound.minX)) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                    // The viewport box is in normalised world coordinates; toMapUnits turns it
                    // into map units and swaps the y bounds before it replaces the bound.
                    geoBound.toMapUnits();
                    bound.init(geoBound.minX, geoBound.maxX, geoBound.minY, geoBound.maxY);
                }
                // The bound goes through tile scheme, coordinate filter and map-to-data transform
                // in that order. onGestureTap applies the same order to its search box, so both
                // end up in the dataset's coordinates. Only the two corners are converted.
                if (MapSettings.tileScheme != null) {
                    double left = MapSettings.tileScheme.fromColumn(bound.getMinX());
                    double bottom = MapSettings.tileScheme.fromRow(bound.getMinY());
                    bound.init(left, MapSettings.tileScheme.fromColumn(bound.getMaxX()), bottom, MapSettings.tileScheme.fromRow(bound.getMaxY()));
                }
                if (MapSettings.coordinateFilter != null)
                {
                    double coord[] = null;
                    coord = MapSettings.coordinateFilter.from(bound.getMinX(), bound.getMinY());
                    double left = coord[0];
                    double bottom = coord[1];
                    coord = MapSettings.coordinateFilter.from(bound.getMaxX(), bound.getMaxY());
                    bound.init(left, coord[0], bottom, coord[1]);
                }
                if (mapToData != null) {
                    srcPoint.x = bound.getMinX();
                    srcPoint.y = bound.getMinY();
                    mapToData.transform(srcPoint, dstPoint);
                    double left = dstPoint.x;
                    double bottom = dstPoint.y;

                    srcPoint.x = bound.getMaxX();
                    srcPoint.y = bound.getMaxY();
                    mapToData.transform(srcPoint, dstPoint);

                    bound.init(left, dstPoint.x, bottom, dstPoint.y);
                }

                VectorQuery query = new VectorQuery().bounds(bound);

                // Reset for each draw; a feature whose selector has no filter keeps the index of
                // the previous feature in this loop.
                ruleIndex = 0;
                // Create the cursor
                for (Feature f : dataset.cursor(query)) {
                    // Features that match no rule, that collapse to no rule, or that have no
                    // geometry are skipped without drawing anything.
                    RuleList symbolizers = rules.match(f);
                    if (symbolizers.isEmpty()) {
                        continue;
                    }
                    Rule rule = symbolizers.collapse();
                    if (rule == null) {
                        continue;
                    }
                    Geometry geoms = f.geometry();
                    if (geoms == null) {
                        continue;
                    }
                    // currentSelector is read right after match, so it refers to the selector that
                    // matched this feature.
                    if (ruleIndexes != null && rules.currentSelector != null && rules.currentSelector.getFilter() != null) {
                        ruleIndex = (Integer) ruleIndexes.get(rules.currentSelector.getFilter());
                    }
                    switch (Geom.Type.from(geoms)) {
                        case POINT:
                            drawPoint(drawState, f, rule, geoms);
                            if (labelField != null) {
                                Object vlabel = f.get(labelField);
                                if (vlabel != null) {
                                    // The label value is cast to String, and an empty string draws
                                    // no label.
                                    String label = (String)vlabel;
                                    if (!label.isEmpty()) {
                                        drawLabel(Geom.Type.POINT, label, drawState);
                                    }
                                }
                            }
                            break;
                        case MULTIPOINT:
                            // Each part of a multi-geometry is drawn and then labelled on its own,
                            // so one feature can place several labels with the same text.
                            for (int i = 0, n = geoms.getNumGeometries(); i < n; i++) {
                                drawPoint(drawState, f, rule, geoms.getGeometryN(i));
                                if (labelField != null) {
                                    Object vlabel = f.get(labelField);
                                    if (vlabel != null) {
                                        String label = (String)vlabel;
                                        if (!label.isEmpty()) {
                                            drawLabel(Geom.Type.POINT, label, drawState);
                                        }
                                    }
                                }
                            }
                            break;
                        case LINESTRING:
                            drawLine(drawState, f, rule, geoms);
                            if (labelField != null) {
                                Object vlabel = f.get(labelField);
                                if (vlabel != null) {
                                    String label = (String)vlabel;
                                    if (!label.isEmpty()) {
                                        drawLabel(Geom.Type.LINESTRING, label, drawState);
                                    }
                                }
                            }
                            break;
                        case MULTILINESTRING:
                            for (int i = 0, n = geoms.getNumGeometries(); i < n; i++) {
                                drawLine(drawState, f, rule, geoms.getGeometryN(i));
                                if (labelField != null) {
                                    Object vlabel = f.get(labelField);
                                    if (vlabel != null) {
                                        String label = (String)vlabel;
                                        if (!label.isEmpty()) {
                                            drawLabel(Geom.Type.LINESTRING, label, drawState);
                                        }
                                    }
                                }
                            }
                            break;
                        case POLYGON:
                            drawPolygon(drawState, f, rule, geoms);
                            if (labelField != null) {
                                Object vlabel = f.get(labelField);
                                if (vlabel != null) {
                                    String label = (String)vlabel;
                                    if (!label.isEmpty()) {
                                        drawLabel(Geom.Type.POLYGON, label, drawState);
                                    }
                                }
                            }
                            break;
                        case MULTIPOLYGON:
                            for (int i = 0, n = geoms.getNumGeometries(); i < n; i++) {
                                Geometry child = geoms.getGeometryN(i);
                                // Parts with holes are rebuilt from their exterior ring only, so
                                // holes of multipolygon parts are filled; a single POLYGON keeps
                                // its holes.
                                if (child instanceof Polygon) {
                                    Polygon poly = (Polygon) child;
                                    if (poly.getNumInteriorRing() > 0) {
                                        GeometryFactory gf = new GeometryFactory();
                                        child = gf.createPolygon(poly.getExteriorRing().getCoordinateSequence());
                                    }
                                }

                                drawPolygon(drawState, f, rule, child);
                                if (labelField != null) {
                                    Object vlabel = f.get(labelField);
                                    if (vlabel != null) {
                                        String label = (String)vlabel;
                                        if (!label.isEmpty()) {
                                            drawLabel(Geom.Type.POLYGON, label, drawState);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The release sits in finally, so an IOException from the query still frees the permit
            // for the next draw.
            if (useSemaphore)
                drawSemaphore.release();
        }
        // This clears the shared table for every layer, after this draw's labels were placed, so
        // the next draw starts collision checks from empty.
        if (clearLabels && dataset != null && rules != null)
            placedLabels.clear();
    }

    /**
     * line-type selects plain (0 with no texture), cased (2) or one of the textured or patterned
     * styles. Each style is built once per bucket slot from the first feature drawn into it.
     */
    protected void drawLine(AbstractVectorLayer.Job drawState, Feature f, Rule rule, Geometry geoms) {
        int linetype = rule.number(f, "line-type", 0);
        String texture = rule.string(f, "texture", null);
        if (linetype == 0 && texture == null) {
            // The style is built only when the slot has no lineStyle yet, so every later feature with the
            // same ruleIndex reuses the first feature's color and width.
            LineBucket line = drawState.mesh.getLineBucket(ruleIndex + 2);
            if (line.lineStyle == null) {
                RGB sc = rule.color(f, "line-color", RGB.black);
                float sw = rule.number(f, "line-width", 1.2f);
                line.lineStyle = new LineStyle(0, AbstractVectorLayer.Job.toArgb(sc), sw);
                line.setDropDistance(0.5f);
            }
            addLine(drawState, geoms, line);
        } else //multi-color line
        if (linetype == 2) {
            LineBucket line = drawState.mesh.getLineBucket(ruleIndex + 1);
            if (line.lineStyle == null) {
                line.lineStyle = new LineStyle(0, AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color2", RGB.black)), rule.number(f, "line-width2", 1.2f));
            }

            LineBucket top = drawState.mesh.getLineBucket(ruleIndex + 2);
            if (top.lineStyle == null) {
                top.lineStyle = new LineStyle(0, AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color", RGB.black)), rule.number(f, "line-width", 1.2f));
            }

            addCasedLine(drawState, geoms, top, line);
        } else {
            // Slot 2676 is offset by ruleIndex, so each rule reaching this branch builds its own
            // style.
            LineTexBucket item = drawState.mesh.getLineTexBucket(ruleIndex + 2676);
            if (item.lineStyle == null) {
                float lw = rule.number(f, "line-width", 1.2f);
                // Other line-type values leave lineStyle null, so each later feature in this slot
                // retries building the style.
                switch (linetype) {
                    case 1:
                        item.lineStyle = new LineStyle(0, null, -1, lw, Paint.Cap.ROUND, false, 12,
                                AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color", RGB.black)), 2.0f, -1, 0, false, null, false, null, 30, 200);
                        break;
                    case 3:
                        // Two values scale with lw against 4.125: lw 4.125 gives 14 and 0.8, and
                        // lw 8.25 gives 28 and 1.6.
                        item.lineStyle = new LineStyle(0, null, AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color", RGB.black)), lw, Paint.Cap.ROUND, true, (int) (lw / 4.125f * 14f),
                                AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color2", RGB.black)), lw / 4.125f * 0.8f, -1, 0, false, null, false, null, 0, 0);
                        break;
                    case 0: // a texture given with the default line type
                    case 4:
                        // Drops one character at each end, so a name given in single quotes, such
                        // as 'road.png', becomes road.png.
                        String tex = texture.substring(1, texture.length() - 1);
                        TextureItem texDi = (TextureItem) textureCache.get(tex);
                        if (texDi == null) {
                            // The name is read as a file under the external storage directory, at
                            // the size from texture-width and texture-height, where 0 is passed
                            // through as given.
                            texDi = FeatureLayerUtils.loadTexture(Environment.getExternalStorageDirectory().getPath(), "file:" + tex,
                                    rule.number(f, "texture-width", 0), rule.number(f, "texture-height", 0), 100);
                            if (texDi != null) // a missing file leaves the line untextured
                                textureCache.put(tex, texDi);
                        }
                        item.lineStyle = new LineStyle(0, null, Color.BLACK, 30f, Paint.Cap.ROUND, true, 75,
                                Color.WHITE, 1f, -1, 0, false, texDi, false, null, 30, 200);
                        break;
                }
                item.patternScale = 1.0f;

            }
            addTexturedLine(drawState, geoms, item);
        }
    }

    protected void drawPolygon(AbstractVectorLayer.Job drawState, Feature f, Rule rule, Geometry geoms) {
        // The outline slot starts at 100001, so it stays apart from the fill slots numbered from
        // ruleIndex + 1. The outline defaults to black at 1.2 and the fill to red.
        LineBucket line = drawState.mesh.getLineBucket(ruleIndex + 100001);
        if (line.lineStyle == null) {
            float lineWidth = rule.number(f, "line-width", 1.2f);
            RGB lineColor = rule.color(f, "line-color", RGB.black);

            line.lineStyle = new LineStyle(0, AbstractVectorLayer.Job.toArgb(lineColor), lineWidth);
            line.setDropDistance(0.5f);
        }

        PolygonBucket poly = drawState.mesh.getPolygonBucket(ruleIndex + 1);
        if (poly.areaStyle == null) {
            int c = AbstractVectorLayer.Job.toArgb(rule.color(f, "polygon-fill", RGB.red));
            poly.areaStyle = new AreaStyle(c);
        }
        addPolygon(drawState, geoms, poly, line);
    }

    /**
     * A rule with no texture draws a circle; one with a texture draws that image as a symbol into
     * the draw's symbol bucket. Either way bufferSize is updated for the labels that follow.
     */
    protected void drawPoint(AbstractVectorLayer.Job drawState, Feature f, Rule rule, Geometry geoms) {
        String pname = rule.string(f, "texture", null);
        if (pname == null) {

            CircleBucket point = drawState.mesh.getCircleBucket(ruleIndex + 3);
            if (point.circleStyle == null) {
                // bufferSize is reset here only when the circle style is first built, so features
                // sharing this slot keep the first feature's size unless a pattern point changes
                // it in between.
                bufferSize = rule.number(f, "buffer-size", 10);
                int polygonFill = AbstractVectorLayer.Job.toArgb(rule.color(f, "polygon-fill", RGB.red));
                float lineWidth = rule.number(f, "line-width", 1.2f);
                int lineColor = AbstractVectorLayer.Job.toArgb(rule.color(f, "line-color", RGB.red));
                point.circleStyle = new CircleStyle(bufferSize, false, polygonFill, lineColor, lineWidth,3);
            }
            addCircles(drawState, geoms, point);
        } else {
            // Same quoting rule as line textures: the first and last characters are dropped before
            // the name is used as a cache key and a file path.
            pname = pname.substring(1, pname.length() - 1);
            EngineBitmap pattern = (EngineBitmap) patternCache.get(pname);
            if (pattern == null) {

                try {
                    pattern = GraphicsFactory.loadBitmap(Environment.getExternalStorageDirectory().getPath(), "file:" + pname,
                            rule.number(f, "texture-width", 0), rule.number(f, "texture-height", 0), 100);
                } catch (IOException e) {
                    // an unreadable pattern file draws nothing for this feature
                    e.printStackTrace();
                    return;
                }
                patternCache.put(pname, pattern);
            }

            // Half of the larger of pattern.getWidth() and pattern.getHeight(): 40 and 30 give 20. drawLabel uses
            // it to push the label clear of the symbol.
            bufferSize = pattern.getWidth() > pattern.getHeight() ? pattern.getWidth() / 2 : pattern.getHeight() / 2;

            addSymbols(drawState, geoms, layer, pattern);
        }
    }

    /**
     * Compares the byte count in the platform default charset with the char count; under UTF-8,
     * which Android uses by default, the two are equal only when every char is ASCII.
     */
    private boolean IsAscii(String text) {
        int n = text.getBytes().length;
        int n1 = text.length();
        return (n - n1) == 0 ? true : false;
    }

    /**
     * Returns null when parsing fails. The ASCII path catches only ParseException, while the
     * escaped path catches any exception, including a null from convertFilter.
     */
    private Filter parseFilter(String filter) {
        Filter f = null;

        if (!IsAscii(filter)) {
            try {
                // characters above 0xFF are written as escapeStart + hex bytes + escapeEnd so CQL can parse them
                StringBuilder builder = new StringBuilder();
                for (int i = 0, n = filter.length(); i < n; i++) {
                    char ch = filter.charAt(i);
                    if (ch < 256) {
                        builder.append(ch);
                    } else {
                        // Example: the euro sign is encoded as %E2%82%AC; with the percent signs
                        // removed and the markers added it becomes sE282ACe.
                        String chstr = URLEncoder.encode(String.valueOf(ch), "UTF-8");
                        chstr = chstr.replaceAll("\\%", "");
                        builder.append(escapeStart + chstr + escapeEnd);
                    }
                }
                filter = builder.toString();
                // Escaped names and values are parsed as plain CQL text, and convertFilter then
                // restores the original characters in the parsed tree.
                f = convertFilter(CQL.parse(filter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                f = CQL.parse(filter);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    private char escapeStart = 's';
    private char escapeEnd = 'e';

    /**
     * Rebuilds the filter tree with every string literal and property name run through decodeText
     * and all operators kept. Filter kinds not handled here give null.
     */
    private Filter convertFilter(Filter f) {
        if (f instanceof Logic) {
            Logic log = (Logic) f;

            List l = log.parts();
            List newParts = new ArrayList();
            for (Iterator logic = l.iterator(); logic.hasNext(); ) {
                Filter filter = (Filter) logic.next();
                filter = convertFilter(filter);
                newParts.add(filter);
            }
            return new Logic(log.type(), newParts);
        } else if (f instanceof Comparison) {
            Comparison cmp = (Comparison) f;
            Expression left = convertExpression(cmp.left());
            Expression right = convertExpression(cmp.right());
            return new Comparison(cmp.type(), left, right);
        } else if (f instanceof Id) {
            Id id = (Id) f;

            List l = id.ids();
            List newParts = new ArrayList();
            for (Iterator logic = l.iterator(); logic.hasNext(); ) {
                Expression exp = (Expression) logic.next();
                exp = convertExpression(exp);
                newParts.add(exp);
            }
            return new Id(newParts);
        } else if (f instanceof In) {
            In in = (In) f;
            Property property = (Property) convertExpression(in.property());

            List l = in.values();
            List newValues = new ArrayList();
            for (Iterator logic = l.iterator(); logic.hasNext(); ) {
                Expression exp = (Expression) logic.next();
                exp = convertExpression(exp);
                newValues.add(exp);
            }

            return new In(property, newValues, in.isNegated());
        } else if (f instanceof Like) {
            Like like = (Like) f;
            Property property = (Property) convertExpression(like.property());
            Expression match = convertExpression(like.match());

            return new Like(property, match, like.isNegated());
        } else if (f instanceof Null) {
            Null nll = (Null) f;
            Property prop = (Property) convertExpression(nll.property());
            return new Null(prop, nll.isNegated());
        } else if (f instanceof TypeOf) {
            TypeOf tof = (TypeOf) f;
            Expression exp = convertExpression(tof.expression());
            return new TypeOf(exp, tof.type());
        }
        return null;
    }

    /**
     * String literals and property names are decoded; literals of other types return unchanged,
     * arithmetic is rebuilt from its decoded operands, and any other expression kind gives null.
     */
    private Expression convertExpression(Expression exp) {
        if (exp instanceof Literal) {
            Literal literal = (Literal) exp;
            Object value = literal.evaluate(null);
            if (value instanceof String) {
                value = decodeText((String) value);
                return new Literal(value);
            }
            return exp;
        } else if (exp instanceof org.jeo.filter.Math) {
            org.jeo.filter.Math arith = (org.jeo.filter.Math) exp;
            Expression left = convertExpression(arith.left());
            Expression right = convertExpression(arith.right());
            return new org.jeo.filter.Math(arith.operator(), left, right);
        } else if (exp instanceof Property) {
            Property prop = (Property) exp;
            String value = decodeText(prop.property());
            return new Property(value);
        }
        return null;
    }

    /**
     * Replaces each run of s, uppercase hex pairs and e with the UTF-8 text those bytes encode,
     * and copies everything else. Example: nsE282ACe becomes n followed by the euro sign.
     */
    private String decodeText(String text) {
        StringBuilder builder = new StringBuilder();
        int s = 0;
        int e = 0;
        for (int i = 0, n = text.length(); i < n; ) {
            int i1 = text.indexOf((int) escapeStart, i);
            if (i1 < 0) {
                builder.append(text.substring(i));
                break;
            }
            s = i1;
            builder.append(text.substring(i, s));

            i1 = text.indexOf((int) escapeEnd, s + 1);
            // The hex test needs uppercase digits and at least one pair, so the first lowercase e
            // after the s ends the run. A bare "se" or a run with an odd digit count is left as
            // text.
            if (i1 > 0 && text.substring(s + 1, i1).matches("([0-9A-F]{2})+")) {
                e = i1;
                i = e + 1;
                String subStr = text.substring(s + 1, e);
                StringBuilder tmpBuilder = new StringBuilder();
                for (int t = 0, n1 = subStr.length(); t < n1; t += 2) {
                    tmpBuilder.append("%" + subStr.charAt(t) + subStr.charAt(t + 1));
                }
                subStr = null;
                try {
                    subStr = URLDecoder.decode(tmpBuilder.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                builder.append(subStr);

            } else {
                // a plain 's' (no hex run up to an 'e' follows) is kept as it is
                builder.append(escapeStart);
                i = s + 1;
            }
        }
        return builder.toString();
    }

    /**
     * Reports 0 both when there is no dataset and when reading the schema fails.
     */
    public int getFieldCount() {
        if (dataset == null) {
            return 0;
        }
        try {
            return this.dataset.schema().size();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Walks the schema in order and returns the field at that position; a negative or too-large
     * index returns null.
     */
    public Field getField(int index) {
        if (dataset == null) {
            return null;
        }
        try {
            int i = 0;
            for (Iterator iterator = this.dataset.schema().iterator(); iterator.hasNext(); ) {
                Field f = (Field) iterator.next();
                if (index == i++)
                    return f;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public Field getField(String fieldName) {
        if (dataset == null) {
            return null;
        }
        try {
            return this.dataset.schema().field(fieldName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Four zero bounds mean no spatial limit. The caller gets the open cursor and must close it,
     * as onGestureTap does with its own; null means no dataset cursor could be opened or the
     * filter could not be read.
     */
    public Cursor openCursor(String filter, int limit, int offset, double minx, double maxx, double miny, double maxy) {
        if (MapSettings.coordinateFilter != null)
        {
            if (!(minx == 0 && maxx == 0 && miny == 0 && maxy == 0)) {
                // Only the min corner is range-checked: values in longitude/latitude range are
                // taken as degrees and projected with MapSettings.coordinateFilter.from; other values are used as given.
                if (-180 <= minx && minx <= 180 && -90 <= miny && miny <= 90)
                {
                    double coord[] = MapSettings.coordinateFilter.from(minx, miny);
                    minx = coord[0];
                    miny = coord[1];
                    coord = MapSettings.coordinateFilter.from(maxx, maxy);
                    maxx = coord[0];
                    maxy = coord[1];
                }
            }
        }
        VectorQuery query = new VectorQuery();
        if (filter != null) {
            Filter parsed = parseFilter(filter);
            // a filter that can't be read fails the query (null), as a read error does, rather
            // than finding every feature
            if (parsed == null) return null;
            query.filter(byIdField(parsed));
        }
        // A limit or offset of 0 or below is left off the query, so such values mean no limit and
        // no offset.
        if (limit > 0) {
            query.limit(limit);
        }
        if (offset > 0) {
            query.offset(offset);
        }

        if (!(minx == 0 && maxx == 0 && miny == 0 && maxy == 0)) {
            query.bounds(new Envelope(minx, maxx, miny, maxy));
        }
        try {
            return this.dataset.cursor(query);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reacts only to taps and long presses on a visible layer with a listener. It turns the tap
     * into a search box and a point in dataset coordinates, then passes the chosen feature and its
     * distance in pixels to the listener.
     */
    @Override
    public boolean onGestureTap(GestureType e, GestureEvent hit) {
        if (!isVisible()) return false;
        if (listener == null)
            return false;
        if (!(e instanceof TapGesture) && !(e instanceof LongPressGesture))
            return false;
        // Throughout this method the map point's getY value is used as x and its getX value as y,
        // for both the search box and the tap point.
        MapPixel dp = map.getPixels().toMap(hit.getX(), hit.getY());
        double dx = searchRadius;
        double dy = searchRadius;
        MapPixel gp1 = map.getPixels().toMap(hit.getX(), hit.getY());
        MapPixel gp2 = map.getPixels().toMap(hit.getX() + 1, hit.getY());
        // g is the map-unit width of one screen pixel, found by converting the tap and the pixel
        // to its right, through the tile scheme when there is one.
        double g = 0;
        if (MapSettings.tileScheme != null) {
            double x1 = MapSettings.tileScheme.fromColumn(gp1.getY());
            double x2 = MapSettings.tileScheme.fromColumn(gp2.getY());
            g = x2 - x1;
        } else {
            g = gp2.getY() - gp1.getY();
        }
        // Example: searchRadius 30 with g 0.5 gives a half-width of 15, so the box is 30 map units
        // on each side, and the same half-width is used for both axes.
        if (searchRadius >= 1) {
            dx = searchRadius * g;
            dy = dx;
        }
        Envelope bound = new Envelope(dp.getY() - dx, dp.getY() + dx, dp.getX() - dy, dp.getX() + dy);
        if (MapSettings.tileScheme != null) {
            double left = MapSettings.tileScheme.fromColumn(bound.getMinX());
            double bottom = MapSettings.tileScheme.fromRow(bound.getMinY());
            bound.init(left, MapSettings.tileScheme.fromColumn(bound.getMaxX()), bottom, MapSettings.tileScheme.fromRow(bound.getMaxY()));
        }
        if (MapSettings.coordinateFilter != null)
        {
            double coord[] = null;
            coord = MapSettings.coordinateFilter.from(bound.getMinX(), bound.getMinY());
            double left = coord[0];
            double bottom = coord[1];
            coord = MapSettings.coordinateFilter.from(bound.getMaxX(), bound.getMaxY());
            bound.init(left, coord[0], bottom, coord[1]);
        }
        if (mapToData != null) {
            srcPoint.x = bound.getMinX();
            srcPoint.y = bound.getMinY();
            mapToData.transform(srcPoint, dstPoint);
            double left = dstPoint.x;
            double bottom = dstPoint.y;

            srcPoint.x = bound.getMaxX();
            srcPoint.y = bound.getMaxY();
            mapToData.transform(srcPoint, dstPoint);

            bound.init(left, dstPoint.x, bottom, dstPoint.y);
        }

        // The tap point goes through the same tile scheme, coordinate filter and map-to-data steps
        // as the box, so the distances below are measured in dataset units.
        try {
            com.vividsolutions.jts.geom.Point p1 = null;
            double cp1[] = new double[2];
            if (MapSettings.tileScheme != null) {
                cp1[0] = MapSettings.tileScheme.fromColumn(dp.getY());
                cp1[1] = MapSettings.tileScheme.fromRow(dp.getX());
                if (MapSettings.coordinateFilter != null) {
                    double coord[] = MapSettings.coordinateFilter.from(cp1[0], cp1[1]);
                    cp1[0] = coord[0];
                    cp1[1] = coord[1];
                }
                if (mapToData != null) {
                    srcPoint.x = cp1[0];
                    srcPoint.y = cp1[1];
                    mapToData.transform(srcPoint, dstPoint);
                    cp1[0] = dstPoint.x;
                    cp1[1] = dstPoint.y;
                }
                p1 = VectorShape.GEOMETRY_FACTORY.createPoint(new Coordinate(cp1[0], cp1[1]));
            } else {
                if (MapSettings.coordinateFilter != null) {
                    cp1 = MapSettings.coordinateFilter.from(dp.getY(), dp.getX());
                    if (mapToData != null) {
                        srcPoint.x = cp1[0];
                        srcPoint.y = cp1[1];
                        mapToData.transform(srcPoint, dstPoint);
                        cp1[0] = dstPoint.x;
                        cp1[1] = dstPoint.y;
                    }
                    p1 = VectorShape.GEOMETRY_FACTORY.createPoint(new Coordinate(cp1[0], cp1[1]));
                } else {
                    if (mapToData != null) {
                        srcPoint.x = dp.getY();
                        srcPoint.y = dp.getX();
                        mapToData.transform(srcPoint, dstPoint);
                        cp1[0] = dstPoint.x;
                        cp1[1] = dstPoint.y;
                        p1 = VectorShape.GEOMETRY_FACTORY.createPoint(new Coordinate(cp1[0], cp1[1]));
                    } else
                        p1 = VectorShape.GEOMETRY_FACTORY.createPoint(new Coordinate(dp.getY(), dp.getX()));
                }
            }

            VectorQuery query = new VectorQuery().bounds(bound);

            String geoType;
            Feature selectedFeature = null;
            // min keeps the smallest point or line distance found so far; a polygon that contains
            // the tap point is taken at once and ends the scan.
            double min = Double.MAX_VALUE;
            Cursor<Feature> cursor = dataset.cursor(query);
            for (Feature f : cursor) {
                geoType = f.geometry().getGeometryType();
                if (geoType == "Point") {
                    double d1 = Arithmetic.Distance(p1, (com.vividsolutions.jts.geom.Point) f.geometry());
                    if (d1 < min) {
                        min = d1;
                        selectedFeature = f;
                    }
                } else if (geoType == "MultiPoint") {
                    for (int i = 0, n = f.geometry().getNumGeometries(); i < n; i++) {
                        Geometry geom = f.geometry().getGeometryN(i);
                        double d1 = Arithmetic.Distance(p1, (com.vividsolutions.jts.geom.Point) geom);
                        if (d1 < min) {
                            min = d1;
                            selectedFeature = f;
                        }
                    }
                } else if (geoType == "LineString") {
                    double d1 = Arithmetic.GetNearest(p1, (com.vividsolutions.jts.geom.LineString) f.geometry());
                    if (d1 < min) {
                        min = d1;
                        selectedFeature = f;
                    }
                } else if (geoType == "MultiLineString") {
                    for (int i = 0, n = f.geometry().getNumGeometries(); i < n; i++) {
                        Geometry geom = f.geometry().getGeometryN(i);
                        double d1 = Arithmetic.GetNearest(p1, (com.vividsolutions.jts.geom.LineString) geom);
                        if (d1 < min) {
                            min = d1;
                            selectedFeature = f;
                        }
                    }
                } else if (geoType == "Polygon") {
                    // A containing polygon ends the search even if a nearer point or line was
                    // found earlier in the cursor.
                    if (Arithmetic.EntireContains((com.vividsolutions.jts.geom.Polygon) f.geometry(), p1)) {
                        selectedFeature = f;
                        break;
                    }
                } else if (geoType == "MultiPolygon") {
                    boolean found = false;
                    for (int i = 0, n = f.geometry().getNumGeometries(); i < n; i++) {
                        Geometry geom = f.geometry().getGeometryN(i);
                        if (Arithmetic.EntireContains((com.vividsolutions.jts.geom.Polygon) geom, p1)) {
                            selectedFeature = f;
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        break;
                }
            }
            // The cursor is closed only on the normal path; any exception is printed and the tap
            // is reported as not handled.
            cursor.close();
            if (selectedFeature != null) {
                if (e instanceof TapGesture)
                    return listener.onItemSingleTapUp(selectedFeature, min == Double.MAX_VALUE ? 0 : (min / g));
                else
                    return listener.onItemLongPress(selectedFeature, min == Double.MAX_VALUE ? 0 : (min / g));
            } else {
                return false;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Receives the picked feature and its distance in screen pixels; its return value becomes the
     * result of onGestureTap.
     */
    static interface Listener {
        boolean onItemSingleTapUp(Feature feature, double distance);

        boolean onItemLongPress(Feature feature, double distance);

    }
}
