// Stand-in for the host's resource bundle: texts as I18NUtils gives them.
package com.manageengine.dsp.framework.component.i18n;

import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

public class AdventNetResourceBundle {

	public String getString(String key, String... args) {
		return I18NUtils.getInstance().getString(key, args);
	}
}
