// Stand-in for the host's XLSX report renderer (plain): writes the same rows as CSV text, under a first line that says so.
package com.manageengine.dsp.framework.objects.datatable.export;

import java.util.List;

public class DspXlsxExporter extends DspCsvExporter {

	public DspXlsxExporter(ExportParams exportParams) {
		super(exportParams);
	}

	@Override
	protected String render(List<List<Object>> table) {
		return "XLSX renderer stand-in: the rows as CSV text\n" + super.render(table);
	}

	@Override
	protected String contentType() {
		return "text/plain";
	}
}
