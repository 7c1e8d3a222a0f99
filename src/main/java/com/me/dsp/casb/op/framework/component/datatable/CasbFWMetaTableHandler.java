/*
 * Maintains DspMetaTable, which records for each base table name its lookup tables with their time
 * and unique-id ranges, and uses it to find, filter and drop those tables. addMetaTableRow writes
 * one entry from the lookup table's MIN/MAX values. getTableList, getTableNames and
 * getMetaTableList read DspMetaTable, and the last two also read DspBackUpMetaTable, to pick
 * tables by time. getTableNames uses getCriteria for the time-overlap filter and
 * getActiveTableList to append the base table and its "_0" table. purge drops old lookup tables
 * and deletes their entries; the other methods log failures and return partial or empty results.
 */
package com.me.dsp.casb.op.framework.component.datatable;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.utils.query.QueryUtil;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CasbFWMetaTableHandler {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	
	//Pattern used to extract the original table name from the query String.
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("\\$\\{TABLE:([^\\}]*)\\}");
	
	/**
	 * Inserts one DspMetaTable row describing lookupTableName under masterTableName, using the
	 * caller's statement, which is not closed here. Only the result set is closed.
	 */
	public static void addMetaTableRow(String masterTableName, String lookupTableName, Statement stmt){

		ResultSet results = null;
		try{
			String query=null;
			// Tables whose name starts with "fapfileinfo" take their time range from
			// REPORT_GENERATION_ID; all others use TIME_GENERATED.
			if(masterTableName.toLowerCase().startsWith("fapfileinfo")){
				query = "SELECT MIN(REPORT_GENERATION_ID) AS START_TIME, MAX(REPORT_GENERATION_ID) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX " + 
						"FROM " + lookupTableName;
			}else{
				query = "SELECT MIN(TIME_GENERATED) AS START_TIME, MAX(TIME_GENERATED) AS END_TIME, MIN(UNIQUE_ID) AS START_INDEX, MAX(UNIQUE_ID) AS END_INDEX " + 
						"FROM " + lookupTableName;
			}

			results = QueryUtil.executeQuery("Get Start End Values", stmt, query);
			// An aggregate query returns a single row. On an empty lookup table the MINs and MAXes
			// are SQL NULL, getLong turns them into 0, and the entry is stored with an all-zero
			// range.
			Long startTime = 0L, endTime = 0L, startIndex = 0L,endIndex = 0L;
			while(results.next()){
				startTime = results.getLong("START_TIME");
				endTime = results.getLong("END_TIME");
				startIndex = results.getLong("START_INDEX");
				endIndex = results.getLong("END_INDEX");
			}
			boolean isRegenerate=false;
			// A lookup name containing "_0_" marks the entry as regenerated data, for example a
			// name like X_0_5.
			if(lookupTableName !=null && lookupTableName.contains("_0_")){
				isRegenerate=true;
			}
			// The values are positional and must follow the DspMetaTable column order. The names
			// are concatenated into the SQL text unescaped, so a quote in a name breaks the
			// statement.
			query = "INSERT INTO DspMetaTable values ( '" + masterTableName + "' , " + startTime + " , " + endTime + " , " + startIndex + " , " + endIndex + 
					" , '" + lookupTableName + "' , 'SUCCESS' , " + isRegenerate + " , " + true + " )";
			stmt.executeUpdate(query);
		}
		catch(Exception e){
			// Errors are only logged, so the caller cannot tell whether the row was written.
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}finally {
			CasbFWMoveRecreateTableHandler.checkAndClose(results);
		}
	}

	/**
	 * Method to get filtered Table List 
	 * @param tableName
	 * @param time
	 * @return The base table followed by the lookup tables covering the given time.
	 */
	public static ArrayList<String> getTableList(String tableName, long time) {

		ArrayList<String> tableList=new ArrayList<String>();
		try {
			// The base table is always first, even when the lookup fails, so callers always get at
			// least one name.
			tableList.add(tableName);

			// Selects entries whose [START_TIME, END_TIME] range contains time. For example, time
			// 150 matches the range 100–200 but not 200–300.
			Criteria criteria = new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), time, QueryConstants.LESS_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), time, QueryConstants.GREATER_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, QueryConstants.EQUAL));

			DataObject dataObject = DBUtils.getPersistence().get("DspMetaTable",criteria);

			Iterator rowIterator = dataObject.getRows("DspMetaTable");

			while (rowIterator.hasNext()) {
				Row row = (Row) rowIterator.next();
				tableList.add((String) row.get("LOOKUP_TABLENAME"));

			}
		}catch (Exception e) {

			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}

		return tableList;
	}


	/**
	 * Method to getTableNames for the given constructedSQL
	 * I/P request pair also given as param, which will be used to fetch active and backup tables.
	 * @param constructedSQL
	 * @param inputParamsMap
	 * @return With list of involved table names.
	 */
	public static ArrayList getTableNames(String constructedSQL, HashMap inputParamsMap){
		ArrayList<String[]> tableList=new ArrayList<String[]>();
		String tableNameList[] = null;
		try {

			String from=null;
			String to=null;

			// A null or empty map gives an empty result, and the SQL is not scanned.
			if(inputParamsMap!=null &&!inputParamsMap.isEmpty()){
				//If Time range is given
				from=(String)inputParamsMap.get("FROM");
				to=(String)inputParamsMap.get("TO");

				// Group 1 of the pattern is the text inside "${TABLE:...}". The loop below strips
				// the markers from the whole match instead, so "${TABLE:Foo}" yields Foo.
				Matcher match = TABLE_NAME_PATTERN.matcher(constructedSQL);

				String tableName = "";
				String previousTableName = null;
				while(match.find()) {
					String matchStr = match.group();
					tableName = matchStr.replace("${TABLE:","");
					tableName = tableName.replace("}","");
					// Only repeats of the immediately preceding name are skipped. Placeholders A,
					// A, B, A produce arrays for A, B and A.
					if(previousTableName!=null && tableName.equalsIgnoreCase(previousTableName)){ 
						continue;
					}
					previousTableName = tableName;
					ArrayList<String> subTableList=new ArrayList<String>();

					// Without both FROM and TO, no meta lookup is done, and the array holds only
					// the base name and, if active, its "_0" table.
					if(from!=null && !from.equals("") && to!=null && !to.equals("")){

						String[] metaTableList = {"DspMetaTable","DspBackUpMetaTable"};

						for (String metaTable : metaTableList){

							SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(metaTable));
							Criteria crit = new Criteria(Column.getColumn(metaTable, "TABLE_NAME"), tableName, QueryConstants.EQUAL);
							// Entries filed under the base name or under name + "_0" are both
							// included.
							crit = crit.or(new Criteria(Column.getColumn(metaTable, "TABLE_NAME"), tableName+"_0", QueryConstants.EQUAL));
							// Live entries must be flagged ACTIVE_TABLE. Backup entries count only
							// when flagged IS_REGENERATE_DATA.
							if(metaTable.equalsIgnoreCase("DspMetaTable")){
								crit = crit.and(new Criteria(Column.getColumn(metaTable, "ACTIVE_TABLE"), true, QueryConstants.EQUAL));
							}
							else{
								crit = crit.and(new Criteria(Column.getColumn(metaTable, "IS_REGENERATE_DATA"), true, QueryConstants.EQUAL));
							}

							crit = getCriteria(crit, metaTable, from, to);

							selectQuery.setCriteria(crit);
							selectQuery.addSelectColumn(Column.getColumn(metaTable, "TABLE_NAME"));
							selectQuery.addSelectColumn(Column.getColumn(metaTable, "LOOKUP_TABLENAME"));
							DataObject dataObject = DBUtils.getPersistence().get(selectQuery);						
							Iterator iterator = dataObject.getRows(metaTable);

							while (iterator.hasNext()) {
								Row row = (Row) iterator.next();
								String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
								subTableList.add(lookupTableName);
							}
						}
					}
					// getActiveTableList appends to subTableList and returns that same list. That
					// is why sizing the array from list and filling it from subTableList stays
					// consistent.
					ArrayList<String> list = getActiveTableList(tableName, subTableList);

					int count = 0;
					tableNameList=new String[list.size()];
					for(String name:subTableList){
						tableNameList[count]= name;
						count++;

					}
					// Each array holds the matching lookup tables, then the base name, then name +
					// "_0" when that table is active.
					tableList.add(tableNameList);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return tableList;
	}


	/**
	 * Method to get active tableNames from the DspMetaTable,
	 * This method will be invoked from getTableNames method
	 * @param name
	 * @param list
	 * @return With active tables and names.
	 */
	public static ArrayList<String> getActiveTableList(String name,ArrayList<String> list) {
		// The caller's list is modified in place and returned, not copied.
		ArrayList<String> tableList = list;
		try{
			tableList.add(name);

			// The "_0" table is added only if DspMetaTable has an entry for it with ACTIVE_TABLE
			// true. Several matching rows still add it once.
			Criteria crit = new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), name+"_0", QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("DspMetaTable", "ACTIVE_TABLE"), true, QueryConstants.EQUAL));
			DataObject dataObject = DBUtils.getPersistence().get("DspMetaTable", crit);
			if(!dataObject.isEmpty()) {
				Row row=dataObject.getFirstRow("DspMetaTable");
				if(row!=null) {
					tableList.add(name+"_0");
				}

			}
		}catch(Exception ex){
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		return tableList;
	}

	public static Criteria getCriteria(Criteria crit, String comparetableName, String from, String to) {
		try{

			// Matches entries whose range overlaps [from, to]: either START_TIME lies inside it,
			// END_TIME lies inside it, or the range contains from. With from=100 and to=200,
			// entries 150–300, 50–150 and 50–300 all match, while 10–90 does not.
			Criteria criteria1 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), from, QueryConstants.GREATER_EQUAL);
			criteria1 = criteria1.and(new Criteria(Column.getColumn(comparetableName, "START_TIME"), to, QueryConstants.LESS_EQUAL));

			Criteria criteria2 = new Criteria(Column.getColumn(comparetableName, "END_TIME"), from, QueryConstants.GREATER_EQUAL);
			criteria2 = criteria2.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), to, QueryConstants.LESS_EQUAL));

			Criteria criteria4 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), from, QueryConstants.LESS_EQUAL);
			criteria4 = criteria4.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), from, QueryConstants.GREATER_EQUAL));

			Criteria criteria5 = new Criteria(Column.getColumn(comparetableName, "START_TIME"), to, QueryConstants.GREATER_EQUAL);
			criteria5 = criteria5.and(new Criteria(Column.getColumn(comparetableName, "END_TIME"), to, QueryConstants.LESS_EQUAL));

			Criteria criteria6 = criteria1.or(criteria2).or(criteria4).or(criteria5);


			// The overlap test is ANDed with the caller's criteria. If building it fails, crit is
			// returned unchanged, without any time filter.
			crit = crit.and(criteria6);
		}catch(Exception ex){
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		return crit;
	}

	/**
	 * Method to get the lookup table names whose data ended before the given number of days
	 * @param days
	 * @return List of lookup table names.
	 */
	public static List<String> getMetaTableList(Integer days) {

		List<String> tableNameList = new ArrayList<String>();
		try{

			String[] metaTableList = {"DspMetaTable","DspBackUpMetaTable"};
			// Times are treated as epoch seconds. For example, days=7 gives 604800 seconds, so
			// fromTime is now minus one week.
			Long timePeriod = days.longValue() * 86400L; 
			Long fromTime = System.currentTimeMillis() / 1000 - timePeriod;

			for (String tableName : metaTableList){

				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));

				Criteria crit = new Criteria(Column.getColumn(tableName, "END_TIME"), fromTime, QueryConstants.LESS_THAN);
				// END_TIME > 0 leaves out entries stored with a zero range, such as those
				// addMetaTableRow writes for empty lookup tables.
				crit = crit.and(new Criteria(Column.getColumn(tableName, "END_TIME"), 0, QueryConstants.GREATER_THAN));

				// Backup entries are returned only when flagged IS_REGENERATE_DATA; every expired
				// live entry is returned.
				if(tableName.equalsIgnoreCase("DspBackUpMetaTable")){
					crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_REGENERATE_DATA"), true, QueryConstants.EQUAL));
				}

				selectQuery.setCriteria(crit);
				selectQuery.addSelectColumn(Column.getColumn(tableName, "TABLE_NAME"));
				selectQuery.addSelectColumn(Column.getColumn(tableName, "LOOKUP_TABLENAME"));
				DataObject dataObject = DBUtils.getPersistence().get(selectQuery);						
				Iterator iterator = dataObject.getRows(tableName);

				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();

					String lookupTableName = (String) row.get("LOOKUP_TABLENAME");
					tableNameList.add(lookupTableName);

				}
			}	
		}catch(Exception ex){
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
		}
		return tableNameList;
	}

	/*
	 * Method to delete the table metadata
	 */
	public static List<String> purge(String tableName,  long time) throws Exception {
		List<String> tableList =new ArrayList<String>();
		Criteria criteria=new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), time, QueryConstants.LESS_THAN));
		DataObject writableDO=null;
		try {
			// The rows are iterated on the fetched object while deletions go to a clone, so
			// removing rows never disturbs the iteration.
			DataObject dataObject = DBUtils.getPersistence().get("DspMetaTable", criteria);
			writableDO=(DataObject)dataObject.clone();
			Iterator<Row> rowIterator = dataObject.getRows("DspMetaTable");
			LOGGER.log(Level.INFO,"Purging {0} meta table",dataObject.size("DspMetaTable"));
			while (rowIterator.hasNext()) {
				Row metaRow = rowIterator.next();
				String lookUpTable = (String) metaRow.get("LOOKUP_TABLENAME");
				StringBuilder query =new StringBuilder();
				query.append("DROP table ").append(lookUpTable.toString());
				// Each DROP uses its own connection, closed after that statement. A failing drop
				// throws out of the loop and skips the remaining tables.
				try (Connection connection = RelationalAPI.getInstance().getConnection();
						Statement statement = connection.createStatement();) {
					LOGGER.log(Level.FINE,"Purging meta table : {0}",query.toString());
					QueryUtil.executeUpdate("CASB - Purge Meta table - Drop query", statement, query.toString());
					// The name is recorded, and its meta row deleted, only after the DROP
					// succeeds. The metadata therefore keeps only rows whose tables still exist.
					tableList.add(lookUpTable);
					// deleting the row from writable DO, to update the DB
					writableDO.deleteRow(metaRow);
				}
			}
		}finally {
			LOGGER.log(Level.INFO,"Purged meta tables : {0}",tableList);
			// The update runs even when a drop failed, saving the deletions made so far. Its own
			// failure is only logged, so the original exception still propagates.
			if(writableDO !=null) {
				try {
					DBUtils.getPersistence().update(writableDO);
				}catch (Exception e) {
					LOGGER.log(Level.INFO,CasbCommonUtils.getExLoggerPrefixText(),e);
				}
			}
		}
		return tableList;

	}
}
