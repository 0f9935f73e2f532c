/*
 * Drives the GPU benchmark screen under Robolectric with the camera permission granted and the
 * benchmark flag cleared. It then checks that the screen finishes with RESULT_OK, that
 * PreferenceHelper no longer reports a benchmark as needed, and that a non-negative frame rate was
 * stored.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvivel.ycf.kernelctrl.PreferenceHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunCamBenchmarkActivityTest {

    @Test
    public void theBenchmarkRunsAndReturnsItsResultToTheSplash() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Cleared first, so the later isBenchmarkNeeded check can only pass if this run writes the
        // flag again.
        PreferenceHelper.setBoolean("HAD_RUN_GPU_BENCHMARK_1_2", false);

        // Started for a result as the splash starts it.
        Activity benchmark = Robolectric.buildActivity(FunCamBenchmarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FunCamBenchmarkActivity.class)).setup().get();
        // Polls up to 1000 rounds, each 50 ms of looper time plus 10 ms of real sleep so that work
        // on other threads can post back. A benchmark that never finishes fails the assert below
        // instead of hanging the test.
        for (int i = 0; i < 1000 && !benchmark.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }

        assertTrue(benchmark.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(benchmark).getResultCode());
        assertFalse(PreferenceHelper.isBenchmarkNeeded());
        // The -1 default is below zero, so the assert only passes if the run stored a frame rate.
        assertTrue(PreferenceHelper.getFloat("GPU_BENCHMARK_GPU_FPS", -1f) >= 0f);
    }
}
