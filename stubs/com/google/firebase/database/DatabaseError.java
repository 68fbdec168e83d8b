// Stand-in for Firebase Realtime Database: the error type of onCancelled and of completion
// listeners. The in-memory database never cancels a read or fails a write, so none is made and
// completion listeners are given null.
package com.google.firebase.database;

public class DatabaseError {
}
