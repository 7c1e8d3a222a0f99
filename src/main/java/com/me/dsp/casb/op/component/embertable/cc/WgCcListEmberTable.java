/*
 * Exposes the client certificate list to the ember table framework through a lazily created
 * singleton. Data and count requests both go to the client certificate helper, which applies the
 * same search filter to each.
 */
package com.me.dsp.casb.op.component.embertable.cc;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class WgCcListEmberTable implements DefaultEmberTable {
    private static volatile WgCcListEmberTable instance = null;

    public static WgCcListEmberTable getInstance() {
        if (instance == null) {
            synchronized (WgCcListEmberTable.class) {
                if (instance == null) {
                    instance = new WgCcListEmberTable();
                }
            }
        }
        return instance;
    }

    public ArrayList<HashMap<String,Object>> getData(EmberTable emberTable) throws Exception {
        return CcEmberUtil.getInstance().getClientKeystoreEntryList(emberTable);
    }
    public int getCount(EmberTable emberTable) throws Exception {
        // Counts all rows that match the search, not just the current page.
        return CcEmberUtil.getInstance().getCCListCount(emberTable);
    }
}
