/*
 * Names seven easing curves as enum constants, with no behaviour attached here.
 */
package cn.braverex.ucmap.openGIS;

enum Easing {
	LINEAR, SINE_INOUT, EXPO_OUT, QUAD_INOUT, CUBIC_INOUT, QUART_INOUT, QUINT_INOUT
}
