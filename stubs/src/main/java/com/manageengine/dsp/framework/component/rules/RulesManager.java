// Stand-in for the host's rule sets: the criteria of a rule set, its DspRuleSetCriteria rows ANDed (null when it has none).
package com.manageengine.dsp.framework.component.rules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.Iterator;

public class RulesManager {

	private static final RulesManager INSTANCE = new RulesManager();

	public static RulesManager getInstance() {
		return INSTANCE;
	}

	public Criteria getCriteriaFromRuleSetId(Long ruleSetId) throws Exception {
		Criteria criteria = null;
		Iterator<Row> rows = DBUtils.getPersistence().get("DspRuleSetCriteria", new Criteria(Column.getColumn("DspRuleSetCriteria", "RULE_SET_ID"), ruleSetId, 0)).getRows("DspRuleSetCriteria");
		while (rows.hasNext()) {
			Row r = rows.next();
			int comparator = (Integer) r.get("COMPARATOR");
			Object value = comparator == Criteria.IN ? ((String) r.get("VALUE")).split(",") : r.get("VALUE");
			Criteria c = new Criteria(Column.getColumn(null, (String) r.get("COLUMN_NAME")), value, comparator);
			criteria = criteria == null ? c : criteria.and(c);
		}
		return criteria;
	}
}
