// Stand-in for the host's CSV report exporter: writes the report's header lines, column names and rows as CSV to the export file or the response.
package com.manageengine.dsp.framework.objects.datatable.export;

import com.manageengine.dsp.framework.utils.FrameworkTableUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DspCsvExporter {
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	protected final ExportParams exportParams;

	public DspCsvExporter(ExportParams exportParams) {
		this.exportParams = exportParams;
	}

	public void export(List<String> columns, List<? extends Map<String, Object>> rows) throws Exception {
		Map<String, Object> names = new HashMap<>();
		FrameworkTableUtil.getTableColumn(exportParams.getTableID()).forEach(c -> names.put((String) c.get("column_value"), c.get("column_name")));
		List<List<Object>> table = new ArrayList<>();
		table.add(columns.stream().map(c -> names.getOrDefault(c, c)).collect(Collectors.toList()));
		rows.forEach(r -> table.add(columns.stream().map(r::get).collect(Collectors.toList())));
		byte[] body = render(table).getBytes(StandardCharsets.UTF_8);
		if (exportParams.getExportAbsFilePath() != null) {
			Path file = Path.of(exportParams.getExportAbsFilePath()).toAbsolutePath();
			Files.createDirectories(file.getParent());
			Files.write(file, body);
		} else {
			exportParams.getResponse().setContentType(contentType());
			exportParams.getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + exportParams.getExportFileName() + "\"");
			exportParams.getResponse().getOutputStream().write(body);
		}
		LOGGER.info(getClass().getSimpleName() + " - " + rows.size() + " row(s) of " + exportParams.getExportReportName() + " to " + (exportParams.getExportAbsFilePath() != null ? exportParams.getExportAbsFilePath() : exportParams.getExportFileName()));
	}

	/** Report name, description and input lines, a blank line, then the column names and the rows. */
	protected String render(List<List<Object>> table) {
		StringBuilder out = new StringBuilder();
		out.append(csv(List.of("Report", exportParams.getExportReportName()))).append(csv(List.of("Description", exportParams.getExportAnnotation())));
		exportParams.getAdditionalHeaders().forEach((k, v) -> out.append(csv(List.of(k, v))));
		out.append("\n");
		table.forEach(r -> out.append(csv(r)));
		return out.toString();
	}

	protected String contentType() {
		return "text/csv";
	}

	private static String csv(List<?> values) {
		return values.stream().map(v -> {
			String s = v == null ? "" : v.toString();
			return s.matches("(?s).*[\",\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
		}).collect(Collectors.joining(",")) + "\n";
	}
}
