/*
 * Holds the values CircleBucket.paint reads: fill and outline colours, outline width, and a radius
 * that is multiplied by the frame scale only when scaleRadius is set.
 */
package cn.braverex.ucmap.openGIS;

/** Circle (point symbol) style: radius in pixels, fill, outline. */
class CircleStyle {
	final float radius;
	final boolean scaleRadius;
	final int fillColor;
	final int strokeColor;
	final float strokeWidth;
	final int level;

	CircleStyle(float radius, boolean scaleRadius, int fillColor, int strokeColor, float strokeWidth, int level) {
		this.radius = radius;
		this.scaleRadius = scaleRadius;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.level = level;
	}
}
