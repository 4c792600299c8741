/*
 * WFS stand-in server, for tests and example runs only (not part of the library).
 * A com.sun.net.httpserver server bound to 127.0.0.1 on a free port that holds GeoJSON data sets
 * (one per layer, given by the caller) and answers WFS 2.0 GetFeature with a GeoJSON
 * FeatureCollection computed from the request:
 *  - GET  ?request=GetFeature&typenames=ns:name&bbox=a,b,c,d[,srs]&count=&startIndex=&outputFormat=json
 *  - POST <wfs:GetFeature count startIndex><wfs:Query typeNames> PropertyName, fes:SortBy, fes:Filter
 *    (And/Or/Not, PropertyIs*, BBOX, Equals..Contains, DWithin/Beyond with GML geometries)</wfs:GetFeature>
 * Coordinates in a request follow the WFS 2.0 rule: lat/lon order for a geographic CRS named in URN or
 * http form (urn:ogc:def:crs:EPSG::4326), x/y order for "EPSG:nnnn" and projected CRSs. The data
 * sets are lon/lat (EPSG:4326, as GeoJSON); request geometries in another CRS are reprojected. Paging (startIndex, count) runs over the sorted
 * result; geometry is always returned, PropertyName limits the other properties. Unknown layers and
 * malformed requests get status 400.
 */
package cn.braverex.ucmap.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;
import io.jeo.geojson.GeoJSONReader;
import io.jeo.geojson.GeoJSONWriter;
import io.jeo.proj.Proj;
import io.jeo.vector.Feature;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.proj.LongLatProjection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WfsServer implements AutoCloseable {
	private final HttpServer http;
	private final Map<String, List<Feature>> layers = new HashMap<>();
	private final GeometryFactory gf = new GeometryFactory();
	/** Every request received: "GET " + raw URI or "POST " + body. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	public WfsServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Adds (or replaces) a layer; the name may carry a namespace prefix, which is ignored. */
	public WfsServer addLayer(String typeName, String geojson) {
		List<Feature> list = new ArrayList<>();
		for (Feature f : new GeoJSONReader().features(geojson)) list.add(f);
		layers.put(local(typeName), list);
		return this;
	}

	/** Base URL; any path under it is answered. */
	public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/wfs"; }

	@Override public void close() { http.stop(0); }

	private static String local(String name) { return name.substring(name.lastIndexOf(':') + 1).trim(); }

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String out;
		try {
			List<Feature> result = new ArrayList<>();
			List<String> fields = null;
			int start = 0, count = Integer.MAX_VALUE;
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				requests.add("POST " + new String(body, StandardCharsets.UTF_8));
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				Element root = dbf.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement();
				// POST requests never look at an outputFormat and always get GeoJSON, although WFS
				// 2.0 makes GML 3.2 the default output format.
				if (!"GetFeature".equals(root.getLocalName())) throw new IllegalArgumentException("not GetFeature");
				if (!root.getAttribute("startIndex").isEmpty()) start = Integer.parseInt(root.getAttribute("startIndex"));
				if (!root.getAttribute("count").isEmpty()) count = Integer.parseInt(root.getAttribute("count"));
				for (Element q : children(root, "Query")) {
					List<Feature> part = new ArrayList<>();
					List<Element> filter = children(q, "Filter");
					for (Feature f : layer(q.getAttribute("typeNames")))
						if (filter.isEmpty() || eval(filter.get(0), f)) part.add(f);
					for (Element sb : children(q, "SortBy")) part.sort(sortBy(sb));
					for (Element p : children(q, "PropertyName")) {
						if (fields == null) fields = new ArrayList<>();
						fields.add(local(p.getTextContent()));
					}
					result.addAll(part);
				}
			} else {
				requests.add("GET " + ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery());
				Map<String, String> kv = new HashMap<>();
				String raw = ex.getRequestURI().getRawQuery();
				for (String p : raw == null ? new String[0] : raw.split("&")) {
					int i = p.indexOf('=');
					if (i > 0) kv.put(p.substring(0, i).toLowerCase(), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
				}
				// Only GetFeature is answered, and service and version are not checked, so
				// GetCapabilities or DescribeFeatureType, which a WFS 2.0 server must also
				// support, get status 400 here.
				if (!"GetFeature".equalsIgnoreCase(kv.get("request"))) throw new IllegalArgumentException("request must be GetFeature");
				// A GET without an outputFormat naming JSON is refused with 400 rather than
				// falling back to GML, the WFS 2.0 default.
				if (!kv.getOrDefault("outputformat", "").toLowerCase().contains("json")) throw new IllegalArgumentException("only outputFormat=json");
				if (kv.containsKey("startindex")) start = Integer.parseInt(kv.get("startindex"));
				if (kv.containsKey("count")) count = Integer.parseInt(kv.get("count"));
				// Of the WFS 2.0 GET parameters, only request, outputFormat, startIndex, count,
				// typeNames and bbox are read. filter, resourceId, propertyName, sortBy and
				// resultType are ignored, so a GET result is never filtered by attribute and never
				// sorted. It always carries every property, and it always holds the features
				// themselves rather than just a count.
				String tn = kv.containsKey("typenames") ? kv.get("typenames") : kv.get("typename");
				if (tn == null) throw new IllegalArgumentException("typenames missing");
				Geometry box = null;
				if (kv.containsKey("bbox")) {
					String[] b = kv.get("bbox").split(",");
					String srs = b.length > 4 ? b[4] : "EPSG:4326";
					box = box(srs, coords(b[0] + " " + b[1] + " " + b[2] + " " + b[3], srs));
				}
				for (String t : tn.split(","))
					for (Feature f : layer(t))
						if (box == null || f.geometry() != null && f.geometry().intersects(box)) result.add(f);
			}
			int matched = result.size();
			result = result.subList(Math.min(start, matched), (int) Math.min((long) start + count, matched));
			out = write(result, fields, matched);
		} catch (Exception e) {
			// Every failure, from an unknown layer to an unparsable number, becomes status 400.
			// The report carries no exceptionCode attribute, which OWS exception reports require.
			status = 400;
			out = "<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows/1.1\"><ows:Exception><ows:ExceptionText>"
					+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</ows:ExceptionText></ows:Exception></ows:ExceptionReport>";
		}
		byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "application/xml");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private List<Feature> layer(String typeName) {
		List<Feature> l = layers.get(local(typeName));
		if (l == null) throw new IllegalArgumentException("unknown type " + typeName);
		return l;
	}

	private String write(List<Feature> feats, List<String> fields, int matched) throws IOException {
		StringWriter sw = new StringWriter();
		GeoJSONWriter w = new GeoJSONWriter(sw);
		w.object().key("type").value("FeatureCollection").key("numberMatched").value(matched)
				.key("numberReturned").value(feats.size()).key("features").array();
		for (Feature f : feats) {
			w.object().key("type").value("Feature").key("id").value(f.id()).key("geometry");
			if (f.geometry() == null) w.nul(); else w.geometry(f.geometry());
			w.key("properties").object();
			for (Map.Entry<String, Object> e : f.map().entrySet())
				if (!(e.getValue() instanceof Geometry) && (fields == null || fields.contains(e.getKey())))
					w.key(e.getKey()).value(e.getValue());
			w.endObject().endObject();
		}
		w.endArray().endObject().flush();
		return sw.toString();
	}

	// ---- filter evaluation ----

	private static List<Element> children(Element e, String localName) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) l.add((Element) n);
		return l;
	}

	private static String text(Element e, String localName) {
		List<Element> l = children(e, localName);
		if (l.isEmpty()) throw new IllegalArgumentException(e.getLocalName() + " needs " + localName);
		return l.get(0).getTextContent().trim();
	}

	private boolean eval(Element e, Feature f) {
		String op = e.getLocalName();
		List<Element> kids = children(e, null);
		switch (op) {
		case "Filter": case "And":
			for (Element k : kids) if (!eval(k, f)) return false;
			return true;
		case "Or":
			for (Element k : kids) if (eval(k, f)) return true;
			return false;
		case "Not":
			return !eval(kids.get(0), f);
		}
		if (op.startsWith("PropertyIs")) return compare(op, e, f.get(local(text(e, "ValueReference"))));
		Geometry g = f.geometry(), q = null;
		String srs = null;
		for (Element k : kids) if (!"ValueReference".equals(k.getLocalName()) && !"Distance".equals(k.getLocalName())) {
			srs = k.getAttribute("srsName");
			q = "Envelope".equals(k.getLocalName()) ? box(srs, coords(text(k, "lowerCorner") + " " + text(k, "upperCorner"), srs))
					: gml(k, srs);
			break;
		}
		if (q == null) throw new IllegalArgumentException(op + " needs a geometry");
		if (g == null) return false;
		switch (op) {
		case "BBOX": case "Intersects": return g.intersects(q);
		case "Equals": return g.equalsTopo(q);
		case "Disjoint": return g.disjoint(q);
		case "Touches": return g.touches(q);
		case "Within": return g.within(q);
		case "Overlaps": return g.overlaps(q);
		case "Crosses": return g.crosses(q);
		case "Contains": return g.contains(q);
		case "DWithin": case "Beyond":
			Element d = children(e, "Distance").get(0);
			// Only a units attribute of "km" rescales the value; any other unit, or none, is read
			// as metres, whereas FES distances may be given in other units of measure.
			double limit = Double.parseDouble(d.getTextContent().trim()) * ("km".equals(d.getAttribute("units")) ? 1000 : 1);
			return "DWithin".equals(op) == (distance(g, q) <= limit);
		}
		// Operators outside these lists, such as temporal ones or a ResourceId, end the whole
		// request with status 400 instead of being evaluated.
		throw new IllegalArgumentException("unsupported operator " + op);
	}

	private static boolean compare(String op, Element e, Object v) {
		if ("PropertyIsNull".equals(op)) return v == null;
		if (v == null) return false;
		if ("PropertyIsLike".equals(op)) {
			String wc = e.getAttribute("wildCard"), sc = e.getAttribute("singleChar"), esc = e.getAttribute("escapeChar");
			String pat = text(e, "Literal");
			StringBuilder re = new StringBuilder();
			for (int i = 0; i < pat.length(); i++) {
				String c = pat.substring(i, i + 1);
				if (c.equals(esc) && i + 1 < pat.length()) re.append(Pattern.quote(pat.substring(++i, i + 1)));
				else if (c.equals(wc)) re.append(".*");
				else if (c.equals(sc)) re.append('.');
				else re.append(Pattern.quote(c));
			}
			return Pattern.compile(re.toString(), "false".equals(e.getAttribute("matchCase")) ? Pattern.CASE_INSENSITIVE : 0)
					.matcher(v.toString()).matches();
		}
		if ("PropertyIsBetween".equals(op))
			return cmp(v, text(e, "LowerBoundary")) >= 0 && cmp(v, text(e, "UpperBoundary")) <= 0;
		int c = cmp(v, text(e, "Literal"));
		switch (op) {
		case "PropertyIsEqualTo": return c == 0;
		case "PropertyIsNotEqualTo": return c != 0;
		case "PropertyIsLessThan": return c < 0;
		case "PropertyIsGreaterThan": return c > 0;
		case "PropertyIsLessThanOrEqualTo": return c <= 0;
		case "PropertyIsGreaterThanOrEqualTo": return c >= 0;
		}
		throw new IllegalArgumentException("unsupported operator " + op);
	}

	/** Numbers compare by value (a numeric literal against a number), everything else as text. */
	private static int cmp(Object v, Object lit) {
		try {
			return Double.compare(Double.parseDouble(v.toString()), Double.parseDouble(lit.toString()));
		} catch (NumberFormatException e) {
			return v.toString().compareTo(lit.toString());
		}
	}

	private static Comparator<Feature> sortBy(Element sb) {
		Comparator<Feature> all = null;
		for (Element sp : children(sb, "SortProperty")) {
			String name = local(text(sp, "ValueReference"));
			Comparator<Feature> c = (a, b) -> {
				Object x = a.get(name), y = b.get(name);
				return x == null ? (y == null ? 0 : -1) : y == null ? 1 : cmp(x, y);
			};
			if (!children(sp, "SortOrder").isEmpty() && "DESC".equalsIgnoreCase(text(sp, "SortOrder"))) c = c.reversed();
			all = all == null ? c : all.thenComparing(c);
		}
		return all == null ? (a, b) -> 0 : all;
	}

	// ---- geometry: GML, axis order, CRS ----

	private static CoordinateReferenceSystem crs(String srs) {
		Matcher m = Pattern.compile("(\\d+)\\s*$").matcher(srs == null ? "" : srs);
		return m.find() ? Proj.crs(Integer.parseInt(m.group(1))) : Proj.EPSG_4326;
	}

	/** WFS 2.0: a geographic CRS given as URN or http URI lists latitude first. */
	private static boolean latFirst(String srs) {
		return srs != null && (srs.startsWith("urn:") || srs.startsWith("http://www.opengis.net/def/crs/"))
				&& crs(srs).getProjection() instanceof LongLatProjection;
	}

	private static Coordinate[] coords(String list, String srs) {
		String[] t = list.trim().split("\\s+");
		Coordinate[] c = new Coordinate[t.length / 2];
		boolean swap = latFirst(srs);
		for (int i = 0; i < c.length; i++) {
			double a = Double.parseDouble(t[2 * i]), b = Double.parseDouble(t[2 * i + 1]);
			c[i] = swap ? new Coordinate(b, a) : new Coordinate(a, b);
		}
		return c;
	}

	/** A box from two corners already in x/y order. */
	private Geometry box(String srs, Coordinate[] c) {
		return toData(gf.toGeometry(new Envelope(c[0], c[1])), srs);
	}

	/** Parses the GML geometry toGml writes (Point, LineString, Polygon, MultiLineString, MultiSurface). */
	private Geometry gml(Element e, String srs) {
		Geometry g;
		switch (e.getLocalName()) {
		case "Point": g = gf.createPoint(coords(text(e, "pos"), srs)[0]); break;
		case "LineString": g = gf.createLineString(coords(text(e, "posList"), srs)); break;
		case "Polygon": {
			LinearRing shell = null;
			List<LinearRing> holes = new ArrayList<>();
			for (Element k : children(e, null)) {
				LinearRing r = gf.createLinearRing(coords(text(children(k, "LinearRing").get(0), "posList"), srs));
				if ("exterior".equals(k.getLocalName())) shell = r; else holes.add(r);
			}
			g = gf.createPolygon(shell, holes.toArray(new LinearRing[0]));
			break;
		}
		case "MultiLineString": case "MultiSurface": case "MultiPolygon": case "MultiCurve": {
			List<Geometry> parts = new ArrayList<>();
			for (Element m : children(e, null)) for (Element k : children(m, null)) parts.add(gml(k, srs));
			g = e.getLocalName().endsWith("LineString") || e.getLocalName().endsWith("Curve")
					? gf.createMultiLineString(parts.toArray(new com.vividsolutions.jts.geom.LineString[0]))
					: gf.createMultiPolygon(parts.toArray(new Polygon[0]));
			return g;
		}
		default: throw new IllegalArgumentException("unsupported GML " + e.getLocalName());
		}
		return toData(g, srs);
	}

	/** The data sets are EPSG:4326 (GeoJSON); a request geometry in another CRS is reprojected. */
	private static Geometry toData(Geometry g, String srs) {
		CoordinateReferenceSystem from = crs(srs);
		return Proj.equal(from, Proj.EPSG_4326) ? g : Proj.reproject(g, from, Proj.EPSG_4326);
	}

	/** Distance in metres between the nearest points, on the sphere. */
	private static double distance(Geometry a, Geometry b) {
		Coordinate[] p = DistanceOp.nearestPoints(a, b);
		double la1 = Math.toRadians(p[0].y), la2 = Math.toRadians(p[1].y);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(p[1].x - p[0].x) / 2), 2);
		return 2 * 6371008.8 * Math.asin(Math.sqrt(Math.min(1, h)));
	}
}
