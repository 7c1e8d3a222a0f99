// Stand-in for the host's licence notifier contract: what a module reports about its licence.
package com.manageengine.dsp.framework.component.base;

import com.manageengine.dsp.framework.constants.ConfigurationStatus;

public interface LicenseNotifier {

	Boolean updateLicense() throws Exception;

	LicenseDetails getLicenseDetial() throws Exception;

	ConfigurationStatus getServerStatus(Long serverID) throws Exception;
}
