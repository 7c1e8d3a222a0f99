// Stand-in for the host's export parameters: the settings a report export is made with.
package com.manageengine.dsp.framework.objects.datatable.export;

import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

public class ExportParams {
	private String exportAbsFilePath, exportFormat, exportReportName, exportAnnotation, exportFileName, exportFormattedFileName, password;
	private Long tableID, userID;
	private HttpServletResponse response;
	private HashMap additionalHeaders;

	public void setExportAbsFilePath(String exportAbsFilePath) {
		this.exportAbsFilePath = exportAbsFilePath;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public String getExportFormat() {
		return exportFormat;
	}

	public void setExportFormat(String exportFormat) {
		this.exportFormat = exportFormat;
	}

	public void setExportReportName(String exportReportName) {
		this.exportReportName = exportReportName;
	}

	public void setTableID(Long tableID) {
		this.tableID = tableID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public void setExportAnnotation(String exportAnnotation) {
		this.exportAnnotation = exportAnnotation;
	}

	public void setExportFileName(String exportFileName) {
		this.exportFileName = exportFileName;
	}

	public void setExport_formatted_file_name(String exportFormattedFileName) {
		this.exportFormattedFileName = exportFormattedFileName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAdditionalHeaders(HashMap additionalHeaders) {
		this.additionalHeaders = additionalHeaders;
	}
	public String getExportAbsFilePath() {
		return exportAbsFilePath;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public String getExportReportName() {
		return exportReportName;
	}

	public String getExportAnnotation() {
		return exportAnnotation;
	}

	public String getExportFileName() {
		return exportFileName;
	}

	public Long getTableID() {
		return tableID;
	}

	public HashMap<Object, Object> getAdditionalHeaders() {
		return additionalHeaders;
	}
}
