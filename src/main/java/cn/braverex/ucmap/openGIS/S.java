package cn.braverex.ucmap.openGIS;

final class S implements aq {
}
