/*
 * Holds one file extension tied to a rule by ID, stored as a rule_fileext row.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

class RuleFileExt
{
	public long m_ruleID;
	public String m_fileExtDescr;
	public long m_fileExtDate;
		
	public RuleFileExt(long ruleID, String fileExtDescr, long fileExtDate)
	{
		m_ruleID = ruleID;
		m_fileExtDescr = fileExtDescr;
		m_fileExtDate = fileExtDate;
	}	
}
