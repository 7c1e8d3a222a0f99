// Stand-in for the host's i18n adapter: text of a key from ApplicationResources.properties on the classpath, else the key itself.
package com.manageengine.dsp.framework.zcp.impl.base;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdapterI18NBase {

	private final Properties texts = new Properties();

	public AdapterI18NBase() {
		try (InputStream in = AdapterI18NBase.class.getResourceAsStream("/ApplicationResources.properties")) {
			if (in != null) {
				texts.load(in);
			}
		} catch (Exception e) {
			Logger.getLogger(AdapterI18NBase.class.getName()).log(Level.WARNING, "Cannot read the i18n texts", e);
		}
	}

	public String getString(String key, String... args) {
		if (key == null) {
			return null;
		}
		String text = texts.getProperty(key, key);
		return args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
	}
}
