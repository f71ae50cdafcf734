package com.appspot.sohguanh.HousekeepFilesAd;

/**
 * Screen for how often a rule runs, as days, hours and minutes. It works as the file age screen
 * does, under the extra "schedule" and with result code HousekeepFilesNewRule.SCHEDULE_REQUEST.
 */
public class HousekeepFilesSchedule extends HousekeepFilesTimestamp {

	protected String getExtraName() {
		return "schedule";
	}

	protected int getResultCode() {
		return HousekeepFilesNewRule.SCHEDULE_REQUEST;
	}
}
