/*
 * Robolectric test that each housekeeping rule gets its own alarm, keyed by the "ruleID" extra on
 * the alarm's intent. Firing one alarm should clean only that rule's folder and rearm its alarm,
 * and editing another rule should move only that rule's alarm. The alarms() helper reads the
 * shared shadow alarm manager after each step.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	private ShadowAlarmManager m_alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

	/** Each scheduled alarm by the ruleID its intent carries. */
	private Map<Long, ShadowAlarmManager.ScheduledAlarm> alarms() {
		Map<Long, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<Long, ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms()) {
			// A missing ruleID reads as 0, and alarms with equal ids collapse into one map entry.
			alarms.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra("ruleID", 0), alarm);
		}
		// Fails when two alarms share a ruleID, so this enforces one alarm per rule.
		assertEquals(m_alarms.getScheduledAlarms().size(), alarms.size());
		return alarms;
	}

	@Test
	public void eachScheduledRuleKeepsItsOwnAlarmAndRunsOnIt() {
		AppDriver.setUp();
		File oldA = AppDriver.file(AppDriver.folder("a"), "x.log", 300);
		File oldB = AppDriver.file(AppDriver.folder("b"), "y.log", 300);
		HousekeepFilesDisplay display = AppDriver.launch();
		AppDriver.newRule(display, "rule a", new String[] {"a"}, new String[] {"log"}, new String[] {"0", "1", "0"}, new String[] {"0", "1", "0"});
		// The last array sets the schedule: its middle value 1 puts rule a's alarm 60 minutes out
		// and 2 puts rule b's at 120, as checked below. Rules are expected to get ids 1 and 2 in
		// creation order.
		AppDriver.newRule(display, "rule b", new String[] {"b"}, new String[] {"log"}, new String[] {"0", "1", "0"}, new String[] {"0", "2", "0"});
		Map<Long, ShadowAlarmManager.ScheduledAlarm> saved = alarms();
		assertEquals(2, saved.size());
		long now = System.currentTimeMillis();
		// The 5000 ms tolerance covers time passing between scheduling and this check.
		assertEquals(now + 60 * 60000, saved.get(1L).triggerAtTime, 5000);
		assertEquals(now + 120 * 60000, saved.get(2L).triggerAtTime, 5000);

		m_alarms.fireAlarm(saved.get(1L));
		Intent fired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The started intent is only recorded, so the test runs the service itself, then idles so
		// its work finishes before the file checks.
		Robolectric.buildService(HousekeepFilesService.class, fired).create().startCommand(0, 1);
		AppDriver.idle();

		assertFalse(oldA.exists());
		assertTrue(oldB.exists());
		Map<Long, ShadowAlarmManager.ScheduledAlarm> rearmed = alarms();
		assertEquals(2, rearmed.size());
		assertEquals(System.currentTimeMillis() + 60 * 60000, rearmed.get(1L).triggerAtTime, 5000);

		AppDriver.clickRow(display, "rule b", R.id.imgEdit);
		HousekeepFilesNewRule form = AppDriver.start(display);
		AppDriver.setTime(form, R.id.btnSchedule, "0", "3", "0");
		AppDriver.click(form, R.id.btnSave);

		Map<Long, ShadowAlarmManager.ScheduledAlarm> edited = alarms();
		assertEquals(2, edited.size());
		// Exact equality shows that editing rule b left rule a's alarm untouched.
		assertEquals(rearmed.get(1L).triggerAtTime, edited.get(1L).triggerAtTime);
		assertEquals(System.currentTimeMillis() + 180 * 60000, edited.get(2L).triggerAtTime, 5000);
	}
}
