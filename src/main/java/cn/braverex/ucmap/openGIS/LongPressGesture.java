package cn.braverex.ucmap.openGIS;

/**
 * This implements GestureType with no members of its own; its constructor is empty.
 */
final class LongPressGesture  implements GestureType {
	public LongPressGesture(){
	}

}
