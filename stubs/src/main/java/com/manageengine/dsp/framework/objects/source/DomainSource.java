// Stand-in for the host's domain source: the domain's name and the credentials it is reached with.
package com.manageengine.dsp.framework.objects.source;

public class DomainSource {
	private final String domainName, userName, password;
	private final Boolean isAuthenticationRequired;

	public DomainSource(String domainName, Boolean isAuthenticationRequired, String userName, String password) {
		this.domainName = domainName;
		this.isAuthenticationRequired = isAuthenticationRequired;
		this.userName = userName;
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public Boolean getIsAuthenticationRequired() {
		return isAuthenticationRequired;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
