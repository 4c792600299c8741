/*
 * Wraps a GeoJsonLayer with shapefile loading and saving, in-memory feature editing, coordinate
 * transforms, CartoCSS styling and WFS queries. Loading first rewrites non-ASCII column names in
 * the .dbf header as short ASCII names, then opens the file through jeo/OGR. It takes the text
 * encoding from the argument, an existing .cpg file or by sniffing record bytes, and finally
 * writes the real names back into both the file and the schema. Saving runs the other way: fields
 * with non-ASCII names get temporary names while GDAL creates the columns, and writeFieldNames
 * patches the real names into the written .dbf afterwards. addFeature, updateFeature and
 * deleteFeature act only when the dataset is a MemVector. The transform helpers use the
 * crs/outputCrs pair stored by setCoordinateReferenceSystem together with the scratch points in
 * and out.
 */
package cn.braverex.ucmap.openGIS;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBWriter;

import io.jeo.carto.Carto;
import io.jeo.map.Style;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.FieldDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;
import org.jeo.data.Cursor;
import org.jeo.data.mem.MemVector;
import org.jeo.geojson.GeoJSONReader;
import org.jeo.vector.BasicFeature;
import org.jeo.vector.Feature;
import org.jeo.vector.Field;
import org.jeo.vector.Schema;
import org.jeo.vector.SchemaBuilder;
import org.jeo.vector.VectorDataset;
import org.jeo.vector.VectorQuery;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.LongLatProjection;

/**
 * Also receives tap and long-press callbacks from its GeoJsonLayer and relays them to the
 * UCFeatureLayerListener.
 */
public class UCFeatureLayer implements UCLayer, GeoJsonLayer.Listener {
	/**
	 * The rendered layer that holds the dataset, Carto style, label field, scale limits and
	 * transforms; most getters and setters here delegate to it.
	 */
	private GeoJsonLayer mapLayer;
	private UCFeatureLayerListener listener;
	/**
	 * Used as the CartoCSS selector (#name) in every style rule and as the layer name when saving;
	 * loadShapefile and loadDXF replace it with the schema name.
	 */
	private String name="UCFeatureLayer";
	/**
	 * CRS of the stored data, set from the argument or a .prj file by loadShapefile, or by
	 * setCoordinateReferenceSystem.
	 */
	private CoordinateReferenceSystem crs;
	/**
	 * CRS the map is drawn in; when it is null no transforms are installed.
	 */
	private CoordinateReferenceSystem outputCrs;
	/**
	 * Scratch input and output points shared by all transform methods of this instance and reused
	 * on every call, so concurrent transform calls on one instance share them.
	 */
	protected ProjCoordinate in = new ProjCoordinate();
	protected ProjCoordinate out = new ProjCoordinate();	
	/**
	 * Last UCStyle applied through setStyle or a load method; styles holds the vector last given
	 * to setStyles.
	 */
	private UCStyle style;
	private Vector styles;
	
	/**
	 * Passes itself as the GeoJsonLayer's listener and stores a back-reference to itself in owner.
	 */
	protected UCFeatureLayer(MapEngine source, UCFeatureLayerListener listener) {
		mapLayer = new GeoJsonLayer(source, null, null,this);
		mapLayer.owner=this;
		setListener(listener);
	}

	public UCStyle getStyle() {
		return style;
	}
	
	public Vector getStyles() {
		return styles;
	}		
	
	public void setListener(UCFeatureLayerListener listener) {
		this.listener = listener;
	}
		
	public UCFeatureLayerListener getListener() {
		return listener;
	}			
	
	public MapLayer get() {
		return mapLayer;
	}
	/**使用java正则表达式判断是否含有中文*/  
    private static boolean containsChinese(String str){  
        //首先利用Pattern工具创建正则规则对象  
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");  
          
        //然后利用下面matcher对象方法匹配和查找  
        Matcher matcher = pattern.matcher(str);  
        // True as soon as one character in the range U+4E00..U+9FA5 occurs anywhere; e.g. "roads"
        // gives false. The pattern is compiled again on every call.
        if(matcher.find()){  
            return true;  
        }   
          
        return false;   
          
    }  
	/**
	 * Returns null if reading the bounds throws IOException, so callers must handle null.
	 */
	public Envelope getFullExtent() {
		Envelope box = null;
		try {
			box = mapLayer.getBounds();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return box;
	}

	public int getFieldCount() {
		return mapLayer.getFieldCount();
	}

	public Field getField(String field) {
		return mapLayer.getField(field);
	}

	public Field getField(int i) {
		return mapLayer.getField(i);
	}

	public CoordinateReferenceSystem getCRS() {
		return crs;
	}

	public CoordinateReferenceSystem getOutputCRS() {
		return outputCrs;
	}

	/**
	 * Maps the schema's geometry class to the OGC WKB type codes OGR uses (Point 1, LineString 2,
	 * Polygon 3, MultiPoint 4, MultiLineString 5, MultiPolygon 6); any other class, a non-geometry
	 * field or an unreadable schema gives -1.
	 */
	public int getGeometryType() {
		Field field;
		try {
			field = mapLayer.getDataset().schema().geometry();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		if (field.isGeometry()) {
			if (field.type() == com.vividsolutions.jts.geom.Point.class)
				return 1;
			else if (field.type() == com.vividsolutions.jts.geom.MultiPoint.class)
				return 4;
			else if (field.type() == com.vividsolutions.jts.geom.LineString.class)
				return 2;
			else if (field.type() == com.vividsolutions.jts.geom.MultiLineString.class)
				return 5;
			else if (field.type() == com.vividsolutions.jts.geom.Polygon.class)
				return 3;
			else if (field.type() == com.vividsolutions.jts.geom.MultiPolygon.class)
				return 6;
			else
				return -1;
		} else
			return -1;
	}	
	
	/**
	 * 将图层数据集保存为文件
	 * @param filename 保存文件的完整路径和名称
	 */
	public void saveShapefile(String filename)
	{
		// Registers all OGR drivers so GetDriverByName can find the shapefile driver; each failure
		// below prints a message and returns.
		ogr.RegisterAll();
				
		// 解决中文路径乱码问题
		gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8","NO");
		// 解决中文字段乱码问题
		gdal.SetConfigOption("SHAPE_ENCODING", "UTF-8");
		// 创建支持的文件格式
		String strDriverName = "ESRI Shapefile";
		// 获取相应的文件格式驱动
		Driver oDriver = ogr.GetDriverByName(strDriverName);
		if( oDriver == null )
		{
			System.out.println(strDriverName + " 驱动不可用！\n");
			return ;
		}

		// 创建数据源
		DataSource oDS = oDriver.CreateDataSource(filename, null);
		if (oDS == null)
		{
			System.out.println("创建矢量文件【" + filename + "】失败！\n");
			return;
		}
		
		// 创建空间参考
		SpatialReference oSRS = null;  
		// Without a data CRS, oSRS stays null and CreateLayer gets no spatial reference.
		if(crs!=null) {
			oSRS = new SpatialReference();  
			oSRS.ImportFromProj4(crs.getParameterString());
		}
		
		// 创建图层  
		Layer oLayer = oDS.CreateLayer(name, oSRS, getGeometryType(), null);  
		
		if (oLayer == null) 
		{  
			System.out.println("图层创建失败！\n");  
			return;  
		}  	
		
		// names and fileTypes are filled in the same order as the OGR columns are created, so
		// index k in the write loop refers to the same field in these vectors and in the OGR
		// definition.
		VectorDataset vds=mapLayer.getDataset();
		Vector<String> names=new Vector<String> ();
		Vector<Integer> fileTypes=new Vector<Integer> ();
		Vector<FieldRecord> fieldRecords = new Vector<FieldRecord>(); // 由于存在非ASCII字段，记录原始字段名称描述信息
		try {
			int i=0;
			boolean isChacterField = false;
			String sname = null;
			for (Field fd: vds.schema()) {
				if (fd.isGeometry())
					continue;
				
				// For an ASCII-only name the default-charset byte count equals the character
				// count, so any difference marks a non-ASCII name. Such a field is renamed to 10
				// characters cut from a random UUID string at an offset of 0..19 (the 36-character
				// string always has room), so OGR only sees ASCII.
				if(fd.name().getBytes().length!=fd.name().length()) {
					// 当前字段名称包含非ASCII码字符，采用随机数将字段名称进行替换，然后保存原字段名称的相关信息
					isChacterField = true;
					Random rand = new Random(System.currentTimeMillis());
					int beginIndex = rand.nextInt(20);						
					String tname = UUID.randomUUID().toString().substring(beginIndex, beginIndex+10);
					sname = fd.name();
					// 将字段名称替换为随机名称
					fd.name(tname);
				}
				
				// Picks the OGR column type from the Java value class: every integer class widens
				// to Integer64, every decimal class to Real, and unknown classes become String.
				FieldDefn oField = null;
				// 根据属性类型建立dbf文件的相应字段信息
				if(fd.type() == java.lang.Byte.class)
					oField = new FieldDefn(fd.name(), ogr.OFTInteger64);
				else if(fd.type() == java.lang.Short.class)
					oField = new FieldDefn(fd.name(), ogr.OFTInteger64);
				else if(fd.type() == java.lang.Integer.class)
					oField = new FieldDefn(fd.name(), ogr.OFTInteger64);
				else if(fd.type() == java.lang.Long.class)
					oField = new FieldDefn(fd.name(), ogr.OFTInteger64);
				else if(fd.type() == int[].class)
					oField = new FieldDefn(fd.name(), ogr.OFTIntegerList);
				else if(fd.type() == java.lang.Float.class)
					oField = new FieldDefn(fd.name(), ogr.OFTReal);
				else if(fd.type() == java.lang.Double.class)
					oField = new FieldDefn(fd.name(), ogr.OFTReal);
				else if(fd.type() == java.math.BigDecimal.class)
					oField = new FieldDefn(fd.name(), ogr.OFTReal);
				else if(fd.type() == double[].class)
					oField = new FieldDefn(fd.name(), ogr.OFTRealList);
				else if(fd.type() == byte[].class)
					oField = new FieldDefn(fd.name(), ogr.OFTBinary);
				else if(fd.type() == java.sql.Date.class)
					oField = new FieldDefn(fd.name(), ogr.OFTDate);
				else if(fd.type() == java.sql.Time.class)
					oField = new FieldDefn(fd.name(), ogr.OFTTime);
				else if(fd.type() == java.sql.Timestamp.class)
					oField = new FieldDefn(fd.name(), ogr.OFTDateTime);
				else if(fd.type() == java.lang.String.class)
					oField = new FieldDefn(fd.name(), ogr.OFTString);
				else if(fd.type() == java.lang.String[].class)
					oField = new FieldDefn(fd.name(), ogr.OFTStringList);
				else {
					// can not parse the other type field, so set as String
					oField = new FieldDefn(fd.name(), ogr.OFTString);
				}	
				// 设置字段的宽度和精度
				oField.SetWidth(fd.width());
				// Width and precision come from the schema and later drive the int/long and
				// float/double choices in the write loop.
				oField.SetPrecision(fd.precision());
				
				oLayer.CreateField(oField);
				fileTypes.add(oField.GetFieldType());
				
				// The schema field gets its real name back right after CreateField, and the pair
				// is recorded with its non-geometry index i so writeFieldNames can rewrite column
				// i in the .dbf; without original bytes the record only holds name and index.
				if (isChacterField) {
					// 恢复原始字段名称
					fd.name(sname);
					isChacterField = false;
					// 记录随机名称与原始名称的对应关系
					fieldRecords.add(new FieldRecord(sname, 0, null, i));
				}
				
				// Stores the real name, so feature values are looked up by the real key while OGR
				// columns are addressed by index.
				names.add(fd.name());
				i++;
			}
			
			FeatureDefn oDEFN = oLayer.GetLayerDefn();
			
			// Counts every schema field except one, taking the schema to hold exactly one geometry
			// field; e.g. geometry plus 4 attributes gives 4.
			int fieldCount = vds.schema().getFields().size()-1;
			
			VectorQuery vq=new VectorQuery();
			// 2-D WKB without SRID; each JTS geometry reaches OGR through these bytes.
			WKBWriter writer=new WKBWriter(2, false);
			Geometry geom=null;
			for (org.jeo.vector.Feature ft : vds.cursor(vq)) 
			{
				org.gdal.ogr.Feature poFeature = new org.gdal.ogr.Feature(oDEFN);  

				for(int k=0;k<fieldCount;k++) 
				{
					int type=fileTypes.elementAt(k);
					String key=names.elementAt(k);
					Object val;
					// Null values are skipped, leaving that OGR field unset.
					if(k<0 || (val=ft.get(key))==null) continue;
					
					if(type==ogr.OFTInteger64)
					{
						FieldDefn defn = poFeature.GetFieldDefnRef(k);
						
						int width=defn.GetWidth();
						int intVal=0;
						if(val instanceof java.lang.Byte)
							intVal=(java.lang.Byte)val;
						else if(val instanceof java.lang.Short)
							intVal=(java.lang.Short)val;
						else if(val instanceof java.lang.Number)
							intVal=((java.lang.Number)val).intValue();
						// Columns up to 9 digits wide are set as a 32-bit int (999999999 fits
						// below 2147483647); wider ones get the full long value.
						if(width<=9) 
							poFeature.SetField(k, intVal);				
						else poFeature.SetFieldInteger64(k, ((java.lang.Number)val).longValue());
					}
					else if(type==ogr.OFTIntegerList)
						poFeature.SetFieldIntegerList(k, (int[])val);					
					else if(type==ogr.OFTInteger64List)
						poFeature.SetFieldIntegerList(k, (int[])val);					
					else if(type==ogr.OFTReal)
					{
						FieldDefn defn = poFeature.GetFieldDefnRef(k);
						int width=defn.GetWidth();
						// Real columns up to width 12 are written from floatValue, wider ones from
						// doubleValue; e.g. width 24 keeps double precision.
						if(width<=12)
							poFeature.SetField( k, ((java.lang.Number)val).floatValue());
						else										
							poFeature.SetField( k, ((java.lang.Number)val).doubleValue());
					}
					else if(type==ogr.OFTRealList)
						poFeature.SetFieldDoubleList( k, (double[])val);
					else if(type==ogr.OFTBinary)
					{	
						// OGR takes binary values as a hex string, so the bytes are hex-encoded
						// with the JTS helper first.
						String hexStr=WKBWriter.toHex((byte[])val);
						poFeature.SetFieldBinaryFromHexString( k, hexStr);												
					}
					else if(type==ogr.OFTDate || type==ogr.OFTTime || type==ogr.OFTDateTime)
					{
						if(val!=null) {
							// Date, Time and Timestamp all extend java.util.Date, so one Calendar
							// conversion serves the three column types; the last argument 0 is
							// GDAL's time-zone flag and fractions of a second are dropped.
							java.util.Date date=(java.util.Date)val;
							Calendar c = Calendar.getInstance(); // Java中的calendar
				            c.setTime(date); //设置日期
						
				            // 注意：c中的月份，java中月份是从0-11 , gdal中月份是从1到12
				            poFeature.SetField( k, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH), 
					            		c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0);
						}
					}
					else if(type==ogr.OFTString)
						poFeature.SetField( k, (String)val);
					else if(type==ogr.OFTStringList)
						poFeature.SetFieldStringList( k, new Vector<String>(java.util.Arrays.asList((String[])val)));
				}
				
				// Converts the feature's JTS geometry to an OGR geometry through its WKB bytes.
				geom = Geometry.CreateFromWkb(writer.write(ft.geometry()));
				poFeature.SetGeometry(geom); 
				// 将该对象写入内存中图层，直到调用 syncToDisk
				oLayer.CreateFeature(poFeature);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
		try {
			// 使用OGR_L_SyncToDisk方法将内存中的对象保存到文件
			oLayer.SyncToDisk();
			oDS.SyncToDisk();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//
		// 由于保存过程中对字段名称进行过替换，因此需要针对新生成的dbf文件进行一些修改
		//
		String cpgPathName = filename.substring(0, filename.length()-3) + "cpg";		
		// 写入cpg文件，记录字符编码
		FeatureLayerUtils.writeTextFile(cpgPathName, "UTF-8");
		
		// 将dbf中的随机字段名称改回原始名称
		if(fieldRecords.size()>0) {
			// Sibling paths drop the last three characters, so filename must end in a three-letter
			// extension; e.g. data/roads.shp becomes data/roads.dbf. The patch runs after
			// SyncToDisk, once GDAL has written the header.
			String dbfPathName = filename.substring(0, filename.length()-3) + "dbf";
			writeFieldNames(dbfPathName, fieldRecords, "UTF-8");		
		}
		
		System.out.println("\n数据集创建完成！\n");
	}
	
	/**
	 * These overloads delegate to the nine-argument loadShapefile with zero sizes, no colors (so
	 * no Carto rule) and null CRS and encoding unless given.
	 */
	public void loadShapefile(String filename) {
		loadShapefile(filename,0,0,null,null,false,null,null,null);
	}
	
	public void loadShapefile(String filename, boolean byMemory) 
	{
		loadShapefile(filename,0,0,null,null,byMemory,null,null,null);
	}
	
	public void loadShapefile(String filename, boolean byMemory, CoordinateReferenceSystem crs, CoordinateReferenceSystem outputCrs) 
	{
		loadShapefile(filename,0,0,null,null,byMemory,crs,outputCrs,null);
	}
		
	public Feature addFeature(Hashtable inAttrs) 
	{
		Feature feat=null;
		// Only a MemVector dataset is editable; otherwise nothing is added and null is returned.
		// inAttrs must map "geometry" to a JTS Geometry, which is read and cast before anything
		// else.
		if (mapLayer.getDataset() != null && mapLayer.getDataset() instanceof MemVector) 
		{
			MemVector vds=(MemVector)mapLayer.getDataset();
			String gt = ((com.vividsolutions.jts.geom.Geometry)inAttrs.get("geometry")).getGeometryType();
			// Polygons are reoriented in place before the feature is built, giving a clockwise
			// shell and counter-clockwise holes.
			if(gt=="Polygon")
				reorientPolygon((Polygon)inAttrs.get("geometry"));
			else if(gt=="MultiPolygon")
				reorientMultiPolygon((MultiPolygon)inAttrs.get("geometry"));
			// The feature gets a null id and the layer's data CRS.
			BasicFeature basicFeat = new BasicFeature(null,inAttrs,vds.schema());
			basicFeat.crs(crs);
			feat = basicFeat;
			
			vds.add(feat);
		}
		return feat;
	}

	/**
	 * Swaps from both ends toward the middle; for 5 elements it swaps 0 with 4 and 1 with 3 and
	 * leaves 2.
	 */
	private static void reverse(Object[] a) 
	{
		Object ax;
		int n = a.length;
		for (int i = 0; i < n / 2; i++) 
		{
			ax = a[n - i - 1];
			a[n - i - 1] = a[i];
			a[i] = ax;
		}
	}

	private void reorientPolygon(Polygon p) 
	{
		// Reverses the exterior ring's coordinate array when it runs counter-clockwise, and each
		// interior ring's when it runs clockwise.
		boolean isCCW = CGAlgorithms.isCCW(p.getExteriorRing().getCoordinates());
		if (isCCW) 
		{
			reverse(p.getExteriorRing().getCoordinates());
		}

		int numInteriorRings = p.getNumInteriorRing();
		for (int j = 0; j < numInteriorRings; j++) 
		{ 
			isCCW = CGAlgorithms.isCCW(p.getInteriorRingN(j).getCoordinates());
			if (!isCCW) 
			{
				reverse(p.getInteriorRingN(j).getCoordinates());
			}
		}
	}

	private void reorientMultiPolygon(MultiPolygon mp) 
	{
		for (int i = 0, ni = mp.getNumGeometries(); i < ni; i++)
			reorientPolygon((Polygon) mp.getGeometryN(i));
	}	
	
	public Feature updateFeature(Feature feat,Hashtable inAttrs) {
		Feature newFeat=null;
		if (mapLayer.getDataset() != null && mapLayer.getDataset() instanceof MemVector) {
			MemVector vds=(MemVector)mapLayer.getDataset();
			// Returns null if feat is not in the dataset; the replacement is built as in
			// addFeature and handed to MemVector.modify, whose result is returned.
			int idx=vds.getFeatures().indexOf(feat);
			if(idx<0) return newFeat;
			String gt = ((com.vividsolutions.jts.geom.Geometry)inAttrs.get("geometry")).getGeometryType();
			if(gt=="Polygon")
				reorientPolygon((Polygon)inAttrs.get("geometry"));
			else if(gt=="MultiPolygon")
				reorientMultiPolygon((MultiPolygon)inAttrs.get("geometry"));
			BasicFeature basicFeat = new BasicFeature(null, inAttrs, vds.schema());
			basicFeat.crs(crs);						
			newFeat=vds.modify(feat,basicFeat);
		}
		return newFeat;
	}
	
	/**
	 * Picks the transform by object identity: inCrs must be the very crs or outputCrs instance, so
	 * an equal but distinct CRS, or a layer without transforms, leaves geom untouched. Only x and
	 * y are transformed; z is kept.
	 */
	public void transformGeometry(com.vividsolutions.jts.geom.Geometry geom,CoordinateReferenceSystem inCrs)
	{
		if(geom==null || inCrs==null) return;
		CoordinateTransform ct = null;
		if(inCrs==crs) ct = mapLayer.dataToMap;
		else if(inCrs==outputCrs) ct = mapLayer.mapToData;
		if(ct==null) return;
		
		 // Overwrites the Coordinate objects returned by getCoordinates, then geometryChanged
		 // drops cached data such as the envelope.
		 Coordinate[] coord = geom.getCoordinates();
		 int len=coord.length;
		 Coordinate c;
		 for (int i = 0; i < len; ++i) 
		 {
			  c = coord[i];
			  in.x=c.x; in.y=c.y;
			  ct.transform(in, out);
			  c.x = out.x;
			  c.y = out.y;
		 }
		 geom.geometryChanged();
	}
	
	/**
	 * Same selection rules as transformGeometry, but the clone is transformed; when no transform
	 * applies the original object itself is returned.
	 */
	public com.vividsolutions.jts.geom.Geometry transformGeometryClone(com.vividsolutions.jts.geom.Geometry geom,CoordinateReferenceSystem inCrs)
	{
		if(geom==null || inCrs==null) return geom;
		CoordinateTransform ct = null;		
		if(inCrs==crs) ct = mapLayer.dataToMap;
		else if(inCrs==outputCrs) ct = mapLayer.mapToData;			
		if(ct==null) return geom;
		
		com.vividsolutions.jts.geom.Geometry newGeom = (com.vividsolutions.jts.geom.Geometry)geom.clone();
		 Coordinate[] coord = newGeom.getCoordinates();
		 int len=coord.length;
		 Coordinate c;
		 for (int i = 0; i < len; ++i) 
		 {
			  c = coord[i];
			  in.x=c.x; in.y=c.y;
			  ct.transform(in, out);
			  c.x = out.x;
			  c.y = out.y;
		 }
		 // The clone carries the source's cached envelope; drop it after the coordinates change.
		 newGeom.geometryChanged();
		 return newGeom;
	}	
	
	/**
	 * Transforms only the min and max corners; the JTS Envelope constructor orders each pair, e.g.
	 * corners mapping to x 5 and 2 give minX 2 and maxX 5.
	 */
	public Envelope transformEnvelopeClone(Envelope env,CoordinateReferenceSystem inCrs)
	{
		if(env==null || inCrs==null) return env;
		
		CoordinateTransform ct = null;
		if(inCrs==crs) ct = mapLayer.dataToMap;
		else if(inCrs==outputCrs) ct = mapLayer.mapToData;			
		if(ct==null) return env;
		
		in.x=env.getMinX(); in.y=env.getMinY();
		ct.transform(in,out);
		double minx=out.x,miny=out.y;
		
		in.x=env.getMaxX(); in.y=env.getMaxY();
		ct.transform(in,out);
		double maxx=out.x,maxy=out.y;
		
		return new Envelope(minx,maxx,miny,maxy);
	}
		
	public boolean deleteFeature(Feature feat)
	{
		// False when the dataset is not a MemVector or feat is not in it.
		if (mapLayer.getDataset() != null && mapLayer.getDataset() instanceof MemVector) 
		{
			MemVector vds=(MemVector)mapLayer.getDataset();
			int idx=vds.getFeatures().indexOf(feat);
			if(idx<0) return false;
			vds.remove(feat);
			return true;
		}
		else return false;
	}
	
	public boolean isEditMode()
	{
		// True when the dataset is a MemVector, as after loadShapefile with byMemory or after
		// setData.
		if (mapLayer.getDataset() != null && mapLayer.getDataset() instanceof MemVector) 
			return true;
		else
			return false;
	}
	
	public void loadShapefile(String filename, float pointSize, float lineWidth, String lineColor, String fillColor) {
		loadShapefile(filename,pointSize,lineWidth,lineColor,fillColor,false,null,null,null);	
	}
	
	public void loadShapefile(String filename, float pointSize, float lineWidth, String lineColor, String fillColor, boolean byMemory) {
		loadShapefile(filename,pointSize,lineWidth,lineColor,fillColor,byMemory,null,null,null);
	}
	
	public void setCoordinateReferenceSystem(CoordinateReferenceSystem crs,CoordinateReferenceSystem outputCrs)
	{
		// Resets the global tile scheme and clears both transforms before storing the new pair, so
		// a layer without a usable pair draws untransformed.
		MapSettings.setTileScheme((Projection)null);
		mapLayer.setTransforms((CoordinateTransform)null,(CoordinateTransform)null);
		
		this.crs=crs;
		this.outputCrs=outputCrs;
		
		// No transforms are built when either CRS is null or both are longitude/latitude.
		if((this.crs==null||this.outputCrs==null) || 
			(this.outputCrs.getProjection() instanceof LongLatProjection &&
			this.crs.getProjection() instanceof LongLatProjection)) 
			return;
		
		CoordinateTransformFactory ctf = new CoordinateTransformFactory();
		// ct maps data to output and ct2 output to data; setTransforms receives them as (ct2, ct).
		CoordinateTransform ct = ctf.createTransform(this.crs, this.outputCrs);
		CoordinateTransform ct2 = ctf.createTransform(this.outputCrs, this.crs);		
		mapLayer.setTransforms(ct2,ct);			
	}
	
	/**
	 * 读取dbf文件中2字节的小端整数
	 */
	private static short readLittleEndianShort(byte[] buf, boolean isBigEndian) 
	{  
        // Takes buf[1] as the high byte and buf[0] as the low one; e.g. {0x81, 0x00} gives 129.
        // Values of 0x8000 or more come out negative in a short.
        short returnValue = 0;
        
        for (int i = 1; i >=0 ; i--) {  
            returnValue <<= 8;
            returnValue |= buf[i] & 0x0000ff;
        }
        
        return returnValue;  
	}
	
	/**
	 * Returns "UTF-8" unless a character field value holds non-ASCII bytes; the first such value
	 * goes to EncodingDetect and its answer is returned. Any exception is printed and the current
	 * value returned.
	 */
	String detectEncoding(String dbfPathName) {
		String strEncoding = "UTF-8";
		
		try (RandomAccessFile randomFile = new RandomAccessFile(dbfPathName, "rw")) {// 得到的是基本文件输入
			int tableSize = 11; // size of table name+1
			byte tableChars[] = new byte[tableSize];
			// dBASE header layout: bytes 8-9 header size, 10-11 record length, 32-byte field
			// descriptors from offset 32.
			randomFile.skipBytes(8); // skip first 8 bytes
			randomFile.read(tableChars, 0, 2); // read header size
			short headerSize = readLittleEndianShort(tableChars, false);
			randomFile.read(tableChars, 0, 2); // read record length
			short recordLen = readLittleEndianShort(tableChars, false);

			// The header holds 32 bytes, 32 per field and one terminator byte; e.g. 3 fields give
			// 129 and (129-31)/32 = 3.
			int fieldCount = (headerSize - 31) / 32;

			// After 12 bytes the skip of 20 reaches offset 32, the first descriptor.
			randomFile.skipBytes(20);

			//
			// 判断dbf是否为非ASCII编码，以及使用哪种编码（UTF-8/GBK）
			//
			Vector<FieldSpan> fieldSpanInfos = new Vector<FieldSpan>();
			char fieldType;
			int fieldLen;
			int fieldPos = 0;
			for (int i = 0; i < fieldCount; i++) {
				// Within a descriptor: 11 name bytes, type at 11, length at 16; 11+1+4+1+15 = 32
				// moves to the next one.
				randomFile.skipBytes(11);

				randomFile.read(tableChars, 0, 1);

				fieldType = (char) tableChars[0];

				randomFile.skipBytes(4);

				randomFile.read(tableChars, 0, 1); 
				// The length is an unsigned byte; e.g. byte -56 gives 200.
				fieldLen = tableChars[0]; 
				if (fieldLen < 0)
					fieldLen = 256 + fieldLen;

				if(fieldType=='C') {
					// Byte 0 of a record is the deletion flag, hence the +1; e.g. a numeric field
					// of length 8 followed by a character field gives that field start 9.
					fieldSpanInfos.add(new FieldSpan(fieldPos+1, fieldLen));
				}
				
				fieldPos += fieldLen;
				randomFile.skipBytes(15);
			}
			
			if (fieldSpanInfos.size()>0) {
				// Skips the descriptor terminator to reach the first record.
				randomFile.skipBytes(1);
				byte[] recordData = new byte[recordLen];
				// Reads whole records until a short read; the first non-ASCII character value ends
				// both loops.
				while(randomFile.read(recordData)==recordLen) {
					boolean bBreak = false;
					for(FieldSpan fi : fieldSpanInfos) {
						// The UTF-8 decode only serves the non-ASCII test; padding NULs and spaces
						// are removed first.
						String strFieldValue = new String(recordData, fi.start, fi.length, "UTF-8").replace("\0", "").trim();
						if(strFieldValue.getBytes().length!=strFieldValue.length()) {
							// 检测到非ASCII字符，采用编码检测判断具体字符编码
							strEncoding = EncodingDetect.getJavaEncode(recordData, fi.start, fi.length);								
							bBreak = true;
							break;
						}
					}
					
					if(bBreak)
						break;
				}
			}
			
			return strEncoding;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return strEncoding;
	}

	/**
	 * The first pass reads each 11-byte descriptor name and records those with non-ASCII
	 * characters; the second overwrites each in place with its 10-character ASCII temporary name
	 * plus a zero byte. Returns the records, or null when there are none or an exception occurs.
	 */
	Vector<FieldRecord> replaceNonAsciiFieldNames(String dbfPathName) {
		//
		// 将dbf文件中的非ASCII字段名称替换为UUID随机字符串（ASCII字符），之后再恢复对应的字段名称
		//
		try {
			RandomAccessFile randomFile = new RandomAccessFile(dbfPathName, "rw");// 得到的是基本文件输入
			int tableSize = 11; // size of table name+1
			byte tableChars[] = new byte[tableSize];
			randomFile.skipBytes(8); // skip first 8 bytes
			randomFile.read(tableChars, 0, 2); // read header size
			short headerSize = readLittleEndianShort(tableChars, false);
			int fieldCount = (headerSize - 31) / 32;

			// 2 bytes read plus 22 skipped put the pointer at offset 32, the first descriptor.
			randomFile.skipBytes(22);

			//
			// 判断字段名称是否包含非ASCII字符，如果包含，那么需要通过随机数将字段名称先替换为UUID字符串，
			// 然后再将字段名称替换回去。
			//
			Vector<FieldRecord> fieldRecords = new Vector<FieldRecord>();
			for (int i = 0; i < fieldCount; i++) {
				randomFile.read(tableChars, 0, 11);
				// tableChars is reused for every descriptor, which is why FieldRecord copies the
				// bytes it is given.
				String strFieldName = new String(tableChars, "UTF-8").replace("\0", "").trim();
				// 检测字段名中是否含有非ASCII，如果有，那么后面会写入新的字段名称
				if(FeatureLayerUtils.hasNonAscii(strFieldName)) 
					if(strFieldName.getBytes().length!=strFieldName.length()) {
						// The offset points at the first of the 11 name bytes just read. The
						// original name is decoded as UTF-8 or GBK, as its bytes show, while the
						// raw bytes are kept for writing back.
						fieldRecords.add(new FieldRecord(new String(tableChars, EncodingDetect.getJavaEncode(tableChars, 0, 11)).replace("\0", "").trim(), randomFile.getFilePointer()-11, tableChars, i));
				}
					
				// Skips the remaining 21 bytes of the descriptor.
				randomFile.skipBytes(21);
			}		
			
			randomFile.close();
			
			// 将原始字段名称替换为随机名称
			if(fieldRecords.size()>0) {
				randomFile =  new RandomAccessFile(dbfPathName, "rw");// 得到的是基本文件输入
				long filePointer = 0;
				for(FieldRecord fr:fieldRecords) {
					// Relative skips need the records in ascending offset order, which the first
					// pass produces.
					randomFile.skipBytes((int)(fr.offset - filePointer));
					// 将非ASCII字符串替换为随机名称
					randomFile.write(fr.tempNameBytes);
					filePointer = randomFile.getFilePointer();
				}
				randomFile.close();
				
				return fieldRecords;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Must run after the dataset is set on mapLayer, since getField goes through mapLayer. For
	 * each record it renames the schema field, writes the saved original bytes back at the
	 * recorded offset and maps the real name to the temporary one in the cleared schema
	 * dictionary; null or empty records do nothing.
	 */
	void restoreFieldNames(String dbfPathName, Vector<FieldRecord> fieldRecords, Schema schema) {
		//
		// 将shp文件中保存的随机字段名称恢复为原始字段名称
		//
		if(fieldRecords==null||fieldRecords.size()==0) 
			return;
		
		try {
			RandomAccessFile randomFile = null;					
			// 清空原有字典
			schema.dictionary().clear();
			// 将随机字段名称还原为原始名称
			randomFile =  new RandomAccessFile(dbfPathName, "rw");// 得到的是基本文件输入
			long filePointer = 0; 
		
			for(FieldRecord fr:fieldRecords) {
				// 将字段名称修改为原始名称
				Field field=getField(fr.index+1);			
				field.name(fr.name);
				
				// 将随机名称修改为原始名称
				randomFile.skipBytes((int)(fr.offset - filePointer));
				// 将随机字符串还原为原始字符串
				randomFile.write(fr.originalBytes);
				filePointer = randomFile.getFilePointer();
				
				// 加入字典
				schema.dictionary().put(fr.name, fr.tempName);
			}
			randomFile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the descriptors in order; where a descriptor's index matches the next record it writes
	 * that name encoded in strEncoding by encodeTruncated with a limit of 10, then zeros to fill
	 * the 11-byte slot (a 6-byte name gets 5 zeros). Records must be sorted by index; the walk
	 * stops once all are written.
	 */
	void writeFieldNames(String dbfPathName, Vector<FieldRecord> fieldRecords, String strEncoding) {
		//
		// 用于修改dbf文件中的字段名称。
		//
		if(fieldRecords==null||fieldRecords.size()==0) 
			return;
		
		try {
			RandomAccessFile randomFile = new RandomAccessFile(dbfPathName, "rw");
			byte tableChars[] = new byte[11];
			randomFile.skipBytes(8); // skip first 8 bytes
			randomFile.read(tableChars, 0, 2);
			short headerSize = readLittleEndianShort(tableChars, false);
			int fieldCount = (headerSize - 31) / 32;

			randomFile.skipBytes(22);

			// 替换原始字段名称
			int i=0;
			int index = 0;
			// All-zero padding source; at most 11 of its bytes are used.
			byte[] bytes = new byte[15];
			while(i<fieldCount && index!=fieldRecords.size()) {
				// 写入原始字段名称，不足11字节的部分填0
				if(fieldRecords.get(index).index==i) {
					String strFieldName = fieldRecords.get(index).name;
					byte[] bytes2 = FeatureLayerUtils.encodeTruncated(strFieldName, strEncoding, 10);
					randomFile.write(bytes2);
					randomFile.write(bytes, 0, 11-bytes2.length);					
					
					index++;
				}else 
					randomFile.skipBytes(11);
				
				// Skips the rest of the 32-byte descriptor in both cases.
				randomFile.skipBytes(21);
				
				i++;
			}
			
			randomFile.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One renamed column. With original bytes (load path) it also gets a random 10-character ASCII
	 * name zero-padded to the 11-byte slot, the slot's offset and a copy of the raw bytes; without
	 * them (save path) only name and index are set.
	 */
	final class FieldRecord {
		String name; // 原始字段名称
		String tempName; // 随机字段名称，其实是UUID
		long offset; // 该字段名称在原始dbf文件中的偏移位置
		int index; // 该字段名在字段列表中的索引号
		byte[] originalBytes; // 原始字段名称
		byte[] tempNameBytes; // 随机名称对应的11个字节
		
		FieldRecord(String name, long offset, byte[] originalBytes, int index) {
			this.name = name;
			this.index = index;
			
			if(originalBytes!=null) {
				// Seeded with the current time, so records made in the same millisecond share
				// beginIndex, though each UUID still differs.
				Random rand = new Random(System.currentTimeMillis());
				int beginIndex = rand.nextInt(20);						
				this.tempName = UUID.randomUUID().toString().substring(beginIndex, beginIndex+10);
				this.tempNameBytes = new byte[11];
				byte []bytes = tempName.getBytes();
				System.arraycopy(bytes, 0, tempNameBytes, 0, bytes.length);
				this.offset = offset;
				this.originalBytes = new byte[originalBytes.length];
				System.arraycopy(originalBytes, 0, this.originalBytes, 0, originalBytes.length);
			} 
		}
	}
	
	/**
	 * Location of one character column in a record: start counts from the deletion flag at 0,
	 * length in bytes.
	 */
	final class FieldSpan {
		int start;
		int length;
		
		public FieldSpan(int start, int length) {
			this.start = start;
			this.length = length;
		}
	}
	
	public void loadShapefile(String filename, float pointSize, float lineWidth, String lineColor, String fillColor, boolean byMemory,
			CoordinateReferenceSystem crs, CoordinateReferenceSystem outputCrs) 
	{
		loadShapefile(filename,pointSize,lineWidth,lineColor,fillColor,byMemory,crs,outputCrs,null);
	}
	
	/**
	 * Non-ASCII column names are rewritten before opening so the reader sees only ASCII names, and
	 * restoreFieldNames puts the real ones back at the end. Any exception is printed; if it comes
	 * before that last step, the .dbf keeps the temporary names.
	 */
	public void loadShapefile(String filename, float pointSize, float lineWidth, String lineColor, String fillColor, boolean byMemory,
		CoordinateReferenceSystem crs, CoordinateReferenceSystem outputCrs, String strEncoding) 
	{
		try {
			// 替换dbf中的非ASCII字段名称
			String dbfPathName = filename.substring(0, filename.length()-3) + "dbf";
			Vector<FieldRecord> fieldRecords = replaceNonAsciiFieldNames(dbfPathName);

			VectorDataset shapefile = org.jeo.ogr.Shapefile.open(new File(filename));
			
			// Encoding order: explicit argument, then the text of an existing .cpg file, then
			// detectEncoding on record values, whose result is also written to a new .cpg so later
			// loads read it instead.
			if(strEncoding==null) {
				String cpgPathName = filename.substring(0, filename.length()-3) + "cpg";
				if(new File(cpgPathName).exists()) {
					// 使用现有的cpg文件记录的编码信息
					strEncoding = new String(FeatureLayerUtils.readTrimmedBytes(cpgPathName));
					shapefile.schema().charset(strEncoding);
				}else{
					// 编码未知，那么对dbf文件中的原始字段值进行检测
					strEncoding = detectEncoding(dbfPathName);
					if(strEncoding!=null && !strEncoding.isEmpty()) {
						// 创建cpg文件，保存检测得到的编码信息
						FeatureLayerUtils.writeTextFile(cpgPathName, strEncoding);
						// 指定数据的原始编码方式
						shapefile.schema().charset(strEncoding);
					}
				}
			}else {
				shapefile.schema().charset(strEncoding);
			}
			
			// 判断投影文件prj是否存在，如果存在，那么还需要读取该文件
			if(crs==null) {
				// Without a CRS argument, a .prj file is read through GDAL, converted with
				// MorphFromESRI and exported as a proj4 string for proj4j; with neither, this.crs
				// keeps its previous value.
				String prjPathName = filename.substring(0, filename.length()-3) + "prj";
				if(new File(prjPathName).exists()) {
					SpatialReference oSR = new SpatialReference();
					oSR.SetFromUserInput(prjPathName);						
					oSR.MorphFromESRI();
					// 导出proj4描述字符串
					String strProj4 = oSR.ExportToProj4();
					// 通过proj4j解析成坐标体系
					this.crs = new CRSFactory().createFromParameters("", strProj4);
				}
			}else{
				this.crs = crs;
			}					
			
			// 设置坐标系统变换参数
			this.outputCrs = outputCrs;						
			setCoordinateReferenceSystem(this.crs, this.outputCrs);
			// With no tile scheme and no output CRS, a top-left corner (minX, maxY) outside the
			// longitude/latitude range installs a LinearProjection anchored there; e.g. (500000,
			// 3400000) installs one, (116.3, 40.1) does not.
			if(MapSettings.tileScheme==null && this.outputCrs==null) {
				Envelope env = shapefile.bounds();
				double x=env.getMinX(), y=env.getMaxY();
				// 坐标不在经纬度范围内时设置参照点
				if(!(-180.0<=x && x<=180.0 && -90<=y &&y<=90.0)) {
					LinearProjection site = new LinearProjection(x, y, 0);
					MapSettings.setTileScheme(site);
				}
			}
				
			MemVector vds=null;
			// byMemory copies every feature into a MemVector, which makes the layer editable;
			// otherwise the layer reads from the open file.
			if(byMemory) {
				Schema schema = shapefile.schema();
				vds=new MemVector(schema);
				for (org.jeo.vector.Feature ft : shapefile.cursor(new VectorQuery())) {
					vds.add(ft);									
				}				
			} 
			
			style = new UCStyle(null,pointSize,lineWidth,lineColor,fillColor);
			name = shapefile.schema().name();			

			// This local Carto Style shadows the UCStyle field set just above; a rule is built
			// only when a color is given.
			Style style=null;
			// E.g. name roads, width 2, colors #f00 and #0f0, size 4 gives "#roads {  line-width:
			// 2.0;  line-color: #f00;  polygon-fill: #0f0;  buffer-size: 4.0;  }"; a null color is
			// written as null.
			if(lineColor!=null||fillColor!=null)
				style = Carto.parse("#"+shapefile.schema().name()+" {  line-width: "+lineWidth+";  line-color: "+lineColor+";  " 
							+"polygon-fill: "+fillColor+";  buffer-size: "+pointSize+";  }");
			
			if(byMemory)
				mapLayer.setDataset(vds);
			else
				mapLayer.setDataset(shapefile);
			if(style!=null)
				mapLayer.setStyle(style);
			
			// Last step, after setDataset: puts the real column names back in the file and the
			// schema.
			restoreFieldNames(dbfPathName, fieldRecords, shapefile.schema());
			
		}catch(Exception ex) {
			ex.printStackTrace();
		}				
	}
	
	/**
	 * Opens the file with the same shapefile reader and applies the same anchoring and style rules
	 * as loadShapefile, but sets no CRS or encoding, does no field-name handling and never copies
	 * into memory.
	 */
	public void loadDXF(String filename, float pointSize, float lineWidth, String lineColor, String fillColor) 
	{
		try {
			//未处理图层空间参考
			VectorDataset shapefile = org.jeo.ogr.Shapefile.open(new File(filename));
			
			if(MapSettings.tileScheme==null && outputCrs == null) {
				Envelope env = shapefile.bounds();
				double x=env.getMinX(), y=env.getMaxY();
				// 坐标不在经纬度范围内时设置参照点
				if(!(-180.0<=x && x<=180.0 && -90<=y &&y<=90.0)) {
					LinearProjection site = new LinearProjection(x, y, 0);
					MapSettings.setTileScheme(site);
				}
			}				
			
			style = new UCStyle(null,pointSize,lineWidth,lineColor,fillColor);
			name = shapefile.schema().name();			

			Style style=null;
			if(lineColor!=null||fillColor!=null)
				style = Carto.parse("#"+shapefile.schema().name()+" {  line-width: "+lineWidth+";  line-color: "+lineColor+";  " 
							+"polygon-fill: "+fillColor+";  buffer-size: "+pointSize+";  }");						
			mapLayer.setDataset(shapefile);
			if(style!=null)
				mapLayer.setStyle(style);	

		}catch(Exception ex) {
			ex.printStackTrace();
		}				
	}	

	/**
	 * Always parses and applies a rule, even with null colors; on a parse IOException the layer
	 * keeps its previous Carto style while style is already replaced.
	 */
	public void setStyle(float pointSize, float lineWidth, String lineColor, String fillColor) {
		style = new UCStyle(null,pointSize,lineWidth,lineColor,fillColor);
		Style sty;
		try {
			sty = Carto.parse("#"+name+" {  line-width: "+lineWidth+";  line-color: "+lineColor+";  " 
					+"polygon-fill: "+fillColor+";  buffer-size: "+pointSize+";  "+"}");
			
			mapLayer.setStyle(sty);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Builds one rule from every UCStyle field; a non-null where becomes a selector filter, e.g.
	 * "#roads[type=1] {". Only texture is quoted, so null fields print as null.
	 */
	public void setStyle(UCStyle style) 
	{
		this.style = style;
		
		try 
		{
			StringBuilder sb = new StringBuilder();
			sb.append("#");
			sb.append(name);
			if(style.where!=null)
			{
				sb.append("[");
				sb.append(style.where);
				sb.append("]");
			}
			sb.append(" {  texture: '");
			sb.append(style.texture);
			sb.append("';");
			sb.append("  texture-width: ");
			sb.append(style.textureWidth);
			sb.append(";");
			sb.append("  texture-height: ");
			sb.append(style.textureHeight);
			sb.append(";");							
			sb.append("  line-type: ");
			sb.append(style.lineType);
			sb.append(";");
			sb.append("  line-width: ");
			sb.append(style.lineWidth);
			sb.append(";");
			sb.append("  line-color: ");
			sb.append(style.lineColor);
			sb.append(";");		
			sb.append("  line-width2: ");
			sb.append(style.lineWidth2);
			sb.append(";");
			sb.append("  line-color2: ");
			sb.append(style.lineColor2);
			sb.append(";");		
			sb.append("  polygon-fill: ");
			sb.append(style.fillColor);
			sb.append(";");
			sb.append("  buffer-size: ");
			sb.append(style.pointSize);
			sb.append(";");
			sb.append("}");
			
			Style sty = Carto.parse(sb.toString());			
			mapLayer.setStyle(sty);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Concatenates one rule per entry, in the format of setStyle(UCStyle), and parses them
	 * together; every entry must be a UCStyle.
	 */
	public void setStyles(Vector styles) 
	{
		this.styles = styles;
		try 
		{
			StringBuilder sb = new StringBuilder();
			UCStyle style;
			for(int i=0;i<styles.size();i++)
			{
				style=(UCStyle)styles.elementAt(i);
				sb.append("#");
				sb.append(name);
				if(style.where!=null)
				{
					sb.append("[");
					sb.append(style.where);
					sb.append("]");
				}
				sb.append(" {  texture: '");
				sb.append(style.texture);
				sb.append("';");
				sb.append("  texture-width: ");
				sb.append(style.textureWidth);
				sb.append(";");
				sb.append("  texture-height: ");
				sb.append(style.textureHeight);
				sb.append(";");							
				sb.append("  line-type: ");
				sb.append(style.lineType);
				sb.append(";");
				sb.append("  line-width: ");
				sb.append(style.lineWidth);
				sb.append(";");
				sb.append("  line-color: ");
				sb.append(style.lineColor);
				sb.append(";");		
				sb.append("  line-width2: ");
				sb.append(style.lineWidth2);
				sb.append(";");
				sb.append("  line-color2: ");
				sb.append(style.lineColor2);
				sb.append(";");		
				sb.append("  polygon-fill: ");
				sb.append(style.fillColor);
				sb.append(";");
				sb.append("  buffer-size: ");
				sb.append(style.pointSize);
				sb.append(";");
				sb.append("}");
				
			}
			
			Style sty = Carto.parse(sb.toString());			
			mapLayer.setStyle(sty);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * Detaches the dataset; name, styles and CRS are kept.
	 */
	public void clear() {
		mapLayer.setDataset((VectorDataset)null);
	}
	
	public void setData(Vector data) {
		setData(data, 0,0,null,null);		
	}
	
	/**
	 * Builds a MemVector with a field-less schema named after the layer, which makes the layer
	 * editable; elements must be jeo Features. A null vector changes nothing.
	 */
	public void setData(Vector data,  float pointSize, float lineWidth, String lineColor, String fillColor) {
		if (data == null) {
			return;
		}
		Schema schema = new SchemaBuilder(name).schema();
		MemVector vds=new MemVector(schema);
		for(int i=0;i<data.size();i++) {
			vds.add((org.jeo.vector.Feature)data.get(i));
		}		

		Style style;
		try {
			style = null;
			if(lineColor!=null||fillColor!=null)
				style = Carto.parse("#"+name+" {  line-width: "+lineWidth+";  line-color: "+lineColor+";  " 
						+"polygon-fill: "+fillColor+";  buffer-size: "+pointSize+";  "+"}");						
			
			mapLayer.setDataset(vds);
			if(style!=null)
				mapLayer.setStyle(style);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
	}
		
	public Vector getFeatureByEnvelope(String url,String layerName,Envelope dataBounds,String srName,String nameSpace,
		int maxFeatures,int startIndex)
	{
		// Only segments containing CJK characters are URL-encoded, one at a time, so the slashes
		// stay separators; split drops trailing empty parts, so a trailing slash is lost.
		String[] la =url.split("/");
		StringBuilder sb=new StringBuilder();
		for (int i = 0; i < la.length; i++)
		{
			if(containsChinese(la[i])) {
				try {
					la[i] = URLEncoder.encode(la[i], "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			sb.append(la[i]);
			if(i!=(la.length-1)) {
				sb.append("/");
			}
		}
		url = sb.toString();
		
		try 
		{
			// WFS 2.0.0 GetFeature by key-value pairs; Locale.ROOT keeps a dot as decimal mark and
			// %f gives 6 decimals, e.g.
			// "&bbox=116.300000,39.900000,116.500000,40.100000,EPSG:4326&outputFormat=json".
			String requestFeatureURL =
	                String.format(Locale.ROOT, "%s?service=WFS&version=2.0.0&count=%d&startIndex=%d&request=GetFeature&typenames=%s:%s&bbox=%f,%f,%f,%f,%s&outputFormat=json",
	                        url, maxFeatures, startIndex, (containsChinese(nameSpace)?URLEncoder.encode(nameSpace,"utf-8"):nameSpace), (containsChinese(layerName)?URLEncoder.encode(layerName,"utf-8"):layerName), 
	                        dataBounds.getMinX(), dataBounds.getMinY(), dataBounds.getMaxX(), dataBounds.getMaxY(), srName);
			URL requestUrl;
			URLConnection connection = null;
            requestUrl = new URL(requestFeatureURL);
            connection = requestUrl.openConnection();
            InputStream is = connection.getInputStream();
               
            GeoJSONReader reader = new GeoJSONReader();
            Vector<Feature> feats = new Vector<Feature>();
            // Every GeoJSON feature is read into memory before returning; any failure returns
            // null.
            for (Feature feature : reader.features(is)) {
            	feats.add(feature);
            }
            is.close();
            
    		return feats;
		} catch (Exception ex)
		{
            ex.printStackTrace();
        }		
		
		return null;
	}
	
	/**
	 * POSTs a WFS 2.0.0 GetFeature XML body with one wfs:Query per layer parameter; returns null
	 * for missing or empty params, a non-200 response or any exception.
	 */
	public Vector getFeature(String url, QueryParam qp) {
		if(qp==null||qp.getParamCount()==0) return null;

		String xml = String.format("<wfs:GetFeature service=\"WFS\" version=\"2.0.0\" xmlns:wfs=\"http://www.opengis.net/wfs/2.0\" "
				+ "xmlns:fes=\"http://www.opengis.net/fes/2.0\" xmlns:gml=\"http://www.opengis.net/gml/3.2\" xmlns:%s=\"%s\" "
				+ "outputFormat=\"json\" startIndex=\"%d\" count=\"%d\">", 
				qp.getNamespace(), qp.getNamespaceURL(), qp.getStartIndex(), qp.getCount());
				
		for(int i=0;i<qp.getParamCount();i++) 
		{
			QueryLayerParam param = qp.getParam(i);
			String strQuery = String.format("<wfs:Query typeNames=\"%s:%s\">",qp.getNamespace(),param.getLayerName());
			
			// 图层名称之后紧接着是返回字段列表
			xml += strQuery;
			
			String str = param.getReturnFieldString(qp.getNamespace());
			if(!str.isEmpty())
				xml += str;
			
			str = param.getOrderbyString(qp.getNamespace());
			if(!str.isEmpty())
				xml += str;
			
			// 过滤条件xml片段放在最后
			if(param.getAttFilter()!=""&&param.getSpatialFilter()!="") {
				// Both filters present are joined in fes:And, spatial first; either alone is
				// wrapped in fes:Filter, and neither adds no filter.
				xml += String.format("<fes:Filter><fes:And>%s%s</fes:And></fes:Filter>",param.getSpatialFilter(),param.getAttFilter());
			}else if(param.getSpatialFilter()!="") {
				xml += String.format("<fes:Filter>%s</fes:Filter>",param.getSpatialFilter());
			}else if(param.getAttFilter()!="") {
				xml += String.format("<fes:Filter>%s</fes:Filter>",param.getAttFilter());
			}
			
			xml += "</wfs:Query>";			
		}
		
		xml += "</wfs:GetFeature>";
		
		try {
			HttpURLConnection httpConn;
			URL u = new URL(url);
			httpConn = (HttpURLConnection) u.openConnection();
			// Content-Length counts the UTF-8 bytes, not the characters.
			byte[] bytes = xml.getBytes("UTF-8");
			String contenttype = "text/xml; charset=utf-8";
			httpConn.setRequestProperty("Content-Type", contenttype);
			httpConn.setRequestProperty("Content-Length",String.format("%d", bytes.length));
			httpConn.setDoOutput(true);
			OutputStream os = httpConn.getOutputStream();
			os.write(bytes);
			os.flush();
			os.close();
			int statusCode = httpConn.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code not ok");
			}
			InputStream is = httpConn.getInputStream();

			if (200 == statusCode) {
				GeoJSONReader reader = new GeoJSONReader();
				Vector<Feature> feats = new Vector<Feature>();
				for (Feature feature : reader.features(is)) {
					feats.add(feature);
				}				
				is.close();
				
				return feats;				
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Relays the tap with this layer as source; without a listener the event counts as unhandled
	 * (false).
	 */
	public boolean onItemSingleTapUp(Feature feature, double scale) {
		if(listener!=null) {
			return listener.onItemSingleTapUp(this,feature,scale);			
		} 
		else return false;
	}
	
	/**
	 * Same relay rule as onItemSingleTapUp, for long presses.
	 */
	public boolean onItemLongPress(Feature feature, double scale) {
		if(listener!=null) {
			return listener.onItemLongPress(this,feature,scale);			
		} 
		else return false;
	}
	
	public void setSearchRadius(double radius) {
		mapLayer.setSearchRadius(radius);
	}
	
	public double getSearchRadius() {
		return mapLayer.getSearchRadius();
	}
	
	/**
	 * Writes a static field of JtsLayer, so it affects every layer, not only this one.
	 */
	public static void setSimplifyTolerance(float tolerance) {
		JtsLayer.simplifyTolerance=tolerance;
	}
	
	/**
	 * Passes the bounds on as lonMin, lonMax, latMin, latMax, an order that differs from this
	 * method's parameters.
	 */
	public Cursor searchFeature(String str,int maxFeatures,int maxQueryResult,
			double lonMin, double latMin, double lonMax, double latMax) {
		return mapLayer.openCursor(str,maxFeatures,maxQueryResult,lonMin, lonMax, 
				latMin, latMax);
	}
	
	/**
	 * The name field is the layer's label field.
	 */
	public void setNameField(String str) {
		mapLayer.setLabelField(str);
	}
	
	public String getNameField() {
		return mapLayer.getLabelField();
	}

	public void setVisible(boolean show) {
		mapLayer.setVisible(show);
	}
	
	public boolean getVisible() {
		return mapLayer.isVisible();
	}
	
	public String getName() {
		return name;
	}	
	
	public void setName(String name) {
		this.name=name;
	}

	@Override
	public double getMinScale() {
		return mapLayer.getMinScale();
	}

	@Override
	public void setMinScale(double minscale) {
		mapLayer.setMinScale(minscale);
		
	}

	@Override
	public double getMaxScale() {
		return mapLayer.getMaxScale();
	}

	@Override
	public void setMaxScale(double maxscale) {
		mapLayer.setMaxScale(maxscale);
	}


}
