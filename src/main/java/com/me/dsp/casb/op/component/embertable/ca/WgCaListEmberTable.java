/*
 * Exposes the CA certificate list to the ember table framework through a lazily created singleton
 * that delegates to the CA helper.
 */
package com.me.dsp.casb.op.component.embertable.ca;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class WgCaListEmberTable implements DefaultEmberTable {
    private static volatile WgCaListEmberTable instance = null;

    public static WgCaListEmberTable getInstance() {
        if (instance == null) {
            synchronized (WgCaListEmberTable.class) {
                if (instance == null) {
                    instance = new WgCaListEmberTable();
                }
            }
        }
        return instance;
    }

    public ArrayList<HashMap<String,Object>> getData(EmberTable emberTable) throws Exception {
        // The cast holds because the helper builds an ArrayList.
        return (ArrayList<HashMap<String, Object>>) CaEmberUtil.getInstance().getCAListForUI(emberTable);
    }
    public int getCount(EmberTable emberTable) throws Exception {
        // The count is the size of a full fresh query, since the helper returns every row without
        // paging.
        return CaEmberUtil.getInstance().getCAListForUI(emberTable).size();
    }
}
