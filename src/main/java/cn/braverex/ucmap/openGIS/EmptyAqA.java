package cn.braverex.ucmap.openGIS;

/**
 * This implements aq with no members of its own; its constructor is empty.
 */
final class EmptyAqA  implements aq {
	public EmptyAqA(){
	}

}
