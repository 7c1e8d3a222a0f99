// Stand-in for the host's PDF report renderer (plain): writes the same rows as CSV text, under a first line that says so.
package com.manageengine.dsp.framework.objects.datatable.export;

import java.util.List;

public class DspPdfExporter extends DspCsvExporter {

	public DspPdfExporter(ExportParams exportParams) {
		super(exportParams);
	}

	@Override
	protected String render(List<List<Object>> table) {
		return "PDF renderer stand-in: the rows as CSV text\n" + super.render(table);
	}

	@Override
	protected String contentType() {
		return "text/plain";
	}
}
