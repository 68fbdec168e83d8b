// Stand-in for Firebase Storage: holds the snapshot that StorageReference.getFile's task yields
// (getFile returns a plain Task of it).
package com.google.firebase.storage;

public class FileDownloadTask {
    private FileDownloadTask() {
    }

    public static class TaskSnapshot {
        TaskSnapshot() {
        }
    }
}
