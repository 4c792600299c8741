/*
 * Converts world x and y to grid column and row and back, at one zoom.
 */
package cn.braverex.ucmap.openGIS;

interface Projection {

  double toColumn(double x);

  double toRow(double y);

  double fromColumn(double column);

  double fromRow(double row);
  
  int getZoom();
}
