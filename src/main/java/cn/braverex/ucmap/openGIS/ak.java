package cn.braverex.ucmap.openGIS;

/** Drawing state switches (GL shape). On Canvas they are only recorded. */
class ak {
	static boolean depth, stencil, blend;

	static void 驶(boolean depthTest, boolean stencilTest) {
		depth = depthTest;
		stencil = stencilTest;
	}

	static void 驶(boolean enable) {
		blend = enable;
	}
}
