// Stand-in for the host's i18n access: hands out the one i18n adapter.
package com.manageengine.dsp.framework.zcp.impl.utils;

import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;

public class I18NUtils {

	private static final AdapterI18NBase INSTANCE = new AdapterI18NBase();

	public static AdapterI18NBase getInstance() {
		return INSTANCE;
	}
}
