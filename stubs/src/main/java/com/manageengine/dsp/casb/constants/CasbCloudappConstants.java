// Stand-in for the host's cloud app discovery keys: the JSON keys of the filter and category data.
package com.manageengine.dsp.casb.constants;

public enum CasbCloudappConstants {
    OBJECT_NAME, SERVER_ID_OBJ, Uncategorized, authCheck, banCheck, crunchByTypeId, initialStatus, reputation, selectedValue, servers, shadowCheck
}
