/*
 * Declares a map marker with an x/y position, a settable Android Bitmap and a float rotation angle
 * that can be read back.
 */
package cn.braverex.ucmap.openGIS;

import android.graphics.Bitmap;

/**
 * 图形标记接口
 * 
 */
public interface UCMarker {
	public double getX();
	public double getY();
	public void setXY(double x,double y);
	public void setBitmap(Bitmap bitmap);
	public void setAngle(float angle);
	public float getAngle();
}
