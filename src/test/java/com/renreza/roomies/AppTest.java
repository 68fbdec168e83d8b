package com.renreza.roomies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every test starts a new process (Host.startProcess) with the host's shadow for resource names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowResourcesByName.class)
public abstract class AppTest {

    @Before
    public void newProcess() {
        Host.startProcess();
    }

    /** Runs what the app and the stand-ins posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that this one started last, or null. */
    protected static Intent started(Activity activity) {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
