// Stands in for the Firebase Realtime Database client and server: an in-memory replacement for this app.
package com.google.firebase.database;

/**
 * Never created: the in-memory tree has no failures to report.
 */
public class DatabaseError {
}
