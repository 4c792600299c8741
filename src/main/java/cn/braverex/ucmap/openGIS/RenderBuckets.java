package cn.braverex.ucmap.openGIS;

/**
 * The buckets of one drawing, chained in level order. A bucket is found by level and kind, so a
 * line and a fill may share a level.
 */
class RenderBuckets {
	RenderBucket head;

	/** line bucket */
	LineBucket getLineBucket(int level) {
		return (LineBucket) get(level, LineBucket.class);
	}

	/** textured line bucket */
	LineTexBucket getLineTexBucket(int level) {
		return (LineTexBucket) get(level, LineTexBucket.class);
	}

	/** fill bucket */
	PolygonBucket getPolygonBucket(int level) {
		return (PolygonBucket) get(level, PolygonBucket.class);
	}

	/** circle bucket */
	CircleBucket getCircleBucket(int level) {
		return (CircleBucket) get(level, CircleBucket.class);
	}

	private RenderBucket get(int level, Class<? extends RenderBucket> kind) {
		RenderBucket prev = null, b = head;
		while (b != null && b.level <= level) {
			if (b.level == level && b.getClass() == kind)
				return b;
			prev = b;
			b = b.next;
		}
		RenderBucket n;
		try {
			n = kind.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		n.level = level;
		n.next = b;
		if (prev == null)
			head = n;
		else
			prev.next = n;
		return n;
	}

	/** replaces the buckets with the given chain */
	void set(RenderBucket chain) {
		clear();
		head = chain;
	}

	/** takes over the buckets of another set, which is left empty */
	void setFrom(RenderBuckets other) {
		if (other == this)
			return;
		clear();
		head = other.head;
		other.head = null;
	}

	/** prepare every bucket */
	void prepare() {
		for (RenderBucket b = head; b != null; b = b.next)
			b.prepare();
	}

	/** clear */
	void clear() {
		for (RenderBucket b = head; b != null; b = b.next)
			b.clear();
		head = null;
	}
}
