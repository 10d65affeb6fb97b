// Stand-in, not the library: the analytics type that Dashboard declares. No call of the app
// reaches it, so it has no members.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
}
