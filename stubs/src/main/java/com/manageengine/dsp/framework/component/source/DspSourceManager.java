// Stand-in for the host's source manager: looks up a configured source (plain here).
package com.manageengine.dsp.framework.component.source;

public class DspSourceManager {

	private static final DspSourceManager INSTANCE = new DspSourceManager();

	public static DspSourceManager getInstance() {
		return INSTANCE;
	}

	public Object getSource(Long sourceId) throws Exception {
		return null;
	}
}
