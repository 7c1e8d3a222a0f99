/*
 * Builds a policy configuration XML string from the persisted policy tables and returns it inside
 * a JSONObject under "policyConfStr". Each createXml call runs three steps in order: it creates a
 * fresh DOM document, fills a "policy-conf" root with one "policy" element per qualifying profile,
 * then serializes the document. Each policy element is made from a database row converted by
 * Do2XmlConverter, with attributes removed and renamed. It then gets request and response filter
 * groups (plain, or nested advanced criteria) and an actions list. Every helper writes into the
 * shared static document, so the createXml methods are synchronized on the class to keep one build
 * from interleaving with another.
 */
package com.me.dsp.casb.op.component.config.policy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.manageengine.dsp.casb.constants.CasbPath;
import com.manageengine.dsp.framework.utils.CommonDBUtils;
import com.manageengine.dsp.framework.utils.CommonUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;
import com.me.dsp.casb.op.component.config.policy.constants.POLICY_ACTION;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectConstants;
import com.me.dsp.casb.op.component.config.policy.constants.PolicyDirectOperators;
import com.me.dsp.casb.op.component.config.policy.enums.CasbPolicyFilterCondition;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public  class CasbPolicyXML{
	/**
	 * Shared target document for all element creation and import; nodes built here can only be
	 * appended within this same document, and it is replaced at the start of each createXml call.
	 */
	private static Document doc = null;
	private static final Logger LOGGER = Logger.getLogger(CasbPolicyXML.class.getName());

	/**
	 * Builds the XML from every enabled, non-old profile in DspPolicyProfile.
	 */
	public static synchronized JSONObject createXml(){
		// Getting a new XML Document

		getNewDoc();
		//Populating document with contents of tables
		populateDoc();
		//Writing contents of document to an XML string
		return writeToXML();
	}
	
	/**
	 * Builds the XML only for the given entries; each entry must be a JSONObject with a numeric
	 * "policy_id", and getPolicyElement still applies its own skip rules to each.
	 */
	public static synchronized JSONObject createXml(JSONArray policy2XmlList){
		
		getNewDoc();
		
		populateDoc(policy2XmlList);
		
		return writeToXML();
	}
	
	/**
	 * Removes the policy file at the path formed by joining CasbPath.pc and CasbPath.pc_name; a
	 * missing file is only logged, and the result of delete is not checked.
	 */
	public static void deleteXml(){
		File policyFile = new File(CasbPath.pc+CasbPath.pc_name);
		if(policyFile.exists()){
			policyFile.delete();
		}else{
			LOGGER.log(Level.INFO,"Casb - CasbPolicyXML - deleteXml - Filename : " + CasbPath.pc+CasbPath.pc_name +  " doesn't exist");
		}
	}
	
	/**
	 * On ParserConfigurationException the error is logged and doc keeps whatever value it had
	 * before.
	 */
	private static void getNewDoc(){
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;
			
			builder = factory.newDocumentBuilder();
			doc = builder.newDocument();
		} catch (ParserConfigurationException e) {
			LOGGER.log(Level.SEVERE, "PolicyXML " + e.getMessage());
		}
	}
	
	/**
	 * Reads all profile rows (a null Row means no criteria) and keeps their stream order; any
	 * exception is logged and stops before the root is appended, leaving the document without a
	 * "policy-conf" element.
	 */
	private static void populateDoc(){
		try{
			Element policy_config = doc.createElement("policy-conf");
			DataObject profileDObj = CommonUtil.getPersistence().get("DspPolicyProfile", (Row) null);
			profileDObj.getRowsAsStream("DspPolicyProfile").forEachOrdered(profileRow -> {
				Long profile_id = (Long) profileRow.get("PROFILE_ID");

				// Both flags are parsed from their string form, so a Boolean or the text
				// "true"/"false" gives the same result.
				if(Boolean.parseBoolean(profileRow.get("IS_ENABLED").toString())&&!Boolean.parseBoolean(profileRow.get("IS_OLD").toString())){
					Element profileChild = getPolicyElement(profile_id);
					if (profileChild != null) {
						policy_config.appendChild(profileChild);
					}
				}

			});
			doc.appendChild(policy_config);
		}catch(Exception ex){
			LOGGER.log(Level.SEVERE,"CasbPolicyXML : populateDoc : \n"+ex.getMessage());
		}
	}
	
	/**
	 * Has no catch of its own, so a missing or non-numeric "policy_id" or a non-object entry
	 * propagates to the createXml caller; output order follows array order.
	 */
	private static void populateDoc(JSONArray policy2XmlList){
		
		Element policy_config = doc.createElement("policy-conf");
		for(int i=0;i<policy2XmlList.length();i++){
			JSONObject policy = (JSONObject)policy2XmlList.get(i);
			Long policy_id = policy.getLong("policy_id");
			Element profileChild = getPolicyElement(policy_id);
			if(profileChild!=null){
				policy_config.appendChild(profileChild);
			}
		}
		doc.appendChild(policy_config);
	}
	
	/**
	 * On any failure the error is logged and an empty JSONObject without "policyConfStr" is
	 * returned.
	 */
	private static JSONObject writeToXML(){
		JSONObject xmlData = new JSONObject();
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transf = transformerFactory.newTransformer();

			transf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transf.setOutputProperty(OutputKeys.INDENT, "yes");
			transf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			// Serializes the whole shared document, root included, into an in-memory string.
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			xmlData.put("policyConfStr", writer.toString());
		} catch (TransformerException e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : Writetoxml : \n" + e.getMessage());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : Writetoxml : \n" + e.getMessage());
		}
		return xmlData;

	}
	
	/**
	 * Returns null, so the profile is left out of the output, when it has no filter mapping, when
	 * IS_PREDEFINED_FILTER is null or true, when none of its mapped profiles is enabled, or when
	 * any exception occurs.
	 */
	private static Element getPolicyElement(Long profile_id){
		try {
			String policyName = "";
			Criteria profileCrit = new Criteria(Column.getColumn("DspPolicyProfile",
					"PROFILE_ID"), profile_id, QueryConstants.EQUAL);
			Criteria profileMappingCrit = new Criteria(
					Column.getColumn("CasbPolicyProfileToFilterMapping",
							"PROFILE_ID"),
					profile_id, QueryConstants.EQUAL);
			DataObject profileMappingDObj = CommonUtil.getPersistence()
					.get("CasbPolicyProfileToFilterMapping", profileMappingCrit);
			if(profileMappingDObj.isEmpty()){
				return null;
			}
			// Reads the predefined flag from the mapping rows already fetched, using the same
			// profile criteria.
			Object isPreDefined = profileMappingDObj.getValue("CasbPolicyProfileToFilterMapping",
					"IS_PREDEFINED_FILTER", profileMappingCrit);
			if(isPreDefined == null || (boolean) isPreDefined){
				return null;
			}
			// Converts this profile's row into an element; the removed attributes are then left
			// out of the output, and the profile name is translated through I18NUtils before being
			// stored as "name".
			Element policyEle = getDo2Xml("DspPolicyProfile", profileCrit);
			policyEle.removeAttribute("profile_id");
			policyEle.removeAttribute("profile_description");
			policyEle.removeAttribute("policy_category_id");
			policyEle.removeAttribute("profile_group_id");
			renameAttribute(policyEle, "profile_name", "name",Boolean.TRUE);
			

			// Collects the translated names of the enabled profiles in the mapping rows, each
			// followed by a comma; for example two enabled rows named A and B give "A,B,".
			Iterator<?> policyProfileRows = CommonUtil.getPersistence()
					.get("DspPolicyToProfileMapping", profileCrit)
					.getRows("DspPolicyToProfileMapping");
			while (policyProfileRows.hasNext()) {
				Row policyProfileRow = (Row) policyProfileRows.next();
				Long profileId = Long.parseLong(policyProfileRow.get("PROFILE_ID").toString());
				Criteria policyProfileCrit = new Criteria(Column.getColumn("DspPolicyProfile",
						"PROFILE_ID"), profileId, QueryConstants.EQUAL);
				Row profileRow = CommonDBUtils.optDataFirstRow("DspPolicyProfile", policyProfileCrit);
				if (Boolean.parseBoolean(profileRow.get("IS_ENABLED").toString())) {
					policyName = policyName + I18NUtils.getInstance().getString(profileRow.get("PROFILE_NAME").toString()) + ",";
				}
			}
			if (policyName.isEmpty()) {
				return null;
			}
			
			policyEle.setAttribute("customer_policy_name", policyName);
			
				// Renames the converted row element to "policy" with no namespace; the return
				// value is not used, so later steps keep working on policyEle.
				doc.renameNode(policyEle, null, "policy");
				
				
				// Reads the first mapping row for its filter ids; each non-null id gets a
				// request_filter or response_filter wrapper holding the group built for that
				// filter.
				Row row = CommonDBUtils.optDataFirstRow("CasbPolicyProfileToFilterMapping",
						profileMappingCrit);
				Object reqIDObj = row.get("REQUEST_FILTER");
				
				if (reqIDObj != null) {
					Element reqFilterEle = doc.createElement("request_filter");
					reqFilterEle.appendChild(getFiltersInPolicy((Long) reqIDObj));
					policyEle.appendChild(reqFilterEle);
				}
				Object respIDObj = row.get("RESPONSE_FILTER");
				if (respIDObj != null) {
					Element respFilterEle = doc.createElement("response_filter");
					respFilterEle.appendChild(getFiltersInPolicy((Long) respIDObj));
					policyEle.appendChild(respFilterEle);
				}
		
				// The actions_list element is appended even when the profile has no mapped
				// actions.
				Element action_list = doc.createElement("actions_list");
				
				List<Element> policyActions = getActionsInPolicy(profile_id);
				
				for(Element element : policyActions) {
					action_list.appendChild(element);
				}
				
				policyEle.appendChild(action_list);
				
				return policyEle;
		} catch (DOMException e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "PolicyXML : getPolicyElement : DOMException \n" + e.getMessage());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.SEVERE, "PolicyXML : getPolicyElement : Exception \n" + e.getMessage());
			return null;
		}

	}
	
	/**
	 * Returns an empty list when no action mapping exists; otherwise one entry per mapping row in
	 * row order, and an entry is null where getActionElement failed.
	 */
	private static List<Element> getActionsInPolicy(Long profile_id) throws Exception{
		List<Element> returnList = new ArrayList<Element>();
		Criteria policyCrit = new Criteria(Column.getColumn("DspPolicyProfile",
				"PROFILE_ID"), profile_id, QueryConstants.EQUAL);
		DataObject dObj = CommonUtil.getPersistence().get("CasbDspProfileToActionMapping", policyCrit);
		if(!dObj.isEmpty()) {
		returnList = CommonUtil.getPersistence().get("CasbDspProfileToActionMapping", policyCrit)
        .getRowsAsStream("CasbDspProfileToActionMapping")
        .map(row -> getActionElement((Long)row.get("ACTION_ID")))
        .collect(Collectors.toList());
		}
		return returnList;
	}
	
	/**
	 * Replaces the numeric "action" attribute with the POLICY_ACTION constant name for that value,
	 * moves it to "name" without translation, and renames the node to "action"; returns null on
	 * any failure.
	 */
	private static Element getActionElement(Long action_id) {
		try {
			Criteria actionCrit = new Criteria(Column.getColumn("CasbPolicyAction",
					"ACTION_ID"), action_id, QueryConstants.EQUAL);
			Element actionEle = getDo2Xml("CasbPolicyAction", actionCrit);
			actionEle.removeAttribute("action_id");
			actionEle.setAttribute("action", 
					POLICY_ACTION.fromActionValue(Integer.parseInt(actionEle.getAttribute("action"))).name());
			renameAttribute(actionEle, "action", "name",Boolean.FALSE);
			doc.renameNode(actionEle, null, "action");
			return actionEle;
		}catch (DOMException e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getActionELement : DOMException \n" + e.getMessage());

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getActionELement : Exception \n" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Thin pass-through chain ending in getGroupMapping; no extra work is done here.
	 */
	private static Element getFiltersInPolicy(Long id) throws Exception {
		
		return getFilterElement(id);
	}
	
	private static Element getFilterElement(Long id) throws Exception{
		return getGroupMapping(id);
	}
	
	/**
	 * Returns null when the filter row is missing or its FILTER_CRITERIA is null. Non-advanced
	 * filters become one flat group whose condition is the enum constant name, holding one direct
	 * per CasbPolicyDirectFilter row of this filter. Advanced filters are built from
	 * FILTER_CRITERIA_JSON. If an exception is thrown after the group is created, it is logged and
	 * the partly built group is still returned.
	 */
	private static Element getGroupMapping(Long filterID){
		Element groupFilterEle = null;
		try{
			Criteria filterCrit = new Criteria(Column.getColumn("CasbPolicyFilter",
					"FILTER_ID"), filterID, QueryConstants.EQUAL);
			Row row = CommonDBUtils.optDataFirstRow("CasbPolicyFilter", filterCrit);
			if(row == null || row.get("FILTER_CRITERIA") == null){
				return null;
			}
			List<Element> innerDirects = null;
			// Condition value 2 marks an advanced filter whose criteria are stored as JSON
			if ((int) row.get("FILTER_CONDITION") != CasbPolicyFilterCondition.ADVANCED.getValue()) {
				groupFilterEle = doc.createElement("group");
				groupFilterEle.setAttribute("condition", CasbPolicyFilterCondition
						.getByValue((int) row.get("FILTER_CONDITION")).name());
				innerDirects = getDirectsinGroup(filterID);
				for (Element element : innerDirects) {
					groupFilterEle.appendChild(element);
				}
			} else {
				String criteriaStr = (String) row.get("FILTER_CRITERIA_JSON");
				groupFilterEle = getAdvCriteria(criteriaStr, filterID); 
			}
		}catch (Exception ex){
			LOGGER.log(Level.SEVERE, "PolicyXML : getGroupMapping : Exception \n" + ex.getMessage());
		}
		return groupFilterEle;
	}
	
	/**
	 * Expects JSON like
	 * {"condition":"AND","criteria":["1",{"condition":"OR","criteria":["2","3"]}]}, which yields
	 * an AND group holding the direct with UI id 1 and a nested OR group holding UI ids 2 and 3.
	 * The condition text is copied as is, and entries that are neither strings nor objects, such
	 * as bare numbers, are skipped.
	 */
	private static Element getAdvCriteria(String criteriaStr,Long filterID){
		try{
			JSONObject criteriaJSON = new JSONObject(criteriaStr);
			Element groupEle = doc.createElement("group");
			groupEle.setAttribute("condition", criteriaJSON.getString("condition"));
			JSONArray criteria = new JSONArray(criteriaJSON.get("criteria").toString());
			for (int i = 0 ; i < criteria.length(); i++) {
				/**
				 *  If it is a single criteria u will be having direct_ui_id.
				 *  Else u will have nested JSONObject.
				 */
				Object obj = criteria.get(i);
				if (obj instanceof String){
				Integer direct_ui_id = Integer.parseInt(obj.toString());
				Criteria directCrit = new Criteria(Column.getColumn("CasbPolicyDirectFilter",
						"DIRECT_UI_ID"), direct_ui_id, QueryConstants.EQUAL);
				// The lookup is limited to this filter, so the same UI id stored under another
				// filter is not matched.
				directCrit = directCrit.and(new Criteria(Column.getColumn("CasbPolicyDirectFilter",
						"FILTER_ID"), filterID, QueryConstants.EQUAL));
				Row directRow = CommonDBUtils.optDataFirstRow("CasbPolicyDirectFilter", directCrit);
				groupEle.appendChild(getDirectElement((Long)directRow.get("DIRECT_ID")));
				} else if (obj instanceof JSONObject) {
					// Recursion handles nesting of any depth, each level adding one "group"
					// element; a failing nested level returns null.
					groupEle.appendChild(getAdvCriteria(obj.toString(),filterID));
				}
			}
			return groupEle;
		} catch (DOMException e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getGroupElement : DOMException \n" + e.getMessage());
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getGroupElement : Exception \n" + e.getMessage());
			
		}
		return null;
	}
	
	/**
	 * Produces one direct element per row of the filter, in row order; entries are null where
	 * getDirectElement failed.
	 */
	private static List<Element> getDirectsinGroup(Long filter_id) throws Exception{
		Criteria directsInGroupCrit = new Criteria(Column.getColumn("CasbPolicyDirectFilter",
				"FILTER_ID"), filter_id, QueryConstants.EQUAL);
		return CommonUtil.getPersistence().get("CasbPolicyDirectFilter", directsInGroupCrit)
		        .getRowsAsStream("CasbPolicyDirectFilter")
		        .map(directRow -> getDirectElement((Long) directRow.get("DIRECT_ID")))
		        .collect(Collectors.toList());
	}
	
	/**
	 * Maps the numeric operation to its operator name, drops the id attributes, and renames the
	 * param attributes to fieldname and fieldvalue. It then sets operation_type and renames the
	 * node to "direct"; returns null on any failure.
	 */
	private static Element getDirectElement(Long direct_id){
		try{
			Criteria directCrit = new Criteria(Column.getColumn("CasbPolicyDirectFilter",
					"DIRECT_ID"), direct_id, QueryConstants.EQUAL);
			Element directEle = getDo2Xml("CasbPolicyDirectFilter", directCrit);
			int direct_operation = Integer.parseInt(directEle.getAttribute("direct_operation"));
			directEle.setAttribute("direct_operation", 
					PolicyDirectOperators.getByOperatorId(direct_operation).operatorName());
			directEle.removeAttribute("direct_id");
			directEle.removeAttribute("filter_id");
			directEle.removeAttribute("direct_ui_id");
			renameAttribute(directEle, "direct_operation", "operation"
					, Boolean.FALSE);
			renameAttribute(directEle, "direct_param_name", "fieldname"
					, Boolean.FALSE);
			renameAttribute(directEle, "direct_param_value", "fieldvalue"
					, Boolean.FALSE);
			
			// These reads depend on the renames above having run first, because the old attribute
			// names no longer exist.
			String fieldname = directEle.getAttribute("fieldname");
			String operation = directEle.getAttribute("operation");
			// Header fields are matched with contains, so any fieldname that includes the request
			// or response header marker takes its type from whether the operator is a long
			// operator. All other fields take it from the field's own string flag.
			if(fieldname.contains(PolicyDirectConstants.COMMON_FIELDNAMES.REQUEST_HEADERS.getValue()) || fieldname.contains(PolicyDirectConstants.RESPONSE.RESPONSE_HEADERS.getValue())) {
				boolean isLongOperator = PolicyDirectOperators.LONG_OPERATORS.isLongOperator(operation);
				directEle.setAttribute("operation_type", isLongOperator ? "long" : "string");
			} else {
			Boolean isStringOperator = PolicyDirectConstants.getByValue(directEle.getAttribute("fieldname")).getIsStringOperator();
			directEle.setAttribute("operation_type", isStringOperator ? "string" : "long");
			}
			doc.renameNode(directEle, null, "direct");
			return directEle;
		
		} catch (DOMException e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getDirectElement: DOMException \n" + e.getMessage());
			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "PolicyXML : getDirectElement : Exception \n" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * The new attribute is always set, translated only when isI18NKey is true, after the old one is
	 * removed.
	 */
	private static void renameAttribute(Element ele,String oldName,String newName,Boolean isI18NKey){
		// DOM getAttribute returns an empty string for a missing attribute, so the new attribute
		// is then created with an empty value or its translation.
		String value = ele.getAttribute(oldName);
		ele.removeAttribute(oldName);
		ele.setAttribute(newName,isI18NKey?I18NUtils.getInstance().getString(value):value);
	}

	/**
	 * Converts the matching rows under a "root" element and deep-imports the result into doc so it
	 * can be appended there. Only the first child of that root is returned, so further rows are
	 * ignored.
	 */
	private static Element getDo2Xml(String tablename,Criteria criteria) throws DOMException, Exception{
		DataObject dObj = CommonUtil.getPersistence().get(tablename, criteria);
		return (Element) doc.importNode(Do2XmlConverter.getXmlFromDO(dObj, "root", true), true).getFirstChild();
	}
	
	
	
	

}
