// Stand-in for the host's sign-in: the signed-in user is always the one local admin.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {
	public static Credential getUserCredential() {
		return new Credential(1L, "admin");
	}
}
