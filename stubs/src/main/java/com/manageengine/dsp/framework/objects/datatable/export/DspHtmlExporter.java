// Stand-in for the host's HTML report exporter: writes the report's header lines, column names and rows as an HTML table.
package com.manageengine.dsp.framework.objects.datatable.export;

import java.util.List;

public class DspHtmlExporter extends DspCsvExporter {

	public DspHtmlExporter(ExportParams exportParams) {
		super(exportParams);
	}

	@Override
	protected String render(List<List<Object>> table) {
		StringBuilder out = new StringBuilder("<html><body><h2>").append(esc(exportParams.getExportReportName())).append("</h2><p>").append(esc(exportParams.getExportAnnotation())).append("</p>");
		exportParams.getAdditionalHeaders().forEach((k, v) -> out.append("<p>").append(esc(k)).append(": ").append(esc(v)).append("</p>"));
		out.append("<table border=\"1\">");
		for (int i = 0; i < table.size(); i++) {
			out.append("<tr>");
			for (Object v : table.get(i)) {
				out.append(i == 0 ? "<th>" : "<td>").append(esc(v)).append(i == 0 ? "</th>" : "</td>");
			}
			out.append("</tr>");
		}
		return out.append("</table></body></html>\n").toString();
	}

	@Override
	protected String contentType() {
		return "text/html";
	}

	private static String esc(Object v) {
		return v == null ? "" : v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
