// Stand-in for the host's Xlsx report exporter: holds the export parameters it was made with.
package com.manageengine.dsp.framework.objects.datatable.export;

public class DspXlsxExporter {
	private final ExportParams exportParams;

	public DspXlsxExporter(ExportParams exportParams) {
		this.exportParams = exportParams;
	}
}
