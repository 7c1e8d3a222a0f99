// Stand-in for the host's licence kinds: how a module's licence is counted.
package com.manageengine.dsp.framework.component.base;

public enum LicenseType {
	COUNT
}
