/*
 * Holds one schedule minute count tied to a rule by ID, stored as a rule_schedule row.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

class RuleSchedule
{
	public long m_ruleID;
	public long m_scheduleMins;
	public long m_scheduleMinsDate;
	
	
	public RuleSchedule(long ruleID, long scheduleMins, long scheduleMinsDate)
	{
		m_ruleID = ruleID;
		m_scheduleMins = scheduleMins;
		m_scheduleMinsDate = scheduleMinsDate;
	}
}
