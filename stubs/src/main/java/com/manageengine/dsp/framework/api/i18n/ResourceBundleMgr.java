// Stand-in for the host's resource bundle manager: hands out the resource bundle.
package com.manageengine.dsp.framework.api.i18n;

import com.manageengine.dsp.framework.component.i18n.AdventNetResourceBundle;

public class ResourceBundleMgr {

	private static final ResourceBundleMgr INSTANCE = new ResourceBundleMgr();
	private final AdventNetResourceBundle bundle = new AdventNetResourceBundle();

	public static ResourceBundleMgr getInstance() {
		return INSTANCE;
	}

	public AdventNetResourceBundle getBundle() {
		return bundle;
	}
}
