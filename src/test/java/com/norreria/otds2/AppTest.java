package com.norreria.otds2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and hands the tests its registered bridges. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebAppInterface android;
    LaporanInterface laporan;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        android = bridge("Android");
        laporan = bridge("Laporan");
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        return (T) web().getJavascriptInterface(name);
    }

    ShadowWebView web() {
        return shadowOf(activity.webView);
    }

    /** Runs the main looper until the condition holds, for work done on a bridge's own thread. */
    void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
