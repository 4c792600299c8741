package cn.braverex.ucmap.openGIS;

/**
 * Layers implementing this receive taps and long presses, top-down, until one returns true.
 */
interface GestureListener {
	boolean onGestureTap(GestureType gesture, GestureEvent event);
}
