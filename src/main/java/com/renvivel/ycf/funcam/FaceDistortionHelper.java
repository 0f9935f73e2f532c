/*
 * Prepares per-face distortion data and tracks which faces have it turned on. setupModel
 * memory-maps one model file per face and has session.venusEngine turn each file into an
 * intermediate byte array sized by the engine. It passes each array to session.filter and then
 * enables the filter feature; on any failure every face is made permanently inactive and the
 * feature is switched off. Each face then holds a fixed or changeable active flag, which
 * enableFace and disableFace update and pushEnabledStates copies into one shared array for the
 * filter. setupModel must run before enableFace or disableFace, since the states array starts with
 * null entries.
 */
package com.renvivel.ycf.funcam;

import android.text.TextUtils;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.google.common.io.Files;
import com.renvivel.ycf.venus.MutableInteger;
import com.pf.common.utility.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.List;

public final class FaceDistortionHelper
{
private final StickerSession session;


private final int faceCount;
private final boolean[] enabled;
private final FaceState[] states;

FaceDistortionHelper(StickerSession session)
{
    this.session = session;
    faceCount = session.faceCount;
    states = new FaceState[faceCount];
    enabled = new boolean[faceCount];
}


/**
 * Catches Throwable, so an input list shorter than faceCount, an engine size failure or having no
 * loadable file all end in the same all-inactive, disabled state; filter data already set for
 * earlier faces is left in place.
 */
void setupModel(List<ImageInput> inputs)
{
    try
    {
        loadFaceBuffers(inputs);
        enableFeature();
    }
    catch (Throwable e)
    {
        Log.verbose("FaceDistortionHelper", "setupModel failed", e);

        for (int i = 0; i < faceCount; i++)
            states[i] = FaceState.create(false, false);

        disableFeature();
    }
}

private void loadFaceBuffers(List<ImageInput> inputs)
{
    if (inputs.isEmpty())
        throw new IllegalArgumentException("empty list");

    // Stays true only if every face lacked a buffer; one usable file is enough to keep the feature
    // on.
    boolean allFailed = true;

    final int size = getIntermediateSize();

    for (int i = 0; i < faceCount; i++)
    {
        // Reads inputs by face index, so inputs needs at least faceCount entries; extra entries
        // are ignored.
        final ByteBuffer buffer = loadBuffer(inputs.get(i));
        if (buffer != null)
        {
            // A mirrored input gets a fixed, always-active state that enableFace and disableFace
            // cannot change, while an unmirrored one starts active but can be toggled.
            states[i] = FaceState.create(!inputs.get(i).mirrored, true);

            // A new array for each face, sized by the engine's reported intermediate size.
            final byte[] data = new byte[size];
            // Engine calls lock on the engine itself, while filter updates lock on session.owner.
            synchronized (session.venusEngine)
            {
                session.venusEngine.getIntermediateData(buffer, data, i);
            }
            session.filter.setIntermediateData(data, i);
            allFailed = false;
        }
        else
        {
            // A face with no loadable file is fixed inactive; with two faces where only input 0
            // maps, face 0 is active, face 1 stays off, and the feature is still enabled.
            states[i] = FaceState.create(false, false);
        }
    }

    if (allFailed)
        throw new IllegalStateException("no valid buffer been set");
}

private static ByteBuffer loadBuffer(ImageInput input)
{
    MappedByteBuffer buffer = null;

    final String path = input.path;
    // A null or empty path returns null without touching the file system; a mapping failure is
    // logged and also returns null.
    if (!TextUtils.isEmpty(path))
    {
        try
        {
            buffer = Files.map(new File(path));
        }
        catch (Throwable e)
        {
            Log.error("FaceDistortionHelper", "Files.map() failed.", e);
        }
    }

    return buffer;
}

private int getIntermediateSize()
{
    final MutableInteger size = new MutableInteger();
    synchronized (session.venusEngine)
    {
        // The engine reports its size through the MutableInteger out-parameter; a false result
        // aborts setup through setupModel's catch.
        if (!session.venusEngine.getIntermediateSize(size))
            throw new RuntimeException("get intermediate size failed");
    }
    return size.value;
}

private void enableFeature()
{
    pushEnabledStates();
    session.filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, true);
}

private void disableFeature()
{
    pushEnabledStates();
    session.filter.setFeatureEnabled(CLMakeupLiveFilter.MakeupLiveFeatures.FACE_DISTORTION, false);
}


/**
 * index must be in 0 to faceCount-1; a fixed state ignores the change, but the array is still
 * pushed again.
 */
void enableFace(int index)
{
    states[index].setActive(true);
    pushEnabledStates();
}

void disableFace(int index)
{
    states[index].setActive(false);
    pushEnabledStates();
}

/**
 * Rewrites the whole shared array from states on every call, then hands it over under the
 * session.owner lock.
 */
private void pushEnabledStates()
{
    for (int i = 0; i < faceCount; i++)
    {
        final boolean active = states[i].isActive();
        enabled[i] = active;
    }

    synchronized (session.owner)
    {
        session.filter.setFaceDistortionEnabled(enabled);
    }
}


/**
 * Returns the same array that pushEnabledStates rewrites, so callers see later changes; entries
 * are all false until the first push.
 */
boolean[] getEnabled()
{
    return enabled;
}


/**
 * The factory picks FixedState when the flag must not change and MutableState otherwise.
 */
private static abstract class FaceState
{
public static FaceState create(boolean mutable, boolean active)
{
    return mutable ? new MutableState(active) : new FixedState(active);
}

public abstract boolean isActive();

public abstract void setActive(boolean active);

private static final class FixedState extends FaceState
{
    private final boolean value;

    private FixedState(boolean value)
    {
        this.value = value;
    }

    @Override
    public boolean isActive()
    {
        return value;
    }

    @Override
    public void setActive(boolean active)
    {
        // immutable
    }
}

private static final class MutableState extends FaceState
{
    private boolean value;

    private MutableState(boolean value)
    {
        this.value = value;
    }

    @Override
    public boolean isActive()
    {
        return value;
    }

    @Override
    public void setActive(boolean active)
    {
        value = active;
    }
}
}


static final class ImageInput
{
    final String path;
    final boolean mirrored;

    ImageInput()
    {
        // The default input has an empty path, so loadBuffer yields null and the face becomes
        // fixed inactive.
        this("", true);
    }

    ImageInput(String path, boolean mirrored)
    {
        this.path = path;
        this.mirrored = mirrored;
    }
}
}
