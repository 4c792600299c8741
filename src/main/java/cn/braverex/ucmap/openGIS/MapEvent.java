package cn.braverex.ucmap.openGIS;

/**
 * Map event token (MapEngine.POSITION_EVENT = position changed, MapEngine.CLEAR_EVENT = clear/reload). Only compared by
 * identity.
 */
final class MapEvent {
}
