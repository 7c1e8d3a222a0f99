// Stand-in for the host's sign-in credential: id and login name of the signed-in user.
package com.adventnet.authentication;

public class Credential {
	private final Long userId;
	private final String loginName;

	public Credential(Long userId, String loginName) {
		this.userId = userId;
		this.loginName = loginName;
	}

	public Long getUserId() {
		return userId;
	}

	public String getLoginName() {
		return loginName;
	}
}
