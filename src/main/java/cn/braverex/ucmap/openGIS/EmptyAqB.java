package cn.braverex.ucmap.openGIS;

/**
 * This implements aq with no members of its own; its constructor is empty.
 */
final class EmptyAqB  implements aq {
	public EmptyAqB(){
	}

}
