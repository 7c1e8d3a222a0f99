/*
 * Loads the enabled policy-profile filter setup for the module whose MODULE_ID matches the
 * constant below, then answers every later lookup from memory. The constructor runs two joined
 * queries into DataObjects and builds filterIdProfileIdListMap from each profile's FILTER_JSON.
 * The second query is limited to the filter ids found in that map, so later lookups only see
 * filters that some enabled profile uses. Lookups turn names into ids step by step (getSuiteId
 * feeds getServiceId, then getDlpTypeId, then getFilterId), using -1 when a name has no row, and
 * then read the map for profiles, policies or PARAMS. No method reloads the data, so database
 * changes only show up in a new instance.
 */
package com.me.dsp.casb.op.component.config.policy2;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterPolicy2DataManagerBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.ListUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy2DataManager implements AdapterPolicy2DataManagerBase {

    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    private final static Long MODULE_ID = 6L;
    /**
     * Rows of DspPolicy, DspPolicyToProfileMapping, DspPolicyProfile, CpPredefinedFilterConf,
     * DspPolicyCategory and DspModules that survive the inner joins. Only enabled, non-old
     * profiles of enabled policies in the module are present, and later methods read profiles and
     * policies only from here.
     */
    private DataObject enabledPolicyProfileFilterConfDObj;
    /**
     * Holds the services, suites, filter list entries, DLP types and object/activity/action
     * mappings reachable from the filters in filterIdProfileIdListMap. A name lookup misses for
     * anything outside that set, even if the row exists in the database.
     */
    private DataObject serviceFilterDLPTypeMappingDataObj;
    /**
     * Maps a filter id to the profile ids whose FILTER_JSON lists it. Each list is created just
     * before its first add, so no list is empty. A profile is added once per listing, so a profile
     * that lists the same filter twice appears twice.
     */
    private Map<Long, List<Long>> filterIdProfileIdListMap = new HashMap();

    public Policy2DataManager() throws Exception {
        try {
            SelectQuery enabledPolicyProfileFilterConfSq = new SelectQueryImpl(Table.getTable("DspPolicy"));
            enabledPolicyProfileFilterConfSq.addSelectColumn(Column.getColumn(null, "*"));

            //Join: DspPolicy -> DspPolicyToProfileMapping
            Criteria policyToPolicyProfileMappingCrit = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), Column.getColumn("DspPolicyToProfileMapping", "POLICY_ID"), QueryConstants.EQUAL);
            // The enabled check sits in the join condition, so disabled policies and their mapping
            // rows never enter the DataObject.
            policyToPolicyProfileMappingCrit = policyToPolicyProfileMappingCrit.and(new Criteria(Column.getColumn("DspPolicy", "IS_ENABLED"), true, QueryConstants.EQUAL));
            Join policyToPolicyProfileMapping = new Join("DspPolicy", "DspPolicyToProfileMapping", policyToPolicyProfileMappingCrit, Join.INNER_JOIN);

            //Join: DspPolicyToProfileMapping -> DspPolicyProfile
            Criteria profileToPolicyProfileMappingCrit = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"), Column.getColumn("DspPolicyProfile", "PROFILE_ID"), QueryConstants.EQUAL);
            profileToPolicyProfileMappingCrit = profileToPolicyProfileMappingCrit.and(new Criteria(Column.getColumn("DspPolicyProfile", "IS_ENABLED"), true, QueryConstants.EQUAL));
            profileToPolicyProfileMappingCrit = profileToPolicyProfileMappingCrit.and(new Criteria(Column.getColumn("DspPolicyProfile", "IS_OLD"), false, QueryConstants.EQUAL));
            Join profileToPolicyProfileMapping = new Join("DspPolicyToProfileMapping", "DspPolicyProfile", profileToPolicyProfileMappingCrit, Join.INNER_JOIN);

            //Join: DspPolicyProfile -> CpPredefinedFilterConf
            Criteria profileToFilterMappingCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), Column.getColumn("CpPredefinedFilterConf", "PROFILE_ID"), QueryConstants.EQUAL);
            Join profileToFilterMapping = new Join("DspPolicyProfile", "CpPredefinedFilterConf", profileToFilterMappingCrit, Join.INNER_JOIN);

            //Join: DspPolicyProfile -> DspPolicyCategory
            Criteria profileToPolicyCategoryMappingCrit = new Criteria(Column.getColumn("DspPolicyProfile", "POLICY_CATEGORY_ID"), Column.getColumn("DspPolicyCategory", "UNIQUE_ID"), QueryConstants.EQUAL);
            Join profileToPolicyCategoryMapping = new Join("DspPolicyProfile", "DspPolicyCategory", profileToPolicyCategoryMappingCrit, Join.INNER_JOIN);

            //Join: DspPolicyCategory -> DspModules
            Criteria policyCategoryToModulesMappingCrit = new Criteria(Column.getColumn("DspPolicyCategory", "MODULE_ID"), Column.getColumn("DspModules", "UNIQUE_ID"), QueryConstants.EQUAL);
            // Keeps only categories whose DspModules row has this MODULE_ID. Because every join is
            // inner, a profile outside the module drops out together with its filter
            // configuration.
            policyCategoryToModulesMappingCrit = policyCategoryToModulesMappingCrit.and(new Criteria(Column.getColumn("DspModules", "MODULE_ID"), MODULE_ID, QueryConstants.EQUAL));
            Join policyCategoryToModulesMapping = new Join("DspPolicyCategory", "DspModules", policyCategoryToModulesMappingCrit, Join.INNER_JOIN);

            enabledPolicyProfileFilterConfSq.addJoin(policyToPolicyProfileMapping);
            enabledPolicyProfileFilterConfSq.addJoin(profileToPolicyProfileMapping);
            enabledPolicyProfileFilterConfSq.addJoin(profileToFilterMapping);
            enabledPolicyProfileFilterConfSq.addJoin(profileToPolicyCategoryMapping);
            enabledPolicyProfileFilterConfSq.addJoin(policyCategoryToModulesMapping);

            // All rows are fetched here once; the lookup methods only filter this in-memory
            // DataObject and never query again.
            this.enabledPolicyProfileFilterConfDObj = DBUtils.getPersistence().get(enabledPolicyProfileFilterConfSq);

            Iterator itr = enabledPolicyProfileFilterConfDObj.getRows("CpPredefinedFilterConf");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String filterJsonStr = (String) row.get("FILTER_JSON");
                Long profileId = (Long) row.get("PROFILE_ID");

                // FILTER_JSON must hold a JSON array; a malformed value throws here and aborts
                // construction through the catch below.
                JSONArray filterConfJsonArr = new JSONArray(filterJsonStr);

                for (Object obj : filterConfJsonArr) {
                    JSONObject filterConfJsonObj = new JSONObject(obj.toString());
                    // The filter id may be stored as a number or as a string;
                    // getFilterIdFromJsonObj handles both.
                    Long filterId = getFilterIdFromJsonObj(filterConfJsonObj);
                    if (!filterIdProfileIdListMap.containsKey(filterId)) {
                        filterIdProfileIdListMap.put(filterId, new ArrayList());
                    }
                    filterIdProfileIdListMap.get(filterId).add(profileId);
                }
            }

            SelectQuery serviceFilterDLPTypeMappingSq = new SelectQueryImpl(Table.getTable("CpServices"));
            serviceFilterDLPTypeMappingSq.addSelectColumn(Column.getColumn(null, "*"));

            // The IN list is every filter id collected above. Services, suites and DLP types are
            // reached only through these filter list rows, so a service with no filter used by an
            // enabled profile is absent from the second DataObject.
            Criteria filterIdCrit = new Criteria(Column.getColumn("CpPredefinedFilterList", "FILTER_ID"), filterIdProfileIdListMap.keySet().toArray(new Long[filterIdProfileIdListMap.size()]), QueryConstants.IN);
            filterIdCrit = filterIdCrit.and(new Criteria(Column.getColumn("CpServices", "SERVICE_ID"), Column.getColumn("CpPredefinedFilterList", "SERVICE_ID"), QueryConstants.EQUAL));
            
            Join servicesToFilterListMapping = new Join("CpServices", "CpPredefinedFilterList", filterIdCrit, Join.INNER_JOIN);
            Join dlpTypeToFilterMapping = new Join("CpPredefinedFilterList", "CpDLPType", new String[]{"DLP_TYPE_ID"}, new String[]{"DLP_TYPE_ID"}, Join.INNER_JOIN);
            Join cpServicesToCPSuitesMapping = new Join("CpServices", "CpSuites", new String[]{"SUITE_ID"}, new String[]{"SUITE_ID"}, Join.INNER_JOIN);
            // Because this chain of joins is inner, a DLP type is kept only if it has an
            // object/activity/action mapping whose object, activity and action rows all exist.
            Join cpDlpTypeToObjectActivityActionMapping = new Join("CpDLPType", "CpObjectActivityActionToCpDlpTypeMapping", new String[]{"DLP_TYPE_ID"}, new String[]{"DLP_TYPE_ID"}, Join.INNER_JOIN);
            Join cpObjectActivityActionToCpObjectsMapping = new Join("CpObjectActivityActionToCpDlpTypeMapping", "CpObjects", new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"}, Join.INNER_JOIN);
            Join cpObjectActivityActionToCpActivitiesMapping = new Join("CpObjectActivityActionToCpDlpTypeMapping", "CpActivities", new String[]{"ACTIVITY_ID"}, new String[]{"ACTIVITY_ID"}, Join.INNER_JOIN);
            Join cpObjectActivityActionToCpActionsMapping = new Join("CpObjectActivityActionToCpDlpTypeMapping", "CpActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.INNER_JOIN);

            serviceFilterDLPTypeMappingSq.addJoin(servicesToFilterListMapping);
            serviceFilterDLPTypeMappingSq.addJoin(dlpTypeToFilterMapping);
            serviceFilterDLPTypeMappingSq.addJoin(cpServicesToCPSuitesMapping);
            serviceFilterDLPTypeMappingSq.addJoin(cpDlpTypeToObjectActivityActionMapping);
            serviceFilterDLPTypeMappingSq.addJoin(cpObjectActivityActionToCpObjectsMapping);
            serviceFilterDLPTypeMappingSq.addJoin(cpObjectActivityActionToCpActivitiesMapping);
            serviceFilterDLPTypeMappingSq.addJoin(cpObjectActivityActionToCpActionsMapping);

            this.serviceFilterDLPTypeMappingDataObj = DBUtils.getPersistence().get(serviceFilterDLPTypeMappingSq);
        } catch (Exception ex) {
            // The exception is logged and rethrown, so a failed load never yields a partly filled
            // manager.
            LOGGER.log(Level.INFO, "CASB - Policy2DataManager - Exception", ex);
            throw ex;
        }
    }

    public boolean isPolicyEnabled(String suite, String service, String object, String activity, String action) throws Exception {
        // Returns true when either the service-level or the suite-level filter has a profile list.
        // Lists in the map are never empty, so a non-null result means at least one enabled
        // profile.
        return getEnabledProfileIdList(suite, service, object, activity, action) != null;
    }

    public Map<Row, List<Row>> getEnabledPoliciesAndProfiles(String suite, String service, String object, String activity, String action) throws Exception {
        Map<Row, List<Row>> enabledPoliciesAndProfiles = new HashMap();
        List<Long> enabledProfileIdList = getEnabledProfileIdList(suite, service, object, activity, action);
        if (enabledProfileIdList != null) {
            for (Long profileId : enabledProfileIdList) {
                Criteria profileIdCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);

                Row profileRow = enabledPolicyProfileFilterConfDObj.getRow("DspPolicyProfile", profileIdCrit);

                Criteria policyProfileMappingCrit = new Criteria(Column.getColumn("DspPolicyToProfileMapping", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
                // Mapping rows here belong only to enabled policies. A profile shared by several
                // enabled policies is therefore added under each of them.
                Iterator<Row> policyProfileMappingItr = enabledPolicyProfileFilterConfDObj.getRows("DspPolicyToProfileMapping", policyProfileMappingCrit);

                while (policyProfileMappingItr.hasNext()) {
                    Row policyProfileMappingRow = policyProfileMappingItr.next();
                    Long policyId = (Long) policyProfileMappingRow.get("POLICY_ID");

                    Criteria policyCrit = new Criteria(Column.getColumn("DspPolicy", "POLICY_ID"), policyId, QueryConstants.EQUAL);
                    Row policyRow = enabledPolicyProfileFilterConfDObj.getRow("DspPolicy", policyCrit);

                    if (!enabledPoliciesAndProfiles.containsKey(policyRow)) {
                        enabledPoliciesAndProfiles.put(policyRow, new ArrayList<>());
                    }
                    enabledPoliciesAndProfiles.get(policyRow).add(profileRow);
                }
            }
        }
        return enabledPoliciesAndProfiles;
    }

    public Set<Row> getEnabledProfiles(String suite, String service, String object, String activity, String action) throws Exception {
        Set<Row> enabledProfiles = new HashSet();
        // Profiles are collected into a set, so a profile id that occurs more than once in the
        // list yields one row.
        List<Long> enabledProfileIdList = getEnabledProfileIdList(suite, service, object, activity, action);
        if (enabledProfileIdList != null) {
            for (Long profileId : enabledProfileIdList) {
                Criteria profileIdCrit = new Criteria(Column.getColumn("DspPolicyProfile", "PROFILE_ID"), profileId, QueryConstants.EQUAL);

                Row profileRow = enabledPolicyProfileFilterConfDObj.getRow("DspPolicyProfile", profileIdCrit);

                enabledProfiles.add(profileRow);
            }
        }
        return enabledProfiles;
    }

    public List getEnabledProfileIdList(String suite, String service, String object, String activity, String action) throws Exception {
        List<Long> serviceProfileIdList = filterIdProfileIdListMap.get(getFilterId(suite, service, object, activity, action));
        // A second filter is looked up by passing the suite name as the service name, which
        // matches a service row named like its suite. For example, suite A with service B checks
        // the filter for service B in A and the filter for service A in A.
        List<Long> suiteProfileIdList = filterIdProfileIdListMap.get(getFilterId(suite, suite, object, activity, action));
        if (serviceProfileIdList != null && suiteProfileIdList != null) {
            // ListUtils.sum joins the lists without their shared ids, so a profile linked to both
            // filters appears once.
            return ListUtils.sum(serviceProfileIdList, suiteProfileIdList);
        } else if (serviceProfileIdList != null) {
            // The map's own list is returned, not a copy, so callers must not modify it or they
            // would change the cached data.
            return serviceProfileIdList;
        } else if (suiteProfileIdList != null) {
            return suiteProfileIdList;
        }
        // Null rather than an empty list signals that neither filter has profiles; callers in this
        // class test for null.
        return null;
    }

    public Long getFilterId(String suite, String service, String object, String activity, String action) throws Exception {
        Long dlpTypeId = getDlpTypeId(object, activity, action);
        Long serviceId = getServiceId(suite, service);

        Criteria dlpTypeIdCrit = new Criteria(Column.getColumn("CpPredefinedFilterList", "DLP_TYPE_ID"), dlpTypeId, QueryConstants.EQUAL);
        Criteria serviceIdCrit = new Criteria(Column.getColumn("CpPredefinedFilterList", "SERVICE_ID"), serviceId, QueryConstants.EQUAL);

        // A -1 id from a failed name lookup goes into the criteria as is. When no row matches, the
        // method returns -1, which is a key of filterIdProfileIdListMap only if some FILTER_JSON
        // uses -1.
        Row filteridRow = serviceFilterDLPTypeMappingDataObj.getRow("CpPredefinedFilterList", (dlpTypeIdCrit.and(serviceIdCrit)));
        if (filteridRow != null) {
            return (Long) filteridRow.get("FILTER_ID");
        }
        return -1L;
    }

    public Long getServiceId(String suiteName, String serviceName) throws Exception {
        Criteria serviceCrit = new Criteria(Column.getColumn("CpServices", "SERVICE_NAME"), serviceName, QueryConstants.EQUAL);
        // getSuiteId runs first. An unknown suite gives -1, so only a service whose SUITE_ID is -1
        // could match.
        Criteria suiteCrit = new Criteria(Column.getColumn("CpServices", "SUITE_ID"), getSuiteId(suiteName), QueryConstants.EQUAL);
        Row suiteServiceRow = serviceFilterDLPTypeMappingDataObj.getRow("CpServices", serviceCrit.and(suiteCrit));
        if (suiteServiceRow != null) {
            return (Long) suiteServiceRow.get("SERVICE_ID");
        }
        return -1L;
    }

    public Long getSuiteId(String suiteName) throws Exception {
        Criteria suiteCrit = new Criteria(Column.getColumn("CpSuites", "SUITE_NAME"), suiteName, QueryConstants.EQUAL);
        Row suiteRow = serviceFilterDLPTypeMappingDataObj.getRow("CpSuites", suiteCrit);
        if (suiteRow != null) {
            return (Long) suiteRow.get("SUITE_ID");
        }
        return -1L;
    }

    public Long getDlpTypeId(String object, String activity, String action) throws Exception {
        Criteria objectCrit = new Criteria(Column.getColumn("CpObjects", "OBJECT_NAME"), object, QueryConstants.EQUAL);
        Row objectRow = serviceFilterDLPTypeMappingDataObj.getRow("CpObjects", objectCrit);
        Long objectID = -1L;
        if (objectRow != null) {
            objectID = (Long) objectRow.get("OBJECT_ID");
        }

        Criteria activityCrit = new Criteria(Column.getColumn("CpActivities", "ACTIVITY_NAME"), activity, QueryConstants.EQUAL);
        Row activityRow = serviceFilterDLPTypeMappingDataObj.getRow("CpActivities", activityCrit);
        Long activityID = -1L;
        if (activityRow != null) {
            activityID = (Long) activityRow.get("ACTIVITY_ID");
        }

        Criteria actionCrit = new Criteria(Column.getColumn("CpActions", "ACTION_NAME"), action, QueryConstants.EQUAL);
        Row actionRow = serviceFilterDLPTypeMappingDataObj.getRow("CpActions", actionCrit);
        Long actionID = -1L;
        if (actionRow != null) {
            actionID = (Long) actionRow.get("ACTION_ID");
        }

        Criteria objectIdCrit = new Criteria(Column.getColumn("CpObjectActivityActionToCpDlpTypeMapping", "OBJECT_ID"), objectID, QueryConstants.EQUAL);
        Criteria activityIdCrit = new Criteria(Column.getColumn("CpObjectActivityActionToCpDlpTypeMapping", "ACTIVITY_ID"), activityID, QueryConstants.EQUAL);
        Criteria actionIdCrit = new Criteria(Column.getColumn("CpObjectActivityActionToCpDlpTypeMapping", "ACTION_ID"), actionID, QueryConstants.EQUAL);

        // All three ids must match one mapping row. An unknown name leaves -1 in its criterion,
        // and the method returns -1 unless a mapping row carries -1 in that column.
        Row dlpTypeRow = serviceFilterDLPTypeMappingDataObj.getRow("CpObjectActivityActionToCpDlpTypeMapping", objectIdCrit.and(activityIdCrit).and(actionIdCrit));
        if (dlpTypeRow != null) {
            return (Long) dlpTypeRow.get("DLP_TYPE_ID");
        }

        return -1L;
    }

    public void getCxParams(String suite, String service, String object, String activity, String action, JSONArray resultJson) throws Exception {
        // Only the exact service-level filter is used here, unlike getEnabledProfileIdList, which
        // also checks the suite-level filter.
        Long filterId = getFilterId(suite, service, object, activity, action);
        List<Long> profileIdList = filterIdProfileIdListMap.get(filterId);

        if (profileIdList != null) {
            // All configuration rows of the profiles are read again, because the map records only
            // which profiles use the filter, not which JSON entry holds its PARAMS.
            Criteria filterConfProfileCriteria = new Criteria(Column.getColumn("CpPredefinedFilterConf", "PROFILE_ID"), profileIdList.stream().toArray(Long[]::new), QueryConstants.IN);

            Iterator<Row> filterConfItr = enabledPolicyProfileFilterConfDObj.getRows("CpPredefinedFilterConf", filterConfProfileCriteria);
            while (filterConfItr.hasNext()) {
                Row filterConfRow = filterConfItr.next();

                String filterJsonArrStr = (String) filterConfRow.get("FILTER_JSON");
                JSONArray filterJsonArr = new JSONArray(filterJsonArrStr);

                for (Object ele : filterJsonArr) {
                    // The cast relies on the array holding JSONObject elements, as it does when
                    // parsed from the stored string.
                    JSONObject filterJsonObj = (JSONObject) ele;
                    // A matching entry without PARAMS is skipped.
                    if (getFilterIdFromJsonObj(filterJsonObj).longValue() == filterId.longValue()
                            && filterJsonObj.opt("PARAMS") instanceof JSONArray) {
                        JSONArray paramsList = filterJsonObj.getJSONArray("PARAMS");
                        for (Object param : paramsList) {
                            resultJson.put(param);
                        }
                        // Only the first matching entry in each configuration row contributes. Its
                        // params are appended to the caller's resultJson in order, and rows of
                        // different profiles can each add params.
                        break;
                    }
                }
            }
        }
    }

    /**
     * getLong succeeds for numbers and numeric strings. Only when it throws is the string value
     * resolved through CasbQueryUtil.getUVHValues against CpPredefinedFilterList. If FILTER_ID is
     * missing, getString throws a JSONException as well, and that exception propagates to the
     * caller.
     */
    public Long getFilterIdFromJsonObj(JSONObject json) {
        Long filterId;
        try {
            filterId = json.getLong("FILTER_ID");
        } catch (JSONException ex) {
            filterId = CasbQueryUtil.getUVHValues("CpPredefinedFilterList", json.getString("FILTER_ID"));
        }
        return filterId;
    }
}
