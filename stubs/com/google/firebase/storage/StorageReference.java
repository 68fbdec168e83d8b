// Stand-in for Firebase Storage: a path in the in-memory file store. putFile reads the Uri's
// bytes through the application's ContentResolver, getFile writes the stored bytes to a file.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (name.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(name);
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Stores the Uri's bytes here; the snapshot's session Uri names the stored object. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        return FirebaseStorage.later(() -> {
            Application app = ActivityThread.currentApplication();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException("Cannot read " + uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            }
            storage.objects.put(path, bytes.toByteArray());
            return new UploadTask.TaskSnapshot(new Uri.Builder().scheme("gs").authority(app.getPackageName()).path(path).build());
        });
    }

    /** Writes the stored bytes to file; fails when nothing is stored here. */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File file) {
        return FirebaseStorage.later(() -> {
            byte[] bytes = storage.objects.get(path);
            if (bytes == null) throw new FileNotFoundException("No object is stored at " + path);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    public Task<Void> delete() {
        return FirebaseStorage.later(() -> {
            if (storage.objects.remove(path) == null) throw new FileNotFoundException("No object is stored at " + path);
            return null;
        });
    }
}
