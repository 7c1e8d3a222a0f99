/*
 * Serves the authorized-services ember table by passing each data and count request to the
 * AppAuthorizedEmberUtil instance, so review and category filters from the client input apply here
 * too.
 */
package com.me.dsp.casb.op.component.embertable.aa;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class WgAuthorizedServicesEmberTable implements DefaultEmberTable {

  /**
   * volatile makes the double-checked locking in getInstance publish a fully built instance. The
   * second null check inside the lock stops two threads from each creating one.
   */
  private static volatile WgAuthorizedServicesEmberTable instance = null;

  public static WgAuthorizedServicesEmberTable getInstance() {
    if (WgAuthorizedServicesEmberTable.instance == null) {
      synchronized (WgAuthorizedServicesEmberTable.class) {
        if (WgAuthorizedServicesEmberTable.instance == null) {
          WgAuthorizedServicesEmberTable.instance = new WgAuthorizedServicesEmberTable();
        }
      }
    }
    return WgAuthorizedServicesEmberTable.instance;
  }

  @Override
  public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
    return AppAuthorizedEmberUtil.getInstance().getServicesList(emberTable);
  }

  @Override
  public int getCount(EmberTable emberTable) throws Exception {
    return AppAuthorizedEmberUtil.getInstance().getServicesListCount(emberTable);
  }

}
