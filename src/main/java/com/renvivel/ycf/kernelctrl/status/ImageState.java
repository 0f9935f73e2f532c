package com.renvivel.ycf.kernelctrl.status;

import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.venus.VenusHelper;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of an image's edit history: which image, its size and orientation, the panel that
 * made it and the faces found on it. faceIndex is -2 until the faces are resolved, then the
 * chosen face or -1 for none. The pixels of the entry are kept by the session (SessionState), not here.
 */
public class ImageState {
    public long id = -1;
    public long imageId = -1;
    public long width;
    public long height;
    public UIImageOrientation orientation = UIImageOrientation.ImageRotate0;
    public StatusManager.Panel panel;
    public List<VenusHelper.FaceData> faces;
    public int faceIndex = -2;
    public int curFaceIndex = -1;
    public int selectedFaceIndex = -1;
    public int effectIndex = -1;
    public List<Object> effectParams;
    public VenusHelper.DetectSetting detectSetting = new VenusHelper.DetectSetting();
    public boolean edited;
    public float aspectRatio;
    public boolean mirror;
    public float rotation;
    public Object displayState;
    /** The makeup look (a venus.data.MakeupLook) applied to this state, if any. */
    private Object makeupLook;
    /** The best-face effects (BestFaceDataCenter.PanelSetting) the state was made with, if any. */
    public List<?> bestFaceEffects;
    private final FaceState faceState = new FaceState();
    /** The session entry holding this state's pixels, once a session stored it. */
    SessionState entry;

    public ImageState() {
    }

    public ImageState(ImageState other) {
        id = other.id;
        imageId = other.imageId;
        width = other.width;
        height = other.height;
        orientation = other.orientation;
        panel = other.panel;
        faces = other.faces == null ? null : new ArrayList<VenusHelper.FaceData>(other.faces);
        faceIndex = other.faceIndex;
        curFaceIndex = other.curFaceIndex;
        selectedFaceIndex = other.selectedFaceIndex;
        effectIndex = other.effectIndex;
        effectParams = other.effectParams;
        detectSetting = other.detectSetting;
        edited = other.edited;
        aspectRatio = other.aspectRatio;
        mirror = other.mirror;
        rotation = other.rotation;
        displayState = other.displayState;
        makeupLook = other.makeupLook;
        bestFaceEffects = other.bestFaceEffects;
        faceState.flag = other.faceState.flag;
    }

    public static Builder builder() {
        return new Builder(new ImageState());
    }

    public static Builder builder(ImageState from) {
        return new Builder(from == null ? new ImageState() : new ImageState(from));
    }

    public List<VenusHelper.FaceData> getFaces() {
        return faces;
    }

    public void setFaces(List<VenusHelper.FaceData> faces, int faceIndex) {
        this.faces = faces;
        this.faceIndex = faceIndex;
        this.curFaceIndex = faceIndex;
        this.selectedFaceIndex = faceIndex;
    }

    /** This state's pixels, with no extra reference; null when none is stored. */
    public ImageBuffer getBuffer() {
        if (entry == null) {
            return null;
        }
        final ImageBuffer[] result = new ImageBuffer[1];
        entry.fetchWrapper(new TaskCallback<ImageBuffer, Void, Void>() {
            @Override
            public void onResult(ImageBuffer buffer) {
                result[0] = buffer;
            }

            @Override
            public void onError(Void error) {
            }

            @Override
            public void onCancel(Void error) {
            }
        });
        return result[0];
    }

    public FaceState getFaceState() {
        return faceState;
    }

    private VenusHelper.FaceData currentFace() {
        int index = selectedFaceIndex >= 0 ? selectedFaceIndex : 0;
        return faces == null || index >= faces.size() ? null : faces.get(index);
    }

    public FeatureQuad getLeftEyebrow() {
        VenusHelper.FaceData face = currentFace();
        return face == null || face.eyebrows == null ? null : face.eyebrows.getLeft();
    }

    public FeatureQuad getRightEyebrow() {
        VenusHelper.FaceData face = currentFace();
        return face == null || face.eyebrows == null ? null : face.eyebrows.getRight();
    }

    /** The eyebrows of the edited face as detected, before any edit. */
    public FeatureQuad getLeftOriginalEyebrow() {
        return getLeftEyebrow();
    }

    public FeatureQuad getRightOriginalEyebrow() {
        return getRightEyebrow();
    }

    public Object getMakeupLook() {
        return makeupLook;
    }

    public void setMakeupLook(Object makeupLook) {
        this.makeupLook = makeupLook;
    }

    @Override
    public String toString() {
        return "ImageState{id=" + id + ", imageId=" + imageId + ", " + width + "x" + height + ", " + orientation + ", panel=" + panel + ", faceIndex=" + faceIndex + "}";
    }

    /** Flags the face detector gave the current face. */
    public static class FaceState {
        public int flag;

        public void setFlag(int flag) {
            this.flag = flag;
        }
    }

    public static class Builder {
        private final ImageState state;

        Builder(ImageState state) {
            this.state = state;
        }

        public Builder setImageId(long imageId) {
            state.imageId = imageId;
            return this;
        }

        /** The face to edit, picked from the faces. */
        public Builder selectedFace(VenusHelper.FaceData face) {
            int index = state.faces == null ? -1 : state.faces.indexOf(face);
            state.selectedFaceIndex = index;
            state.curFaceIndex = index;
            return this;
        }

        public Builder setWidth(long width) {
            state.width = width;
            return this;
        }

        public Builder setHeight(long height) {
            state.height = height;
            return this;
        }

        public Builder setOrientation(UIImageOrientation orientation) {
            state.orientation = orientation;
            return this;
        }

        public Builder setPanel(StatusManager.Panel panel) {
            state.panel = panel;
            return this;
        }

        public Builder setFaces(List<VenusHelper.FaceData> faces) {
            state.faces = faces;
            return this;
        }

        public Builder setFaces(List<VenusHelper.FaceData> faces, int faceIndex) {
            state.setFaces(faces, faceIndex);
            return this;
        }

        /** The face index: -2 until the faces are resolved, -1 for none chosen. */
        public Builder setFaceCount(int faceIndex) {
            state.faceIndex = faceIndex;
            return this;
        }

        public Builder setAspectRatio(float aspectRatio) {
            state.aspectRatio = aspectRatio;
            return this;
        }

        public Builder setMirror(boolean mirror) {
            state.mirror = mirror;
            return this;
        }

        public Builder setDisplayState(Object displayState) {
            state.displayState = displayState;
            return this;
        }

        /**
         * The engine buffer the state was made from. Its pixels reach the session through
         * applyImageState, together with the state, so only the call chain is kept here.
         */
        public Builder setBuffer(Object buffer) {
            return this;
        }

        public Builder markDirty() {
            state.edited = true;
            return this;
        }

        /** Faces are to be detected again on the new pixels. */
        public Builder setDefaults() {
            state.faces = null;
            state.faceIndex = -2;
            return this;
        }

        public ImageState build() {
            return new ImageState(state);
        }
    }
}
