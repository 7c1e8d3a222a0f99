// Stand-in for the host's product notification contract: a module that reports its own notices.
package com.manageengine.dsp.framework.component.notification;

public interface NotificationListener {

	Long getModuleId();

	String getModuleName();
}
