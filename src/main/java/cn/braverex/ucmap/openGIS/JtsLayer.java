package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.ProjCoordinate;

/**
 * JTS geometry layer: turns data geometries into buffer paths (geomBuffer) and adds them to buckets.
 * Data coordinates go through dataToMap (data CRS to output CRS), the coordinate filter's to(), the tile
 * scheme's toColumn/toRow and MapSettings.toPixelX/Y into normalised world coordinates, then
 * become buffer coordinates (world - position) * scale * tile size / 4.
 */
abstract class JtsLayer extends AbstractVectorLayer {
	/** Douglas-Peucker tolerance for lines and rings, in buffer units (4 px); 0 turns it off */
	static float simplifyTolerance = 0.5f;

	/** data CRS to output (map) CRS, used for drawing */
	CoordinateTransform dataToMap;
	/** output (map) CRS to data CRS, used for query boxes and taps */
	CoordinateTransform mapToData;

	protected final ProjCoordinate srcPoint = new ProjCoordinate();
	protected final ProjCoordinate dstPoint = new ProjCoordinate();
	private final ProjCoordinate drawSrc = new ProjCoordinate();
	private final ProjCoordinate drawDst = new ProjCoordinate();
	private final double[] xy = new double[2];

	JtsLayer(MapEngine map) {
		super(map);
	}

	/** sets the transforms: first map to data (mapToData), second data to map (dataToMap) */
	void setTransforms(CoordinateTransform first, CoordinateTransform second) {
		mapToData = first;
		dataToMap = second;
	}

	@Override
	protected void draw(AbstractVectorLayer.Job job, BBox box) {
		// BBox holds minX, maxX, minY, maxY; Envelope takes x1, x2, y1, y2
		draw(job, new Envelope(box.minX, box.maxX, box.minY, box.maxY));
	}

	protected abstract void draw(AbstractVectorLayer.Job job, Envelope bound);

	/** line */
	void addLine(AbstractVectorLayer.Job job, Geometry geom, LineBucket line) {
		if (addLines(job, geom))
			line.addLine(geomBuffer, false);
	}

	/** line drawn over a wider line (casing) */
	void addCasedLine(AbstractVectorLayer.Job job, Geometry geom, LineBucket top, LineBucket bottom) {
		if (addLines(job, geom)) {
			bottom.addLine(geomBuffer, false);
			top.addLine(geomBuffer, false);
		}
	}

	/** stippled or textured line */
	void addTexturedLine(AbstractVectorLayer.Job job, Geometry geom, LineTexBucket line) {
		if (addLines(job, geom))
			line.addLine(geomBuffer, false);
	}

	/** polygon fill with its outline */
	void addPolygon(AbstractVectorLayer.Job job, Geometry geom, PolygonBucket mesh, LineBucket outline) {
		geomBuffer.clear();
		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (!(g instanceof Polygon))
				continue;
			Polygon p = (Polygon) g;
			// a polygon whose outer ring collapses is skipped with its holes
			if (!addPart(job, p.getExteriorRing().getCoordinates(), GeometryBuffer.POLY, 4))
				continue;
			for (int h = 0; h < p.getNumInteriorRing(); h++)
				addPart(job, p.getInteriorRingN(h).getCoordinates(), GeometryBuffer.POLY, 4);
		}
		if (geomBuffer.parts() == 0 || !bounds.clip(geomBuffer)) {
			geomBuffer.clear();
			return;
		}
		mesh.addMesh(geomBuffer);
		outline.addLine(geomBuffer, true);
	}

	/** point as a circle */
	void addCircles(AbstractVectorLayer.Job job, Geometry geom, CircleBucket circles) {
		if (addPoints(job, geom))
			circles.addCircle(geomBuffer);
	}

	/** point as a bitmap symbol */
	void addSymbols(AbstractVectorLayer.Job job, Geometry geom, SymbolBucket symbols, EngineBitmap bitmap) {
		if (addPoints(job, geom))
			for (int i = 0, n = geomBuffer.pointPos; i < n; i += 2)
				symbols.addSymbol(geomBuffer.coords[i], geomBuffer.coords[i + 1], bitmap);
	}

	private boolean addLines(AbstractVectorLayer.Job job, Geometry geom) {
		geomBuffer.clear();
		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (g instanceof LineString)
				addPart(job, g.getCoordinates(), GeometryBuffer.LINE, 2);
		}
		if (geomBuffer.parts() == 0 || !bounds.clip(geomBuffer)) {
			geomBuffer.clear();
			return false;
		}
		return true;
	}

	private boolean addPoints(AbstractVectorLayer.Job job, Geometry geom) {
		geomBuffer.clear();
		geomBuffer.startPart(GeometryBuffer.POINT);
		float[] p = new float[2];
		for (int i = 0; i < geom.getNumGeometries(); i++) {
			Geometry g = geom.getGeometryN(i);
			if (g instanceof Point && !g.isEmpty() && toBuffer(job, ((Point) g).getX(), ((Point) g).getY(), p))
				geomBuffer.addPoint(p[0], p[1]);
		}
		if (geomBuffer.index[0] == 0 || !bounds.clip(geomBuffer)) {
			geomBuffer.clear();
			return false;
		}
		return true;
	}

	/** transforms, simplifies and appends one line or ring; false when too few points remain */
	private boolean addPart(AbstractVectorLayer.Job job, Coordinate[] coords, int type, int minPoints) {
		float[] pts = new float[coords.length * 2];
		float[] p = new float[2];
		int n = 0;
		for (Coordinate c : coords)
			if (toBuffer(job, c.x, c.y, p)) {
				pts[n++] = p[0];
				pts[n++] = p[1];
			}
		if (simplifyTolerance > 0 && n > 4)
			n = simplify(pts, n, simplifyTolerance);
		if (n < minPoints * 2)
			return false;
		geomBuffer.startPart(type);
		for (int i = 0; i < n; i += 2)
			geomBuffer.addPoint(pts[i], pts[i + 1]);
		return true;
	}

	/** data coordinates to buffer coordinates of the job's position */
	boolean toBuffer(AbstractVectorLayer.Job job, double x, double y, float[] out) {
		if (!toWorld(x, y, xy))
			return false;
		double scale = job.transform.zoom * TileKey.tileSize / 4.0;
		out[0] = (float) ((xy[0] - job.transform.x) * scale);
		out[1] = (float) ((xy[1] - job.transform.y) * scale);
		return true;
	}

	/** data coordinates to normalised world coordinates */
	boolean toWorld(double x, double y, double[] out) {
		if (dataToMap != null) {
			drawSrc.x = x;
			drawSrc.y = y;
			try {
				dataToMap.transform(drawSrc, drawDst);
			} catch (RuntimeException e) {
				return false;
			}
			x = drawDst.x;
			y = drawDst.y;
		}
		if (MapSettings.coordinateFilter != null) {
			double[] r = MapSettings.coordinateFilter.to(x, y);
			x = r[0];
			y = r[1];
		}
		if (MapSettings.tileScheme != null) {
			x = MapSettings.tileScheme.toColumn(x);
			y = MapSettings.tileScheme.toRow(y);
		}
		out[0] = MapSettings.toPixelX(x);
		out[1] = MapSettings.toPixelY(y);
		return !Double.isNaN(out[0]) && !Double.isNaN(out[1]);
	}

	/** Douglas-Peucker on n floats of pts in place; returns the new float count */
	static int simplify(float[] pts, int n, float tolerance) {
		int count = n / 2;
		boolean[] keep = new boolean[count];
		keep[0] = keep[count - 1] = true;
		int[] stack = new int[count * 2];
		int sp = 0;
		stack[sp++] = 0;
		stack[sp++] = count - 1;
		while (sp > 0) {
			int last = stack[--sp], first = stack[--sp];
			double max = -1;
			int idx = -1;
			double ax = pts[first * 2], ay = pts[first * 2 + 1];
			double dx = pts[last * 2] - ax, dy = pts[last * 2 + 1] - ay;
			double len = Math.hypot(dx, dy);
			for (int i = first + 1; i < last; i++) {
				double px = pts[i * 2] - ax, py = pts[i * 2 + 1] - ay;
				double d = len == 0 ? Math.hypot(px, py) : Math.abs(px * dy - py * dx) / len;
				if (d > max) {
					max = d;
					idx = i;
				}
			}
			if (idx >= 0 && max > tolerance) {
				keep[idx] = true;
				stack[sp++] = first;
				stack[sp++] = idx;
				stack[sp++] = idx;
				stack[sp++] = last;
			}
		}
		int k = 0;
		for (int i = 0; i < count; i++)
			if (keep[i]) {
				pts[k++] = pts[i * 2];
				pts[k++] = pts[i * 2 + 1];
			}
		return k;
	}
}
