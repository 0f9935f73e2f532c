// Stand-in for the native side of the makeup engine (the JNI library behind the jniproxy classes).
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native side of the makeup engine (the JNI library behind the jniproxy classes).
 * The engine is not rebuilt: each native struct is kept as a Java object behind its handle, so a
 * getter returns what a setter stored; a struct member is its own struct with its own handle, and
 * setting it copies the given struct's fields into it. Image buffers hold real ARGB pixels.
 */
public class UIVenusJNI {
    private static final Map<Long, Object> HEAP = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x1000L);

    /** A native struct: its fields by name; struct members are nested Structs. */
    public static final class Struct extends HashMap<String, Object> {
        final long handle;

        public Struct() {
            this.handle = NEXT.incrementAndGet();
            HEAP.put(handle, this);
        }
    }

    /** A native vector, with its own handle. */
    public static final class Vec extends ArrayList<Object> {
        final long handle;

        public Vec() {
            this.handle = NEXT.incrementAndGet();
            HEAP.put(handle, this);
        }
    }

    /** Pixels of a native image buffer, ARGB rows. */
    public static final class Pixels {
        public int width;
        public int height;
        public int[] argb = new int[0];
        public PixelFormat format = PixelFormat.Format32bppBGRA;
    }

    public static long alloc(Object value) {
        if (value instanceof Struct) return ((Struct) value).handle;
        if (value instanceof Vec) return ((Vec) value).handle;
        final long handle = NEXT.incrementAndGet();
        HEAP.put(handle, value);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T deref(long ptr) {
        final Object value = HEAP.get(ptr);
        if (value == null) throw new IllegalStateException("invalid native pointer " + ptr);
        return (T) value;
    }

    public static void free(long ptr) {
        final Object value = HEAP.remove(ptr);
        if (value instanceof Struct) {
            for (Object member : ((Struct) value).values()) {
                if (member instanceof Struct) free(((Struct) member).handle);
                if (member instanceof Vec) free(((Vec) member).handle);
            }
        }
    }

    public static void field(long ptr, String name, Object value) {
        UIVenusJNI.<Struct>deref(ptr).put(name, value);
    }

    public static Object field(long ptr, String name) {
        return UIVenusJNI.<Struct>deref(ptr).get(name);
    }

    public static int getInt(long ptr, String name) {
        final Object v = field(ptr, name);
        return v == null ? 0 : (Integer) v;
    }

    public static float getFloat(long ptr, String name) {
        final Object v = field(ptr, name);
        return v == null ? 0f : (Float) v;
    }

    public static boolean getBoolean(long ptr, String name) {
        final Object v = field(ptr, name);
        return v != null && (Boolean) v;
    }

    public static String getString(long ptr, String name) {
        return (String) field(ptr, name);
    }

    /** The handle of a struct member, created empty on first use. */
    public static long member(long ptr, String name, boolean vector) {
        final Struct s = deref(ptr);
        Object m = s.get(name);
        if (m == null) {
            m = vector ? new Vec() : new Struct();
            s.put(name, m);
        }
        return m instanceof Vec ? ((Vec) m).handle : ((Struct) m).handle;
    }

    /** Copies the struct at valuePtr into the member; a zero pointer clears the member. */
    public static void setMember(long ptr, String name, long valuePtr) {
        final Object from = valuePtr == 0L ? null : HEAP.get(valuePtr);
        final Object target = HEAP.get(member(ptr, name, from instanceof Vec));
        if (target instanceof Vec) {
            ((Vec) target).clear();
            if (from instanceof Vec) ((Vec) target).addAll((Vec) from);
        } else {
            copyInto(from, (Struct) target);
        }
    }

    private static void copyInto(Object from, Struct to) {
        if (from == to) return;
        final Map<String, Object> old = new HashMap<>(to);
        to.clear();
        if (from instanceof Struct) {
            for (Map.Entry<String, Object> e : ((Struct) from).entrySet()) {
                if (e.getValue() instanceof Vec) {
                    Vec sub = new Vec();
                    sub.addAll((Vec) e.getValue());
                    to.put(e.getKey(), sub);
                } else if (e.getValue() instanceof Struct) {
                    Object mine = old.get(e.getKey());
                    Struct sub = mine instanceof Struct ? (Struct) mine : new Struct();
                    copyInto(e.getValue(), sub);
                    to.put(e.getKey(), sub);
                } else {
                    to.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** A new struct holding a deep copy of the one at otherPtr (an empty one for a zero pointer). */
    public static long copy(long otherPtr) {
        final Struct s = new Struct();
        final Object other = otherPtr == 0L ? null : HEAP.get(otherPtr);
        if (other instanceof Vec) {
            final Vec v = new Vec();
            v.addAll((Vec) other);
            HEAP.remove(s.handle);
            return v.handle;
        }
        copyInto(other, s);
        return s.handle;
    }

    public static boolean sameFields(long ptr, long otherPtr) {
        return otherPtr != 0L && HEAP.get(ptr).equals(HEAP.get(otherPtr));
    }

    public static void setList(long ptr, String name, long listPtr) {
        field(ptr, name, new ArrayList<Object>(UIVenusJNI.<List<Object>>deref(listPtr)));
    }

    @SuppressWarnings("unchecked")
    public static void getList(long ptr, String name, long outPtr) {
        final List<Object> out = deref(outPtr);
        out.clear();
        final Object stored = field(ptr, name);
        if (stored != null) out.addAll((List<Object>) stored);
    }

    // ---- vectors and buffers written by hand ----
    public static long new_UIColorVector__SWIG_0() {
        return new Vec().handle;
    }

    public static void delete_UIColorVector(long ptr) {
        free(ptr);
    }

    public static void UIColorVector_add(long ptr, ColorVector self, long itemPtr, RgbColor item) {
        UIVenusJNI.<List<Object>>deref(ptr).add(itemPtr == 0L ? null : deref(copy(itemPtr)));
    }

    public static long new_UIImageBuffer() {
        return alloc(new Pixels());
    }

    public static void delete_UIImageBuffer(long ptr) {
        free(ptr);
    }

    public static Pixels pixels(long ptr) {
        return deref(ptr);
    }

    /** Copies the bitmap's pixels into the buffer (any config; read back as ARGB). */
    public static void UIImageBuffer_copyFromBitmap(long ptr, Bitmap bitmap) {
        final Pixels p = pixels(ptr);
        p.width = bitmap.getWidth();
        p.height = bitmap.getHeight();
        p.argb = new int[p.width * p.height];
        bitmap.getPixels(p.argb, 0, p.width, 0, 0, p.width, p.height);
        p.format = PixelFormat.Format32bppBGRA;
    }

    /** A new ARGB_8888 bitmap of the buffer's pixels, or null for an empty buffer. */
    public static Bitmap UIImageBuffer_toBitmap(long ptr) {
        final Pixels p = pixels(ptr);
        if (p.width <= 0 || p.height <= 0) return null;
        final Bitmap bitmap = Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(p.argb, 0, p.width, 0, 0, p.width, p.height);
        return bitmap;
    }

    public static void UIImageBuffer_setFormat(long ptr, ImageBuffer self, PixelFormat format) {
        pixels(ptr).format = format;
    }

    public static long UIImageBuffer_getWidth(long ptr, ImageBuffer self) {
        return pixels(ptr).width;
    }

    public static long UIImageBuffer_getHeight(long ptr, ImageBuffer self) {
        return pixels(ptr).height;
    }

    public static PixelFormat UIImageBuffer_getFormat(long ptr, ImageBuffer self) {
        return pixels(ptr).format;
    }

    public static boolean UIImageBuffer_attach(long ptr, ImageBuffer self, Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return false;
        UIImageBuffer_copyFromBitmap(ptr, bitmap);
        return true;
    }

    public static void UIImageBuffer_detach(long ptr, ImageBuffer self) {
        UIImageBuffer_release(ptr, self);
    }

    public static void UIImageBuffer_release(long ptr, ImageBuffer self) {
        final Pixels p = pixels(ptr);
        p.width = 0;
        p.height = 0;
        p.argb = new int[0];
    }

    public static void UIImageBuffer_copyFrom(long ptr, ImageBuffer self, long srcPtr, ImageBuffer src, long regionPtr, ImageRegion region) {
        final Pixels from = pixels(srcPtr);
        final Pixels to = pixels(ptr);
        to.width = from.width;
        to.height = from.height;
        to.argb = from.argb.clone();
        to.format = from.format;
    }

    /** Halves the image until its long side is at most 2048 pixels. */
    public static void UIImageBuffer_downscale(long ptr, ImageBuffer self) {
        final Pixels p = pixels(ptr);
        int w = p.width;
        int h = p.height;
        while (Math.max(w, h) > 2048) {
            w /= 2;
            h /= 2;
        }
        if (w == p.width) return;
        final Bitmap scaled = Bitmap.createScaledBitmap(UIImageBuffer_toBitmap(ptr), w, h, true);
        UIImageBuffer_copyFromBitmap(ptr, scaled);
    }

    /** Writes the pixels as a JPEG, or a PNG when the path ends in .png. */
    public static boolean UIImageBuffer_saveToFile(long ptr, ImageBuffer self, String path) {
        final Bitmap bitmap = UIImageBuffer_toBitmap(ptr);
        if (bitmap == null) return false;
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(path.toLowerCase(java.util.Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public static void delete_UIImageRegion(long ptr) {
        free(ptr);
    }

    // ---- generated accessors (one per proxy member) ----
    public static void delete_UIVenusPoint(long ptr) {
        free(ptr);
    }

    public static void UIVenusPoint_x_set(long ptr, VenusPoint self, float value) {
        field(ptr, "x", value);
    }

    public static float UIVenusPoint_x_get(long ptr, VenusPoint self) {
        return getFloat(ptr, "x");
    }

    public static void UIVenusPoint_y_set(long ptr, VenusPoint self, float value) {
        field(ptr, "y", value);
    }

    public static float UIVenusPoint_y_get(long ptr, VenusPoint self) {
        return getFloat(ptr, "y");
    }

    public static long new_UIVenusPoint__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIVenusPoint__SWIG_1(long otherPtr, VenusPoint other) {
        return copy(otherPtr);
    }


    public static void delete_UIFaceEye(long ptr) {
        free(ptr);
    }

    public static void UIFaceEye_left_set(long ptr, FaceEye self, long valuePtr, VenusPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long UIFaceEye_left_get(long ptr, FaceEye self) {
        return member(ptr, "left", false);
    }

    public static void UIFaceEye_top_set(long ptr, FaceEye self, long valuePtr, VenusPoint value) {
        setMember(ptr, "top", valuePtr);
    }

    public static long UIFaceEye_top_get(long ptr, FaceEye self) {
        return member(ptr, "top", false);
    }

    public static void UIFaceEye_right_set(long ptr, FaceEye self, long valuePtr, VenusPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long UIFaceEye_right_get(long ptr, FaceEye self) {
        return member(ptr, "right", false);
    }

    public static void UIFaceEye_bottom_set(long ptr, FaceEye self, long valuePtr, VenusPoint value) {
        setMember(ptr, "bottom", valuePtr);
    }

    public static long UIFaceEye_bottom_get(long ptr, FaceEye self) {
        return member(ptr, "bottom", false);
    }

    public static void UIFaceEye_center_set(long ptr, FaceEye self, long valuePtr, VenusPoint value) {
        setMember(ptr, "center", valuePtr);
    }

    public static long UIFaceEye_center_get(long ptr, FaceEye self) {
        return member(ptr, "center", false);
    }

    public static long new_UIFaceEye__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_UIFaceEar(long ptr) {
        free(ptr);
    }

    public static void UIFaceEar_top_set(long ptr, FaceEar self, long valuePtr, VenusPoint value) {
        setMember(ptr, "top", valuePtr);
    }

    public static long UIFaceEar_top_get(long ptr, FaceEar self) {
        return member(ptr, "top", false);
    }

    public static void UIFaceEar_bottom_set(long ptr, FaceEar self, long valuePtr, VenusPoint value) {
        setMember(ptr, "bottom", valuePtr);
    }

    public static long UIFaceEar_bottom_get(long ptr, FaceEar self) {
        return member(ptr, "bottom", false);
    }

    public static long new_UIFaceEar__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_UIFaceRect(long ptr) {
        free(ptr);
    }

    public static void UIFaceRect_left_set(long ptr, FaceRect self, int value) {
        field(ptr, "left", value);
    }

    public static int UIFaceRect_left_get(long ptr, FaceRect self) {
        return getInt(ptr, "left");
    }

    public static void UIFaceRect_top_set(long ptr, FaceRect self, int value) {
        field(ptr, "top", value);
    }

    public static int UIFaceRect_top_get(long ptr, FaceRect self) {
        return getInt(ptr, "top");
    }

    public static void UIFaceRect_right_set(long ptr, FaceRect self, int value) {
        field(ptr, "right", value);
    }

    public static int UIFaceRect_right_get(long ptr, FaceRect self) {
        return getInt(ptr, "right");
    }

    public static void UIFaceRect_bottom_set(long ptr, FaceRect self, int value) {
        field(ptr, "bottom", value);
    }

    public static int UIFaceRect_bottom_get(long ptr, FaceRect self) {
        return getInt(ptr, "bottom");
    }

    public static long new_UIFaceRect__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFaceRect__SWIG_1(long otherPtr, FaceRect other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureQuad(long ptr) {
        free(ptr);
    }

    public static void UIFeatureQuad_left_set(long ptr, FeatureQuad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long UIFeatureQuad_left_get(long ptr, FeatureQuad self) {
        return member(ptr, "left", false);
    }

    public static void UIFeatureQuad_top_set(long ptr, FeatureQuad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "top", valuePtr);
    }

    public static long UIFeatureQuad_top_get(long ptr, FeatureQuad self) {
        return member(ptr, "top", false);
    }

    public static void UIFeatureQuad_right_set(long ptr, FeatureQuad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long UIFeatureQuad_right_get(long ptr, FeatureQuad self) {
        return member(ptr, "right", false);
    }

    public static void UIFeatureQuad_bottom_set(long ptr, FeatureQuad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "bottom", valuePtr);
    }

    public static long UIFeatureQuad_bottom_get(long ptr, FeatureQuad self) {
        return member(ptr, "bottom", false);
    }

    public static long new_UIFeatureQuad__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureQuad__SWIG_1(long otherPtr, FeatureQuad other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureQuadLips(long ptr) {
        free(ptr);
    }

    public static void UIFeatureQuadLips_left_set(long ptr, FeatureQuadLips self, long valuePtr, VenusPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long UIFeatureQuadLips_left_get(long ptr, FeatureQuadLips self) {
        return member(ptr, "left", false);
    }

    public static void UIFeatureQuadLips_top_set(long ptr, FeatureQuadLips self, long valuePtr, VenusPoint value) {
        setMember(ptr, "top", valuePtr);
    }

    public static long UIFeatureQuadLips_top_get(long ptr, FeatureQuadLips self) {
        return member(ptr, "top", false);
    }

    public static void UIFeatureQuadLips_right_set(long ptr, FeatureQuadLips self, long valuePtr, VenusPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long UIFeatureQuadLips_right_get(long ptr, FeatureQuadLips self) {
        return member(ptr, "right", false);
    }

    public static void UIFeatureQuadLips_bottom_set(long ptr, FeatureQuadLips self, long valuePtr, VenusPoint value) {
        setMember(ptr, "bottom", valuePtr);
    }

    public static long UIFeatureQuadLips_bottom_get(long ptr, FeatureQuadLips self) {
        return member(ptr, "bottom", false);
    }

    public static void UIFeatureQuadLips_center_set(long ptr, FeatureQuadLips self, long valuePtr, VenusPoint value) {
        setMember(ptr, "center", valuePtr);
    }

    public static long UIFeatureQuadLips_center_get(long ptr, FeatureQuadLips self) {
        return member(ptr, "center", false);
    }

    public static long new_UIFeatureQuadLips__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureQuadLips__SWIG_1(long otherPtr, FeatureQuadLips other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureDozen(long ptr) {
        free(ptr);
    }

    public static void UIFeatureDozen_outerLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerLeft", valuePtr);
    }

    public static long UIFeatureDozen_outerLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerLeft", false);
    }

    public static void UIFeatureDozen_outerTopLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerTopLeft", valuePtr);
    }

    public static long UIFeatureDozen_outerTopLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerTopLeft", false);
    }

    public static void UIFeatureDozen_outerTop_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerTop", valuePtr);
    }

    public static long UIFeatureDozen_outerTop_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerTop", false);
    }

    public static void UIFeatureDozen_outerTopRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerTopRight", valuePtr);
    }

    public static long UIFeatureDozen_outerTopRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerTopRight", false);
    }

    public static void UIFeatureDozen_outerRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerRight", valuePtr);
    }

    public static long UIFeatureDozen_outerRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerRight", false);
    }

    public static void UIFeatureDozen_outerBottomRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerBottomRight", valuePtr);
    }

    public static long UIFeatureDozen_outerBottomRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerBottomRight", false);
    }

    public static void UIFeatureDozen_outerBottom_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerBottom", valuePtr);
    }

    public static long UIFeatureDozen_outerBottom_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerBottom", false);
    }

    public static void UIFeatureDozen_outerBottomLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "outerBottomLeft", valuePtr);
    }

    public static long UIFeatureDozen_outerBottomLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "outerBottomLeft", false);
    }

    public static void UIFeatureDozen_innerLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerLeft", valuePtr);
    }

    public static long UIFeatureDozen_innerLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerLeft", false);
    }

    public static void UIFeatureDozen_innerTopLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerTopLeft", valuePtr);
    }

    public static long UIFeatureDozen_innerTopLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerTopLeft", false);
    }

    public static void UIFeatureDozen_innerTop_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerTop", valuePtr);
    }

    public static long UIFeatureDozen_innerTop_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerTop", false);
    }

    public static void UIFeatureDozen_innerTopRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerTopRight", valuePtr);
    }

    public static long UIFeatureDozen_innerTopRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerTopRight", false);
    }

    public static void UIFeatureDozen_innerRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerRight", valuePtr);
    }

    public static long UIFeatureDozen_innerRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerRight", false);
    }

    public static void UIFeatureDozen_innerBottomRight_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerBottomRight", valuePtr);
    }

    public static long UIFeatureDozen_innerBottomRight_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerBottomRight", false);
    }

    public static void UIFeatureDozen_innerBottom_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerBottom", valuePtr);
    }

    public static long UIFeatureDozen_innerBottom_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerBottom", false);
    }

    public static void UIFeatureDozen_innerBottomLeft_set(long ptr, FeatureDozen self, long valuePtr, VenusPoint value) {
        setMember(ptr, "innerBottomLeft", valuePtr);
    }

    public static long UIFeatureDozen_innerBottomLeft_get(long ptr, FeatureDozen self) {
        return member(ptr, "innerBottomLeft", false);
    }

    public static long new_UIFeatureDozen__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureDozen__SWIG_1(long otherPtr, FeatureDozen other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureDuo(long ptr) {
        free(ptr);
    }

    public static void UIFeatureDuo_left_set(long ptr, FeatureDuo self, long valuePtr, VenusPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long UIFeatureDuo_left_get(long ptr, FeatureDuo self) {
        return member(ptr, "left", false);
    }

    public static void UIFeatureDuo_right_set(long ptr, FeatureDuo self, long valuePtr, VenusPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long UIFeatureDuo_right_get(long ptr, FeatureDuo self) {
        return member(ptr, "right", false);
    }

    public static long new_UIFeatureDuo__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureDuo__SWIG_1(long otherPtr, FeatureDuo other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureSingle(long ptr) {
        free(ptr);
    }

    public static void UIFeatureSingle_point_set(long ptr, FeatureSingle self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point", valuePtr);
    }

    public static long UIFeatureSingle_point_get(long ptr, FeatureSingle self) {
        return member(ptr, "point", false);
    }

    public static long new_UIFeatureSingle__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureSingle__SWIG_1(long otherPtr, FeatureSingle other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureTriple(long ptr) {
        free(ptr);
    }

    public static void UIFeatureTriple_left_set(long ptr, FeatureTriple self, long valuePtr, VenusPoint value) {
        setMember(ptr, "left", valuePtr);
    }

    public static long UIFeatureTriple_left_get(long ptr, FeatureTriple self) {
        return member(ptr, "left", false);
    }

    public static void UIFeatureTriple_center_set(long ptr, FeatureTriple self, long valuePtr, VenusPoint value) {
        setMember(ptr, "center", valuePtr);
    }

    public static long UIFeatureTriple_center_get(long ptr, FeatureTriple self) {
        return member(ptr, "center", false);
    }

    public static void UIFeatureTriple_right_set(long ptr, FeatureTriple self, long valuePtr, VenusPoint value) {
        setMember(ptr, "right", valuePtr);
    }

    public static long UIFeatureTriple_right_get(long ptr, FeatureTriple self) {
        return member(ptr, "right", false);
    }

    public static long new_UIFeatureTriple__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureTriple__SWIG_1(long otherPtr, FeatureTriple other) {
        return copy(otherPtr);
    }


    public static void delete_UIQuad(long ptr) {
        free(ptr);
    }

    public static void UIQuad_point1_set(long ptr, Quad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point1", valuePtr);
    }

    public static long UIQuad_point1_get(long ptr, Quad self) {
        return member(ptr, "point1", false);
    }

    public static void UIQuad_point2_set(long ptr, Quad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point2", valuePtr);
    }

    public static long UIQuad_point2_get(long ptr, Quad self) {
        return member(ptr, "point2", false);
    }

    public static void UIQuad_point3_set(long ptr, Quad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point3", valuePtr);
    }

    public static long UIQuad_point3_get(long ptr, Quad self) {
        return member(ptr, "point3", false);
    }

    public static void UIQuad_point4_set(long ptr, Quad self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point4", valuePtr);
    }

    public static long UIQuad_point4_get(long ptr, Quad self) {
        return member(ptr, "point4", false);
    }

    public static long new_UIQuad__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIQuad__SWIG_1(long otherPtr, Quad other) {
        return copy(otherPtr);
    }


    public static void delete_UITriangle(long ptr) {
        free(ptr);
    }

    public static void UITriangle_point1_set(long ptr, Triangle self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point1", valuePtr);
    }

    public static long UITriangle_point1_get(long ptr, Triangle self) {
        return member(ptr, "point1", false);
    }

    public static void UITriangle_point2_set(long ptr, Triangle self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point2", valuePtr);
    }

    public static long UITriangle_point2_get(long ptr, Triangle self) {
        return member(ptr, "point2", false);
    }

    public static void UITriangle_point3_set(long ptr, Triangle self, long valuePtr, VenusPoint value) {
        setMember(ptr, "point3", valuePtr);
    }

    public static long UITriangle_point3_get(long ptr, Triangle self) {
        return member(ptr, "point3", false);
    }

    public static long new_UITriangle__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UITriangle__SWIG_1(long otherPtr, Triangle other) {
        return copy(otherPtr);
    }


    public static void delete_UIMaskBounds(long ptr) {
        free(ptr);
    }

    public static void UIMaskBounds_sizeA_set(long ptr, MaskBounds self, long valuePtr, VenusPoint value) {
        setMember(ptr, "sizeA", valuePtr);
    }

    public static long UIMaskBounds_sizeA_get(long ptr, MaskBounds self) {
        return member(ptr, "sizeA", false);
    }

    public static void UIMaskBounds_sizeB_set(long ptr, MaskBounds self, long valuePtr, VenusPoint value) {
        setMember(ptr, "sizeB", valuePtr);
    }

    public static long UIMaskBounds_sizeB_get(long ptr, MaskBounds self) {
        return member(ptr, "sizeB", false);
    }

    public static void UIMaskBounds_sizeC_set(long ptr, MaskBounds self, long valuePtr, VenusPoint value) {
        setMember(ptr, "sizeC", valuePtr);
    }

    public static long UIMaskBounds_sizeC_get(long ptr, MaskBounds self) {
        return member(ptr, "sizeC", false);
    }

    public static void UIMaskBounds_sizeD_set(long ptr, MaskBounds self, long valuePtr, VenusPoint value) {
        setMember(ptr, "sizeD", valuePtr);
    }

    public static long UIMaskBounds_sizeD_get(long ptr, MaskBounds self) {
        return member(ptr, "sizeD", false);
    }

    public static long new_UIMaskBounds__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIMaskBounds__SWIG_1(long otherPtr, MaskBounds other) {
        return copy(otherPtr);
    }


    public static void delete_UIWigParams(long ptr) {
        free(ptr);
    }

    public static void UIWigParams_param0_set(long ptr, WigParams self, int value) {
        field(ptr, "param0", value);
    }

    public static int UIWigParams_param0_get(long ptr, WigParams self) {
        return getInt(ptr, "param0");
    }

    public static void UIWigParams_param1_set(long ptr, WigParams self, int value) {
        field(ptr, "param1", value);
    }

    public static int UIWigParams_param1_get(long ptr, WigParams self) {
        return getInt(ptr, "param1");
    }

    public static void UIWigParams_param2_set(long ptr, WigParams self, int value) {
        field(ptr, "param2", value);
    }

    public static int UIWigParams_param2_get(long ptr, WigParams self) {
        return getInt(ptr, "param2");
    }

    public static void UIWigParams_param3_set(long ptr, WigParams self, int value) {
        field(ptr, "param3", value);
    }

    public static int UIWigParams_param3_get(long ptr, WigParams self) {
        return getInt(ptr, "param3");
    }

    public static void UIWigParams_param4_set(long ptr, WigParams self, int value) {
        field(ptr, "param4", value);
    }

    public static int UIWigParams_param4_get(long ptr, WigParams self) {
        return getInt(ptr, "param4");
    }

    public static void UIWigParams_param5_set(long ptr, WigParams self, int value) {
        field(ptr, "param5", value);
    }

    public static int UIWigParams_param5_get(long ptr, WigParams self) {
        return getInt(ptr, "param5");
    }

    public static void UIWigParams_param6_set(long ptr, WigParams self, int value) {
        field(ptr, "param6", value);
    }

    public static int UIWigParams_param6_get(long ptr, WigParams self) {
        return getInt(ptr, "param6");
    }

    public static void UIWigParams_param7_set(long ptr, WigParams self, int value) {
        field(ptr, "param7", value);
    }

    public static int UIWigParams_param7_get(long ptr, WigParams self) {
        return getInt(ptr, "param7");
    }

    public static long new_UIWigParams__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIWigParams__SWIG_1(long otherPtr, WigParams other) {
        return copy(otherPtr);
    }


    public static void delete_UIWigConfig(long ptr) {
        free(ptr);
    }

    public static long new_UIWigConfig__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIWigConfig__SWIG_1(long otherPtr, WigConfig other) {
        return copy(otherPtr);
    }


    public static void delete_UIFaceCurve(long ptr) {
        free(ptr);
    }

    public static void UIFaceCurve_enabled_set(long ptr, FaceCurve self, boolean value) {
        field(ptr, "enabled", value);
    }

    public static boolean UIFaceCurve_enabled_get(long ptr, FaceCurve self) {
        return getBoolean(ptr, "enabled");
    }

    public static void UIFaceCurve_index_set(long ptr, FaceCurve self, int value) {
        field(ptr, "index", value);
    }

    public static int UIFaceCurve_index_get(long ptr, FaceCurve self) {
        return getInt(ptr, "index");
    }

    public static void UIFaceCurve_value0_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value0", value);
    }

    public static int UIFaceCurve_value0_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value0");
    }

    public static void UIFaceCurve_value1_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value1", value);
    }

    public static int UIFaceCurve_value1_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value1");
    }

    public static void UIFaceCurve_value2_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value2", value);
    }

    public static int UIFaceCurve_value2_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value2");
    }

    public static void UIFaceCurve_value3_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value3", value);
    }

    public static int UIFaceCurve_value3_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value3");
    }

    public static void UIFaceCurve_value4_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value4", value);
    }

    public static int UIFaceCurve_value4_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value4");
    }

    public static void UIFaceCurve_value5_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value5", value);
    }

    public static int UIFaceCurve_value5_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value5");
    }

    public static void UIFaceCurve_value6_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value6", value);
    }

    public static int UIFaceCurve_value6_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value6");
    }

    public static void UIFaceCurve_value7_set(long ptr, FaceCurve self, int value) {
        field(ptr, "value7", value);
    }

    public static int UIFaceCurve_value7_get(long ptr, FaceCurve self) {
        return getInt(ptr, "value7");
    }

    public static long new_UIFaceCurve__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFaceCurve__SWIG_1(long otherPtr, FaceCurve other) {
        return copy(otherPtr);
    }


    public static void delete_UICropParam(long ptr) {
        free(ptr);
    }

    public static void UICropParam_imageWidth_set(long ptr, CropParam self, int value) {
        field(ptr, "imageWidth", value);
    }

    public static int UICropParam_imageWidth_get(long ptr, CropParam self) {
        return getInt(ptr, "imageWidth");
    }

    public static void UICropParam_imageHeight_set(long ptr, CropParam self, int value) {
        field(ptr, "imageHeight", value);
    }

    public static int UICropParam_imageHeight_get(long ptr, CropParam self) {
        return getInt(ptr, "imageHeight");
    }

    public static void UICropParam_left_set(long ptr, CropParam self, int value) {
        field(ptr, "left", value);
    }

    public static int UICropParam_left_get(long ptr, CropParam self) {
        return getInt(ptr, "left");
    }

    public static void UICropParam_top_set(long ptr, CropParam self, int value) {
        field(ptr, "top", value);
    }

    public static int UICropParam_top_get(long ptr, CropParam self) {
        return getInt(ptr, "top");
    }

    public static void UICropParam_right_set(long ptr, CropParam self, int value) {
        field(ptr, "right", value);
    }

    public static int UICropParam_right_get(long ptr, CropParam self) {
        return getInt(ptr, "right");
    }

    public static void UICropParam_bottom_set(long ptr, CropParam self, int value) {
        field(ptr, "bottom", value);
    }

    public static int UICropParam_bottom_get(long ptr, CropParam self) {
        return getInt(ptr, "bottom");
    }

    public static void UICropParam_angle_set(long ptr, CropParam self, float value) {
        field(ptr, "angle", value);
    }

    public static float UICropParam_angle_get(long ptr, CropParam self) {
        return getFloat(ptr, "angle");
    }

    public static long new_UICropParam__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UICropParam__SWIG_1(long otherPtr, CropParam other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureScale(long ptr) {
        free(ptr);
    }

    public static void UIFeatureScale_value_set(long ptr, FeatureScale self, float value) {
        field(ptr, "value", value);
    }

    public static float UIFeatureScale_value_get(long ptr, FeatureScale self) {
        return getFloat(ptr, "value");
    }

    public static long new_UIFeatureScale__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureScale__SWIG_1(long otherPtr, FeatureScale other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeaturePosition(long ptr) {
        free(ptr);
    }

    public static void UIFeaturePosition_x_set(long ptr, FeaturePosition self, float value) {
        field(ptr, "x", value);
    }

    public static float UIFeaturePosition_x_get(long ptr, FeaturePosition self) {
        return getFloat(ptr, "x");
    }

    public static void UIFeaturePosition_y_set(long ptr, FeaturePosition self, float value) {
        field(ptr, "y", value);
    }

    public static float UIFeaturePosition_y_get(long ptr, FeaturePosition self) {
        return getFloat(ptr, "y");
    }

    public static long new_UIFeaturePosition__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeaturePosition__SWIG_1(long otherPtr, FeaturePosition other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureMask(long ptr) {
        free(ptr);
    }

    public static void UIFeatureMask_bounds_set(long ptr, FeatureMask self, long valuePtr, MaskBounds value) {
        setMember(ptr, "bounds", valuePtr);
    }

    public static long UIFeatureMask_bounds_get(long ptr, FeatureMask self) {
        return member(ptr, "bounds", false);
    }

    public static void UIFeatureMask_enabled_set(long ptr, FeatureMask self, boolean value) {
        field(ptr, "enabled", value);
    }

    public static boolean UIFeatureMask_enabled_get(long ptr, FeatureMask self) {
        return getBoolean(ptr, "enabled");
    }

    public static long new_UIFeatureMask__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureMask__SWIG_1(long otherPtr, FeatureMask other) {
        return copy(otherPtr);
    }


    public static void delete_UIFeatureTexture(long ptr) {
        free(ptr);
    }

    public static void UIFeatureTexture_id_set(long ptr, FeatureTexture self, int value) {
        field(ptr, "id", value);
    }

    public static int UIFeatureTexture_id_get(long ptr, FeatureTexture self) {
        return getInt(ptr, "id");
    }

    public static void UIFeatureTexture_strength_set(long ptr, FeatureTexture self, float value) {
        field(ptr, "strength", value);
    }

    public static float UIFeatureTexture_strength_get(long ptr, FeatureTexture self) {
        return getFloat(ptr, "strength");
    }

    public static long new_UIFeatureTexture__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFeatureTexture__SWIG_1(long otherPtr, FeatureTexture other) {
        return copy(otherPtr);
    }


    public static void delete_UIStyleParam(long ptr) {
        free(ptr);
    }

    public static void UIStyleParam_color_set(long ptr, StyleParam self, int value) {
        field(ptr, "color", value);
    }

    public static int UIStyleParam_color_get(long ptr, StyleParam self) {
        return getInt(ptr, "color");
    }

    public static void UIStyleParam_texture_set(long ptr, StyleParam self, int value) {
        field(ptr, "texture", value);
    }

    public static int UIStyleParam_texture_get(long ptr, StyleParam self) {
        return getInt(ptr, "texture");
    }

    public static void UIStyleParam_position_set(long ptr, StyleParam self, int value) {
        field(ptr, "position", value);
    }

    public static int UIStyleParam_position_get(long ptr, StyleParam self) {
        return getInt(ptr, "position");
    }

    public static long new_UIStyleParam__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIStyleParam__SWIG_1(long otherPtr, StyleParam other) {
        return copy(otherPtr);
    }


    public static void delete_UIModelData(long ptr) {
        free(ptr);
    }

    public static void UIModelData_path_set(long ptr, ModelData self, String value) {
        field(ptr, "path", value);
    }

    public static String UIModelData_path_get(long ptr, ModelData self) {
        return getString(ptr, "path");
    }

    public static void UIModelData_scale_set(long ptr, ModelData self, float value) {
        field(ptr, "scale", value);
    }

    public static float UIModelData_scale_get(long ptr, ModelData self) {
        return getFloat(ptr, "scale");
    }

    public static long new_UIModelData__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIModelData__SWIG_1(long otherPtr, ModelData other) {
        return copy(otherPtr);
    }


    public static void delete_UIRgbColor(long ptr) {
        free(ptr);
    }

    public static void UIRgbColor_r_set(long ptr, RgbColor self, int value) {
        field(ptr, "r", value);
    }

    public static int UIRgbColor_r_get(long ptr, RgbColor self) {
        return getInt(ptr, "r");
    }

    public static void UIRgbColor_g_set(long ptr, RgbColor self, int value) {
        field(ptr, "g", value);
    }

    public static int UIRgbColor_g_get(long ptr, RgbColor self) {
        return getInt(ptr, "g");
    }

    public static void UIRgbColor_b_set(long ptr, RgbColor self, int value) {
        field(ptr, "b", value);
    }

    public static int UIRgbColor_b_get(long ptr, RgbColor self) {
        return getInt(ptr, "b");
    }

    public static long new_UIRgbColor__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIRgbColor__SWIG_1(long otherPtr, RgbColor other) {
        return copy(otherPtr);
    }


    public static void delete_UIIntVector(long ptr) {
        free(ptr);
    }

    public static long new_UIIntVector__SWIG_0() {
        return alloc(new Vec());
    }

    public static void UIIntVector_add(long ptr, IntVector self, int x) {
        UIVenusJNI.<java.util.List<Object>>deref(ptr).add(x);
    }

    public static int UIIntVector_get(long ptr, IntVector self, int i) {
        return (Integer) UIVenusJNI.<java.util.List<Object>>deref(ptr).get(i);
    }

    public static long UIIntVector_size(long ptr, IntVector self) {
        return UIVenusJNI.<java.util.List<Object>>deref(ptr).size();
    }


    public static void delete_UIStringVector(long ptr) {
        free(ptr);
    }

    public static long new_UIStringVector__SWIG_0() {
        return alloc(new Vec());
    }

    public static void UIStringVector_add(long ptr, StringVector self, String x) {
        UIVenusJNI.<java.util.List<Object>>deref(ptr).add(x);
    }

    public static String UIStringVector_get(long ptr, StringVector self, int i) {
        return (String) UIVenusJNI.<java.util.List<Object>>deref(ptr).get(i);
    }

    public static long UIStringVector_size(long ptr, StringVector self) {
        return UIVenusJNI.<java.util.List<Object>>deref(ptr).size();
    }


    public static void delete_UIValueVector(long ptr) {
        free(ptr);
    }

    public static long new_UIValueVector__SWIG_0() {
        return alloc(new Vec());
    }

    public static void UIValueVector_add(long ptr, ValueVector self, float x) {
        UIVenusJNI.<java.util.List<Object>>deref(ptr).add(x);
    }

    public static float UIValueVector_get(long ptr, ValueVector self, int i) {
        return (Float) UIVenusJNI.<java.util.List<Object>>deref(ptr).get(i);
    }

    public static long UIValueVector_size(long ptr, ValueVector self) {
        return UIVenusJNI.<java.util.List<Object>>deref(ptr).size();
    }


    public static void delete_UINativeRect(long ptr) {
        free(ptr);
    }

    public static void UINativeRect_left_set(long ptr, NativeRect self, int value) {
        field(ptr, "left", value);
    }

    public static int UINativeRect_left_get(long ptr, NativeRect self) {
        return getInt(ptr, "left");
    }

    public static void UINativeRect_top_set(long ptr, NativeRect self, int value) {
        field(ptr, "top", value);
    }

    public static int UINativeRect_top_get(long ptr, NativeRect self) {
        return getInt(ptr, "top");
    }

    public static void UINativeRect_width_set(long ptr, NativeRect self, int value) {
        field(ptr, "width", value);
    }

    public static int UINativeRect_width_get(long ptr, NativeRect self) {
        return getInt(ptr, "width");
    }

    public static void UINativeRect_height_set(long ptr, NativeRect self, int value) {
        field(ptr, "height", value);
    }

    public static int UINativeRect_height_get(long ptr, NativeRect self) {
        return getInt(ptr, "height");
    }

    public static long new_UINativeRect__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_UINativeImageInfo(long ptr) {
        free(ptr);
    }

    public static void UINativeImageInfo_width_set(long ptr, NativeImageInfo self, int value) {
        field(ptr, "width", value);
    }

    public static int UINativeImageInfo_width_get(long ptr, NativeImageInfo self) {
        return getInt(ptr, "width");
    }

    public static void UINativeImageInfo_height_set(long ptr, NativeImageInfo self, int value) {
        field(ptr, "height", value);
    }

    public static int UINativeImageInfo_height_get(long ptr, NativeImageInfo self) {
        return getInt(ptr, "height");
    }

    public static void UINativeImageInfo_channels_set(long ptr, NativeImageInfo self, int value) {
        field(ptr, "channels", value);
    }

    public static int UINativeImageInfo_channels_get(long ptr, NativeImageInfo self) {
        return getInt(ptr, "channels");
    }

    public static long new_UINativeImageInfo__SWIG_0() {
        return alloc(new Struct());
    }


    public static void delete_UIFaceFeatures(long ptr) {
        free(ptr);
    }

    public static void UIFaceFeatures_leftEye_set(long ptr, FaceFeatures self, long valuePtr, FaceEye value) {
        setMember(ptr, "leftEye", valuePtr);
    }

    public static long UIFaceFeatures_leftEye_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftEye", false);
    }

    public static void UIFaceFeatures_rightEye_set(long ptr, FaceFeatures self, long valuePtr, FaceEye value) {
        setMember(ptr, "rightEye", valuePtr);
    }

    public static long UIFaceFeatures_rightEye_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightEye", false);
    }

    public static void UIFaceFeatures_leftEar_set(long ptr, FaceFeatures self, long valuePtr, FaceEar value) {
        setMember(ptr, "leftEar", valuePtr);
    }

    public static long UIFaceFeatures_leftEar_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftEar", false);
    }

    public static void UIFaceFeatures_rightEar_set(long ptr, FaceFeatures self, long valuePtr, FaceEar value) {
        setMember(ptr, "rightEar", valuePtr);
    }

    public static long UIFaceFeatures_rightEar_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightEar", false);
    }

    public static void UIFaceFeatures_leftBrow_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "leftBrow", valuePtr);
    }

    public static long UIFaceFeatures_leftBrow_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftBrow", false);
    }

    public static void UIFaceFeatures_rightBrow_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "rightBrow", valuePtr);
    }

    public static long UIFaceFeatures_rightBrow_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightBrow", false);
    }

    public static void UIFaceFeatures_leftEyeTop_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "leftEyeTop", valuePtr);
    }

    public static long UIFaceFeatures_leftEyeTop_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftEyeTop", false);
    }

    public static void UIFaceFeatures_rightEyeTop_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "rightEyeTop", valuePtr);
    }

    public static long UIFaceFeatures_rightEyeTop_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightEyeTop", false);
    }

    public static void UIFaceFeatures_forehead_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "forehead", valuePtr);
    }

    public static long UIFaceFeatures_forehead_get(long ptr, FaceFeatures self) {
        return member(ptr, "forehead", false);
    }

    public static void UIFaceFeatures_leftEyebrow_set(long ptr, FaceFeatures self, long valuePtr, FeatureDozen value) {
        setMember(ptr, "leftEyebrow", valuePtr);
    }

    public static long UIFaceFeatures_leftEyebrow_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftEyebrow", false);
    }

    public static void UIFaceFeatures_rightEyebrow_set(long ptr, FaceFeatures self, long valuePtr, FeatureDozen value) {
        setMember(ptr, "rightEyebrow", valuePtr);
    }

    public static long UIFaceFeatures_rightEyebrow_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightEyebrow", false);
    }

    public static void UIFaceFeatures_lowerLip_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuadLips value) {
        setMember(ptr, "lowerLip", valuePtr);
    }

    public static long UIFaceFeatures_lowerLip_get(long ptr, FaceFeatures self) {
        return member(ptr, "lowerLip", false);
    }

    public static void UIFaceFeatures_upperLip_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuadLips value) {
        setMember(ptr, "upperLip", valuePtr);
    }

    public static long UIFaceFeatures_upperLip_get(long ptr, FaceFeatures self) {
        return member(ptr, "upperLip", false);
    }

    public static void UIFaceFeatures_lips_set(long ptr, FaceFeatures self, long valuePtr, FeatureQuadLips value) {
        setMember(ptr, "lips", valuePtr);
    }

    public static long UIFaceFeatures_lips_get(long ptr, FaceFeatures self) {
        return member(ptr, "lips", false);
    }

    public static void UIFaceFeatures_nose_set(long ptr, FaceFeatures self, long valuePtr, FeatureDuo value) {
        setMember(ptr, "nose", valuePtr);
    }

    public static long UIFaceFeatures_nose_get(long ptr, FaceFeatures self) {
        return member(ptr, "nose", false);
    }

    public static void UIFaceFeatures_chin_set(long ptr, FaceFeatures self, long valuePtr, FeatureTriple value) {
        setMember(ptr, "chin", valuePtr);
    }

    public static long UIFaceFeatures_chin_get(long ptr, FaceFeatures self) {
        return member(ptr, "chin", false);
    }

    public static void UIFaceFeatures_topLip_set(long ptr, FaceFeatures self, long valuePtr, FeatureSingle value) {
        setMember(ptr, "topLip", valuePtr);
    }

    public static long UIFaceFeatures_topLip_get(long ptr, FaceFeatures self) {
        return member(ptr, "topLip", false);
    }

    public static void UIFaceFeatures_leftCheek_set(long ptr, FaceFeatures self, long valuePtr, FeatureSingle value) {
        setMember(ptr, "leftCheek", valuePtr);
    }

    public static long UIFaceFeatures_leftCheek_get(long ptr, FaceFeatures self) {
        return member(ptr, "leftCheek", false);
    }

    public static void UIFaceFeatures_rightCheek_set(long ptr, FaceFeatures self, long valuePtr, FeatureSingle value) {
        setMember(ptr, "rightCheek", valuePtr);
    }

    public static long UIFaceFeatures_rightCheek_get(long ptr, FaceFeatures self) {
        return member(ptr, "rightCheek", false);
    }

    public static void UIFaceFeatures_contour_set(long ptr, FaceFeatures self, long valuePtr, FeatureDozen value) {
        setMember(ptr, "contour", valuePtr);
    }

    public static long UIFaceFeatures_contour_get(long ptr, FaceFeatures self) {
        return member(ptr, "contour", false);
    }

    public static void UIFaceFeatures_blush_set(long ptr, FaceFeatures self, long valuePtr, FeatureDozen value) {
        setMember(ptr, "blush", valuePtr);
    }

    public static long UIFaceFeatures_blush_get(long ptr, FaceFeatures self) {
        return member(ptr, "blush", false);
    }

    public static void UIFaceFeatures_flag_set(long ptr, FaceFeatures self, int value) {
        field(ptr, "flag", value);
    }

    public static int UIFaceFeatures_flag_get(long ptr, FaceFeatures self) {
        return getInt(ptr, "flag");
    }

    public static long new_UIFaceFeatures__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFaceFeatures__SWIG_1(long otherPtr, FaceFeatures other) {
        return copy(otherPtr);
    }

    public static boolean UIFaceFeatures_isEqual(long ptr, FaceFeatures self, long otherPtr, FaceFeatures other) {
        return sameFields(ptr, otherPtr);
    }

    public static void delete_UILookParameters(long ptr) {
        free(ptr);
    }

    public static void UILookParameters_stretch_set(long ptr, LookParameters self, int value) {
        field(ptr, "stretch", value);
    }

    public static int UILookParameters_stretch_get(long ptr, LookParameters self) {
        return getInt(ptr, "stretch");
    }

    public static void UILookParameters_tilt_set(long ptr, LookParameters self, int value) {
        field(ptr, "tilt", value);
    }

    public static int UILookParameters_tilt_get(long ptr, LookParameters self) {
        return getInt(ptr, "tilt");
    }

    public static void UILookParameters_roll_set(long ptr, LookParameters self, int value) {
        field(ptr, "roll", value);
    }

    public static int UILookParameters_roll_get(long ptr, LookParameters self) {
        return getInt(ptr, "roll");
    }

    public static void UILookParameters_offsetX_set(long ptr, LookParameters self, int value) {
        field(ptr, "offsetX", value);
    }

    public static int UILookParameters_offsetX_get(long ptr, LookParameters self) {
        return getInt(ptr, "offsetX");
    }

    public static void UILookParameters_depth_set(long ptr, LookParameters self, int value) {
        field(ptr, "depth", value);
    }

    public static int UILookParameters_depth_get(long ptr, LookParameters self) {
        return getInt(ptr, "depth");
    }

    public static void UILookParameters_eyebrowStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "eyebrowStrength", value);
    }

    public static int UILookParameters_eyebrowStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "eyebrowStrength");
    }

    public static void UILookParameters_eyebrowStrength2_set(long ptr, LookParameters self, int value) {
        field(ptr, "eyebrowStrength2", value);
    }

    public static int UILookParameters_eyebrowStrength2_get(long ptr, LookParameters self) {
        return getInt(ptr, "eyebrowStrength2");
    }

    public static void UILookParameters_patternStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "patternStrength", value);
    }

    public static int UILookParameters_patternStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "patternStrength");
    }

    public static void UILookParameters_sizeStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "sizeStrength", value);
    }

    public static int UILookParameters_sizeStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "sizeStrength");
    }

    public static void UILookParameters_colorCount_set(long ptr, LookParameters self, int value) {
        field(ptr, "colorCount", value);
    }

    public static int UILookParameters_colorCount_get(long ptr, LookParameters self) {
        return getInt(ptr, "colorCount");
    }

    public static void UILookParameters_backupStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "backupStrength", value);
    }

    public static int UILookParameters_backupStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "backupStrength");
    }

    public static void UILookParameters_shadowStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "shadowStrength", value);
    }

    public static int UILookParameters_shadowStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "shadowStrength");
    }

    public static void UILookParameters_lineStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "lineStrength", value);
    }

    public static int UILookParameters_lineStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "lineStrength");
    }

    public static void UILookParameters_hairDyeStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "hairDyeStrength", value);
    }

    public static int UILookParameters_hairDyeStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "hairDyeStrength");
    }

    public static void UILookParameters_modelStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "modelStrength", value);
    }

    public static int UILookParameters_modelStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "modelStrength");
    }

    public static void UILookParameters_highlightStrength_set(long ptr, LookParameters self, int value) {
        field(ptr, "highlightStrength", value);
    }

    public static int UILookParameters_highlightStrength_get(long ptr, LookParameters self) {
        return getInt(ptr, "highlightStrength");
    }

    public static void UILookParameters_intensityColorCount_set(long ptr, LookParameters self, int value) {
        field(ptr, "intensityColorCount", value);
    }

    public static int UILookParameters_intensityColorCount_get(long ptr, LookParameters self) {
        return getInt(ptr, "intensityColorCount");
    }

    public static long new_UILookParameters__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UILookParameters__SWIG_1(long otherPtr, LookParameters other) {
        return copy(otherPtr);
    }

    public static void UILookParameters_colorIds_set(long ptr, LookParameters self, long vPtr, ValueVector v) {
        setList(ptr, "colorIds", vPtr);
    }

    public static void UILookParameters_colorIds_get(long ptr, LookParameters self, long outPtr, ValueVector out) {
        getList(ptr, "colorIds", outPtr);
    }

    public static void UILookParameters_colorStrengths_set(long ptr, LookParameters self, long vPtr, ValueVector v) {
        setList(ptr, "colorStrengths", vPtr);
    }

    public static void UILookParameters_colorStrengths_get(long ptr, LookParameters self, long outPtr, ValueVector out) {
        getList(ptr, "colorStrengths", outPtr);
    }

    public static void UILookParameters_intensityColors_set(long ptr, LookParameters self, long vPtr, ValueVector v) {
        setList(ptr, "intensityColors", vPtr);
    }

    public static void UILookParameters_intensityColors_get(long ptr, LookParameters self, long outPtr, ValueVector out) {
        getList(ptr, "intensityColors", outPtr);
    }

    public static void UILookParameters_dump(long ptr, LookParameters self) {
        android.util.Log.d("UIVenusJNI", String.valueOf((Object) deref(ptr)));
    }

    public static void delete_UIFaceParams(long ptr) {
        free(ptr);
    }

    public static void UIFaceParams_faceRect_set(long ptr, FaceParams self, long valuePtr, FaceRect value) {
        setMember(ptr, "faceRect", valuePtr);
    }

    public static long UIFaceParams_faceRect_get(long ptr, FaceParams self) {
        return member(ptr, "faceRect", false);
    }

    public static void UIFaceParams_faceFeatures_set(long ptr, FaceParams self, long valuePtr, FaceFeatures value) {
        setMember(ptr, "faceFeatures", valuePtr);
    }

    public static long UIFaceParams_faceFeatures_get(long ptr, FaceParams self) {
        return member(ptr, "faceFeatures", false);
    }

    public static void UIFaceParams_blurEnabled_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "blurEnabled", value);
    }

    public static boolean UIFaceParams_blurEnabled_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "blurEnabled");
    }

    public static void UIFaceParams_blurMode_set(long ptr, FaceParams self, int value) {
        field(ptr, "blurMode", value);
    }

    public static int UIFaceParams_blurMode_get(long ptr, FaceParams self) {
        return getInt(ptr, "blurMode");
    }

    public static void UIFaceParams_blurStrength_set(long ptr, FaceParams self, float value) {
        field(ptr, "blurStrength", value);
    }

    public static float UIFaceParams_blurStrength_get(long ptr, FaceParams self) {
        return getFloat(ptr, "blurStrength");
    }

    public static void UIFaceParams_blurRadius_set(long ptr, FaceParams self, int value) {
        field(ptr, "blurRadius", value);
    }

    public static int UIFaceParams_blurRadius_get(long ptr, FaceParams self) {
        return getInt(ptr, "blurRadius");
    }

    public static void UIFaceParams_blurColor_set(long ptr, FaceParams self, long valuePtr, ColorVector value) {
        setMember(ptr, "blurColor", valuePtr);
    }

    public static long UIFaceParams_blurColor_get(long ptr, FaceParams self) {
        return member(ptr, "blurColor", true);
    }

    public static void UIFaceParams_blurStart_set(long ptr, FaceParams self, long valuePtr, FeaturePosition value) {
        setMember(ptr, "blurStart", valuePtr);
    }

    public static long UIFaceParams_blurStart_get(long ptr, FaceParams self) {
        return member(ptr, "blurStart", false);
    }

    public static void UIFaceParams_blurEnd_set(long ptr, FaceParams self, long valuePtr, FeaturePosition value) {
        setMember(ptr, "blurEnd", valuePtr);
    }

    public static long UIFaceParams_blurEnd_get(long ptr, FaceParams self) {
        return member(ptr, "blurEnd", false);
    }

    public static void UIFaceParams_maskEnabled_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "maskEnabled", value);
    }

    public static boolean UIFaceParams_maskEnabled_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "maskEnabled");
    }

    public static void UIFaceParams_mask_set(long ptr, FaceParams self, long valuePtr, FeatureMask value) {
        setMember(ptr, "mask", valuePtr);
    }

    public static long UIFaceParams_mask_get(long ptr, FaceParams self) {
        return member(ptr, "mask", false);
    }

    public static void UIFaceParams_scale_set(long ptr, FaceParams self, long valuePtr, FeatureScale value) {
        setMember(ptr, "scale", valuePtr);
    }

    public static long UIFaceParams_scale_get(long ptr, FaceParams self) {
        return member(ptr, "scale", false);
    }

    public static void UIFaceParams_originalScale_set(long ptr, FaceParams self, long valuePtr, FeatureScale value) {
        setMember(ptr, "originalScale", valuePtr);
    }

    public static long UIFaceParams_originalScale_get(long ptr, FaceParams self) {
        return member(ptr, "originalScale", false);
    }

    public static void UIFaceParams_texture_set(long ptr, FaceParams self, long valuePtr, FeatureTexture value) {
        setMember(ptr, "texture", valuePtr);
    }

    public static long UIFaceParams_texture_get(long ptr, FaceParams self) {
        return member(ptr, "texture", false);
    }

    public static void UIFaceParams_hairGrad_set(long ptr, FaceParams self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "hairGrad", valuePtr);
    }

    public static long UIFaceParams_hairGrad_get(long ptr, FaceParams self) {
        return member(ptr, "hairGrad", false);
    }

    public static void UIFaceParams_hairMask_set(long ptr, FaceParams self, long valuePtr, FeatureQuad value) {
        setMember(ptr, "hairMask", valuePtr);
    }

    public static long UIFaceParams_hairMask_get(long ptr, FaceParams self) {
        return member(ptr, "hairMask", false);
    }

    public static void UIFaceParams_hairMaskEnabled_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "hairMaskEnabled", value);
    }

    public static boolean UIFaceParams_hairMaskEnabled_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "hairMaskEnabled");
    }

    public static void UIFaceParams_pendingIndex_set(long ptr, FaceParams self, int value) {
        field(ptr, "pendingIndex", value);
    }

    public static int UIFaceParams_pendingIndex_get(long ptr, FaceParams self) {
        return getInt(ptr, "pendingIndex");
    }

    public static void UIFaceParams_pendingIndexSet_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "pendingIndexSet", value);
    }

    public static boolean UIFaceParams_pendingIndexSet_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "pendingIndexSet");
    }

    public static void UIFaceParams_usingLook_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "usingLook", value);
    }

    public static boolean UIFaceParams_usingLook_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "usingLook");
    }

    public static void UIFaceParams_imageSizeNeeded_set(long ptr, FaceParams self, boolean value) {
        field(ptr, "imageSizeNeeded", value);
    }

    public static boolean UIFaceParams_imageSizeNeeded_get(long ptr, FaceParams self) {
        return getBoolean(ptr, "imageSizeNeeded");
    }

    public static long new_UIFaceParams__SWIG_0() {
        return alloc(new Struct());
    }

    public static long new_UIFaceParams__SWIG_1(long otherPtr, FaceParams other) {
        return copy(otherPtr);
    }


    // ---- end of generated accessors ----
}
