/*
 * Loads one report's row, its views and its input definitions in the constructor and keeps them in
 * final fields, then assembles JSON parameters for the front end from them. The constructor
 * fetches all related rows through ReportAndViewUtil in one call, builds view objects through
 * CasbFWReportAndViewCache and flattens each input row pair into a map. emberInputParams walks the
 * views and delegates input rendering to getEmberInput, which fills option lists for the
 * TIME_PERIOD and CP_TAG_FILTER input types. Instances are cached by CasbFWReportAndViewCache and
 * handed out as clones.
 */
package com.me.dsp.casb.op.framework.reports;

import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.framework.reports.ReportAndViewUtil;
import com.manageengine.dsp.framework.component.reports.InputManager;
import com.manageengine.dsp.framework.constants.ReportViewConstants;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbFWReport implements Cloneable {

	private final Long reportID;

	private final Row reportRow;

	/**
	 * Views are keyed by REPORT_VIEW_ID. Views that the cache returns as null are left out.
	 */
	private final Map<Long, CasbFWReportView> reportViewMap;

	/**
	 * One flattened map per input mapping, holding the parsed DEFAULT_VALUE and CUSTOM_VALUE JSON
	 * when present.
	 */
	private final List<Map<String, Object>> reportInputList;

	public CasbFWReport(Long reportID) throws Exception {
		this.reportID = reportID;
		// The keys "REPROT_ROW", "REPROT_VIEW_ROWS" and "REPROT_INPUT_MAPPING" must match those
		// used by ReportAndViewUtil letter for letter. A missing entry yields null, which then
		// fails in the calls below.
		Map<String, Object> allReportsRelatedRow = ReportAndViewUtil.getallReportsRelatedRow(reportID);
		this.reportRow = (Row) allReportsRelatedRow.get("REPROT_ROW");
		Map<Long, Row> reportViewsRow = (Map<Long, Row>) allReportsRelatedRow.get("REPROT_VIEW_ROWS");
		this.reportViewMap = getViewObjects(reportViewsRow);
		Map<Row, Row> reportInputMapping = (Map<Row, Row>) allReportsRelatedRow.get("REPROT_INPUT_MAPPING");
		this.reportInputList = getReportInputs(reportInputMapping);
	}

	public final Long reportID() {
		return this.reportID;
	}

	public final Row reportRow() {
		return this.reportRow;
	}

	public final String reportName() {
		return (String) reportRow().get("REPORT_NAME");
	}

	public final String descrpition() {
		return (String) reportRow().get("DESCRIPTION");
	}

	public final String reportDisplayName() {
		return (String) reportRow().get("REPORT_DISPLAY_NAME");
	}

	public final Boolean isCustomeReport() {
		return (Boolean) reportRow().get("IS_CUSTOM_REPORT");
	}

	public final Long creationTime() {
		return (Long) reportRow().get("CREATION_TIME");
	}

	public final Long modifiedime() {
		return (Long) reportRow().get("MODIFICATION_TIME");
	}

	public final List<Map<String, Object>> getReportInputList() {
		return this.reportInputList;
	}

	public final Map<Long, CasbFWReportView> reportViewMap() {
		return reportViewMap;
	}

	public final CasbFWReportView reportView(Long viewID) {
		return this.reportViewMap.get(viewID);
	}

	public final List<Long> viewIds() throws Exception {
		// Copies the key set into a fixed-size list, so callers cannot add or remove ids, and
		// later map changes are not reflected.
		return Arrays.asList(this.reportViewMap().keySet().toArray(new Long[0]));
	}

	private Map<Long, CasbFWReportView> getViewObjects(Map<Long, Row> reportViewsRows) throws Exception {
		Map<Long, CasbFWReportView> reportViewMap = new HashMap<>();
		for(Row viewRow : reportViewsRows.values()){
			Long viewId = (Long)viewRow.get("REPORT_VIEW_ID");
			CasbFWReportView reportView = CasbFWReportAndViewCache.getReportView(viewRow,this);
			if(reportView != null){
				reportViewMap.put(viewId,reportView);
			}
		}
		return reportViewMap;
	}

	private List<Map<String, Object>> getReportInputs(Map<Row, Row> reportInputMapping) throws Exception {
		List<Map<String, Object>> reportInputList = new ArrayList<>();
		// The list follows the key order of the given map. PRIORITY_ORDER is copied into each
		// entry but is not used for sorting here.
		for(Row reportInputRow : reportInputMapping.keySet()){
			Row reportInputMapRow = reportInputMapping.get(reportInputRow);
			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("INPUT_TYPE", reportInputRow.get("INPUT_TYPE"));
			inputMap.put("JAVA_CLASS_NAME", reportInputRow.get("JAVA_CLASS_NAME"));
			inputMap.put("REPORT_INPUT_ID", reportInputRow.get("REPORT_INPUT_ID"));
			inputMap.put("PRIORITY_ORDER", reportInputMapRow.get("PRIORITY_ORDER"));
			inputMap.put("REPORT_ID", reportInputMapRow.get("REPORT_ID"));
			String defaultValue = (String) reportInputMapRow.get("DEFAULT_VALUE");
			if (defaultValue != null) {
				// Stored values are JSON text. Malformed text makes the JSONObject constructor
				// throw, and the report fails to load.
				JSONObject defaultJsn = new JSONObject(defaultValue);
				inputMap.put("DEFAULT_VALUE", defaultJsn);
			}
			String customValue = (String) reportInputMapRow.get("CUSTOM_VALUE");
			if (customValue != null) {
				JSONObject customJsn = new JSONObject(customValue);
				inputMap.put("CUSTOM_VALUE", customJsn);
			}
			reportInputList.add(inputMap);
		}
		return reportInputList;
	}
/**
 * Views of return type PLAIN_VIEW are skipped. Views are grouped by view name, so two views
 * sharing a name become two entries in one array. selectedViewName ends as the last default view
 * met, or as the first non-plain view when none is default; for views A, B (default) and C it is
 * B. reportInput is a JSON string or null, and it is passed on to each view and to getEmberInput.
 */
public JSONObject emberInputParams(String reportInput) throws Exception {
		JSONObject emberInputParams = new JSONObject();
		JSONObject viewParams = new JSONObject();
		String selectedViewName = null;
		for(CasbFWReportView reportView : this.reportViewMap().values()){
			   if(reportView.getViewReturnType().equals(ReportViewConstants.ReturnType.PLAIN_VIEW)){
				   continue;
			   }
			   if(!viewParams.has(reportView.getViewName())){
				   viewParams.put(reportView.getViewName(), new JSONArray());
			   }
			   viewParams.getJSONArray(reportView.getViewName()).put(reportView.emberInputParams(reportInput));
			   if(selectedViewName == null || reportView.isDefaultView()){
					selectedViewName = reportView.getViewName();
					continue;
			   }
		}
		JSONArray viewNameList = new JSONArray();
		Iterator<String> ite = viewParams.keys();
		while(ite.hasNext()){
			viewNameList.put(ite.next());
		}
		JSONObject addtionalDataObj = new JSONObject();
		addtionalDataObj.put("REPORT_ID", this.reportID());
		addtionalDataObj.put("REPORT_NAME", this.reportName());
		// Input definitions come from the report itself, and REPORT_ID and REPORT_NAME are copied
		// into every input's additional data.
		emberInputParams.put("input", getEmberInput(reportInputList, addtionalDataObj,reportInput));
		emberInputParams.put("viewParams", viewParams);
		emberInputParams.put("viewNameList", viewNameList);
		emberInputParams.put("selectedViewName", selectedViewName);
		emberInputParams.put("selectedViewData", new JSONArray());
		emberInputParams.put("report_id", this.reportID());
		return emberInputParams;
	}

	/**
	 * Returns isNotEmpty and, when there are inputs, four parts keyed by input type: inputList in
	 * the list's order, inputs with each type's option array, inputObject with the preselected
	 * option, and addtionalData with the shared data plus that input's DEFAULT_VALUE and
	 * CUSTOM_VALUE. A repeated input type appears twice in inputList but overwrites its earlier
	 * entries in inputs and addtionalData.
	 */
	public JSONObject getEmberInput(List<Map<String, Object>> reportOrViewInputList, JSONObject addtionalDataObj,String reportInput) throws Exception {
		JSONObject inputJsn = new JSONObject();
		inputJsn.put("isNotEmpty", !reportOrViewInputList.isEmpty());
		AdapterI18NBase rb = I18NUtils.getInstance();
		JSONObject inputObject;
		JSONObject reportInputJson = new JSONObject();
		if(reportInput != null){
			reportInputJson = new JSONObject(reportInput);
		}
		if (!reportOrViewInputList.isEmpty()) {
			JSONArray inputList = new JSONArray();
			JSONObject inputs = new JSONObject();
			inputObject = new JSONObject();
			JSONObject addtionalData = new JSONObject();
			for (Map<String, Object> inputMap : reportOrViewInputList) {
				// Copies the shared fields into a new object per input, so adding DEFAULT_VALUE
				// and CUSTOM_VALUE leaves addtionalDataObj unchanged.
				JSONObject inputDataObj = new JSONObject(addtionalDataObj, JSONObject.getNames(addtionalDataObj));
				JSONArray inputArr = new JSONArray();
				String inputType = (String) inputMap.get("INPUT_TYPE");
				JSONObject defaultJsn = (JSONObject) inputMap.get("DEFAULT_VALUE");
				JSONObject customJsn = (JSONObject) inputMap.get("CUSTOM_VALUE");
				if (inputType.equals("TIME_PERIOD")){
					String timePeriod = reportInputJson.optString("TIME_PERIOD_STR");
					// TIME_PERIOD inputs need a DEFAULT_VALUE with a SET_ID, which picks the
					// option set from InputManager.
					String setID = defaultJsn.get("SET_ID").toString();
					inputArr = InputManager.getTimePeriodMap().getJSONArray(setID);
					JSONObject selectedObj = inputArr.optJSONObject(0);
					// Example: with options Today, Yesterday and Last 7 days and TIME_PERIOD_STR
					// "Yesterday", the loop selects Today and finds no match, then selects
					// Yesterday, marks it IS_SELECTED and stops. The mark is written into the
					// array taken from getTimePeriodMap.
					for(int j = 0 ; j<inputArr.length() ; j++)
					{
						// optString gives "" when TIME_PERIOD_STR is absent, and then the option
						// marked IS_SELECTED is kept, or the first if none is. A named period marks
						// its option IS_SELECTED. If no option matches, the last option ends up selected.
						if(timePeriod == null || timePeriod.equals(""))
						{
							if(inputArr.getJSONObject(j).getBoolean("IS_SELECTED"))
							{
								selectedObj = inputArr.getJSONObject(j);
								break;
							}
						}
						else
						{
							selectedObj = inputArr.getJSONObject(j);
							if(inputArr.getJSONObject(j).getString("DISPLAY_NAME").equals(timePeriod)) {
								inputArr.getJSONObject(j).put("IS_SELECTED", true);
								break;
							}
						}
					}
					inputObject.put(inputType, selectedObj);
				}
				else if (inputType.equals("CP_TAG_FILTER"))
				{
					// The option list is parsed from JSON text with single-quoted strings, which
					// org.json accepts. The two localized labels are inserted into that text.
					inputArr = new JSONArray("[{ 'OBJECT_NAME': '"+rb.getString("fap.common.all")+"', 'value': 'all' }, { 'OBJECT_NAME': 'Microsoft 365 / Office 365', 'value': 'o365' }, " +
							"{ 'OBJECT_NAME': 'Zoho', 'value': 'zoho' }, { 'OBJECT_NAME': 'G Suite / Google Workspace', 'value': 'gsuite' }," +
							"{ 'OBJECT_NAME': 'Dropbox', 'value': 'dropbox' }," +
							"{ 'OBJECT_NAME': 'Box', 'value': 'boxuploads' }," +
							"{ 'OBJECT_NAME': 'Yahoo', 'value': 'yahoo' }," +
							"{ 'OBJECT_NAME': 'Multipart', 'value': 'multipartuploads' }," +
							"{ 'OBJECT_NAME': '"+rb.getString("dsp.webgateway.tag_filter.others")+"', 'value': 'cp_custom' }]");
					// The first option, the all entry, is preselected and stored under selectedTag
					// rather than under the input type.
					JSONObject selectedObj = inputArr.optJSONObject(0);
					inputObject.put("selectedTag", selectedObj);
				}
				inputDataObj.put("DEFAULT_VALUE", defaultJsn);
				inputDataObj.put("CUSTOM_VALUE", customJsn);
				// Other input types fall through with an empty option array and no preselected
				// entry.
				inputList.put(inputType);
				inputs.put(inputType, inputArr);
				addtionalData.put(inputType, inputDataObj);
			}
			inputJsn.put("inputList", inputList);
			inputJsn.put("inputs", inputs);
			inputJsn.put("inputObject", inputObject);
			inputJsn.put("addtionalData", addtionalData);
		}
		return inputJsn;
	}

	@Override
	protected CasbFWReport clone() throws CloneNotSupportedException {
		return (CasbFWReport)super.clone();
	}

}
