/*
 * Builds the parts of a Filter Encoding (fes) query for one named layer as XML text: an attribute
 * filter string and a spatial filter string that grow with each call, plus lists of returned
 * fields and sort fields. Callers open and close And/Or/Not groups and insert predicates in order.
 * The text is well formed only if every Begin call is matched by its End call in nesting order.
 * Operator enums become case numbers through two ordinal tables built on first use, and each
 * insert method either appends its element or returns false and leaves the text unchanged.
 * getOrderbyString and getReturnFieldString render the field lists when they are called.
 */
package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.util.Locale;
import java.util.Vector;

public class QueryLayerParam {
	private String layerName;
	/**
	 * Accumulated attribute predicates as fes XML, which grows only by appends or is replaced
	 * wholesale by setAttFilter.
	 */
	private String attFilter;
	/**
	 * Accumulated spatial predicates as fes XML, which grows only by appends or is replaced
	 * wholesale by setSpatialFilter.
	 */
	private String spatialFilter;
	/**
	 * Return field names in insertion order, and addReturnField never adds a null.
	 */
	private Vector returnFields=new Vector();
	/**
	 * orderbyFields and orderbyOrders are parallel, since each add method pushes one entry onto
	 * both, so index i of orderbyOrders holds the order ("", "ASC" or "DESC") for field i.
	 */
	private Vector orderbyFields=new Vector();
	private Vector orderbyOrders=new Vector();
	
	public QueryLayerParam(String szLayerName)
	{
		layerName=szLayerName;
		// Both filters start as empty strings rather than null, so the first += appends tags
		// instead of producing text that begins with null.
		attFilter="";
		spatialFilter="";
	}
	/**
	 * The Begin/End pairs write bare open or close tags with no checks, so the caller keeps the
	 * nesting balanced; for example, BeginAnd, two inserts and then EndAnd yields two predicates
	 * inside one fes:And element.
	 */
	public void SpatialFilterBeginAnd(){spatialFilter+="<fes:And>";}
	public void SpatialFilterEndAnd(){spatialFilter+="</fes:And>";}
	public void SpatialFilterBeginOr(){spatialFilter+="<fes:Or>";}
	public void SpatialFilterEndOr(){spatialFilter+="</fes:Or>";}
	public void SpatialFilterBeginNot(){spatialFilter+="<fes:Not>";}
	public void SpatialFilterEndNot(){spatialFilter+="</fes:Not>";}
	
	/**
	 * Cache from SpatialOperator ordinal to the case number used by SpatialFilterInsert, filled by
	 * the first call to spatialOperatorMap.
	 */
	private static int[] spatialOperatorIndex;
	
	/**
	 * Appends one spatial predicate on namespace:propertyName and returns true. It returns false
	 * and leaves spatialFilter untouched when propertyName or srsName is null, when the operator
	 * needs an envelope or geometry that is null, or when the operator has no case number. The
	 * operator itself must not be null because its ordinal is read.
	 */
	public boolean SpatialFilterInsert(SpatialOperator operator, Geometry geometry, Envelope envelope, float distance, String namespace, String propertyName, String srsName, boolean isWFS200)
	{
		String tmpStr = "";
		if(propertyName==null||srsName==null) return false;
		// An operator missing from the table reads 0 there and falls through to default.
		switch(spatialOperatorMap()[operator.ordinal()]){
		// BBOX uses only the envelope, and geometry and distance are ignored.
		case 11:
			if(envelope==null)
				return false;
			// Non-2.0 output writes each corner as X then Y, while WFS 2.0 output writes Y then X.
			// With x from 113 to 114 and y from 22 to 23, the lower corner is 113.000000
			// 22.000000, or 22.000000 113.000000 for 2.0. Locale.ROOT keeps %f at six decimals
			// with a dot whatever the device locale.
			if(!isWFS200)
				tmpStr = 
				String.format(Locale.ROOT, "<fes:BBOX><fes:ValueReference>%s:%s</fes:ValueReference>" +
						"<gml:Envelope srsName=\"%s\">" +
						"<gml:lowerCorner>%f %f</gml:lowerCorner>" +
						"<gml:upperCorner>%f %f</gml:upperCorner>" +
						"</gml:Envelope>" +
						"</fes:BBOX>", namespace, propertyName, srsName, envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
			else
				tmpStr = 
				String.format(Locale.ROOT, "<fes:BBOX><fes:ValueReference>%s:%s</fes:ValueReference>" +
						"<gml:Envelope srsName=\"%s\">" +
						"<gml:lowerCorner>%f %f</gml:lowerCorner>" +
						"<gml:upperCorner>%f %f</gml:upperCorner>" +
						"</gml:Envelope></fes:BBOX>", namespace, propertyName, srsName, envelope.getMinY(), envelope.getMinX(), envelope.getMaxY(), envelope.getMaxX());
			spatialFilter+=tmpStr;
			break;
		// Cases 1 to 8 encode the geometry as GML through toGml, using the same srsName and
		// version flag, then wrap it in the operator element after the ValueReference.
		case 1:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Equals><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Equals>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 2:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Disjoint><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Disjoint>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 3:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Touches><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Touches>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 4:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Within><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Within>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 5:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Overlaps><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Overlaps>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 6:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Crosses><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Crosses>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 7:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Intersects><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Intersects>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		case 8:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format("<fes:Contains><fes:ValueReference>%s:%s</fes:ValueReference>%s</fes:Contains>", namespace, propertyName, tmpStr);
			spatialFilter+=tmpStr;
			break;
		// DWithin and Beyond add a Distance element in metres formatted with %f, so a distance of
		// 50 is written as 50.000000.
		case 9:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format(Locale.ROOT, "<fes:DWithin><fes:ValueReference>%s:%s</fes:ValueReference>%s<fes:Distance units=\"m\">%f</fes:Distance></fes:DWithin>", namespace, propertyName, tmpStr, distance);
			spatialFilter+=tmpStr;
			break;
		case 10:
			if(geometry==null)
				return false;
			tmpStr = AbstractVectorLayer.Job.toGml(geometry, srsName, isWFS200);
			tmpStr = String.format(Locale.ROOT, "<fes:Beyond><fes:ValueReference>%s:%s</fes:ValueReference>%s<fes:Distance units=\"m\">%f</fes:Distance></fes:Beyond>", namespace, propertyName, tmpStr, distance);
			spatialFilter+=tmpStr;
			break;
		default:
			return false;
		}
		return true;
	}
	
	/**
	 * Attribute grouping tags, with the same unchecked open and close pairing as the spatial ones.
	 */
	public void AttFilterBeginAnd(){attFilter+="<fes:And>";}
	public void AttFilterEndAnd(){attFilter+="</fes:And>";}
	public void AttFilterBeginOr(){attFilter+="<fes:Or>";}
	public void AttFilterEndOr(){attFilter+="</fes:Or>";}
	public void AttFilterBeginNot(){attFilter+="<fes:Not>";}
	public void AttFilterEndNot(){attFilter+="</fes:Not>";}
	
	
	/**
	 * Cache from ComparisonOperator ordinal to the case number used by AttFilterInsert, filled by
	 * the first call to comparisonOperatorMap.
	 */
	private static int[] comparisonOperatorIndex;
	
	/**
	 * Appends one comparison predicate and returns true, or returns false with attFilter unchanged
	 * when a needed argument is null or cop has no case number. Each short name shares a case with
	 * its PropertyIs name: Equal (10) and PropertyIsEqualTo (1), for example, both emit
	 * PropertyIsEqualTo. Values are inserted into the XML as given.
	 */
	public boolean AttFilterInsert(String namespace, String propertyName, ComparisonOperator cop,
			String value1, String value2)
	{
		String tmpStr="";
		switch(comparisonOperatorMap()[cop.ordinal()]){
		// Between needs both values, with value1 as the lower boundary and value2 as the upper.
		case 18:
		case 9:
			if(propertyName==null||value1==null||value2==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsBetween><fes:ValueReference>%s:%s</fes:ValueReference><fes:LowerBoundary>%s</fes:LowerBoundary><fes:UpperBoundary>%s</fes:UpperBoundary></fes:PropertyIsBetween>", namespace, propertyName, value1, value2);
			attFilter+=tmpStr;
			break;
		case 10:
		case 1:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsEqualTo><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsEqualTo>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		case 11:
		case 2:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsNotEqualTo><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsNotEqualTo>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		case 12:
		case 3:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsLessThan><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLessThan>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		case 13:
		case 4:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsGreaterThan><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsGreaterThan>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		case 14:
		case 5:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsLessThanOrEqualTo><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLessThanOrEqualTo>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		case 15:
		case 6:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsGreaterThanOrEqualTo><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsGreaterThanOrEqualTo>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		// Like patterns use * for any run of characters and ? for one character, and the
		// escapeChar attribute holds a single backslash.
		case 16:
		case 7:
			if(propertyName==null||value1==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsLike wildCard=\"*\" singleChar=\"?\" escapeChar=\"\\\"><fes:ValueReference>%s:%s</fes:ValueReference><fes:Literal>%s</fes:Literal></fes:PropertyIsLike>", namespace, propertyName, value1);
			attFilter+=tmpStr;
			break;
		// IsNull needs only propertyName, and both values are ignored.
		case 17:
		case 8:
			if(propertyName==null)
				return false;
			tmpStr = String.format("<fes:PropertyIsNull><fes:ValueReference>%s:%s</fes:ValueReference></fes:PropertyIsNull>", namespace, propertyName);
			attFilter+=tmpStr;
			break;
		default:
			return false;
		}
		return true;
	}
	
	public String getLayerName(){return layerName;}
	public void setAttFilter(String szAttFilter){attFilter=szAttFilter;}
	public void setSpatialFilter(String szSpatialFilter){spatialFilter=szSpatialFilter;}
	public String getAttFilter(){return attFilter;}
	public String getSpatialFilter(){return spatialFilter;}
	/**
	 * getReturnFields and getOrderbyFields return the live vectors. Adding a sort field through
	 * that reference skips orderbyOrders, so add sort fields only through the add methods to keep
	 * the two vectors the same length.
	 */
	public Vector getReturnFields(){return returnFields;}
	public Vector getOrderbyFields(){return orderbyFields;}
	/**
	 * Null names are skipped here and in the three order-by adders, so each add leaves the order
	 * vectors the same length.
	 */
	public void addReturnField(String field){if(field!=null) returnFields.addElement(field);}
	public void addOrderbyField(String field){if(field!=null){ orderbyFields.addElement(field);orderbyOrders.addElement("");}}
	public void addOrderbyFieldASC(String field){if(field!=null){ orderbyFields.addElement(field);orderbyOrders.addElement("ASC");}}
	public void addOrderbyFieldDESC(String field){if(field!=null){ orderbyFields.addElement(field);orderbyOrders.addElement("DESC");}}
	/**
	 * Renders the sort list as a fes:SortBy block, or as an empty string when there are no sort
	 * fields, and writes field names without a namespace prefix. For example,
	 * addOrderbyFieldDESC("name") followed by addOrderbyField("id") gives name with SortOrder
	 * DESC, then id with no SortOrder.
	 */
	public String getOrderbyString(String namespace){
		String str = "";
		String tmp = null;
		int count = 0;
		if((count=orderbyFields.size())>0){
			str+="<fes:SortBy>";
			for(int i=0; i<count; i++){
				String order;
				// An empty order string, which only addOrderbyField stores, leaves out the
				// SortOrder element.
				if((order=(String)orderbyOrders.get(i)).isEmpty()){
					tmp = String.format("<fes:SortProperty><fes:ValueReference>%s</fes:ValueReference></fes:SortProperty>", orderbyFields.get(i));
				}
				else{
					tmp = String.format("<fes:SortProperty><fes:ValueReference>%s</fes:ValueReference><fes:SortOrder>%s</fes:SortOrder></fes:SortProperty>", orderbyFields.get(i), order);
				}
				str+=tmp;
			}
			str+="</fes:SortBy>";
		}
		return str;
	}
	/**
	 * Concatenates one unprefixed PropertyName element per return field in insertion order, and an
	 * empty list gives an empty string.
	 */
	public String getReturnFieldString(String namespace){
		String str = "";
		String tmp = null;
		int count = returnFields.size();
		for(int i=0; i<count; i++){
			tmp = String.format("<PropertyName>%s</PropertyName>", returnFields.get(i));
			str+=tmp;
		}
		return str;
	}
	
	
	
	
	/**
	 * Builds the ordinal-to-case table once and caches it, and the numbers 1 to 11 only need to
	 * agree with the cases in SpatialFilterInsert. Each NoSuchFieldError catch skips a constant
	 * that is absent from the enum at run time, leaving its slot at 0 so it falls to default.
	 */
	static private int[] spatialOperatorMap(){
		if(spatialOperatorIndex != null)
			return spatialOperatorIndex;
		
		int[] array = new int[SpatialOperator.values().length];
		try { array[SpatialOperator.BBOX.ordinal()] =11; } catch (NoSuchFieldError localNoSuchFieldError1) {}
		try { array[SpatialOperator.Beyond.ordinal()] =10; } catch (NoSuchFieldError localNoSuchFieldError2) {}
		try { array[SpatialOperator.Contains.ordinal()] =8; } catch (NoSuchFieldError localNoSuchFieldError3) {}
		try { array[SpatialOperator.Crosses.ordinal()] =6; } catch (NoSuchFieldError localNoSuchFieldError4) {}
		try { array[SpatialOperator.DWithin.ordinal()] =9; } catch (NoSuchFieldError localNoSuchFieldError5) {}
		try { array[SpatialOperator.Disjoint.ordinal()] =2; } catch (NoSuchFieldError localNoSuchFieldError6) {}
		try { array[SpatialOperator.Equals.ordinal()] =1; } catch (NoSuchFieldError localNoSuchFieldError7) {}
		try { array[SpatialOperator.Intersects.ordinal()] =7; } catch (NoSuchFieldError localNoSuchFieldError8) {}
		try { array[SpatialOperator.Overlaps.ordinal()] =5; } catch (NoSuchFieldError localNoSuchFieldError9) {}
		try { array[SpatialOperator.Touches.ordinal()] =3; } catch (NoSuchFieldError localNoSuchFieldError10) {}
		try { array[SpatialOperator.Within.ordinal()] =4; } catch (NoSuchFieldError localNoSuchFieldError11) {}
		spatialOperatorIndex= array;
		return spatialOperatorIndex;
	}
	
	/**
	 * Same scheme for ComparisonOperator: the PropertyIs names get 1 to 9 and the short names get
	 * 10 to 18, paired case by case in the AttFilterInsert switch.
	 */
	static private int[] comparisonOperatorMap(){
		if(comparisonOperatorIndex != null)
			return comparisonOperatorIndex;
		
		int[] array = new int[ComparisonOperator.values().length];
		try { array[ComparisonOperator.Between.ordinal()] =18; } catch (NoSuchFieldError localNoSuchFieldError1) {}
		try { array[ComparisonOperator.Equal.ordinal()] =10; } catch (NoSuchFieldError localNoSuchFieldError2) {}
		try { array[ComparisonOperator.Greater.ordinal()] =13; } catch (NoSuchFieldError localNoSuchFieldError3) {}
		try { array[ComparisonOperator.GreaterOrEqual.ordinal()] =15; } catch (NoSuchFieldError localNoSuchFieldError4) {}
		try { array[ComparisonOperator.IsNull.ordinal()] =17; } catch (NoSuchFieldError localNoSuchFieldError5) {}
		try { array[ComparisonOperator.Less.ordinal()] =12; } catch (NoSuchFieldError localNoSuchFieldError6) {}
		try { array[ComparisonOperator.LessOrEqual.ordinal()] =14; } catch (NoSuchFieldError localNoSuchFieldError7) {}
		try { array[ComparisonOperator.Like.ordinal()] =16; } catch (NoSuchFieldError localNoSuchFieldError8) {}
		try { array[ComparisonOperator.NotEqual.ordinal()] =11; } catch (NoSuchFieldError localNoSuchFieldError9) {}
		try { array[ComparisonOperator.PropertyIsBetween.ordinal()] =9; } catch (NoSuchFieldError localNoSuchFieldError10) {}
		try { array[ComparisonOperator.PropertyIsEqualTo.ordinal()] =1; } catch (NoSuchFieldError localNoSuchFieldError11) {}
		try { array[ComparisonOperator.PropertyIsGreaterThan.ordinal()] =4; } catch (NoSuchFieldError localNoSuchFieldError12) {}
		try { array[ComparisonOperator.PropertyIsGreaterThanOrEqualTo.ordinal()] =6; } catch (NoSuchFieldError localNoSuchFieldError13) {}
		try { array[ComparisonOperator.PropertyIsLessThan.ordinal()] =3; } catch (NoSuchFieldError localNoSuchFieldError14) {}
		try { array[ComparisonOperator.PropertyIsLessThanOrEqualTo.ordinal()] =5; } catch (NoSuchFieldError localNoSuchFieldError15) {}
		try { array[ComparisonOperator.PropertyIsLike.ordinal()] =7; } catch (NoSuchFieldError localNoSuchFieldError16) {}
		try { array[ComparisonOperator.PropertyIsNotEqualTo.ordinal()] =2; } catch (NoSuchFieldError localNoSuchFieldError17) {}
		try { array[ComparisonOperator.PropertyIsNull.ordinal()] =8; } catch (NoSuchFieldError localNoSuchFieldError18) {}
		comparisonOperatorIndex= array;
		return comparisonOperatorIndex;
	}
}
