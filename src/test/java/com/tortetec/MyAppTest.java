package com.tortetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tortetec.util.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {

    /** The manifest's application is MyApp; its onCreate ran, and going to the back finishes screens. */
    @Test
    public void startsAsTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertSame(RuntimeEnvironment.getApplication(), MyApp.app);
        assertSame(RuntimeEnvironment.getApplication(), MyApp.getApp());
        assertTrue(MyApp.imageLoader.isInited());
        assertTrue(MyApp.options != null);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(MyApp.isTurnFront);
        screen.pause().stop();
        assertTrue(MyApp.isTurnFront);
        assertTrue(screen.get().isFinishing());
    }
}
