// Stand-in for the sign-in service, which cannot run here: no user is signed in unless a test or
// the start example signs one in.
package com.google.firebase.auth;

import c.c.c.f.f_2;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private f_2 user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** the current user, or null */
    public f_2 a() {
        return user;
    }

    public void signIn(String accountName) {
        user = new f_2(accountName);
    }

    public void signOut() {
        user = null;
    }
}
