/*
 * Builds the rows for the CA certificate list screen from the DspWgCACertList table, sorted as the
 * ember table requests. Each row gets display fields, a formatted expiry date, the agents linked
 * to the certificate and a severity flag for how soon it expires.
 */
package com.me.dsp.casb.op.component.embertable.ca;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.casb.component.config.src.WebGatewayUtil;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CaEmberUtil {
    private static final Logger LOGGER = Logger.getLogger("CPLogger");
    public static CaEmberUtil getInstance(){
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        public static final CaEmberUtil INSTANCE = new CaEmberUtil();
    }
    /*
     * 1. fetch the rows from table
     * 2. parse the expiry date and get severity
     *     -1 no icon, 0 red (expires within 10 days), 1 orange (expires within 30 days)
     * 3. set up the return hash map with suitable values
     */
    public List<HashMap<String,Object>> getCAListForUI(EmberTable emberTable){
        ArrayList<HashMap<String,Object>> retArray = new ArrayList<>();
        try {
            // No criteria or range is set, so each call returns every stored certificate.
            final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspWgCACertList"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(emberTable.getSortColumn("DspWgCACertList"));
            DataObject cacertObj = DBUtils.getPersistence().get(selectQuery);
            for (Iterator caIterator = cacertObj.getRows("DspWgCACertList"); caIterator.hasNext(); ) {
                final Row caRow = (Row) caIterator.next();
                // CA_ID and CA_EXPIRY_DATE are parsed from their string form. A non-numeric or
                // null value throws and ends the loop, and the catch still returns the rows built
                // so far.
                Long caId = Long.parseLong(caRow.get("CA_ID").toString());
                Long expiryTime = Long.parseLong(caRow.get("CA_EXPIRY_DATE").toString());
                HashMap<String, Object> obj = new HashMap<>();
                obj.put("CA_ID", caId);
                obj.put("CA_CERT_NAME", caRow.get("CA_NAME").toString());
                obj.put("CA_KEYSIZE", String.valueOf(caRow.get("CA_KEYSIZE")));
                obj.put("CA_SIGNATURE_ALGO_OBJ", caRow.get("CA_SIGNATURE_ALGO_OBJ").toString());
                // Both thresholds are scaled by 1000 before they are compared with the stored
                // expiry value, and they are recomputed for each row.
                Long dayAft30 = CasbCommonUtils.timeFloorBefAft(System.currentTimeMillis(), 30, false, false) * 1000L;
                Long dayAft10 = CasbCommonUtils.timeFloorBefAft(System.currentTimeMillis(), 10, false, false) * 1000L;
                // Example: an expiry 20 days out passes the 30-day check but fails the 10-day one,
                // so severity is 1. One 5 days out or already past gives 0, and one 40 days out
                // gives -1.
                if(expiryTime <= dayAft30){
                    if(expiryTime <= dayAft10){
                        obj.put("SEVERITY", 0);//red icon
                    }else{
                        obj.put("SEVERITY", 1);//orange icon
                    }
                }else{
                    obj.put("SEVERITY", -1);//no icon
                }
                obj.put("CA_EXPIRY_DATE", CasbCommonUtils.convertToDateStr(expiryTime));
                obj.put("AGENT_LIST", WebGatewayUtil.getAgentList(caId));
                retArray.add(obj);
            }
        }catch (Exception ex){
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
        return  retArray;
    }
}
