package com.renreza.roomies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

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

    /** What the database stand-in holds at path, as the app would read it. */
    protected static DataSnapshot read(String path) {
        DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return result[0];
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar the activity shows, or null. */
    protected static String snackbar(Activity activity) {
        idle();
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
