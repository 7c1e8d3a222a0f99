/*
 * Binds the shared services table logic to the CASBAuthorizedServices table and exposes one lazily
 * created instance through a holder class.
 */
package com.me.dsp.casb.op.component.embertable.aa;

public class AppAuthorizedEmberUtil extends AppServicesEmberUtil {

  AppAuthorizedEmberUtil() {
    this("CASBAuthorizedServices");
  }

  AppAuthorizedEmberUtil(String sourceTableName) {
    super(sourceTableName);
  }

  public static AppAuthorizedEmberUtil getInstance() {
    return AppAuthorizedEmberUtil.InstanceHolder.INSTANCE;
  }

  private static class InstanceHolder {

    public static final AppAuthorizedEmberUtil INSTANCE = new AppAuthorizedEmberUtil();
  }
}
