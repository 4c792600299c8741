package cn.braverex.ucmap.openGIS;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * The drawing back end's state in GL shape, kept for Canvas: uniforms by location, the matrices
 * set as uniforms, the bound texture and the canvas of the frame being drawn.
 */
class GLContext {
	static final GLContext gl = new GLContext();

	final float[][] uniforms = new float[16][2];
	final Matrix[] matrices = new Matrix[16];
	TextureItem bound;
	Canvas canvas;
	Object program;

	void uniform1f(int location, float v) {
		uniforms[location][0] = v;
		uniforms[location][1] = v;
	}

	void uniform2f(int location, float x, float y) {
		uniforms[location][0] = x;
		uniforms[location][1] = y;
	}

	/** a 3x3 matrix that can be set as a uniform */
	static class Mat extends Matrix {
		void setAsUniform(int location) {
			GLContext.gl.matrices[location] = this;
		}
	}
}
