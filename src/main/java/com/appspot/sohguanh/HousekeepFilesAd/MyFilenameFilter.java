/*
 * Accepts a file when its name ends in a dot plus one of the given extensions, ignoring case, and
 * it was last modified more than the given minutes before this filter was built; a null extension
 * array skips the name test.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Calendar;

public class MyFilenameFilter implements FilenameFilter
{
	private String[] m_fileExt;
	
	private long m_ruleMins;
	
	private long m_currTime;
	
	public MyFilenameFilter(String[] fileExt, long ruleMins)
	{
		m_fileExt = fileExt;
		m_ruleMins = ruleMins;
		m_currTime = Calendar.getInstance().getTimeInMillis();		
	}
	
	public boolean accept(File dir, String filename) 
	{
		if (m_fileExt != null) //implies that file ext filter is to be performed 
		{			
			boolean ok = false;
			
			for(String i : m_fileExt)
			{
				if(filename.toLowerCase().endsWith("."+i.toLowerCase())) 
				{
					ok = true;
					break;
				}
			}		
			
			if (ok == false) 
			{
				return false;
			}
		}
		
		File tmp = new File(dir, filename);
		
		long diffMillisecs = (m_currTime - tmp.lastModified());
		
		if ( diffMillisecs> 0)
		{
			// Integer division truncates, so 150,000 ms gives 2 minutes, which a limit of 2
			// rejects.
			long diffMins = (long)Math.floor(diffMillisecs / 1000 / 60 );
			return (diffMins>m_ruleMins);
		}
		
		return false;	
	}
}
