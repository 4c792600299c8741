/*
 * Holds the settings of a query over one or more layers: a namespace prefix and URL, a page size
 * that defaults to 100, a start index that defaults to 0, and an ordered list of per-layer
 * parameters. getParam returns null for an index at or past the end of that list.
 */
package cn.braverex.ucmap.openGIS;

import java.util.Vector;

public class QueryParam {
	private Vector layerParams=new Vector();
	private int count=100;
	private int startIndex=0;
	private String namespace;
	private String namespaceUrl;
	public String getNamespace(){return namespace;}
	public void setNamespace(String szNamespace){namespace=szNamespace;}
	public String getNamespaceURL(){return namespaceUrl;}
	public void setNamespaceURL(String szNamespaceURL){namespaceUrl=szNamespaceURL;}
	
	
	public void setCount(int c){count=c;}
	public int getCount(){return count;}
	public void setStartIndex(int index){startIndex=index;}
	public int getStartIndex(){return startIndex;}
	/**
	 * The new layer parameter is both stored and returned, so filters added to the returned object
	 * become part of this query.
	 */
	public QueryLayerParam createAndAddQueryLayerParam(String szLayerName){
		QueryLayerParam param = new QueryLayerParam(szLayerName);
		layerParams.addElement(param);
		return param;
	}
	public int getParamCount(){return layerParams.size();}
	public QueryLayerParam getParam(int index){
		if(index>=layerParams.size()) return null;
		return (QueryLayerParam)layerParams.get(index);
	}
}
