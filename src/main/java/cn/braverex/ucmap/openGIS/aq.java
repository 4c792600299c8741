package cn.braverex.ucmap.openGIS;

/**
 * Gesture kind. EmptyAqA is a tap, EmptyAqB a long press and S a double tap.
 */
interface aq {
}
