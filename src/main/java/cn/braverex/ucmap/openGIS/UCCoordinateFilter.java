/*
 * Declares a two-way coordinate conversion, each direction taking x and y and returning a double
 * array.
 */
package cn.braverex.ucmap.openGIS;

/**
 * 坐标转换过滤器
 *
 */
public interface UCCoordinateFilter{
	public double[] to(double x,double y);
	public double[] from(double x,double y);
}
