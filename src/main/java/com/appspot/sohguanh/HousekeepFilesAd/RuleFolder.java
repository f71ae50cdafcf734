/*
 * Holds one folder name tied to a rule by ID, stored as a rule_folder row.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

class RuleFolder
{
	public long m_ruleID;
	public String m_folderDescr;
	public long m_folderDate;
	
	
	public RuleFolder(long ruleID, String folderDescr, long folderDate)
	{
		m_ruleID = ruleID;
		m_folderDescr = folderDescr;
		m_folderDate = folderDate;
	}
}
