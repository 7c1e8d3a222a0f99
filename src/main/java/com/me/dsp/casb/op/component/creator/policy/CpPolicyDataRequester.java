/*
 * Hooks that run after a policy data request completes: on success it refreshes the policy
 * timestamp through Policy2Manager, and on failure it only logs.
 */
package com.me.dsp.casb.op.component.creator.policy;

import com.manageengine.dsp.casb.component.config.policy2.Policy2Manager;
import com.manageengine.dsp.framework.component.base.creator.requester.impl.DataRequesterImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CpPolicyDataRequester extends DataRequesterImpl {

  private static final Logger LOGGER = Logger.getLogger(CpPolicyDataRequester.class.getName());

  @Override
  public void postActionCallOnSuccess(JSONObject response) {
    try {
      LOGGER.log(Level.INFO, "CASB - CpPolicyDataRequester - postActionCallOnSuccess");
      // Any exception here is logged and swallowed, so the success callback never throws to its
      // caller.
      Policy2Manager.updatePolicy2Time();
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "CASB - CpPolicyDataRequester - postActionCallOnSuccess - Exception", ex);
    }
  }

  @Override
  public void postActionCallOnFailure(JSONObject response) {
    LOGGER.log(Level.SEVERE, "CpPolicyDataRequester - postActionCallOnFailure Failure....");
  }
}
