// Stand-in for the host's persistence settings: the current log level handed to remote commands.
package com.manageengine.dsp.framework.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FAPPersUtil {

	public static String getCurrentLogLevel() {
		Level level = Logger.getLogger("").getLevel();
		return level == null ? Level.INFO.getName() : level.getName();
	}
}
