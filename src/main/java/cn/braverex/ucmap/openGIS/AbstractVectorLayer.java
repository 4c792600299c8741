/*
 * Implements a map layer whose vector content is rebuilt away from drawing whenever the map moves,
 * and then drawn by its own renderer. A map event queues the Loader, which copies the viewport,
 * takes its bounding box and map position, and passes a Job and the box in map units to the
 * subclass's draw. After draw, the Job's buckets are prepared and a redraw is requested. The
 * Painter then polls the finished Job, copies its transform and buckets, and compiles them. Job
 * also carries static helpers for colors, integer math, raster sources, GML text, bitmap atlas
 * packing and textured-quad drawing.
 */
package cn.braverex.ucmap.openGIS;

import android.content.Context;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import io.jeo.map.RGB;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only draw. This class owns the worker, the renderer and the event wiring that
 * keep them in step.
 */
abstract class AbstractVectorLayer extends MapLayer implements MapEngine.UpdateListener {

    static final Logger log = LoggerFactory.getLogger(AbstractVectorLayer.class);

    /**
     * Unit of work passed between Loader and Painter: the worker fills mesh and transform, and the
     * renderer copies both out.
     */
    static class Job {
        /**
         * Filled by draw, prepared in Loader.load and cleared in Loader.cleanup.
         */
        public final RenderBuckets       mesh      = new RenderBuckets();
        /**
         * Captured under the same lock as the bounding box, so the mesh and the map position it
         * was built for match.
         */
        public final MapState transform = new MapState();
        
    
    	/**
    	 * Scales the existing alpha by the factor and keeps RGB unchanged. For example, 0x80FF0000
    	 * with 0.5 gives 0.5 * 128 = 64, so the result is 0x40FF0000. Clamping the factor first
    	 * keeps the new alpha within 0..255.
    	 */
    	public static int withAlpha(int color, double alpha) {
    		
    		alpha = clamp(alpha, 0, 1);
    		
    		// The unsigned shift yields 0..255 even when the top bit is set, so an opaque color
    		// does not go negative.
    		final int a = (int) (alpha * (color >>> 24)) & 0xFF;
    				
    		return (a << 24) | (color & 0xFFFFFF);
    	}

    	/** Extracts the red component from an ARGB color, as a float from 0 to 1. */
    	public static float red(int color) {
    		return ((color >>> 16) & 0xFF) / 255.0f;
    	}

    	/** Extracts the green component from an ARGB color, as a float from 0 to 1. */
    	public static float green(int color) {
    		return ((color >>> 8) & 0xFF) / 255.0f;
    	}

    	/** Extracts the blue component from an ARGB color, as a float from 0 to 1. */
    	public static float blue(int color) {
    		return (color & 0xFF) / 255.0f;
    	}

    	/** Extracts the alpha component from an ARGB color, as a float from 0 to 1. */
    	public static float alpha(int color) {
    		// Uses >>> rather than >>, so alpha 0xFF gives 1.0 instead of a negative value.
    		return (color >>> 24) / 255.0f;
    	}
    	
    	private static boolean isDigit(char ch) {
            return ch >= '0' && ch <= '9';
        }
    	
    	private static void unknownColor(String color) {
    		throw new IllegalArgumentException("Unknown color: '" + color + '\'');
    	}
    	
    	/** Parses a CSS-style color value. This includes #rrggbb, #aarrggbb and rgb(..), rgba(..). */
        public static int parseColor(String text) {
        	
        	// An empty string throws StringIndexOutOfBoundsException here, before any format
        	// check.
        	final char c0 = text.charAt(0);
        	
        	if (c0 == '#') {
        		
                // Parsed as a long so eight digits with a high alpha byte fit. Non-hex text throws
                // NumberFormatException before the length is checked. The int cast keeps the low
                // 32 bits, so "#80FF0000" becomes 0x80FF0000.
                long color = Long.parseLong(text.substring(1), 16);
                
                // Seven characters means '#' plus six digits, so full alpha is added: "#FF0000"
                // gives 0xFFFF0000.
                if (text.length() == 7) {
                    // Set the alpha value
                    color |= 0x00000000ff000000L;
                }
                else if (text.length() != 9) {
                	
                	unknownColor(text);
                }
                
                return (int) color;
                
        	} else if (c0 == 'r') {
                
                // comp collects up to four decimal components, one digit at a time. Components
                // that are not given stay 0.
                final int lpar, rpar, comp[] = {0, 0, 0, 0};
                final String rgb = "rgb(", rgba = "rgba(";
                // True for the three-component form, which later gets full alpha instead of a
                // fourth component.
                final boolean rgb0a;
                
                if (text.startsWith(rgb)) {
                	lpar = rgb.length();
                	rgb0a = true;
                }
                else if (text.startsWith(rgba)) {
                	lpar = rgba.length();
                	rgb0a = false;
                }
                else {
                	unknownColor(text);
                	// The assignments only satisfy the compiler's definite-assignment rule, since
                	// unknownColor always throws.
                	lpar = 0;
                	rgb0a = false;
                }
                
                rpar = text.length();
                
                // rpar is the full length, so the last character must be ')'. "rgb(1,2,3" is
                // rejected.
                if (text.charAt(rpar - 1) != ')') {
                	unknownColor(text);
                }
                
                // the closing parenthesis is not part of the components
                for (int i = lpar, k = 0; i < rpar - 1;) {
                	
                	final char c = text.charAt(i);
                	
                	// A comma moves to the next component. A third comma in rgb( or a fourth in
                	// rgba( is rejected, and spaces are rejected because they are neither digits
                	// nor commas.
                	if (c == ',') {
                		if (++k >= (rgb0a ? 3 : 4)) {
                			unknownColor(text);
                		}
                	}
                	else if (isDigit(c)){
                		// Decimal accumulation, for example "255" goes 2, 25, 255.
                		comp[k] = 10 * comp[k] + (c - '0');
                	}
                	else {
                		unknownColor(text);
                	}
                	
                	++i;
                }
                
                // Only the upper bound is checked because digits alone can never produce a
                // negative value.
                if (comp[0] > 255 || comp[1] > 255 || comp[2] > 255 || comp[3] > 255) {
                	unknownColor(text);
                }
                
                // In the rgba form the fourth value is the alpha byte, so "rgba(255,0,0,128)"
                // gives 0x80FF0000, while "rgb(255,0,0)" gives 0xFFFF0000.
                return rgb0a ? comp[0] << 16 | comp[1] << 8 | comp[2] | 0xFF000000 :
                				comp[0] << 16 | comp[1] << 8 | comp[2] | comp [3] << 24;
            }
        	else {
        		throw new IllegalArgumentException("Unknown color");
        	}
        }
    	
    	/**
    	 * Hex-only variant that returns hexColor instead of throwing for non-'#' input or a wrong
    	 * length. Non-hex digits still throw from Long.parseLong.
    	 */
    	public static int parseColor(final String color, int hexColor) {
    		final char c0 = color.charAt(0);
    		if (c0 == '#') {
    			long intColor = Long.parseLong(color.substring(1), 16);
    			if (color.length() == 7) {
    				// Set the alpha value
    				intColor |= 0x00000000ff000000L;
    			} else if (color.length() != 9) {
    				return hexColor;
    			}
    			return (int)intColor;
    		} else {
    			return hexColor;
    		}
    	}
        
    	/**
    	 * Masking with ~0xFFFFFF keeps only the alpha byte, which must equal 0xFF.
    	 */
    	public static boolean isOpaque(int color) {
    		final int A = 0xFF << 24; // alpha 255
    		if ((color & ~0xFFFFFF) == A) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	
        
        /**
         * Narrows by halving the window (16, 8, 4, 2, then 1 bit), adding each shift to the
         * result. For 1000 (0x3E8): the 0xFF00 test shifts by 8, leaving 3 and result 8; then the
         * 0x2 test gives 9. Input 0 returns 0.
         */
        public static int floorLog2(int i) {
        	
        	int result = 0;
        	
        	if ((i & 0xFFFF0000) != 0) {
        		i = i >> 16;
        		result = 16;
        	}
        	
        	if ((i & 0xFF00) != 0) {
        		i = i >> 8;
        		result |= 8;
        	}
        	
        	if ((i & 0xF0) != 0) {
        		i = i >> 4;
        		result |= 4;
        	}

        	if ((i & 0xC) != 0) {
        		i = i >> 2;
        		result |= 2;
        	}

        	if ((i & 0x2) != 0) {
        		result |= 1;
        	}
        	
        	return result;
        }
        
        /**
         * Positive exponents use an int shift and negative ones take the reciprocal, so -3 gives 1
         * / 8 = 0.125.
         */
        public static float powerOfTwo(int exponent) {
        	if (exponent == 0) {
        		return 1;
        	}
        	else if (exponent > 0) {
        		return 1 << (exponent);
        	}
        	else {
        		// exponent < 0
        		return 1.0f / (1 << (-exponent));
        	}
        }
    
    	/**
    	 * The int overload of clamp. It returns min when x is below it, otherwise max when x is
    	 * above it.
    	 */
    	public static int clamp(int x, int min, int max) {
    		if (x < min) {
    			return min;
    		}
    		if (x > max) {
    			return max;
    		}
    		return x;   		
    	}
    	
    	/** Clamps a value to a given range. */
    	public static float clamp(float x, float min, float max) {
    		if (x < min) {
    			return min;
    		}
    		if (x > max) {
    			return max;
    		}
    		return x;
    	}

    	/** Clamps a value to a given range. */
    	public static double clamp(double x, double min, double max) {
    		if (x < min) {
    			return min;
    		}
    		if (x > max) {
    			return max;
    		}
    		return x;
    	}
    	
    	// 判断点在圆内
    	public static boolean isInsideCircle(float x, float y, float squareRadius) {
    		// Compares the squared distance from the origin with the squared radius, with no
    		// square root. The boundary counts as outside: (3, 4) against 25 gives false.
    		return x*x+y*y < squareRadius;
    	}
    
    	/**
    	 * Builds a local RasterSource for the MBTILES and RASTERCACHE formats, backed by a file at
    	 * strUrl. Any other format returns null.
    	 */
    	public static RasterSource createSource(final MapFormat mapType,
    			final Context context, final String strUrl, final int defaultWidth, final int defaultHeight) {

    		// Provider string given as the first RasterSource argument in both branches.
    		final String googleDefaultStrProvider = ba
					.驶("tht:/01.01p011/..0");
    		RasterSource source = null;

    		if (mapType == MapFormat.MBTILES) {
    			
    			source = new RasterSource(googleDefaultStrProvider, defaultWidth,
    					defaultHeight);
    			source.setLocal(true);
    			MbtilesSource connionFactory = new MbtilesSource(null, strUrl);
    			source.setTileSource(connionFactory);
    		} else if (mapType == MapFormat.RASTERCACHE) {
    			// the key is the url with its fifth-to-last character replaced by '2'
    			final char[] tokens = strUrl.toCharArray();
    			// URLs shorter than five characters throw ArrayIndexOutOfBoundsException here.
    			tokens[tokens.length - 5] = '2';
    			final String key = String.valueOf(tokens);
    			final SqliteTileSource connionFactory = new SqliteTileSource(context, null,
    					strUrl, key);
    			// The tile source is registered in MapSettings before its zoom values are read and
    			// the RasterSource is built.
    			MapSettings.setTileScheme(connionFactory);
    			
    			// In this branch the tile source's zoom and max zoom, not defaultWidth and
    			// defaultHeight, are passed as the RasterSource's two size arguments.
    			final int defWidth = connionFactory.getZoom();
    			final int defHeight = connionFactory.getMaxZoom();
    			source = new RasterSource(googleDefaultStrProvider, defWidth, defHeight);
    			source.setLocal(true);
    			source.setTileSource(connionFactory);
    			
    		} 
    		
    		return source;
    		
    	}
    	
    	/**
    	 * Splits the template into the two RasterSource strings according to
    	 * MapSettings.currentSource. Most branches cut at the first '?' and append a
    	 * source-specific suffix to the query part. The two PGIS branches append to the whole
    	 * template and use a fixed second string.
    	 */
    	public static RasterSource createSource(final String urlTemplate, final int defaultWidth, final int defaultHeight) {
    		
    		final MapSource tykp = MapSettings.currentSource;
    		
    		RasterSource s;
    		
    		// For "a/b?c=d" split is 3, giving "a/b" and "?c=d". Without a '?' split is -1, and
    		// branches that cut at it throw StringIndexOutOfBoundsException.
    		final int split = urlTemplate.indexOf("?");
    		
    		if (tykp == MapSource.TDMAP) {
    			s = new RasterSource(urlTemplate.substring(0, split),
    					urlTemplate.substring(split)
    	    					.concat(ba.驶("T&IEO=X&IEO=Y&IEARX{}{L}TTCLLM{TRIL=WZ}")),
    	    					defaultWidth, defaultHeight);
                    
    		}
    		else if (tykp == MapSource.PGISMAP) {
    			
    			s = new RasterSource(urlTemplate.concat(ba.驶("E/zaMp")),
    					ba.驶("S?evc=eIaeTp=G&=.&o=X&o=Y&om{}g3&Crly{t}eRewR{m}BZioV=gZ0"),
    					defaultWidth, defaultHeight);
    			
    		} else if (tykp == MapSource.QUADSERVER) {
    			
    			s = new RasterSource(urlTemplate.substring(0, split),
    					urlTemplate.substring(split)
    	    					.concat(ba.驶("c&o=X&o=Y&ee=Z{}rllvwl}{{}")),
    	    					defaultWidth, defaultHeight);
    		} else if (tykp == MapSource.PGISTDMAP) {
    			// Builds the same source as the PGISMAP branch.
    			s = new RasterSource(urlTemplate.concat(ba.驶("E/zaMp")),
    					ba.驶("S?evc=eIaeTp=G&=.&o=X&o=Y&om{}g3&Crly{t}eRewR{m}BZioV=gZ0"),
    					defaultWidth, defaultHeight);
    		} else if (tykp == MapSource.GEOSERVER) { // GeoServer

    			s = new RasterSource(urlTemplate.substring(0, split),
    					urlTemplate.substring(split)
    							.concat(ba.驶("T&IEO=X&IEO=Y&IEARXES:093{}LLM{TRIL=WP}G{9L0}1T:TZC")),
    					defaultWidth, defaultHeight);

    		} else if (tykp == MapSource.ARCGISSERVER) { // ArcGIS

    			s = new RasterSource(urlTemplate.substring(0, split),
    					urlTemplate.substring(split)
    							.concat(ba.驶("T&IEO=X&IEO=Y&IEARX{}{L}TTCLLM{TRIL=WZ}")),
    					defaultWidth, defaultHeight);

    		} else if (tykp == MapSource.GOOGLEMAP) {
    			// without '?', split at the last '/' before the first '='

    			int end = split;

    			// For "a/b/c=1" the first '=' is at 5 and the last '/' at or before it is at 3,
    			// giving "a/b" and "/c=1". With neither '?' nor '=' this is -1 and substring
    			// throws.
    			if (end == -1) {
    				end = urlTemplate.lastIndexOf("/", urlTemplate.indexOf("="));
    			}

    			s = new RasterSource(urlTemplate.substring(0, end), urlTemplate
    					.substring(end), defaultWidth, defaultHeight);
    		} else {
    			// Any other source gets the same suffix as QUADSERVER.
    			s = new RasterSource(urlTemplate.substring(0, split),
    					urlTemplate.substring(split).concat(ba.驶("c&o=X&o=Y&ee=Z{}rllvwl}{{}")),
    					defaultWidth, defaultHeight);
    		}
    		
    		return s;
    		
    	}
    	
    	
    	/** Tests a point against a quadrilateral given as four x/y pairs in p[0..7]. */
    	public static boolean pointInRing(float x, float y, float[] p, int offset, int length) {
			// Even-odd rule: each edge that a rightward ray from (x, y) crosses flips the result.
			boolean inresult = false;
			
			// j starts at 6 so the first edge runs from the last vertex back to the first. After
			// that j trails i by one vertex.
			for( int i = 0, j = 6; i < 8; j = i, i += 2 )
			{
				// The straddle test runs first and ensures p[j+1] != p[i+1], so the division has a
				// nonzero denominator. For the square (0,0),(2,0),(2,2),(0,2) and point (1,1),
				// only the edge at x=2 lies to the right, so the result is true.
				if( 
						(
							( p[j + 1] > y ) != ( p[i + 1] > y ) 
						) 
						&&
							(
								x < (p[j] - p[i]) * (y - p[i + 1]) / (p[j + 1] - p[i + 1]) + p[i]
							)
					)
					inresult = !inresult;	
			}
			return inresult;
		}
    	
    	public static int toArgb(RGB rgb) {
    		// Places alpha in the top byte and blue in the lowest.
    		return rgb.getAlpha() << 24 | rgb.getRed() << 16 | rgb.getGreen() << 8 | rgb.getBlue();
    	}
    	
    	/**
    	 * Dot product of the 2D vectors stored as x/y pairs starting at indexes a and b of the
    	 * same array.
    	 */
    	public static float dotProduct(float[] p, int a, int b) {
    		return p[a] * p[b] + p[a + 1] * p[b + 1];
    	}
    	
    	/** Divides the vector at p[a] by its squared length. */
    	public static void divideBySquaredLength(float[] p, int a) {
    		float vx = p[a];
    		float vy = p[a + 1];
    		// A zero vector gives 0/0 = NaN in both components. The vector (3, 4) gives 25 and
    		// becomes (0.12, 0.16).
    		float squaredLength = vx * vx + vy * vy;
    		p[a] = vx / squaredLength;
    		p[a + 1] = vy / squaredLength;
    	}
    	
    	public static void subtract(float[] p, int result, int a, int b) {
    		// result may equal a or b, because each output component is written only after both of
    		// its inputs are read.
    		p[result] = p[a] - p[b];
    		p[result + 1] = p[a + 1] - p[b + 1];
    	}
    	
    	public static String toGml(Geometry geometry, String srsName) {
    		// Dispatches on the JTS type name and writes x before y. MultiPoint and any other type
    		// return null. Locale.ROOT keeps '.' as the decimal separator, and %f gives six
    		// decimals, so Point(1.5, 2) yields "1.500000 2.000000".
    		if (geometry.getGeometryType().equals(Point.class.getSimpleName())) {
    			com.vividsolutions.jts.geom.Point point = (com.vividsolutions.jts.geom.Point) geometry;
    			return String.format(Locale.ROOT, 
						"<gml:Point srsName=\"%s\"><gml:pos>%f %f</gml:pos></gml:Point>",
						srsName,
						point.getX(),
						point.getY());
    		} else if (geometry.getGeometryType().equals(LineString.class.getSimpleName())) {
    			LineString lineString = (LineString) geometry;
    			String gml = String.format(
						"<gml:LineString srsName=\"%s\"><gml:posList>",
						srsName);
    			int n = lineString.getNumPoints();
    			for (int i = 0; i < n; i++) {
    				Point point = lineString.getPointN(i);
    				String p = String.format(Locale.ROOT, "%f %f ", point.getX(), point.getY());
    				gml += p;
    			}
    			// Drops the space left after the last coordinate pair.
    			gml = gml.substring(0, gml.length() - 1);
    			gml += "</gml:posList></gml:LineString>";
    			return gml;
    		} else if (geometry.getGeometryType().equals(Polygon.class.getSimpleName())) {
    			Polygon polygon = (Polygon) geometry;
    			String gml = String.format(
    					"<gml:Polygon srsName=\"%s\"><gml:exterior><gml:LinearRing>"
    					+ "<gml:posList>",
							srsName);
    			LinearRing exterior = (LinearRing)polygon.getExteriorRing();
    			int n = exterior.getNumPoints();
    			for (int i = 0; i < n; i++) {
    				Point point = exterior.getPointN(i);
    				String p = String.format(Locale.ROOT, 
							"%f %f ", point.getX(), point.getY());
    				gml += p;
    			}
    			gml = gml.substring(0, gml.length() - 1); //remove last space
    			gml += "</gml:posList></gml:LinearRing></gml:exterior>";
    			int numInterior = polygon.getNumInteriorRing();
    			for (int i = 0; i < numInterior; i++) {
    				// Each interior ring is built on a copy of gml, which then replaces gml, so
    				// the rings accumulate in order after the exterior.
    				String interior = gml + "<gml:interior><gml:LinearRing>"
    					+ "<gml:posList>";
    				LinearRing interiorRing = (LinearRing)polygon.getInteriorRingN(i);
    				n = interiorRing.getNumPoints();
        			for (int j = 0; j < n; j++) {
        				Point point = interiorRing.getPointN(j);
        				String p = String.format(Locale.ROOT, 
    							"%f %f ", point.getX(), point.getY());
        				interior += p;
        			}
        			interior = interior.substring(0, interior.length() - 1); //remove last space
        			interior += "</gml:posList></gml:LinearRing></gml:interior>";
        			gml = interior;
    			}
    			gml += "</gml:Polygon>";
    			return gml;    			
    		} else if (geometry.getGeometryType().equals("MultiPoint")) {
    			return null;
    		} else if (geometry.getGeometryType().equals(MultiLineString.class.getSimpleName())) {
    			// Each line string becomes a lineStringMember with its own posList.
    			MultiLineString multiLineString = (MultiLineString) geometry;
    			String gml = String.format(
						"<gml:MultiLineString srsName=\"%s\">",
						srsName);    			
    			int numGeometries = multiLineString.getNumGeometries();
    			for (int i = 0; i < numGeometries; i++) {
    				gml += "<gml:lineStringMember><gml:LineString><gml:posList>";
    				LineString lineString = (LineString) multiLineString.getGeometryN(i);
	    			int n = lineString.getNumPoints();
	    			for (int j = 0; j < n; j++) {
	    				Point point = lineString.getPointN(j);
	    				String p = String.format(Locale.ROOT, "%f %f ", point.getX(), point.getY());
	    				gml += p;
	    			}
	    			gml = gml.substring(0, gml.length() - 1);
	    			gml += "</gml:posList></gml:LineString></gml:lineStringMember>";  				
    			}
    			gml += "</gml:MultiLineString>";
    			return gml;
    		} else if (geometry.getGeometryType().equals(MultiPolygon.class.getSimpleName())) {
    			// Written as a MultiSurface whose surfaceMember elements use the same layout as a
    			// single Polygon.
    			MultiPolygon multiPolygon = (MultiPolygon) geometry;
    			String gml = String.format(
						"<gml:MultiSurface srsName=\"%s\">",
						srsName);     			
    			int numGeometries = multiPolygon.getNumGeometries();
    			for (int i = 0; i < numGeometries; i++) {
    				gml += "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>"
        					+ "<gml:posList>";
    				Polygon polygon = (Polygon) multiPolygon.getGeometryN(i);
	    			LinearRing exterior = (LinearRing)polygon.getExteriorRing();
	    			int n = exterior.getNumPoints();
	    			for (int j = 0; j < n; j++) {
	    				Point point = exterior.getPointN(j);
	    				String p = String.format(Locale.ROOT, 
								"%f %f ", point.getX(), point.getY());
	    				gml += p;
	    			}
	    			gml = gml.substring(0, gml.length() - 1); //remove last space
	    			gml += "</gml:posList></gml:LinearRing></gml:exterior>";
	    			int numInterior = polygon.getNumInteriorRing();
	    			for (int j = 0; j < numInterior; j++) {
	    				String interior = gml + "<gml:interior><gml:LinearRing>"
	    					+ "<gml:posList>";
	    				LinearRing interiorRing = (LinearRing)polygon.getInteriorRingN(j);
	    				n = interiorRing.getNumPoints();
	        			for (int k = 0; k < n; k++) {
	        				Point point = interiorRing.getPointN(k);
	        				String p = String.format(Locale.ROOT, 
	    							"%f %f ", point.getX(), point.getY());
	        				interior += p;
	        			}
	        			interior = interior.substring(0, interior.length() - 1); //remove last space
	        			interior += "</gml:posList></gml:LinearRing></gml:interior>";
	        			gml = interior;
	    			}
	    			gml += "</gml:Polygon></gml:surfaceMember>";
    			}
    			gml += "</gml:MultiSurface>";
    			return gml;      			
    		} else {
    			return null;
    		}			
    	}
    	
    	public static String toGml(final Geometry geometry, final String srsName, final boolean lat_lon) {
    		
    		// When lat_lon is true, writes y before x: Point(120, 30) gives "30.000000
    		// 120.000000". Unlike the two-argument form, MultiPoint and unhandled types return an
    		// empty string rather than null.
    		if (!lat_lon)
			{
				return toGml(geometry, srsName);
			} else {
				String gml = "";
				if (geometry.getGeometryType().equals(Point.class.getSimpleName())) {
					com.vividsolutions.jts.geom.Point point = (com.vividsolutions.jts.geom.Point) geometry;
	    			return String.format(Locale.ROOT, 
							"<gml:Point srsName=\"%s\"><gml:pos>%f %f</gml:pos></gml:Point>",
							srsName,
							point.getY(),
							point.getX());
	    		} else if (geometry.getGeometryType().equals(LineString.class.getSimpleName())) {
	    			LineString lineString = (LineString) geometry;
	    			gml = String.format(
							"<gml:LineString srsName=\"%s\"><gml:posList>",
							srsName);
	    			int n = lineString.getNumPoints();
	    			for (int i = 0; i < n; i++) {
	    				Point point = lineString.getPointN(i);
	    				String p = String.format(Locale.ROOT, "%f %f ", point.getY(), point.getX());
	    				gml += p;
	    			}
	    			gml = gml.substring(0, gml.length() - 1);
	    			gml += "</gml:posList></gml:LineString>";
	    			return gml;
	    		} else if (geometry.getGeometryType().equals(Polygon.class.getSimpleName())) {
	    			Polygon polygon = (Polygon) geometry;
	    			gml = String.format(
	    					"<gml:Polygon srsName=\"%s\"><gml:exterior><gml:LinearRing>"
	    					+ "<gml:posList>",
								srsName);
	    			LinearRing exterior = (LinearRing)polygon.getExteriorRing();
	    			int n = exterior.getNumPoints();
	    			for (int i = 0; i < n; i++) {
	    				Point point = exterior.getPointN(i);
	    				String p = String.format(Locale.ROOT, 
								"%f %f ", point.getY(), point.getX());
	    				gml += p;
	    			}
	    			gml = gml.substring(0, gml.length() - 1); //remove last space
	    			gml += "</gml:posList></gml:LinearRing></gml:exterior>";
	    			int numInterior = polygon.getNumInteriorRing();
	    			for (int i = 0; i < numInterior; i++) {
	    				String interior = gml + "<gml:interior><gml:LinearRing>"
	    					+ "<gml:posList>";
	    				LinearRing interiorRing = (LinearRing)polygon.getInteriorRingN(i);
	    				n = interiorRing.getNumPoints();
	        			for (int j = 0; j < n; j++) {
	        				Point point = interiorRing.getPointN(j);
	        				String p = String.format(Locale.ROOT, 
	    							"%f %f ", point.getY(), point.getX());
	        				interior += p;
	        			}
	        			interior = interior.substring(0, interior.length() - 1); //remove last space
	        			interior += "</gml:posList></gml:LinearRing></gml:interior>";
	        			gml = interior;
	    			}
	    			gml += "</gml:Polygon>";
	    			return gml;    			
	    		} else if (geometry.getGeometryType().equals("MultiPoint")) {
	    			return gml;
	    		} else if (geometry.getGeometryType().equals(MultiLineString.class.getSimpleName())) {
	    			MultiLineString multiLineString = (MultiLineString) geometry;
	    			gml = String.format(
							"<gml:MultiLineString srsName=\"%s\">",
							srsName);    			
	    			int numGeometries = multiLineString.getNumGeometries();
	    			for (int i = 0; i < numGeometries; i++) {
	    				gml += "<gml:lineStringMember><gml:LineString><gml:posList>";
	    				LineString lineString = (LineString) multiLineString.getGeometryN(i);
		    			int n = lineString.getNumPoints();
		    			for (int j = 0; j < n; j++) {
		    				Point point = lineString.getPointN(j);
		    				String p = String.format(Locale.ROOT, "%f %f ", point.getY(), point.getX());
		    				gml += p;
		    			}
		    			gml = gml.substring(0, gml.length() - 1);
		    			gml += "</gml:posList></gml:LineString></gml:lineStringMember>";  				
	    			}
	    			gml += "</gml:MultiLineString>";
	    			return gml;
	    		} else if (geometry.getGeometryType().equals(MultiPolygon.class.getSimpleName())) {
	    			MultiPolygon multiPolygon = (MultiPolygon) geometry;
	    			gml = String.format(
							"<gml:MultiSurface srsName=\"%s\">",
							srsName);     			
	    			int numGeometries = multiPolygon.getNumGeometries();
	    			for (int i = 0; i < numGeometries; i++) {
	    				gml += "<gml:surfaceMember><gml:Polygon><gml:exterior><gml:LinearRing>"
	        					+ "<gml:posList>";
	    				Polygon polygon = (Polygon) multiPolygon.getGeometryN(i);
		    			LinearRing exterior = (LinearRing)polygon.getExteriorRing();
		    			int n = exterior.getNumPoints();
		    			for (int j = 0; j < n; j++) {
		    				Point point = exterior.getPointN(j);
		    				String p = String.format(Locale.ROOT, 
									"%f %f ", point.getY(), point.getX());
		    				gml += p;
		    			}
		    			gml = gml.substring(0, gml.length() - 1); //remove last space
		    			gml += "</gml:posList></gml:LinearRing></gml:exterior>";
		    			int numInterior = polygon.getNumInteriorRing();
		    			for (int j = 0; j < numInterior; j++) {
		    				String interior = gml + "<gml:interior><gml:LinearRing>"
		    					+ "<gml:posList>";
		    				LinearRing interiorRing = (LinearRing)polygon.getInteriorRingN(j);
		    				n = interiorRing.getNumPoints();
		        			for (int k = 0; k < n; k++) {
		        				Point point = interiorRing.getPointN(k);
		        				String p = String.format(Locale.ROOT, 
		    							"%f %f ", point.getY(), point.getX());
		        				interior += p;
		        			}
		        			interior = interior.substring(0, interior.length() - 1); //remove last space
		        			interior += "</gml:posList></gml:LinearRing></gml:interior>";
		        			gml = interior;
		    			}
		    			gml += "</gml:Polygon></gml:surfaceMember>";
	    			}
	    			gml += "</gml:MultiSurface>";
	    			return gml;      			
	    		} else {
	    			return gml;
	    		}			
			}
			
		}
    	
    	/**
    	 * Consumes tileMap: every value gets recycle() and the map is cleared at the end, so the
    	 * caller's map is emptied. Layers are appended to layers in skybox index order.
    	 */
    	public static void buildLayers(final Map tileMap, final Map layeredMap,
                final List layers, final boolean useSkybox, final boolean blend) {
    		
    		// Two units of padding added to both width and height of each bitmap in the size
    		// estimate.
    		final int n = 2;
    			
    			int layers2 = 4;
    			int minLevel = Integer.MAX_VALUE;
    			int maxLevel = Integer.MIN_VALUE;

    			// The first pass totals the padded areas and finds the smallest and largest bitmap
    			// height, held in level.
    			for (Map.Entry entry : (Set<Map.Entry>) tileMap.entrySet()) {
    				final int level = ((EngineBitmap) entry.getValue()).getHeight();
    				// Cache estimate: 4 plus, per entry, (getWidth() + 2) * (getHeight() + 2), with n = 2 acting
    				// as padding per side.
    				layers2 += (((EngineBitmap) entry.getValue()).getWidth() + n) * (level + n);
    				minLevel = Math.min(minLevel, level);
    				maxLevel = Math.max(maxLevel, level);
    			}

    			// With an empty tileMap, MIN_VALUE - MAX_VALUE wraps to 1, so BitmapPacker.SkylineStrategy is chosen and
    			// cacheSize is (int)(4 * 1.2) = 4.
    			final int levelSpan = maxLevel - minLevel;
    			// A height spread under 50 selects the skyline strategy, and a larger spread
    			// selects the guillotine strategy.
    			final BitmapPacker.PackStrategy levelLayerMapper = (levelSpan < 50 ? new BitmapPacker.SkylineStrategy()
    					: new BitmapPacker.GuillotineStrategy());

    			// Adds a 20% margin. One 30x30 bitmap gives 4 + 32 * 32 = 1028, then 1233, whose
    			// square root truncates to 35 before the power-of-two steps.
    			final int cacheSize = (int) (layers2 * 1.2);
    			final int padding = 2;
    			// The square root is passed through TextureMath.nextPowerOfTwo twice, with 1 added
    			// in between, and the page side is capped at 2048.
    			final int textureSize = Math.min(2048, TextureMath.nextPowerOfTwo(TextureMath.nextPowerOfTwo((int) Math.sqrt(cacheSize)) + 1));
    			BitmapPacker skybox = new BitmapPacker(textureSize, textureSize,
    					padding, levelLayerMapper, blend);

    			for (Map.Entry entry : (Set<Map.Entry>) tileMap.entrySet()) {
    				
    				final EngineBitmap mesh = (EngineBitmap) entry.getValue();
    				final int u = mesh.getWidth(), v = mesh.getHeight();
    				
    				// Each bitmap is packed under its tileMap key, so those keys are what appear
    				// in layeredMap.
    				skybox.add(entry.getKey(), mesh);
    			}
    			
    			for (int i = 0, count = skybox.getPageCount(); i < count; ++i) {
    				
    				final BitmapPacker.Page layer = skybox.getPage(i);
    				final TextureAtlas layered = layer.getAtlas();
    				layers.add(layered);
    				// Regions from all pages merge into one map, and a key on a later page
    				// replaces an equal key from an earlier one.
    				layeredMap.putAll(layered.getRegions());
    			}
    			
    			// Recycling runs only after every page's atlas has been read out of the packer.
    			for (EngineBitmap value : (Collection<EngineBitmap>) tileMap.values()) {
    				value.recycle();
    			}
    			
    			tileMap.clear();
    	}
    	
    	/**
    	 * Searches the first size elements, which must be sorted ascending. A miss returns
    	 * -(insertion point + 1): for {2,5,9} and key 6, low ends at 2, so the result is -3.
    	 */
    	static int binarySearch(final int[] a, final int size, final int key) {
            int low = 0;
            int high = size - 1;
            
            while (low <= high) {
            	
                // The unsigned shift keeps the midpoint correct even if low + high overflows int.
                final int mid = (low + high) >>> 1;
                final int midVal = a[mid];
                if (midVal < key)
                    low = mid + 1;
                else if (midVal > key)
                    high = mid - 1;
                else
                    return mid; // key found
            }
            
            return -(low + 1); // key not found.
        }
    	
    	/**
    	 * Draws a TextureBucket's textured quads and returns the next bucket so the caller can
    	 * keep walking the chain. pNode must be a TextureBucket or the cast throws.
    	 */
    	public static RenderBucket render(RenderBucket pNode,
                final RenderFrame graphics, final float scaledBearing) {
    		
    		// GL state and the shader program are set before any uniform is written, because the
    		// uniforms apply to the program in use.
    		GLState.setTests(false, false);
    		GLState.setBlend(true);
    		
    		TextureBucket.shader.useProgram();

    		final TextureBucket trianglesNodeStack = ((TextureBucket)pNode);
    		
    		// Fixed buckets divide the scale by scaledBearing, and all others use 1.
    		GLContext.gl.uniform1f(TextureBucket.shader.uScale, trianglesNodeStack.fixed? 1/scaledBearing : 1);
    		GLContext.gl.uniform1f(TextureBucket.shader.uCoordScale, RendererConstants.COORD_SCALE);
    		graphics.proj.setAsUniform(TextureBucket.shader.uProjection);
    		graphics.mvp.setAsUniform(TextureBucket.shader.uMvp);
    		
    		RendererConstants.bindQuadIndices();
			
			// Each texture in the linked list gets its own size uniform and binding before its
			// quads are drawn.
			for (TextureItem stack = trianglesNodeStack.textures; stack!= null; stack = stack.next) {
				
				// Passes the reciprocal of the texture size times COORD_SCALE.
				GLContext.gl.uniform2f(TextureBucket.shader.uTexSize,
		    			1.0f/(stack.width * RendererConstants.COORD_SCALE),
		    			1.0f/(stack.height * RendererConstants.COORD_SCALE));
				
				stack.bind();
				
				// draw in chunks of at most 3072
				for (int pos = 0; pos < stack.indices; pos += 3072) {
					
					// Each vertex step is 8 units (<< 3), offset by vertexOffset. For example, offset = 10 and pos
					// = 3072 give 3082 * 8 + vertexOffset.
					final int vertBase = ((stack.offset + pos) << 3) + trianglesNodeStack.vertexOffset;
					
					// The final chunk takes the remainder, so 7000 indices draw as 3072, 3072 and
					// 856.
					int vertCount = stack.indices - pos;
					if (vertCount > 3072) {
						vertCount = 3072;
					}
					
					trianglesNodeStack.drawQuads(vertBase, vertCount);
				}
			}
			
			return pNode.next;
	           
    	}
    }
    	
    /**
     * Called from Loader.load with a fresh Job and a box already in map units. Implementations
     * fill job.mesh, which is prepared right after the call.
     */
    protected abstract void draw(Job job, BBox target);
    
    /**
     * Renderer side of the pipeline: it shows only what the Loader has finished.
     */
    final class Painter extends BucketRenderer {

    	public Painter() {
    		
    		new MapState();
    		flipOnDateLine = true;
    		
    	}
        
        
        @Override
        public void update(RenderFrame graphics) {
        	
        	// With no finished Job, the previous buckets and position stay as they are.
        	final Job job = (Job) loader.poll();
        	
        	if (job == null) {
        		return;
        	}

			mapPosition.copyFrom(job.transform);
			// Scale is set to a quarter of the zoom value, so zoom 8 gives scale 2.
			mapPosition.setScale(mapPosition.zoom / 4.0);
			buckets.setFrom(job.mesh);
			
        	// Compiles only after both the position and the buckets come from the same Job.
        	compile();
        	
        }
    }
    
    final class Loader extends SimpleWorker {

        public Loader(MapEngine pContext) {
        	
                // Hands SimpleWorker the 50 value and two Job instances to work with.
                super(pContext, 50L, new Job(), new Job());
        }

        private boolean load(Job j) {

            float[] point = new float[8];
			Viewport intersector = engine.getPixels().copy();
            
			final BBox tile;

			synchronized (intersector) {
				tile = intersector.getBBox((BBox)null, 0);
				// getCorners fills the eight-float array with four x/y pairs.
				intersector.getCorners(point, 0.0F);
				intersector.getPosition(j.transform);
			}

            // Converted in place, because draw expects map units.
            tile.toMapUnits();
            
            // The order matters: draw fills the mesh, prepare readies it, and only then is a
            // redraw requested, so the Painter sees finished buckets. load always returns true.
            draw(j, tile);
            j.mesh.prepare();

            engine.requestRedraw();
            
            return true;
        }
        
        @Override
        public boolean doWork(
        		final Object pWhenDoneResult) {
            return load((Job) pWhenDoneResult);
        }

        @Override
		public void cleanup(Object item) {
            // Clears the mesh of a Job that the worker discards.
            final Job thrownItem = (Job) item;
            if (thrownItem.mesh != null) {
            	thrownItem.mesh.clear();
            }
        }

    }

    /**
     * Delay used for position and clear events after the first frame.
     */
    private long refreshDelay = 50;
    protected final Loader loader;
    
    public AbstractVectorLayer(final MapEngine mapContext) {
        super(mapContext);
        loader = new Loader(map);
        
        renderer = new Painter();
    }

    /**
     * The first event of any type triggers an immediate load with delay 0 and skips the event
     * filter.
     */
    private boolean firstFrame = true;
    
    @Override
    public void onMapEvent(MapEvent event, MapState transform) {
        
        if (firstFrame) {
            firstFrame = false;
            loader.submit(0L);
            return;
        }

        // Events other than position and clear do not trigger a reload.
        if (event == MapEngine.POSITION_EVENT
                || event == MapEngine.CLEAR_EVENT) {
            loader.submit(refreshDelay);
        }
    }
    
	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels pending loads after the base detach runs.
		loader.cancel();
	}
	
	/**
	 * Shared geometry scratch buffer for subclasses.
	 */
	final protected GeometryBuffer geomBuffer = new GeometryBuffer(128, 4);
	
	protected final ClipBox bounds;
	{
		// Set in an instance initializer, which runs before the constructor body, so the box of
		// ±1024 is ready before any event or draw.
		bounds = new ClipBox(-1024.0F, -1024.0F, 1024.0F, 1024.0F);
	}

}
