/*
 * Turns the product edition into an allowance of CP gateways and enforces it. getLicenseCount
 * picks the allowance from the trial, free or registered status and the purchased endpoint count.
 * updateLicense passes that allowance to disableGatewayServers, which disables enabled gateways
 * beyond it. getLicenseDetial reports the same allowance, with the enabled-gateway count as usage.
 * One lazily created instance is shared.
 */
package com.me.dsp.casb.op.component.base;

import com.manageengine.dsp.casb.component.config.src.WebGateway;
import com.manageengine.dsp.casb.component.config.src.WebGatewayManager;
import com.manageengine.dsp.casb.utils.CasbCommonUtils;
import com.manageengine.dsp.framework.component.base.LicenseDetails;
import com.manageengine.dsp.framework.component.base.LicenseNotifier;
import com.manageengine.dsp.framework.component.base.LicenseType;
import com.manageengine.dsp.framework.constants.ConfigurationStatus;
import com.manageengine.dsp.framework.utils.LicenseUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CASBLicenseNotifier implements LicenseNotifier{

    private static final Logger LOGGER = Logger.getLogger("CPLogger");

    /**
     * Read without the lock in getInstance; volatile makes that read see a fully constructed
     * instance.
     */
    private static volatile CASBLicenseNotifier instance = null;
	/**
	 * Gateway allowances per edition; getLicenseCount chooses which one applies.
	 */
	private final int complementaryValueforTrialEdn = 10;
	private final int complementaryValueforFreeEdn = 2;
	private final int complementaryValueforRegisteredEdnWithEndpoint = 20;
	private final int complementaryValueforRegisteredEdnWithoutEndpoint = 2;
    
    public static CASBLicenseNotifier getInstance(){
        if(instance==null){
            synchronized(CASBLicenseNotifier.class){
                if(instance==null){
                    instance = new CASBLicenseNotifier();
                }
            }
        }
        return instance;
    }
    
    private CASBLicenseNotifier(){
    }
    
    @Override
    public Boolean updateLicense() throws Exception {
        int licenseCount = getLicenseCount();

        LOGGER.log(Level.INFO, "CASB - CASBLicenseNotifier - updateLicense - License Count = {0}", new Object[]{licenseCount});
        disableGatewayServers(licenseCount);
        return Boolean.TRUE;
    }

    @Override
    public LicenseDetails getLicenseDetial() throws Exception {
        long licenseLimit = (long)getLicenseCount();
        LicenseDetails licenseDetails = new LicenseDetails(CASBProductNotification.getInstance().getModuleId(),LicenseType.COUNT);
        if (LicenseUtil.isFreeEdition()||LicenseUtil.isTrialEdition()) {
            licenseDetails.setValueforFreeOrTrialEdn(licenseLimit);
        } else {
            // Registered editions report no purchased gateways, so the whole allowance is
            // complementary.
            licenseDetails.setPurchasedValue(0L);
            licenseDetails.setComplementaryValueForRegisteredEdn(licenseLimit);
        }
        // Usage counts enabled gateways only, the same ones disableGatewayServers counts against
        // the allowance.
        licenseDetails.setInUseValue((long) WebGatewayManager.getEnabledServersCount());
        return licenseDetails;
    }
    
    /**
     * Keeps the first licenseCount enabled gateways in list order and disables every enabled one
     * after them; disabled gateways do not use up the allowance. With an allowance of 2 and
     * enabled gateways A, B and C, the counter goes 2, 1, 0 and C is disabled. An exception ends
     * the whole loop and leaves later gateways untouched.
     */
    public static void disableGatewayServers(int licenseCount){
        try {
            List<WebGateway> gatewayObjList = WebGatewayManager.getConfiguredServersList();
            LOGGER.log(Level.INFO, "CASB - CASBLicenseNotifier - disableGatewayServers - Configured Count = {0}", new Object[]{gatewayObjList.size()});
            for (WebGateway gatewayObj : gatewayObjList) {
                if (gatewayObj.config().isEnabled()) {
                    if (licenseCount == 0) {
                        LOGGER.log(Level.INFO, "CASB - CASBLicenseNotifier - disableGatewayServers - License expired - disabling Gateway Server {0}", new Object[]{gatewayObj.config().alias()});
                        gatewayObj.disableGateway(Boolean.TRUE);
                    } else {
                        licenseCount--;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), ex);
        }
    }
    
    @Override
    public ConfigurationStatus getServerStatus(Long serverID) throws Exception {
        // no server specific limitation for casb, so null is returned
        return null;
    }
    
	public int getEndpointLicenseCount() {
		String noOfEndpoints = LicenseUtil.getLicenseProperty("Endpoint", "NumberOfEndpoints");
		// defaults to 0 when the property is absent
		if (noOfEndpoints == null) {
			noOfEndpoints = "0";
		}
		// A non-numeric property makes parseInt throw NumberFormatException, unlike
		// getLicenseCount, which checks the digits first.
		return Integer.parseInt(noOfEndpoints);
	}

	/**
	 * Function call to get license count of CP Gateway based on the
	 * Edition(TrialEdn,FreeEdn,RegisteredEdn with or without purchased Endpoints)
	 * For trial Edition:set no:of gateway to complementaryValueforTrialEdn For Free
	 * Edition:set no.Of gateway to complementaryValueforFreeEdn For others:if
	 * purchased Endpoint is greater than 0: set no.of gateway to
	 * complementaryValueforRegisteredEdnWithEndpoint otherwise:set no.of gateway to
	 * complementaryValueforRegisteredEdnWithoutEndpoint
	 * 
	 * @return int ,this value based on different license endpoint condition defined
	 *         above
	 */
	public int getLicenseCount() {
		// Trial is checked before free, so the trial allowance wins if both report true.
		if (LicenseUtil.isTrialEdition()) {
			return complementaryValueforTrialEdn;
		}
		if (LicenseUtil.isFreeEdition()) {
			return complementaryValueforFreeEdn;
		}
		String endpointPurchaseCount = LicenseUtil.getLicenseProperty("Endpoint", "NumberOfEndpoints");
		// Only a plain digit string counts; a blank, signed or other value falls through to the
		// allowance without endpoints. For example, "5" gives 20 and "0" gives 2. A digit string
		// beyond the long range makes parseLong throw.
		if (endpointPurchaseCount != null && (endpointPurchaseCount.matches("[0-9]+"))) {
			Long endpointPurchaseCountLng = Long.parseLong(endpointPurchaseCount);
			if (endpointPurchaseCountLng > 0) {
				return complementaryValueforRegisteredEdnWithEndpoint;
			}
			return complementaryValueforRegisteredEdnWithoutEndpoint;
		}
		return complementaryValueforRegisteredEdnWithoutEndpoint;
	}

    
    
}
