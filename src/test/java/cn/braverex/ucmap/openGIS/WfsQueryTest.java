/*
 * Checks how QueryLayerParam writes filter-encoding XML for spatial, comparison, grouping, sorting
 * and return-field clauses. It also checks how the feature layer sends these queries to a local
 * WFS test server and reads back features. Filter tests inspect the generated strings directly.
 * getFeature tests build a QueryParam with query(), add a layer param and compare the names of the
 * returned features, with server.requests keeping each request that was sent. The served data is
 * four points, one of them with a null pop, available under both an ASCII and a Chinese layer
 * name.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;
import cn.braverex.ucmap.stubs.WfsServer;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfsQueryTest {
	static final String DATA = "{\"type\":\"FeatureCollection\",\"features\":["
			+ pt("天安门", 116.40, 39.90, "5") + "," + pt("Road A", 116.41, 39.91, "15") + ","
			+ pt("Road B", 116.60, 39.70, "null") + "," + pt("Shanghai", 121.47, 31.23, "25") + "]}";
	static final String URN = "urn:ogc:def:crs:EPSG::4326";
	final GeometryFactory gf = new GeometryFactory();
	final Geometry point = gf.createPoint(new Coordinate(116.4, 39.9));
	WfsServer server;
	UCFeatureLayer layer;

	static String pt(String name, double x, double y, String pop) {
		return "{\"type\":\"Feature\",\"id\":\"" + name + "\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + x + "," + y
				+ "]},\"properties\":{\"name\":\"" + name + "\",\"pop\":" + pop + "}}";
	}

	@Before
	public void setUp() throws Exception {
		// The same data is served under the name "roads" and under a Chinese name, so URL encoding
		// can be tested on both.
		server = new WfsServer().addLayer("roads", DATA).addLayer("道路", DATA);
		layer = new UCMapView(RuntimeEnvironment.getApplication()).addFeatureLayer(null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	static List<Object> names(Vector<?> feats) {
		List<Object> l = new ArrayList<>();
		// Each element is cast to a jeo Feature, so any other element type fails the test with a
		// ClassCastException.
		for (Object f : feats) l.add(((org.jeo.vector.Feature) f).get("name"));
		return l;
	}

	QueryParam query(int start, int count) {
		QueryParam qp = new QueryParam();
		qp.setNamespace("ns");
		qp.setNamespaceURL("http://example.org/ns");
		qp.setStartIndex(start);
		qp.setCount(count);
		return qp;
	}

	@Test
	public void everySpatialOperatorWritesItsElement() {
		for (SpatialOperator op : SpatialOperator.values()) {
			QueryLayerParam p = new QueryLayerParam("roads");
			// Every operator gets the same inputs, so the assertions show which inputs each
			// element actually uses.
			assertTrue(op.name(), p.SpatialFilterInsert(op, point, new Envelope(116, 117, 39, 40), 500, "ns", "geom", "EPSG:4326", false));
			String f = p.getSpatialFilter();
			assertTrue(f, f.startsWith("<fes:" + op.name() + "><fes:ValueReference>ns:geom</fes:ValueReference>"));
			assertTrue(f, f.endsWith("</fes:" + op.name() + ">"));
			// BBOX writes the envelope instead of the point geometry.
			if (op != SpatialOperator.BBOX)
				assertTrue(f, f.contains("<gml:Point srsName=\"EPSG:4326\"><gml:pos>116.400000 39.900000</gml:pos></gml:Point>"));
			// Only DWithin and Beyond carry a distance, which is written in metres with six
			// decimals.
			assertEquals(op == SpatialOperator.DWithin || op == SpatialOperator.Beyond,
					f.contains("<fes:Distance units=\"m\">500.000000</fes:Distance>"));
		}
	}

	@Test
	public void everyComparisonOperatorWritesItsElement() {
		List<String> full = Arrays.asList("EqualTo", "NotEqualTo", "LessThan", "GreaterThan", "LessThanOrEqualTo",
				"GreaterThanOrEqualTo", "Like", "Null", "Between");
		List<String> shortNames = Arrays.asList("Equal", "NotEqual", "Less", "Greater", "LessOrEqual", "GreaterOrEqual",
				"Like", "IsNull", "Between");
		for (ComparisonOperator op : ComparisonOperator.values()) {
			// Short names map to full ones by index; for example LessOrEqual is at index 4, giving
			// PropertyIsLessThanOrEqualTo.
			String n = op.name().startsWith("PropertyIs") ? op.name() : "PropertyIs" + full.get(shortNames.indexOf(op.name()));
			QueryLayerParam p = new QueryLayerParam("roads");
			assertTrue(op.name(), p.AttFilterInsert("ns", "pop", op, "1", "9"));
			String f = p.getAttFilter();
			assertTrue(f, f.startsWith("<fes:" + n) && f.endsWith("</fes:" + n + ">"));
			assertTrue(f, f.contains("<fes:ValueReference>ns:pop</fes:ValueReference>"));
		}
		QueryLayerParam p = new QueryLayerParam("roads");
		p.AttFilterInsert("ns", "pop", ComparisonOperator.Between, "1", "9");
		assertTrue(p.getAttFilter().contains("<fes:LowerBoundary>1</fes:LowerBoundary><fes:UpperBoundary>9</fes:UpperBoundary>"));
		p = new QueryLayerParam("roads");
		p.AttFilterInsert("ns", "name", ComparisonOperator.Like, "Ro*", null);
		// Like declares * as its wildcard, ? as its single character and a backslash as its
		// escape.
		assertTrue(p.getAttFilter().startsWith("<fes:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escapeChar=\"\\\">"));
	}

	@Test
	public void missingArgumentsReturnFalseAndLeaveTheFilter() {
		QueryLayerParam p = new QueryLayerParam("roads");
		Envelope e = new Envelope(0, 1, 0, 1);
		assertFalse(p.SpatialFilterInsert(SpatialOperator.Within, point, e, 0, "ns", null, "EPSG:4326", false));
		assertFalse(p.SpatialFilterInsert(SpatialOperator.Within, point, e, 0, "ns", "geom", null, false));
		assertFalse(p.SpatialFilterInsert(SpatialOperator.Within, null, e, 0, "ns", "geom", "EPSG:4326", false));
		// DWithin has no use for the envelope, so a null geometry is refused even though an
		// envelope is given.
		assertFalse(p.SpatialFilterInsert(SpatialOperator.DWithin, null, e, 10, "ns", "geom", "EPSG:4326", false));
		// BBOX ignores the point, so a null envelope alone makes it fail.
		assertFalse(p.SpatialFilterInsert(SpatialOperator.BBOX, point, null, 0, "ns", "geom", "EPSG:4326", false));
		assertFalse(p.AttFilterInsert("ns", null, ComparisonOperator.Equal, "1", null));
		assertFalse(p.AttFilterInsert("ns", "pop", ComparisonOperator.PropertyIsEqualTo, null, null));
		assertFalse(p.AttFilterInsert("ns", "pop", ComparisonOperator.Between, "1", null));
		assertFalse(p.AttFilterInsert("ns", null, ComparisonOperator.IsNull, null, null));
		// None of the refused calls left any partial XML behind.
		assertEquals("", p.getSpatialFilter());
		assertEquals("", p.getAttFilter());
		// IsNull needs only a property name and no values.
		assertTrue(p.AttFilterInsert("ns", "pop", ComparisonOperator.IsNull, null, null));
	}

	@Test
	public void groupsSortOrderAndReturnFieldsFollowCallOrder() {
		QueryLayerParam p = new QueryLayerParam("roads");
		p.AttFilterBeginOr();
		p.AttFilterBeginNot();
		p.AttFilterInsert("ns", "pop", ComparisonOperator.Less, "3", null);
		p.AttFilterEndNot();
		p.AttFilterEndOr();
		// Groups nest in the order their begin and end calls are made.
		assertTrue(p.getAttFilter().matches("<fes:Or><fes:Not><fes:PropertyIsLessThan>.*</fes:PropertyIsLessThan></fes:Not></fes:Or>"));
		p.SpatialFilterBeginAnd();
		p.SpatialFilterEndAnd();
		// An empty group is still written as a begin and end pair.
		assertEquals("<fes:And></fes:And>", p.getSpatialFilter());
		assertEquals("", p.getOrderbyString("ns"));
		p.addOrderbyField("a");
		// A null field adds nothing, and the next field still gets only the order from its own
		// call.
		p.addOrderbyFieldDESC(null); // ignored, and takes no order from the next field
		p.addOrderbyFieldASC("b");
		p.addOrderbyFieldDESC("c");
		// Sort property names are written as given, without the namespace prefix.
		assertEquals("<fes:SortBy><fes:SortProperty><fes:ValueReference>a</fes:ValueReference></fes:SortProperty>"
				+ "<fes:SortProperty><fes:ValueReference>b</fes:ValueReference><fes:SortOrder>ASC</fes:SortOrder></fes:SortProperty>"
				+ "<fes:SortProperty><fes:ValueReference>c</fes:ValueReference><fes:SortOrder>DESC</fes:SortOrder></fes:SortProperty>"
				+ "</fes:SortBy>", p.getOrderbyString("ns"));
		p.addReturnField("name");
		p.addReturnField("pop");
		assertEquals("<PropertyName>name</PropertyName><PropertyName>pop</PropertyName>", p.getReturnFieldString("ns"));
	}

	@Test
	public void wfs200WritesLatitudeFirst() {
		QueryLayerParam p = new QueryLayerParam("roads");
		Envelope e = new Envelope(116, 117, 39, 40);
		// true writes latitude before longitude; the third call, with false and a plain EPSG code,
		// keeps longitude first.
		p.SpatialFilterInsert(SpatialOperator.BBOX, null, e, 0, "ns", "geom", URN, true);
		p.SpatialFilterInsert(SpatialOperator.Intersects, point, null, 0, "ns", "geom", URN, true);
		p.SpatialFilterInsert(SpatialOperator.BBOX, null, e, 0, "ns", "geom", "EPSG:4326", false);
		String f = p.getSpatialFilter();
		assertTrue(f, f.contains("<gml:lowerCorner>39.000000 116.000000</gml:lowerCorner><gml:upperCorner>40.000000 117.000000</gml:upperCorner>"));
		assertTrue(f, f.contains("<gml:pos>39.900000 116.400000</gml:pos>"));
		assertTrue(f, f.contains("<gml:lowerCorner>116.000000 39.000000</gml:lowerCorner><gml:upperCorner>117.000000 40.000000</gml:upperCorner>"));
		Locale given = Locale.getDefault();
		// Numbers are still written with a dot here, so the output does not depend on the default
		// locale.
		Locale.setDefault(Locale.GERMANY); // a comma decimal separator
		try {
			p = new QueryLayerParam("roads");
			p.SpatialFilterInsert(SpatialOperator.BBOX, null, e, 0, "ns", "geom", URN, true);
			p.SpatialFilterInsert(SpatialOperator.DWithin, point, null, 500, "ns", "geom", URN, true);
			f = p.getSpatialFilter();
		} finally {
			// Restoring the default locale in finally keeps a failed assertion from leaking the
			// German locale into other tests.
			Locale.setDefault(given);
		}
		assertTrue(f, f.contains("<gml:lowerCorner>39.000000 116.000000</gml:lowerCorner>"));
		assertTrue(f, f.contains("<gml:pos>39.900000 116.400000</gml:pos></gml:Point><fes:Distance units=\"m\">500.000000</fes:Distance>"));
	}

	@Test
	public void getFeatureMatchesSortsAndPages() {
		QueryParam qp = query(0, 2);
		QueryLayerParam p = qp.createAndAddQueryLayerParam("roads");
		p.AttFilterBeginOr();
		p.AttFilterInsert("ns", "name", ComparisonOperator.Like, "Road*", null);
		// Every point matches one side of the Or, so all four pass the filter.
		p.AttFilterInsert("ns", "pop", ComparisonOperator.GreaterOrEqual, "5", null);
		p.AttFilterEndOr();
		p.addOrderbyFieldDESC("pop");
		// Sorted by pop descending the order is Shanghai 25, Road A 15, 天安门 5 and then Road B
		// (null); a count of 2 returns the first two.
		assertEquals(Arrays.asList("Shanghai", "Road A"), names(layer.getFeature(server.url(), qp)));
		String body = server.requests.get(0);
		assertTrue(body, body.contains("startIndex=\"0\" count=\"2\"") && body.contains("<wfs:Query typeNames=\"ns:roads\">"));
		// Starting at index 2 returns the remaining two.
		qp.setStartIndex(2);
		assertEquals(Arrays.asList("天安门", "Road B"), names(layer.getFeature(server.url(), qp)));
		// Once a return field is set, only pop comes back, so name reads as null.
		p.addReturnField("pop");
		org.jeo.vector.Feature f = (org.jeo.vector.Feature) layer.getFeature(server.url(), qp).get(0);
		assertNull(f.get("name"));
		assertEquals(5, ((Number) f.get("pop")).intValue());
	}

	@Test
	public void getFeatureSpatialFiltersWithWfs200AxisOrder() {
		QueryParam qp = query(0, 100);
		QueryLayerParam p = qp.createAndAddQueryLayerParam("roads");
		p.SpatialFilterInsert(SpatialOperator.DWithin, point, null, 2000, "ns", "geom", URN, true);
		p.addOrderbyField("name");
		// Road A lies about 1.4 km from the point and Road B much further, and names sort ASCII
		// before CJK.
		assertEquals(Arrays.asList("Road A", "天安门"), names(layer.getFeature(server.url(), qp)));
		p.setSpatialFilter("");
		// Written longitude first under a latitude-first CRS name, the point lands nowhere near
		// the data, so nothing matches.
		p.SpatialFilterInsert(SpatialOperator.DWithin, point, null, 2000, "ns", "geom", URN, false);
		assertEquals(0, layer.getFeature(server.url(), qp).size());
		p.setSpatialFilter("");
		Geometry box = gf.toGeometry(new Envelope(116, 117, 39.5, 40));
		// The box 39.5..40 in latitude excludes Shanghai, and the Not removes 天安门.
		p.SpatialFilterInsert(SpatialOperator.Within, box, null, 0, "ns", "geom", "EPSG:4326", false);
		p.AttFilterBeginNot();
		p.AttFilterInsert("ns", "name", ComparisonOperator.Equal, "天安门", null);
		p.AttFilterEndNot();
		assertEquals(Arrays.asList("Road A", "Road B"), names(layer.getFeature(server.url(), qp)));
		// Only the attribute filter is cleared; the Within box still applies, and Road B has the
		// null pop.
		p.setAttFilter("");
		p.AttFilterInsert("ns", "pop", ComparisonOperator.IsNull, null, null);
		assertEquals(Arrays.asList("Road B"), names(layer.getFeature(server.url(), qp)));
	}

	@Test
	public void getFeatureGivesNullForEmptyQueryOrFailingServer() {
		// A null query, a query with no layer, an unknown layer and a closed server each give null
		// instead of throwing.
		assertNull(layer.getFeature(server.url(), null));
		assertNull(layer.getFeature(server.url(), query(0, 10)));
		QueryParam qp = query(0, 10);
		qp.createAndAddQueryLayerParam("nosuchlayer");
		assertNull(layer.getFeature(server.url(), qp));
		String url = server.url();
		server.close();
		QueryParam ok = query(0, 10);
		ok.createAndAddQueryLayerParam("roads");
		assertNull(layer.getFeature(url, ok));
	}

	@Test
	public void getFeatureByEnvelopeEncodesChineseNamesAndPages() {
		Envelope e = new Envelope(116, 117, 39, 40);
		Vector<?> all = layer.getFeatureByEnvelope(server.url() + "/测试", "道路", e, "EPSG:4326", "ns", 10, 0);
		assertEquals(Arrays.asList("天安门", "Road A", "Road B"), names(all));
		String get = server.requests.get(0);
		// The path and type name are sent as percent-encoded UTF-8.
		assertTrue(get, get.startsWith("GET /wfs/%E6%B5%8B%E8%AF%95?"));
		assertTrue(get, get.contains("typenames=ns:%E9%81%93%E8%B7%AF&bbox=116.000000,39.000000,117.000000,40.000000,EPSG:4326"));
		// A count of 1 at start index 1 returns the second feature in the data's order inside the
		// box.
		assertEquals(Arrays.asList("Road A"), names(layer.getFeatureByEnvelope(server.url(), "roads", e, "EPSG:4326", "ns", 1, 1)));
		assertTrue(server.requests.get(1).contains("count=1&startIndex=1"));
		assertNull(layer.getFeatureByEnvelope(server.url(), "nosuchlayer", e, "EPSG:4326", "ns", 1, 0));
	}
}
