package cn.braverex.ucmap.openGIS;

/**
 * Map event token (MapEngine.驶 = position changed, MapEngine.藞 = clear/reload). Only compared by
 * identity.
 */
final class W {
}
