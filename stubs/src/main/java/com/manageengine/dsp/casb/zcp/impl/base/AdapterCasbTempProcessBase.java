// Stand-in for the host's temp-process adapter: the base the host's AdapterCasbTempProcessOp extends.
package com.manageengine.dsp.casb.zcp.impl.base;

public abstract class AdapterCasbTempProcessBase {
}
