/*
 * Maps world x and y to fractional grid column and row by subtracting a fixed origin and dividing
 * by a constant resolution, and back again. The zoom is fixed at 10.
 */
package cn.braverex.ucmap.openGIS;

final class LinearProjection implements Projection {
	private int zoom=10;
	
	private double originX;
	private double originY;
	private double resolution;
	public LinearProjection(double originX,double originY,double scale){
		this.originX=originX;
		this.originY=originY;
		this.resolution=11650.844444444445;
	}
	
	public double toColumn(double x) {
		// Example: x = originX + 2.5 * resolution gives column 2.5, and fromColumn(2.5) returns
		// that x again.
		return (x - originX)/resolution;
	}

	public double toRow(double y) {
		return (y - originY)/resolution;
	}

	public double fromColumn(double column) {
		return column * resolution + originX;
	}

	public double fromRow(double row) {
		return row * resolution + originY;
	}

	@Override
	public int getZoom() {
		return zoom;
	}
}
