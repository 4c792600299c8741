package cn.braverex.ucmap.openGIS;

/** Renderer constants (GL shape). */
class by {
	/** vertex coordinates are stored times this factor */
	static final float 驶 = 8.0f;

	/** binds the shared quad index buffer; Canvas needs none */
	static void 式() {
	}
}
