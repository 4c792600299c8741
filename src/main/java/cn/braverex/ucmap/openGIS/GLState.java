package cn.braverex.ucmap.openGIS;

/** Drawing state switches (GL shape). On Canvas they are only recorded. */
class GLState {
	static boolean depth, stencil, blend;

	static void setTests(boolean depthTest, boolean stencilTest) {
		depth = depthTest;
		stencil = stencilTest;
	}

	static void setBlend(boolean enable) {
		blend = enable;
	}
}
