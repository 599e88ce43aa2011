// Stand-in for the sign-in service's token call under its shrunk name. The token names the
// account, which the stand-in server reads; a consent intent, when a test sets one, is asked for
// first.
package c.c.b.a.b;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public final class a_2 {

    /** When set, the user has yet to consent: token requests ask for it with this intent. */
    public static Intent consentIntent;

    public static String a(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("no account");
        if (consentIntent != null) throw new UserRecoverableAuthException("NeedPermission", consentIntent);
        return "token-for-" + accountName;
    }
}
