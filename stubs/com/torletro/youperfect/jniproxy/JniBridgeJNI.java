// Stand-in for the native side of the photo engine's JniBridge module.
package com.torletro.youperfect.jniproxy;

import com.torletro.youcammakeup.jniproxy.UIVenusJNI;

/**
 * Stand-in for the native side of the photo engine's JniBridge module: like UIVenusJNI it keeps
 * each native struct as a Java object behind its handle, so a getter returns what a setter stored.
 */
public class JniBridgeJNI extends UIVenusJNI {
    // ---- generated accessors (one per proxy member) ----
    public static void delete_FloatPoint(long ptr) {
        free(ptr);
    }

    public static void FloatPoint_x_set(long ptr, FloatPoint self, float value) {
        field(ptr, "x", value);
    }

    public static float FloatPoint_x_get(long ptr, FloatPoint self) {
        return getFloat(ptr, "x");
    }

    public static void FloatPoint_y_set(long ptr, FloatPoint self, float value) {
        field(ptr, "y", value);
    }

    public static float FloatPoint_y_get(long ptr, FloatPoint self) {
        return getFloat(ptr, "y");
    }

    public static long new_FloatPoint__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_ReshapePoint(long ptr) {
        free(ptr);
    }

    public static void ReshapePoint_x_set(long ptr, ReshapePoint self, float value) {
        field(ptr, "x", value);
    }

    public static float ReshapePoint_x_get(long ptr, ReshapePoint self) {
        return getFloat(ptr, "x");
    }

    public static void ReshapePoint_y_set(long ptr, ReshapePoint self, float value) {
        field(ptr, "y", value);
    }

    public static float ReshapePoint_y_get(long ptr, ReshapePoint self) {
        return getFloat(ptr, "y");
    }

    public static long new_ReshapePoint__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_EyeArea(long ptr) {
        free(ptr);
    }

    public static void EyeArea_left_set(long ptr, EyeArea self, long valuePtr, FloatPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long EyeArea_left_get(long ptr, EyeArea self) {
        return member(ptr, "left", false);
    }

    public static void EyeArea_right_set(long ptr, EyeArea self, long valuePtr, FloatPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long EyeArea_right_get(long ptr, EyeArea self) {
        return member(ptr, "right", false);
    }

    public static void EyeArea_top_set(long ptr, EyeArea self, long valuePtr, FloatPoint value) {
        setMember(ptr, "top", valuePtr);
    }

    public static long EyeArea_top_get(long ptr, EyeArea self) {
        return member(ptr, "top", false);
    }

    public static void EyeArea_bottom_set(long ptr, EyeArea self, long valuePtr, FloatPoint value) {
        setMember(ptr, "bottom", valuePtr);
    }

    public static long EyeArea_bottom_get(long ptr, EyeArea self) {
        return member(ptr, "bottom", false);
    }

    public static long new_EyeArea__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_RgbColor(long ptr) {
        free(ptr);
    }

    public static void RgbColor_red_set(long ptr, RgbColor self, int value) {
        field(ptr, "red", value);
    }

    public static int RgbColor_red_get(long ptr, RgbColor self) {
        return getInt(ptr, "red");
    }

    public static void RgbColor_green_set(long ptr, RgbColor self, int value) {
        field(ptr, "green", value);
    }

    public static int RgbColor_green_get(long ptr, RgbColor self) {
        return getInt(ptr, "green");
    }

    public static void RgbColor_blue_set(long ptr, RgbColor self, int value) {
        field(ptr, "blue", value);
    }

    public static int RgbColor_blue_get(long ptr, RgbColor self) {
        return getInt(ptr, "blue");
    }

    public static long new_RgbColor__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_EyelidMask(long ptr) {
        free(ptr);
    }

    public static void EyelidMask_enabled_set(long ptr, EyelidMask self, boolean value) {
        field(ptr, "enabled", value);
    }

    public static boolean EyelidMask_enabled_get(long ptr, EyelidMask self) {
        return getBoolean(ptr, "enabled");
    }

    public static void EyelidMask_area_set(long ptr, EyelidMask self, long valuePtr, EyeArea value) {
        setMember(ptr, "area", valuePtr);
    }

    public static long EyelidMask_area_get(long ptr, EyelidMask self) {
        return member(ptr, "area", false);
    }

    public static void EyelidMask_color_set(long ptr, EyelidMask self, long valuePtr, RgbColor value) {
        setMember(ptr, "color", valuePtr);
    }

    public static long EyelidMask_color_get(long ptr, EyelidMask self) {
        return member(ptr, "color", false);
    }

    public static void EyelidMask_alpha_set(long ptr, EyelidMask self, int value) {
        field(ptr, "alpha", value);
    }

    public static int EyelidMask_alpha_get(long ptr, EyelidMask self) {
        return getInt(ptr, "alpha");
    }

    public static long new_EyelidMask__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_ReshapeStroke(long ptr) {
        free(ptr);
    }

    public static void ReshapeStroke_start_set(long ptr, ReshapeStroke self, long valuePtr, ReshapePoint value) {
        setMember(ptr, "start", valuePtr);
    }

    public static long ReshapeStroke_start_get(long ptr, ReshapeStroke self) {
        return member(ptr, "start", false);
    }

    public static void ReshapeStroke_end_set(long ptr, ReshapeStroke self, long valuePtr, ReshapePoint value) {
        setMember(ptr, "end", valuePtr);
    }

    public static long ReshapeStroke_end_get(long ptr, ReshapeStroke self) {
        return member(ptr, "end", false);
    }

    public static void ReshapeStroke_size_set(long ptr, ReshapeStroke self, int value) {
        field(ptr, "size", value);
    }

    public static int ReshapeStroke_size_get(long ptr, ReshapeStroke self) {
        return getInt(ptr, "size");
    }

    public static long new_ReshapeStroke__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_EffectParams(long ptr) {
        free(ptr);
    }

    public static void EffectParams_left_set(long ptr, EffectParams self, int value) {
        field(ptr, "left", value);
    }

    public static int EffectParams_left_get(long ptr, EffectParams self) {
        return getInt(ptr, "left");
    }

    public static void EffectParams_top_set(long ptr, EffectParams self, int value) {
        field(ptr, "top", value);
    }

    public static int EffectParams_top_get(long ptr, EffectParams self) {
        return getInt(ptr, "top");
    }

    public static void EffectParams_right_set(long ptr, EffectParams self, int value) {
        field(ptr, "right", value);
    }

    public static int EffectParams_right_get(long ptr, EffectParams self) {
        return getInt(ptr, "right");
    }

    public static void EffectParams_bottom_set(long ptr, EffectParams self, int value) {
        field(ptr, "bottom", value);
    }

    public static int EffectParams_bottom_get(long ptr, EffectParams self) {
        return getInt(ptr, "bottom");
    }

    public static long new_EffectParams__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_EffectParams__SWIG_1(long otherPtr, EffectParams other) {
        return copy(otherPtr);
    }


    // ---- end of generated accessors ----
}
