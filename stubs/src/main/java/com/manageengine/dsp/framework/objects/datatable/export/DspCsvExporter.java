// Stand-in for the host's Csv report exporter: holds the export parameters it was made with.
package com.manageengine.dsp.framework.objects.datatable.export;

public class DspCsvExporter {
	private final ExportParams exportParams;

	public DspCsvExporter(ExportParams exportParams) {
		this.exportParams = exportParams;
	}
}
