package cn.braverex.ucmap.openGIS;

/**
 * The buckets of one drawing, chained in level order. A bucket is found by level and kind, so a
 * line and a fill may share a level.
 */
class cw {
	cv head;

	/** line bucket */
	bg 驶(int level) {
		return (bg) get(level, bg.class);
	}

	/** textured line bucket */
	bk 示(int level) {
		return (bk) get(level, bk.class);
	}

	/** fill bucket */
	bY 始(int level) {
		return (bY) get(level, bY.class);
	}

	/** circle bucket */
	J 士(int level) {
		return (J) get(level, J.class);
	}

	private cv get(int level, Class<? extends cv> kind) {
		cv prev = null, b = head;
		while (b != null && b.level <= level) {
			if (b.level == level && b.getClass() == kind)
				return b;
			prev = b;
			b = b.藠;
		}
		cv n;
		try {
			n = kind.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		n.level = level;
		n.藠 = b;
		if (prev == null)
			head = n;
		else
			prev.藠 = n;
		return n;
	}

	/** replaces the buckets with the given chain */
	void 驶(cv chain) {
		式();
		head = chain;
	}

	/** takes over the buckets of another set, which is left empty */
	void 驶(cw other) {
		if (other == this)
			return;
		式();
		head = other.head;
		other.head = null;
	}

	/** prepare every bucket */
	void 示() {
		for (cv b = head; b != null; b = b.藠)
			b.prepare();
	}

	/** clear */
	void 式() {
		for (cv b = head; b != null; b = b.藠)
			b.clear();
		head = null;
	}
}
