// Stand-in for Firebase Storage: the process-wide file store, the bytes of each stored object
// kept in memory by its path.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    final Map<String, byte[]> objects = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Runs work on the main looper after the caller has returned; its outcome completes the task. */
    static <T> Task<T> later(Callable<T> work) {
        return Tasks.call(runnable -> new Handler(Looper.getMainLooper()).post(runnable), work);
    }
}
