/*
 * A GestureType with no members, so only its class identifies it.
 */
package cn.braverex.ucmap.openGIS;

final class DoubleTapGesture implements GestureType {
}
