// Stand-in for the host's Html report exporter: holds the export parameters it was made with.
package com.manageengine.dsp.framework.objects.datatable.export;

public class DspHtmlExporter {
	private final ExportParams exportParams;

	public DspHtmlExporter(ExportParams exportParams) {
		this.exportParams = exportParams;
	}
}
