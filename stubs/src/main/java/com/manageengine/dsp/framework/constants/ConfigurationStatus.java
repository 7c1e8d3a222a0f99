// Stand-in for the host's server configuration status: only named as a return type here.
package com.manageengine.dsp.framework.constants;

public enum ConfigurationStatus {
	CONFIGURED
}
