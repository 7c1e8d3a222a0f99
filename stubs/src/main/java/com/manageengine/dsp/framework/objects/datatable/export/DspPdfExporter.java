// Stand-in for the host's Pdf report exporter: holds the export parameters it was made with.
package com.manageengine.dsp.framework.objects.datatable.export;

public class DspPdfExporter {
	private final ExportParams exportParams;

	public DspPdfExporter(ExportParams exportParams) {
		this.exportParams = exportParams;
	}
}
