/*
 * Serves the banned-services table to the ember table framework. Each data or count request is
 * passed to the banned-services helper singleton, which reads from the CASBBannedServices table.
 */
package com.me.dsp.casb.op.component.embertable.ab;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class which takes care of the Detailed information for Banned services in CASB
 */
public class WgBannedServicesEmberTable implements DefaultEmberTable {
    private static volatile WgBannedServicesEmberTable instance = null;

    /**
     * Double-checked locking: the volatile field lets later callers skip the lock once the
     * instance has been published.
     */
    public static WgBannedServicesEmberTable getInstance() {
        if (instance == null) {
            synchronized (WgBannedServicesEmberTable.class) {
                if (instance == null) {
                    instance = new WgBannedServicesEmberTable();
                }
            }
        }
        return instance;
    }

    public ArrayList<HashMap<String,Object>> getData(EmberTable emberTable) throws Exception {
        return AppBannedEmberUtil.getInstance().getServicesList(emberTable);
    }
    public int getCount(EmberTable emberTable) throws Exception {
        return AppBannedEmberUtil.getInstance().getServicesListCount(emberTable);
    }
}
