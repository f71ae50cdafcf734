/*
 * Tests the rule form opened from the list. It covers creating, editing and validating a rule, the
 * folder, extension, age and schedule screens the form starts and whose results it receives, and
 * running a rule from the form or from the list's execute icon. setUp gives the storage root
 * exactly two folders, "dcim" holding "cache", and "logs". Every test assumes this layout for what
 * the chooser lists and for the paths stored.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewRuleTest {
	/**
	 * Absolute path of the external storage root. Folders chosen in the dialog are stored and
	 * shown under it.
	 */
	private String m_root;

	/**
	 * The list screen launched by newForm or by a test, which the form's result is handed back to.
	 */
	private HousekeepFilesDisplay m_display;

	/** Launches the app and opens the rule form with New rule. */
	private HousekeepFilesNewRule newForm() {
		m_display = AppDriver.launch();
		AppDriver.click(m_display, R.id.btnNewRule);
		return AppDriver.start(m_display);
	}

	@Before
	public void setUp() {
		AppDriver.setUp();
		// An empty path makes folder return the root itself.
		m_root = AppDriver.folder("").getAbsolutePath();
		AppDriver.folder("logs");
		// mkdirs also creates "dcim", so the root lists "dcim/" before "logs/" and "dcim" lists
		// only "cache/".
		AppDriver.folder("dcim/cache");
	}

	@Test
	public void newRuleIsSavedAndListed() {
		m_display = AppDriver.launch();

		// An age of 1 day, 2 hours and 30 minutes is stored as 1440 + 120 + 30 = 1590 minutes. A
		// schedule of 0, 1, 0 is stored as 60.
		AppDriver.newRule(m_display, "old logs", new String[] {"logs", "dcim/cache"}, new String[] {"log", "tmp"},
				new String[] {"1", "2", "30"}, new String[] {"0", "1", "0"});

		assertEquals(1, AppDriver.rows(m_display).size());
		assertTrue(AppDriver.rows(m_display).get(0).startsWith("old logs "));
		assertEquals(Arrays.asList("1|old logs|1590"), AppDriver.query("select rowid,rule_descr,rule_mins from rule"));
		// Folders are stored as absolute paths in the order chosen, not sorted.
		assertEquals(Arrays.asList(m_root + "/logs", m_root + "/dcim/cache"), AppDriver.query("select folder_name from rule_folder where rule_id=1"));
		assertEquals(Arrays.asList("log", "tmp"), AppDriver.query("select file_ext from rule_fileext where rule_id=1"));
		assertEquals(Arrays.asList("60"), AppDriver.query("select schedule_mins from rule_schedule where rule_id=1"));
	}

	@Test
	public void folderScreenAddsFoldersChosenInTheDialog() {
		HousekeepFilesNewRule form = newForm();
		AppDriver.click(form, R.id.btnFileFolder);
		HousekeepFilesFolder screen = AppDriver.start(form);

		AppDriver.click(screen, R.id.btnGetFolder);
		// The chooser's title is the absolute path of the folder shown.
		assertEquals(m_root, String.valueOf(shadowOf(AppDriver.dialog()).getTitle()));
		// At the root there is no ".." entry, and folders are listed sorted, each ending in a
		// separator.
		assertEquals(Arrays.asList("dcim/", "logs/"), Arrays.asList(shadowOf(AppDriver.dialog()).getItems()));
		AppDriver.pick("dcim/");
		// Below the root, ".." comes first.
		assertEquals(Arrays.asList("..", "cache/"), Arrays.asList(shadowOf(AppDriver.dialog()).getItems()));
		AppDriver.pick("..");
		AppDriver.pick("logs/");
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		AppDriver.click(screen, R.id.btnGetFolder);
		// Cancel picks nothing, so only two folders are added in all.
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		AppDriver.click(screen, R.id.btnGetFolder);
		AppDriver.pick("dcim/");
		AppDriver.pick("cache/");
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		AppDriver.click(screen, R.id.btnExit);
		AppDriver.finishTo(form, screen);

		// txtFolder shows one folder per line in the order picked.
		assertEquals(m_root + "/logs\n" + m_root + "/dcim/cache", AppDriver.text(form, R.id.txtFolder).trim());
	}

	@Test
	public void extensionScreenAddsClearsAndHandsBackItsList() {
		HousekeepFilesNewRule form = newForm();
		AppDriver.click(form, R.id.btnFileExt);
		HousekeepFilesFileExt screen = AppDriver.start(form);
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.dynamicLayout);

		// The empty entry adds no row, so three tries leave two rows.
		for (String ext : new String[] {"log", "", "tmp"}) {
			AppDriver.type(screen, R.id.edtFileExtDescr, ext);
			AppDriver.click(screen, R.id.btnAddFileExt);
		}
		assertEquals(2, rows.getChildCount());
		AppDriver.click(screen, R.id.btnSelAll);
		AppDriver.click(screen, R.id.btnClear);
		assertEquals(0, rows.getChildCount());
		for (String ext : new String[] {"bak", "tmp"}) {
			AppDriver.type(screen, R.id.edtFileExtDescr, ext);
			AppDriver.click(screen, R.id.btnAddFileExt);
		}
		((CheckBox) rows.getChildAt(0)).setChecked(true);
		AppDriver.click(screen, R.id.btnClear);
		screen.onBackPressed();
		AppDriver.finishTo(form, screen);

		assertEquals("tmp", AppDriver.text(form, R.id.txtFileExt).trim());
	}

	@Test
	public void ageAndScheduleAreShownSavedAndShownAgainOnEdit() {
		// This rule has no schedule row, so the later join must match the new rule's schedule by
		// its own rule id.
		AppDriver.putRule("other", 5, 0, new String[] {"/x"}, new String[] {}, 0);
		HousekeepFilesNewRule form = newForm();
		AppDriver.type(form, R.id.edtRuleDescr, "old logs");
		AppDriver.chooseFolders(form, "logs");
		AppDriver.setTime(form, R.id.btnFileTimestamp, "1", "2", "30");
		// Empty days and minutes count as "0", so the form shows "Every 0 days" and "Every 0
		// minutes", and the schedule is 60 minutes.
		AppDriver.setTime(form, R.id.btnSchedule, "", "1", "");
		String age = "1 days old\n2 hours old\n30 minutes old";
		String schedule = "Every 0 days\nEvery 1 hours\nEvery 0 minutes";
		assertEquals(age, AppDriver.text(form, R.id.txtFileTimestamp).trim());
		assertEquals(schedule, AppDriver.text(form, R.id.txtSchedule).trim());
		AppDriver.click(form, R.id.btnSave);
		AppDriver.click(form, R.id.btnExit);
		AppDriver.finishTo(m_display, form);
		assertEquals(Arrays.asList("1590|60"), AppDriver.query("select rule_mins,schedule_mins from rule, rule_schedule where rule.rowid=rule_id"));

		AppDriver.clickRow(m_display, "old logs", R.id.imgEdit);
		HousekeepFilesNewRule edit = AppDriver.start(m_display);
		// Editing rebuilds 1590 minutes as 1 day, 2 hours and 30 minutes, since 1590 = 1440 + 120
		// + 30.
		assertEquals(age, AppDriver.text(edit, R.id.txtFileTimestamp).trim());
		assertEquals(schedule, AppDriver.text(edit, R.id.txtSchedule).trim());
		AppDriver.click(edit, R.id.btnFileTimestamp);
		Activity ageScreen = AppDriver.start(edit);
		// The form passes the stored age to the age screen, which fills its fields because the
		// screen starts without saved state.
		assertEquals("1 2 30", AppDriver.text(ageScreen, R.id.edtDays) + " " + AppDriver.text(ageScreen, R.id.edtHours) + " " + AppDriver.text(ageScreen, R.id.edtMins));
	}

	@Test
	public void editedRuleIsUpdatedAndRelisted() {
		// "old name" gets rowid 1 and "taken" gets rowid 2. The folder is given under the root so
		// it matches what the chooser would store.
		AppDriver.putRule("old name", 90, 0, new String[] {m_root + "/logs"}, new String[] {"log"}, 0);
		AppDriver.putRule("taken", 60, 0, new String[] {"/f1"}, new String[] {}, 0);
		m_display = AppDriver.launch();
		AppDriver.clickRow(m_display, "old name", R.id.imgEdit);
		HousekeepFilesNewRule form = AppDriver.start(m_display);
		assertEquals("old name", AppDriver.text(form, R.id.edtRuleDescr));
		assertEquals(m_root + "/logs", AppDriver.text(form, R.id.txtFolder).trim());
		assertEquals("log", AppDriver.text(form, R.id.txtFileExt).trim());

		AppDriver.type(form, R.id.edtRuleDescr, "taken");
		AppDriver.chooseExts(form, "tmp");
		AppDriver.click(form, R.id.btnSave);
		// Renaming to a description already stored fails with update_fail.
		assertEquals(AppDriver.str(R.string.update_fail), AppDriver.message());
		// The failed update leaves the stored extensions alone, so "tmp" is not kept.
		assertEquals(Arrays.asList("1|log"), AppDriver.query("select rule_id,file_ext from rule_fileext"));
		AppDriver.type(form, R.id.edtRuleDescr, "new name");
		AppDriver.click(form, R.id.btnSave);
		assertEquals(AppDriver.str(R.string.update_success), AppDriver.message());
		AppDriver.click(form, R.id.btnExit);
		// The result is handed back by hand, with null data, so the list can be checked before
		// idle lets its reload run.
		AppDriver.destroy(form);
		shadowOf(m_display).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), null);
		// While the reload runs, the adapter must still hold what the list view was last told of.
		ListView list = m_display.getListView();
		assertEquals(list.getCount(), list.getAdapter().getCount());
		// Runs the paused reload task and the main looper.
		AppDriver.idle();

		// The edited rule keeps rowid 1 and its 90 minutes, so an update changes the row in place.
		assertEquals("new name", AppDriver.rows(m_display).get(0).substring(0, 8));
		assertEquals(Arrays.asList("1|new name|90", "2|taken|60"), AppDriver.query("select rowid,rule_descr,rule_mins from rule"));
		assertEquals(Arrays.asList("1|log", "1|tmp"), AppDriver.query("select rule_id,file_ext from rule_fileext"));
	}

	@Test
	public void formReportsEachMissingFieldAndDuplicateDescription() {
		AppDriver.putRule("taken", 60, 0, new String[] {"/f1"}, new String[] {"log"}, 0);
		HousekeepFilesNewRule form = newForm();

		AppDriver.click(form, R.id.btnSave);
		assertEquals(AppDriver.str(R.string.error1), AppDriver.message());
		AppDriver.type(form, R.id.edtRuleDescr, "taken");
		AppDriver.click(form, R.id.btnSave);
		assertEquals(AppDriver.str(R.string.error2), AppDriver.message());
		AppDriver.chooseFolders(form, "logs");
		// An empty hours field counts as "0", so this age is zero minutes.
		AppDriver.setTime(form, R.id.btnFileTimestamp, "0", "", "0");
		AppDriver.click(form, R.id.btnExecute);
		assertEquals(AppDriver.str(R.string.error3), AppDriver.message());
		AppDriver.setTime(form, R.id.btnFileTimestamp, "0", "0", "5");
		AppDriver.click(form, R.id.btnSave);

		// With a valid 5 minute age the save still fails with create_fail, because "taken" is
		// already stored, and the store is left unchanged.
		assertEquals(AppDriver.str(R.string.create_fail), AppDriver.message());
		assertEquals(Arrays.asList("1|taken|60"), AppDriver.query("select rowid,rule_descr,rule_mins from rule"));
		assertEquals(Arrays.asList("1|/f1"), AppDriver.query("select rule_id,folder_name from rule_folder"));
	}

	@Test
	public void executeDeletesOldFilesWithMatchingExtensionInEveryFolder() {
		File logs = AppDriver.folder("logs");
		File cache = AppDriver.folder("dcim/cache");
		// These go: "a.log" and "b.LOG" are 180 minutes old, so an upper case extension still
		// matches, and "e.tmp" is 3000 minutes old in the other folder.
		File[] gone = {AppDriver.file(logs, "a.log", 180), AppDriver.file(logs, "b.LOG", 180), AppDriver.file(cache, "e.tmp", 3000)};
		// These stay: "c.txt" has another extension, "catalog" ends in "log" with no dot before
		// it, "d.log" is 10 minutes old, and "f.tmp" is new.
		File[] kept = {AppDriver.file(logs, "c.txt", 180), AppDriver.file(logs, "catalog", 180), AppDriver.file(logs, "d.log", 10), AppDriver.file(cache, "f.tmp", 0)};
		HousekeepFilesNewRule form = newForm();
		AppDriver.type(form, R.id.edtRuleDescr, "run now");
		AppDriver.chooseFolders(form, "logs", "dcim/cache");
		AppDriver.chooseExts(form, "log", "tmp");
		// 0 days, 1 hour and 0 minutes is an age of 60 minutes.
		AppDriver.setTime(form, R.id.btnFileTimestamp, "0", "1", "0");

		// With storage unmounted, Execute reports error4 and deletes nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppDriver.click(form, R.id.btnExecute);
		assertEquals(AppDriver.str(R.string.error4), AppDriver.message());
		assertTrue(gone[0].exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The rule runs straight from the form without being saved first.
		AppDriver.click(form, R.id.btnExecute);

		for (File file : gone) {
			assertFalse(file.getName(), file.exists());
		}
		for (File file : kept) {
			assertTrue(file.getName(), file.exists());
		}
	}

	@Test
	public void executeIconRunsTheStoredRuleAndCloses() {
		File logs = AppDriver.folder("logs");
		File old = AppDriver.file(logs, "old.txt", 120);
		File recent = AppDriver.file(logs, "new.txt", 30);
		// A rule with no extensions matches every file, so only its age decides: the 120 minute
		// file goes and the 30 minute file stays.
		AppDriver.putRule("any file", 60, 0, new String[] {logs.getAbsolutePath()}, new String[] {}, 0);
		m_display = AppDriver.launch();

		AppDriver.clickRow(m_display, "any file", R.id.imgExecute);
		// The screen is built by hand because AppDriver.start would idle and run the deletion
		// before these checks.
		ActivityController<HousekeepFilesNewRule> run = Robolectric.buildActivity(HousekeepFilesNewRule.class, shadowOf(m_display).getNextStartedActivity()).setup();
		// The UI thread is back before the deletion, which runs in the background behind a dialog.
		assertTrue(old.exists());
		assertEquals(AppDriver.str(R.string.deleting), String.valueOf(shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage()));
		run.recreate(); // the device is turned while the rule runs
		// The paused deletion runs only now, after the recreation.
		AppDriver.idle();

		// The recreated screen finishes once the deletion is done.
		assertTrue(run.get().isFinishing());
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
