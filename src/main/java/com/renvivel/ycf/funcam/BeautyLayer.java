package com.renvivel.ycf.funcam;

/**
 * A layer of the live makeup analysis that the engine runs per frame; each takes the face's
 * current {@link BeautyParams}.
 */
public interface BeautyLayer {

    void update(BeautyParams params);

    /** The face layer with no effect of its own: the engine only analyses the face. */
    enum BeautyLayerKind implements BeautyLayer {
        INSTANCE;

        public int getType() {
            return 0;
        }

        public int getSubType() {
            return 0;
        }

        @Override
        public void update(BeautyParams params) {
        }
    }

    /** The engine's state of one face; NULL keeps none. */
    final class BeautyState implements BeautyLayer {
        public static final BeautyState NULL = new BeautyState();

        private BeautyState() {
        }

        @Override
        public void update(BeautyParams params) {
        }
    }
}
