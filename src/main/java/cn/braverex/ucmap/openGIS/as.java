package cn.braverex.ucmap.openGIS;

/**
 * Layers implementing this receive taps and long presses, top-down, until one returns true.
 */
interface as {
	boolean onGestureTap(aq gesture, ca event);
}
