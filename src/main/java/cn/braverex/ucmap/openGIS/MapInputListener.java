package cn.braverex.ucmap.openGIS;

/**
 * Marker interface for layers that listen to map input.
 */
interface MapInputListener {
}
