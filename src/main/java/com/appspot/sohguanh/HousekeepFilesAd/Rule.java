/*
 * Holds one rule in memory: its description, a minute count, a date value and its lists of
 * folders, file extensions and schedules, which the store writes as child rows keyed by the rule's
 * ID.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import java.util.ArrayList;

class Rule
{
	public long m_ruleID;
	public String m_ruleDescr;
	public long m_ruleMins;
	public long m_ruleDate;
	public ArrayList<RuleFolder> m_ruleFolder;
	public ArrayList<RuleFileExt> m_ruleFileExt;
	public ArrayList<RuleSchedule> m_ruleSchedule;
	
	public Rule(long ruleID, String ruleDescr, long ruleMins, long ruleDate, 
	 			ArrayList<RuleFolder> ruleFolder, ArrayList<RuleFileExt> ruleFileExt, ArrayList<RuleSchedule> ruleSchedule)
	{
		m_ruleID = ruleID;
		m_ruleDescr = ruleDescr;
		m_ruleMins = ruleMins;
		m_ruleDate = ruleDate;
		m_ruleFolder = ruleFolder;
		m_ruleFileExt = ruleFileExt;
		m_ruleSchedule = ruleSchedule;	
	}
}
