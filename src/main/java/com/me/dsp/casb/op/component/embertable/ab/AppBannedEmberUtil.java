/*
 * Binds the shared services-list helper to the CASBBannedServices source table and exposes one
 * lazily created instance.
 */
package com.me.dsp.casb.op.component.embertable.ab;

import com.me.dsp.casb.op.component.embertable.aa.AppServicesEmberUtil;

public class AppBannedEmberUtil extends AppServicesEmberUtil {
    AppBannedEmberUtil() {
        super("CASBBannedServices");
    }
    AppBannedEmberUtil(String sourceTableName) {
        super(sourceTableName);
    }
    public static AppBannedEmberUtil getInstance(){
        return InstanceHolder.INSTANCE;
    }
    /**
     * The holder class delays creating the instance until the first getInstance call, and class
     * loading makes that creation thread-safe.
     */
    private static class InstanceHolder {
        public static final AppBannedEmberUtil INSTANCE = new AppBannedEmberUtil();
    }
}
