// Stand-in for the host's policy creator requester: the callbacks a data request ends in.
package com.manageengine.dsp.framework.component.base.creator.requester.impl;

import org.json.JSONObject;

public abstract class DataRequesterImpl {

	public abstract void postActionCallOnSuccess(JSONObject response);

	public abstract void postActionCallOnFailure(JSONObject response);
}
