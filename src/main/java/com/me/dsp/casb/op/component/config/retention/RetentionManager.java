/*
 * Reads and writes the two data-purge retention settings, AUDIT_DATA_PURGE and UPLOAD_DATA_PURGE,
 * kept as rows of the CasbSystemParams table. getData returns both current values keyed by
 * parameter name, and saveData expects the same keys, so its input has the shape getData produces.
 * One shared instance is reached through getInstance.
 */
package com.me.dsp.casb.op.component.config.retention;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.manageengine.dsp.casb.constants.enumeration.CasbSystemParams;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.logging.Logger;

import org.json.JSONObject;

public class RetentionManager {
  private static final Logger LOGGER = Logger.getLogger("CPLogger");

  public static RetentionManager getInstance() {
    return RetentionManager.InstanceHolder.INSTANCE;
  }

  /**
   * The holder class defers creating the instance until getInstance is first called, and JVM class
   * initialization makes that creation happen once.
   */
  private static class InstanceHolder {

    public static final RetentionManager INSTANCE = new RetentionManager();
  }

  public JSONObject getData() throws Exception {
    JSONObject returnJson = new JSONObject();
    returnJson.put(CasbSystemParams.AUDIT_DATA_PURGE.name(), CasbCommonUtils.getSysParams(CasbSystemParams.AUDIT_DATA_PURGE, false));
    returnJson.put(CasbSystemParams.UPLOAD_DATA_PURGE.name(), CasbCommonUtils.getSysParams(CasbSystemParams.UPLOAD_DATA_PURGE, false));
    return returnJson;
  }

  public void saveData(JSONObject data) throws Exception {
    LOGGER.info("Casb - saveData - " + data);
    UpdateQuery query = new UpdateQueryImpl("CasbSystemParams");
    Criteria crit = new Criteria(Column.getColumn("CasbSystemParams", "PARAM_NAME"), CasbSystemParams.AUDIT_DATA_PURGE.name(), QueryConstants.EQUAL);
    query.setCriteria(crit);
    // data.get throws if the key is absent; the value is stored in its string form, and only
    // existing rows with that PARAM_NAME are updated.
    query.setUpdateColumn("PARAM_VALUE", data.get(CasbSystemParams.AUDIT_DATA_PURGE.name()).toString());
    DBUtils.PersistenceUpdate(DBUtils.getPersistence(), query);

    // The two updates run one after the other, so if the upload key is missing, the audit value
    // has already been written.
    query = new UpdateQueryImpl("CasbSystemParams");
    crit = new Criteria(Column.getColumn("CasbSystemParams", "PARAM_NAME"), CasbSystemParams.UPLOAD_DATA_PURGE.name(), QueryConstants.EQUAL);
    query.setCriteria(crit);
    query.setUpdateColumn("PARAM_VALUE", data.get(CasbSystemParams.UPLOAD_DATA_PURGE.name()).toString());
    DBUtils.PersistenceUpdate(DBUtils.getPersistence(), query);
  }
}
