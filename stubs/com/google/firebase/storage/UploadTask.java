// Stand-in for Firebase Storage: holds the snapshot that StorageReference.putFile's task yields
// (putFile returns a plain Task of it).
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final Uri uploadSessionUri;

        TaskSnapshot(Uri uploadSessionUri) {
            this.uploadSessionUri = uploadSessionUri;
        }

        public Uri getUploadSessionUri() {
            return uploadSessionUri;
        }
    }
}
