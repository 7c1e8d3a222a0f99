package com.me.dsp.casb.op.component.eventcollection.tasks;

import java.util.Map;

public interface CasbTask {

	/**
	 * Keys shared between tasks through the single data map. Every task must use exactly these
	 * spellings.
	 */
	public static final  String PROCSSED_DATA = "PROCSSED_DATA";
	public static final  String UN_PROCSSED_DATA = "UN_PROCSSED_DATA";
	public static final  String GATEWAY_OBJ = "GATEWAY_OBJ";

	/**
	 * Process the data.
	 * @param dataObj holds the values which are needed at process time. Values may be "data" and some meta information about data.
	 */
	public  void execute(Map<String, Object> dataObj) throws Exception;
}
