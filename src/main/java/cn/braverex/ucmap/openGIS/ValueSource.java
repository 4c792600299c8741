/*
 * Declares a source of int indices, a String label for an int argument, and one double measure.
 */
package cn.braverex.ucmap.openGIS;

interface ValueSource {
	public int[] indices();

	public String label(int i);

	public double measure();
}
