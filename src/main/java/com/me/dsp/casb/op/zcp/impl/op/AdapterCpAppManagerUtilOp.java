/*
 * Builds comma-separated lists of service names to suggest as authorized or banned.
 * suggestDefaultDomains reads the built-in default list and drops names that are already
 * configured. suggestEnvDomains runs the SQL built for view id 600301 against the latest weekly
 * unique-crunch table, keeping services that are neither authorized nor banned and whose minimum
 * reputation lies above or below AppManager.BASE_REPUTATION. Both methods open and close their own
 * connection and return an empty string when no row matches.
 */
package com.me.dsp.casb.op.zcp.impl.op;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.dsp.casb.component.config.aa.AppManager;
import com.manageengine.dsp.casb.component.crunch.uniquecrunch.CasbUCrunchUtil;
import com.manageengine.dsp.casb.constants.crunch.uniquecrunch.CasbUCType;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.casb.utils.CasbQueryUtil;
import com.manageengine.dsp.casb.zcp.impl.base.AdapterCpAppManagerUtilBase;
import com.manageengine.dsp.framework.objects.datatable.query.sql.SqlQuery;
import com.manageengine.dsp.framework.utils.query.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdapterCpAppManagerUtilOp implements AdapterCpAppManagerUtilBase {
    public String suggestDefaultDomains(String reviewType) throws Exception {

        String suggestDefaultDomainsStr = "";
        String sqlQueryStr = "";
        // Any reviewType other than "aa" (case-insensitive) selects the banned lists, and a null
        // reviewType throws.
        if (reviewType.equalsIgnoreCase("aa")) {
            sqlQueryStr = "SELECT SERVICE_NAME from CASBDefaultAuthorizedServices WHERE SERVICE_NAME NOT IN ( ( SELECT SERVICE_NAME FROM CASBAuthorizedServices) )";
        } else {
            sqlQueryStr = "SELECT SERVICE_NAME from CASBDefaultBannedServices WHERE SERVICE_NAME NOT IN ( ( SELECT SERVICE_NAME FROM CASBBannedServices) )";
        }

        ResultSet resultSet = null;
        // The connection and statement are closed by try-with-resources; the result set is opened
        // inside and closed in finally.
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();) {
            resultSet = QueryUtil.executeQuery("Casb Default Suggest Domains", statement, sqlQueryStr);
            StringBuilder suggestDefaultDomains = new StringBuilder();
            while (resultSet.next()) {
                suggestDefaultDomains.append(resultSet.getString(1)).append(",");
            }
            // Trims the trailing comma: rows A and B build "A,B," and return "A,B". With no rows
            // lastIndexOf is -1, so the empty string is kept.
            if (suggestDefaultDomains.lastIndexOf(",") > 0) {
                suggestDefaultDomainsStr = suggestDefaultDomains.substring(0, suggestDefaultDomains.lastIndexOf(","));
            }
        }finally {
            CasbCommonUtils.checkAndClose(resultSet);
        }
        return suggestDefaultDomainsStr;
    }

    public String suggestEnvDomains(String sourceTableName) throws Exception {
        String suggestEnvDomainsStr = "";
        Long cv_id = 600301L;
        String service_crit = null;
        // Only the exact table name CASBAuthorizedServices selects the above-base reputation
        // filter; every other name selects below-base.
        if(sourceTableName.equals("CASBAuthorizedServices")){
            service_crit = "FINAL_IS_AUTHORIZED = 0 and FINAL_IS_BANNED = 0  and MIN_REPUTATION > " + AppManager.BASE_REPUTATION;
        } else {
            service_crit = "FINAL_IS_AUTHORIZED = 0 and FINAL_IS_BANNED = 0 and MIN_REPUTATION < " + AppManager.BASE_REPUTATION;
        }
        Long wsHost = CasbQueryUtil.getUVHValues("CasbUniqueCrunchBy", "CasbUniqueCrunchBy:UNIQUE_CRUNCH_BY_ID:casb_1");
        String uniqueCrunchTable = CasbUCrunchUtil.getLatestUCrunchTable("CpCrunch",0L,CasbUCType.WEEK.fixedID(), wsHost);
        // If no weekly crunch table is found, no SQL runs and an empty string is returned.
        if(!uniqueCrunchTable.isEmpty()) {
            List<String> tableList = new ArrayList<>();
            tableList.add(sourceTableName);
            HashMap<String,Object> customQueryHashMap = new HashMap<>();
            customQueryHashMap.put("${crunchTable}",uniqueCrunchTable);
            // The crunch table name and the source table list are handed to the SQL builder as
            // substitution inputs.
            customQueryHashMap.put("TABLE_LIST",tableList);
            SqlQuery sqlQuery = new SqlQuery(cv_id);
            String sqlQueryStr = sqlQuery.getSQLString(customQueryHashMap);
            // The envDomainsCrit placeholder is replaced by the reputation filter chosen above,
            // and any remaining ${crunchTable} token by the table name.
            sqlQueryStr = sqlQueryStr.replace("envDomainsCrit",service_crit);
            sqlQueryStr = sqlQueryStr.replace("${crunchTable}",uniqueCrunchTable);

            ResultSet resultSet = null;
            try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();) {
                resultSet = QueryUtil.executeQuery("Casb Env Suggest Domains", statement, sqlQueryStr);
                StringBuilder suggestEnvDomains = new StringBuilder();
                while (resultSet.next()) {
                    suggestEnvDomains.append(resultSet.getString(1)).append(",");
                }
                // Same trailing-comma trim as the default list.
                if (suggestEnvDomains.lastIndexOf(",") > 0) {
                    suggestEnvDomainsStr = suggestEnvDomains.substring(0, suggestEnvDomains.lastIndexOf(","));
                }
            }finally {
                CasbCommonUtils.checkAndClose(resultSet);
            }
        }
        return suggestEnvDomainsStr;
    }

}
