// Stand-in for the host UI's table contract: a table gives its rows and row count for a client request.
package com.manageengine.dsp.framework.objects.embertable;

import java.util.ArrayList;
import java.util.HashMap;

public interface DefaultEmberTable {
	ArrayList<HashMap<String, Object>> getData(EmberTable emberTable) throws Exception;

	int getCount(EmberTable emberTable) throws Exception;
}
