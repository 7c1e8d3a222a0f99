/*
 * Supplies rows, counts and filter options for ember tables that list cloud services from a table
 * chosen by a subclass. Each request's client input steers the query: a reviewId switches the
 * source to CASBDomainsReview rows for that review, and FILTER_DATA narrows rows by
 * PRIMARY_CATEGORY. getServicesList and getServicesListCount build the same criteria through
 * getSearchCriteria, so the page of rows and the total count agree. getCategoriesForUI builds the
 * category filter options, and getReviewStatus reports the state of one review.
 */
package com.me.dsp.casb.op.component.embertable.aa;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.ImplSwitcher;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.manageengine.dsp.framework.zcp.impl.base.AdapterThreatFeedsBase;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.I18NUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AppServicesEmberUtil {

  protected static final Logger LOGGER = Logger.getLogger("CPLogger");
  /**
   * Set by the subclass constructor. It is used whenever no reviewId is given, and always for
   * category options.
   */
  String sourceTableName = "";

  public AppServicesEmberUtil(String sourceTableName) {
    this.sourceTableName = sourceTableName;
  }

  /**
   * optString gives an empty string when reviewId is absent, which yields null here. "42" yields
   * 42L, and a non-numeric value throws NumberFormatException.
   */
  protected Long getReviewID(EmberTable emberTable) {
    Long reviewId = null;
    String id = emberTable.getClientInput().optString("reviewId");
    if (id != null && !id.equals("")) {
      reviewId = Long.parseLong(id);
    }
    return reviewId;
  }

  /**
   * A present reviewId always selects CASBDomainsReview, whatever the subclass table is.
   */
  protected String getTableName(EmberTable emberTable) {
    Long reviewId = this.getReviewID(emberTable);
    String tableName = null;
    if (reviewId == null) {
      tableName = this.sourceTableName;
    } else {
      tableName = "CASBDomainsReview";
    }
    return tableName;
  }

  protected Criteria getSearchCriteria(EmberTable emberTable) throws Exception {
    String tableName = this.getTableName(emberTable);
    Long reviewId = this.getReviewID(emberTable);
    // Criteria from the table's own search input come first. Review and category conditions are
    // ANDed onto them, or become the whole criteria when there is none.
    Criteria searchCriteria = emberTable.getSearchCriteria(tableName);
    if (reviewId != null) {
      if (searchCriteria == null) {
        searchCriteria = new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, QueryConstants.EQUAL);
      } else {
        // The REVIEW_ID column is named on CASBDomainsReview, which is the table getTableName
        // picks whenever reviewId is set.
        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("CASBDomainsReview", "REVIEW_ID"), reviewId, QueryConstants.EQUAL));
      }
    }
    JSONObject filterData = emberTable.getClientInput().optJSONObject("FILTER_DATA");
    if (filterData != null) {
      // A value of "all" adds no condition, and "-1" matches rows whose PRIMARY_CATEGORY is null.
      // Any other value is read with getInt, so "3" or 3 matches category 3, while a non-numeric
      // value throws. A missing value entry also throws.
      if (!filterData.get("value").toString().equals("all")) {
        if (filterData.get("value").toString().equals("-1")) {
          if (searchCriteria == null) {
            searchCriteria = new Criteria(Column.getColumn(tableName, "PRIMARY_CATEGORY"), null, QueryConstants.EQUAL);
          } else {
            searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, "PRIMARY_CATEGORY"), null, QueryConstants.EQUAL));
          }
        } else {
          if (searchCriteria == null) {
            searchCriteria = new Criteria(Column.getColumn(tableName, "PRIMARY_CATEGORY"), filterData.getInt("value"), QueryConstants.EQUAL);
          } else {
            searchCriteria = searchCriteria.and(new Criteria(Column.getColumn(tableName, "PRIMARY_CATEGORY"), filterData.getInt("value"), QueryConstants.EQUAL));
          }
        }
      }
    }
    return searchCriteria;
  }

  /**
   * Exceptions are logged, not rethrown, so the caller gets the rows gathered before a failure, or
   * an empty list.
   */
  public ArrayList<HashMap<String, Object>> getServicesList(EmberTable emberTable) {
    ArrayList<HashMap<String, Object>> retArray = new ArrayList<>();
    try {
      String tableName = this.getTableName(emberTable);
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      sq.setCriteria(getSearchCriteria(emberTable));
      sq.addSortColumn(emberTable.getSortColumn(tableName));
      sq.setRange(emberTable.getRange());
      sq.addSelectColumn(Column.getColumn(null, "*"));

      DataObject fsObj = DBUtils.getPersistence().get(sq);
      Iterator rowIterator = fsObj.getRows(tableName);
      while (rowIterator.hasNext()) {

        Row row = (Row) rowIterator.next();
        HashMap<String, Object> obj = new HashMap<>();
        // toString on a null UNIQUE_ID, SERVICE_NAME or SERVICE_IP throws, which ends the loop
        // through the catch below. Category and reputation pass through as stored, nulls included.
        obj.put("UNIQUE_ID", row.get("UNIQUE_ID").toString());
        obj.put("SERVICE_NAME", row.get("SERVICE_NAME").toString());
        obj.put("SERVICE_IP", row.get("SERVICE_IP").toString());
        obj.put("PRIMARY_CATEGORY", row.get("PRIMARY_CATEGORY"));
        obj.put("REPUTATION", row.get("REPUTATION"));

        retArray.add(obj);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
    }
    return retArray;
  }

  /**
   * Uses the same table and criteria as getServicesList but no range or sort, so it counts every
   * matching row. Unlike that method, it lets exceptions reach the caller.
   */
  public int getServicesListCount(EmberTable emberTable) throws Exception {
    String tableName = this.getTableName(emberTable);
    SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
    sq.setCriteria(getSearchCriteria(emberTable));
    sq.addSelectColumn(new Column(tableName, "UNIQUE_ID").count());
    return QueryUtil.getCount(sq);
  }

  /**
   * Fills returnListMap with a "categories" entry for the filter dropdown and an "is_threatConf"
   * flag. The list always starts with the "all" and "-1" options that getSearchCriteria
   * understands. Each distinct category in the source table follows, named through the threat
   * feeds adapter.
   */
  public void getCategoriesForUI(HashMap<Object, Object> returnListMap, EmberTable emberTable) throws Exception {
    AdapterI18NBase rb = I18NUtils.getInstance();
    HashMap<String, Object> categories = new HashMap<>();
    ArrayList<HashMap<String, Object>> categoriesList = new ArrayList<>();
    Connection connection = null;
    DataSet dataSet = null;
    try {
      HashMap<String, Object> category_all = new HashMap<>();
      category_all.put("value", "all");
      category_all.put("OBJECT_NAME", rb.getString("fap.common.all"));
      categoriesList.add(category_all);

      HashMap<String, Object> category_null = new HashMap<>();
      category_null.put("value", "-1");
      category_null.put("OBJECT_NAME", rb.getString("dsp.webgateway.applications.category.uncategoried"));
      categoriesList.add(category_null);
      // Category options always come from the subclass table, even while a review is shown.
      SelectQuery sq = new SelectQueryImpl(Table.getTable(this.sourceTableName));
      sq.addSelectColumn(Column.getColumn(this.sourceTableName, "PRIMARY_CATEGORY"));

      List<Column> groupByCols = new ArrayList<>();
      groupByCols.add(Column.getColumn(this.sourceTableName, "PRIMARY_CATEGORY"));
      GroupByClause groupByClause = new GroupByClause(groupByCols);

      sq.setGroupByClause(groupByClause);
      RelationalAPI rapi = DBUtils.getRelationAPI();
      connection = rapi.getConnection();
      dataSet = rapi.executeQuery(sq, connection);
      HashMap<String, Object> category = null;
      while (dataSet.next()) {
        String value = dataSet.getAsString(1);
        category = new HashMap<>();
        category.put("value", value);
        // The null group from GROUP BY is skipped because the "-1" option already stands for it.
        if (value != null) {
          category.put("OBJECT_NAME", ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getStringForCategoryID(value));
          categoriesList.add(category);
        }
      }
      categories.put("list", categoriesList);
      JSONObject selectedValue = emberTable.getClientInput().optJSONObject("FILTER_DATA");
      // The client's current FILTER_DATA is sent back as the selection; with none, the "all"
      // option is selected.
      if (selectedValue == null) {
        categories.put("selectedValue", category_all);
      } else {
        categories.put("selectedValue", selectedValue);
      }
      returnListMap.put("categories", categories);

      String threatApiKey = ImplSwitcher.getInstance(AdapterThreatFeedsBase.class).getThreatAuthToken();
      // True only when a threat feed auth token is set and not empty.
      Boolean is_threatConf = (threatApiKey != null) && (!threatApiKey.isEmpty());
      returnListMap.put("is_threatConf", is_threatConf);
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
    } finally {
      CasbCommonUtils.checkAndClose(dataSet);
      CasbCommonUtils.checkAndClose(connection);
    }
  }

  public JSONObject getReviewStatus(EmberTable et) {
    JSONObject returnJson = new JSONObject();
    Criteria crit = new Criteria(Column.getColumn("CASBDomainsReviewList", "REVIEW_ID"), getReviewID(et), QueryConstants.EQUAL);
    Row row = null;
    // Any exception is logged, and the object is returned with whatever keys were set before it.
    try {
      DataObject dObj = DBUtils.getPersistence().get("CASBDomainsReviewList", crit);
      row = dObj.getRow("CASBDomainsReviewList");
      returnJson.put("REVIEW_STATUS", row.get("REVIEW_STATUS"));
      returnJson.put("FAILURE_REASON", row.get("FAILURE_REASON"));
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
    }
    return returnJson;
  }

}
