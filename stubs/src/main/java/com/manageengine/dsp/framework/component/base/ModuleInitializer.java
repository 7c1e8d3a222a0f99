// Stand-in for the host's module registry: keeps the initialized modules and their licence notifiers in memory.
package com.manageengine.dsp.framework.component.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ModuleInitializer {

	private static final Logger LOGGER = Logger.getLogger(ModuleInitializer.class.getName());
	private static final ModuleInitializer INSTANCE = new ModuleInitializer();
	private final Map<Long, String> modules = new ConcurrentHashMap<>();
	private final Map<Long, LicenseNotifier> notifiers = new ConcurrentHashMap<>();

	public static ModuleInitializer getInstance() {
		return INSTANCE;
	}

	public void initializeModule(Long moduleId, String moduleName) {
		LOGGER.info("Module initialized: " + moduleId + " " + moduleName);
		modules.put(moduleId, moduleName);
	}

	public void setLicenseNotifier(Long moduleId, LicenseNotifier notifier) {
		notifiers.put(moduleId, notifier);
	}

	public String getModuleName(Long moduleId) {
		return modules.get(moduleId);
	}

	public LicenseNotifier getLicenseNotifier(Long moduleId) {
		return notifiers.get(moduleId);
	}
}
