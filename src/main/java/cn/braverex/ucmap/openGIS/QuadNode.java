/*
 * A node of a four-way tree holding a parent link, up to four children picked by index 0 to 3, and
 * a payload value. The depth and count fields are left for callers to maintain.
 */
package cn.braverex.ucmap.openGIS;

class QuadNode {
	public QuadNode parent;
	public QuadNode child0;
	public QuadNode child1;
	public QuadNode child2;
	public QuadNode child3;
	public Object value;

	int depth;
	int count=0;
	
	/**
	 * Throws NullPointerException when parent is null.
	 */
	public Object getParentValue(){
		return parent.value;
	}
	
	public Object getChildValue(int index) {
		switch (index) {
		case 0:
			if (child0!=null) {
				return child0.value;
			}
		break;
		case 1:
			if (child1!=null) {
				return child1.value;
			}
		break;
		case 2:
			if (child2!=null) {
				return child2.value;
			}
		break;
		case 3:
			if (child3!=null) {
				return child3.value;
			}
		break;
		}
		return null;
	}
	
	QuadNode getChild(int index) {
		// Any index other than 0, 1 or 2 yields child3, whereas getChildValue returns null for
		// indexes outside 0 to 3.
		return index == 0 ? child0 : index == 1 ? child1 : index == 2 ? child2 : child3;
	}

	void setChild(int index, QuadNode node) {
		if (index == 0) child0 = node; else if (index == 1) child1 = node; else if (index == 2) child2 = node; else child3 = node;
	}
	
	public boolean isRoot(){
		// A root is the node whose parent points to itself, not one with a null parent.
		return this==parent?true:false;
	}
}
