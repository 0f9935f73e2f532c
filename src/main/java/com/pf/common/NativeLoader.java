/*
 * Holds the library name list set during PfCommon.init and loads single libraries through ReLinker
 * with the init context. setLibraryNames stores an unmodifiable copy, so later changes to the
 * caller's list are not seen. loadLibrary reports any failure as false, including calls made
 * before init.
 */
package com.pf.common;

import com.getkeepsafe.relinker.ReLinker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeLoader {
    private static List<String> libraryNames;

    static void setLibraryNames(List<String> nativeLibraryNames) {
        libraryNames = Collections.unmodifiableList(new ArrayList<>(nativeLibraryNames));
    }

    static List<String> getLibraryNames() {
        return libraryNames;
    }

    public static boolean loadLibrary(final String libraryName) {
        try {
            com.pf.common.utility.Log.debug("PfCommonsJni", "Load lib: " + libraryName);
            ReLinker.loadLibrary(PfCommon.getContext(), libraryName);
            return true;
        } catch (final Throwable e) {
            com.pf.common.utility.Log.e("PfCommonsJni", "Could not load lib: " + libraryName);
        }
        return false;
    }
}
