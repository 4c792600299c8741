package cn.braverex.ucmap.openGIS;

/**
 * Gesture kind. TapGesture is a tap, LongPressGesture a long press and DoubleTapGesture a double tap.
 */
interface GestureType {
}
