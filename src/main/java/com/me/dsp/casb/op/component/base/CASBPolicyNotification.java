/*
 * Receives policy events from the framework and pushes policy changes out to the CP gateways.
 * Profile create, enable, disable and modify events refresh the gateways only when the profiles
 * are mapped; every other event refreshes them unconditionally. Both paths end in
 * updatePolicyConfToCPAgent, which stamps new policy times on each configured gateway and syncs
 * it. Before profiles are deleted, getAffirmation removes their CASB data and reports failures per
 * profile. One lazily created instance is shared.
 */
package com.me.dsp.casb.op.component.base;

import com.adventnet.persistence.DataAccessException;
import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.policy.DspPolicyProfileManager;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum;
import com.manageengine.dsp.framework.policy.notification.objects.DspPolicyNotificationListener;
import com.me.dsp.casb.op.component.config.policy.object.CasbPolicyProfileData;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CASBPolicyNotification implements DspPolicyNotificationListener{
    
    private static final Logger LOGGER = Logger.getLogger(CASBPolicyNotification.class.getName());
    /**
     * Read without the lock in getInstance; volatile makes that read see a fully constructed
     * instance.
     */
    private static volatile CASBPolicyNotification instance = null;
    
    public static CASBPolicyNotification getInstance(){
        if(instance == null){
            synchronized(CASBPolicyNotification.class){
                if(instance == null){
                    instance = new CASBPolicyNotification();
                }
            }
        }
        return instance;
    }
    
    private CASBPolicyNotification(){
    }
    @Override
    public Long getModuleId() {
        // Same module id as CASBProductNotification, whose id CASBLicenseNotifier uses for license
        // details.
        return 6L;
    }

    @Override
    public String getModuleName() {
        return "fap.FAPTotalTabs.webgateway";
    }

    @Override
    public void policyNotification(DspPolicyNotificationEnum.PolicyNotificationEnums policyEvent, ArrayList<Long> idList) {
        try {
            // Exceptions from any branch are logged and swallowed, so the framework never sees a
            // failed update.
            switch (policyEvent) {
                case POLICY_PROFILE_CREATED:
                    updateIfNeccessary(idList);
                    break;
                case POLICY_PROFILE_ENABLED:
                    updateIfNeccessary(idList);
                    break;
                case POLICY_PROFILE_DISABLED:
                    updateIfNeccessary(idList);
                    break;
                case POLICY_PROFILE_MODIFIED:
                    updateIfNeccessary(idList);
                    break;
                default:
                    // Events other than the four profile changes update all gateways and sync
                    // them, without checking mappings.
                    updatePolicyConfToCPAgent(true);
                    break;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
        }
    }

    @Override
    public DspPolicyNotification.DspPolicyNotificationForModule getAffirmation(DspPolicyNotificationEnum.PolicyAffirmationEnums policyEvent, ArrayList<Long> idList) {
        switch(policyEvent)
        {
            case POLICY_TO_BE_DELETED: 
                return policyToBeDeleted(idList);
            case POLICY_PROFILE_TO_BE_DELETED:
                return policyProfileToBeDeleted(idList);
            default :
                return DspPolicyNotification.getStatusObjectForModule(idList);
        }
    }

    public DspPolicyNotification.DspPolicyNotificationForModule policyToBeDeleted(ArrayList<Long> policyIdList) 
    {
        // Affirms deletion with the plain status object, doing no per-policy work and recording no
        // errors.
        return DspPolicyNotification.getStatusObjectForModule(policyIdList);
    }
    
    public DspPolicyNotification.DspPolicyNotificationForModule policyProfileToBeDeleted(ArrayList<Long> profileIdList) {
        DspPolicyNotification.DspPolicyNotificationForModule returnStatus = DspPolicyNotification.getStatusObjectForModule(profileIdList);
        // Each profile is handled on its own: a failure is logged and recorded as that profile's
        // error, and the remaining profiles are still processed.
        for ( Long profileId : profileIdList ) {
            try {
                CasbPolicyProfileData.getInstance(profileId).deleteAllData();
            }
            catch(Exception e) {
                
                LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
                returnStatus.addError(profileId, e.getMessage());
            }
        }
        return returnStatus;
    }
    
    
    private void updateIfNeccessary(ArrayList<Long> idList) throws DataAccessException {
        // Unmapped profiles lead to no time update and no sync.
        if (DspPolicyProfileManager.isMappedProfile(idList)) {
            updatePolicyConfToCPAgent(true);
            return;
        }
    }
    public void updatePolicyConfToCPAgent(boolean doSync) {
        LOGGER.log(Level.INFO, "Casb - CASBPolicyNotification - start");
        try {
            // Covers every configured gateway, not only enabled ones. An exception on one gateway
            // is logged and the later ones are still updated.
            List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
            for (WebGateway gatewayObj : gatewayObjList) {
                try {
                    LOGGER.log(Level.INFO, "Casb - CASBPolicyNotification - update policy time for : {0}, need sync : {1}", new Object[]{gatewayObj.config().alias(), doSync});
                    // Both policy times are refreshed before sync, so the sync carries the new
                    // times; with doSync false only the times change.
                    gatewayObj.updatePolicy1Time();
                    gatewayObj.updatePolicy2Time();
                    if (doSync) {
                        gatewayObj.sync();
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
                }
            }
        } catch (Exception ex) {

            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
}
