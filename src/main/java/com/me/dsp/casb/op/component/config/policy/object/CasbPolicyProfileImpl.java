/*
 * Extends the framework policy profile with CASB handling. Saving a new profile also inserts a
 * bare CasbPolicyProfileToFilterMapping row for it, which CasbPolicyProfileData.getInstance needs
 * in order to return data. Created and modified notifications are held in a map keyed by
 * notification type and sent together by sendAllHeldlNotifications, while other types go out at
 * once. Any notifications still held are also flushed when the object is finalized.
 */
package com.me.dsp.casb.op.component.config.policy.object;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotification;
import com.manageengine.dsp.framework.policy.notification.DspPolicyNotificationEnum.PolicyNotificationEnums;
import com.manageengine.dsp.framework.policy.objects.DspPolicyProfile;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CasbPolicyProfileImpl extends DspPolicyProfile{
	/**
	 * Holds one entry per notification type, so a later held notification of the same type
	 * replaces the earlier id list.
	 */
	private HashMap<PolicyNotificationEnums,ArrayList<Long>> notificationHoldMap = new HashMap<>();

	/**
	 * Returns null when the new profile cannot be mapped to the given category.
	 */
	public static CasbPolicyProfileImpl newProfile(Long categoryId) throws DataAccessException {
		CasbPolicyProfileImpl profile = new CasbPolicyProfileImpl();
		if(profile.mapWithCategory(categoryId)==false) {
			return null;
		}
		return profile;
	}
	
	public static CasbPolicyProfileImpl getFromDB(Long profile_id) throws DataAccessException {
		return new CasbPolicyProfileImpl(profile_id);
	}
	
	public static CasbPolicyProfileImpl getInstance(Row profileRow) {
		return new CasbPolicyProfileImpl(profileRow);
	}
	
	public static CasbPolicyProfileImpl getInstance(DspPolicyProfile profileObject) {
		return new CasbPolicyProfileImpl(profileObject.getPolicyProfileRow());
	}
	
	private CasbPolicyProfileImpl() throws DataAccessException {
		super();
	}
	
	private CasbPolicyProfileImpl(Long id) throws DataAccessException {
		super(id);
	}
	
	private CasbPolicyProfileImpl(Row row) {
		super(row);
	}
	
	public HashMap<PolicyNotificationEnums,ArrayList<Long>> getNotificationHoldMap() {
		return notificationHoldMap;
	}
	
	@Override
	public boolean save() throws Exception {
		
		// Recorded before super.save so that it tells whether the row had been fetched before this
		// save.
		boolean isNewProfile= (isFetchedRow()==false);
		
		if(super.save()==false) {
			return false;
		}
		
		if(isNewProfile==true) {
			// Runs only after the parent save succeeds; the new row sets only PROFILE_ID, which
			// leaves both filter ids and the flag empty.
			createFilterTableMapping();
		}
		
		return true;
	}
	
	public void createFilterTableMapping() throws DataAccessException {
		DataObject saveDo = new WritableDataObject();
		Row row = new Row("CasbPolicyProfileToFilterMapping");
		row.set("PROFILE_ID", this.getId());
		saveDo.addRow(row);
		DBUtils.getPersistence().add(saveDo);
	}
	
	public void notifyModules(PolicyNotificationEnums notificationEnum, ArrayList<Long> profileIdList) {
		// Only created and modified notifications are held; every other type is sent immediately.
		if(notificationEnum == PolicyNotificationEnums.POLICY_PROFILE_MODIFIED || notificationEnum == PolicyNotificationEnums.POLICY_PROFILE_CREATED) {
			notificationHoldMap.put(notificationEnum, profileIdList);
		}
		else {
			sendDirectNotification(notificationEnum, profileIdList);
		}
	}
	
	public void sendDirectNotification(PolicyNotificationEnums notificationEnum, ArrayList<Long> profileIdList) {
		DspPolicyNotification.getInstance().notifyModules(notificationEnum,profileIdList);
	}
	
	public void sendAllHeldlNotifications() {
		for(PolicyNotificationEnums notificationEnum : getNotificationHoldMap().keySet()) {
			sendDirectNotification(notificationEnum, getNotificationHoldMap().get(notificationEnum));
		}
		// Clearing after sending means a second call, including the one from finalize, sends
		// nothing again.
		getNotificationHoldMap().clear();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		sendAllHeldlNotifications();
	}

}
