package cn.braverex.ucmap.openGIS;

/** Renderer constants (GL shape). */
class RendererConstants {
	/** vertex coordinates are stored times this factor */
	static final float COORD_SCALE = 8.0f;

	/** binds the shared quad index buffer; Canvas needs none */
	static void bindQuadIndices() {
	}
}
