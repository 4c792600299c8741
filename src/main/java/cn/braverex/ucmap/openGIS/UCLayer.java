/*
 * Declares a map layer wrapper that exposes the wrapped object, its visibility, its name, and a
 * minimum and maximum scale.
 */
package cn.braverex.ucmap.openGIS;

public interface UCLayer {
	Object get();
	void setVisible(boolean visible);
	boolean getVisible();
	String getName();
	void setName(String name);
	double getMinScale();
	void setMinScale(double min);
	double getMaxScale();
	void setMaxScale(double max);
}
