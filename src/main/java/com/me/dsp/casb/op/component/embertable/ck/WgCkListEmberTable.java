/*
 * Adapts the client keystore list to the ember table interface by delegating data and count to the
 * CkEmberUtil singleton, which applies the same search criteria to both. Its own single instance
 * is created lazily using double-checked locking.
 */
package com.me.dsp.casb.op.component.embertable.ck;

import com.manageengine.dsp.framework.objects.embertable.DefaultEmberTable;
import com.manageengine.dsp.framework.objects.embertable.EmberTable;

import java.util.ArrayList;
import java.util.HashMap;

public class WgCkListEmberTable implements DefaultEmberTable {
    /**
     * volatile is required for double-checked locking to publish a fully constructed instance to
     * other threads.
     */
    private static volatile WgCkListEmberTable instance = null;

    public static WgCkListEmberTable getInstance() {
        if (instance == null) {
            synchronized (WgCkListEmberTable.class) {
                if (instance == null) {
                    instance = new WgCkListEmberTable();
                }
            }
        }
        return instance;

    }
    @Override
    public ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception {
    	return CkEmberUtil.getInstance().getClientKeystoreEntryList(emberTable);
    }

    @Override
    public int getCount(EmberTable emberTable) throws Exception {
    	return CkEmberUtil.getInstance().getCKListCount(emberTable);
    }
}
