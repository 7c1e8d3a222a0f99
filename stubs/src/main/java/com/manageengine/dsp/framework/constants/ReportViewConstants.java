// Stand-in for the host's report view constants: the RETURN_TYPE values of DspReportViews.
package com.manageengine.dsp.framework.constants;

public class ReportViewConstants {

	public interface ReturnType {
		Long TABLE_VIEW = 1L, GRAPH_VIEW = 2L, PLAIN_VIEW = 3L, POPUP_VIEW = 4L;
	}
}
