/*
 * Defines a callback that receives a FaceState, with two implementations. One ignores updates and
 * only carries face-reshape and eye-enlarge settings with fixed defaults. The other copies the
 * eyebrow color, face index and category out of the state while eyebrows are enabled, and drops
 * back to defaults otherwise.
 */
package com.renvivel.ycf.funcam;

import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.pf.common.objects.ObjectUtils;

public interface FaceStateListener {

    void update(FaceState state);

    // Field names are read by native code.
    @jni.annotation.NativeFields
    final class NoOpStateListener implements FaceStateListener {
        public static final NoOpStateListener NULL = new NoOpStateListener();

        boolean is_face_reshape_enabled = false;
        int face_reshape_intensity = 50;
        boolean is_enlarge_eye_enabled = false;
        int enlarge_eye_intensity = 50;

        NoOpStateListener() {
        }

        @Override
        public void update(FaceState state) {
            return;
        }
    }

    final class EyebrowStateListener implements FaceStateListener {
        public static final EyebrowStateListener INSTANCE = new EyebrowStateListener();
        private int color;
        private int faceIndex;
        private UIDataType.CategoryKind category;

        public int getColor() {
            return color;
        }

        public int getFaceIndex() {
            return faceIndex;
        }

        private EyebrowStateListener() {
            reset();
        }

        private void reset() {
            color = 0;
            faceIndex = 0;
            category = UIDataType.CategoryKind.DefaultCategory;
        }

        @Override
        public void update(FaceState state) {
            // If eyebrows are disabled on this face, color, index and category all return to their
            // defaults.
            if (state.isEnabled(BeautyMode.EYE_BROW)) {
                color = EyebrowStateListener.colorIndex(state.getColorValue(BeautyMode.EYE_BROW));
                faceIndex = state.getIndex();
                String categoryName = state.getName(BeautyMode.EYE_BROW);
                // The category lookup runs only when the stored name differs from the current one.
                // An unknown name falls back to DefaultCategory.
                if (!category.getName().equals(categoryName)) {
                    UIDataType.CategoryKind categoryKind = UIDataType.getInstance().findCategory(categoryName);
                    category = categoryKind == null ? UIDataType.CategoryKind.DefaultCategory : categoryKind;
                }
            } else {
                reset();
            }
        }

        private static int colorIndex(UIDataType.ColorValue colorValue) {
            ObjectUtils.requireNonNullWithMessage(colorValue, "eyebrow color is null");
            // A mode value of -1 means none was chosen, so the original eyebrow mode's value is
            // used in its place. For example, -1 becomes ORIGINAL's value, while 3 stays 3.
            return colorValue.getModeValue() != -1 ? colorValue.getModeValue() : UIDataType.EyebrowMode.ORIGINAL.getValue();
        }
    }
}
