// Stand-in for the host's rule sets: the criteria of a report's rule set (plain here).
package com.manageengine.dsp.framework.component.rules;

import com.adventnet.ds.query.Criteria;

public class RulesManager {

	private static final RulesManager INSTANCE = new RulesManager();

	public static RulesManager getInstance() {
		return INSTANCE;
	}

	public Criteria getCriteriaFromRuleSetId(Long ruleSetId) throws Exception {
		return null;
	}
}
