// Stand-in for Google sign-in's options extension (sign-in service): extra access (such as Fit's) granted as a whole.
package com.google.android.gms.auth.api.signin;

public interface GoogleSignInOptionsExtension {
}
