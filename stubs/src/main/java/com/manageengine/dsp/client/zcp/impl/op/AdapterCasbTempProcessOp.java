// Stand-in for the host's temp-process adapter, loaded by name in CASBService: no work of its own here.
package com.manageengine.dsp.client.zcp.impl.op;

import com.manageengine.dsp.casb.zcp.impl.base.AdapterCasbTempProcessBase;

public class AdapterCasbTempProcessOp extends AdapterCasbTempProcessBase {
}
