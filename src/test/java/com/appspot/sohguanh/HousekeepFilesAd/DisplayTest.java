/*
 * Tests the rule list screen: how rows are ordered and dated, deleting one rule and deleting all,
 * the About and Exit menu on every screen, and which ad library is asked depending on the parity
 * of the launch count. Rules are stored through AppDriver.putRule before launch, and each test
 * then reads the list rows, the latest dialog message or the store tables.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.DialogInterface;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	/**
	 * GregorianCalendar months count from zero, so 2 is March and 0 is January. The list shows
	 * these dates as "05 Mar 2024" and "02 Jan 2025".
	 */
	private static final long DATE_2024 = new GregorianCalendar(2024, 2, 5).getTimeInMillis();
	private static final long DATE_2025 = new GregorianCalendar(2025, 0, 2).getTimeInMillis();

	@Before
	public void setUp() {
		AppDriver.setUp();
	}

	@Test
	public void startListsStoredRulesByDescriptionWithDates() {
		AppDriver.putRule("tmp files", 60, DATE_2024, new String[] {"/a"}, new String[] {}, 0);
		AppDriver.putRule("logs", 60, DATE_2025, new String[] {"/b"}, new String[] {}, 0);

		HousekeepFilesDisplay display = AppDriver.launch();

		// Each row is the description, a space, and the date as two digit day, short month and
		// year. "logs" is expected above "tmp files" although it was stored second.
		assertEquals(Arrays.asList("logs 02 Jan 2025", "tmp files 05 Mar 2024"), AppDriver.rows(display));
	}

	@Test
	public void deleteIconRemovesOnlyThatRuleAndItsOwnRows() {
		// "keep" is stored first and gets rowid 1, so every child row left after the delete
		// carries rule_id 1.
		AppDriver.putRule("keep", 60, DATE_2024, new String[] {"/f1", "/f2"}, new String[] {"log"}, 30);
		AppDriver.putRule("drop", 60, DATE_2025, new String[] {"/f3"}, new String[] {"tmp"}, 45);
		HousekeepFilesDisplay display = AppDriver.launch();

		AppDriver.clickRow(display, "drop", R.id.imgDelete);

		assertEquals(AppDriver.str(R.string.delete_success), AppDriver.message());
		assertEquals(Arrays.asList("keep 05 Mar 2024"), AppDriver.rows(display));
		// The folder "/f3", the extension "tmp" and the 45 minute schedule of "drop" are removed
		// with it. The rows of "keep" stay.
		assertEquals(Arrays.asList("1|/f1", "1|/f2"), AppDriver.query("select rule_id,folder_name from rule_folder"));
		assertEquals(Arrays.asList("1|log"), AppDriver.query("select rule_id,file_ext from rule_fileext"));
		assertEquals(Arrays.asList("1|30"), AppDriver.query("select rule_id,schedule_mins from rule_schedule"));
	}

	@Test
	public void deleteAllConfirmedEmptiesStoreAndList() {
		AppDriver.putRule("a", 60, DATE_2024, new String[] {"/f1"}, new String[] {"log"}, 30);
		AppDriver.putRule("b", 60, DATE_2025, new String[] {"/f2"}, new String[] {}, 0);
		HousekeepFilesDisplay display = AppDriver.launch();

		AppDriver.click(display, R.id.btnDeleteAll);
		// Delete all first asks with delete_all_msg, and only the positive button deletes
		// anything.
		assertEquals(AppDriver.str(R.string.delete_all_msg), AppDriver.message());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(AppDriver.str(R.string.delete_success), AppDriver.message());
		assertEquals(Collections.emptyList(), AppDriver.rows(display));
		// New rule stays visible once the list is empty.
		assertTrue(display.findViewById(R.id.btnNewRule).isShown());
		for (String table : new String[] {"rule", "rule_folder", "rule_fileext", "rule_schedule"}) {
			// The table name is the assertion message, so a failure names the table that still
			// holds rows.
			assertEquals(table, Collections.emptyList(), AppDriver.query("select * from " + table));
		}
	}

	@Test
	public void everyScreenMenuOffersAboutAndExit() {
		for (Class<? extends Activity> screen : Arrays.asList(HousekeepFilesDisplay.class, HousekeepFilesNewRule.class,
				HousekeepFilesFolder.class, HousekeepFilesFileExt.class, HousekeepFilesExport.class, HousekeepFilesImport.class)) {
			// Each screen is built on its own, with no intent from a caller.
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			activity.openOptionsMenu();
			AppDriver.idle();
			Menu menu = shadowOf(activity).getOptionsMenu();
			assertEquals(AppDriver.str(R.string.about), menu.findItem(0).getTitle().toString());

			// Menu item 0 is About and shows aboutMsg. Item 1 is Exit and finishes the screen.
			menu.performIdentifierAction(0, 0);
			assertEquals(AppDriver.str(R.string.aboutMsg), AppDriver.message());
			menu.performIdentifierAction(1, 0);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
	}

	/**
	 * Keeps only log entries tagged AppBrain or Interstitial, each cut down to the tag and the
	 * first word of its message, so the result shows which library was asked and for what.
	 */
	private static List<String> adLog() {
		List<String> asked = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("AppBrain") || item.tag.equals("Interstitial")) {
				asked.add(item.tag + " " + item.msg.split(" ")[0]);
			}
		}
		return asked;
	}

	@Test
	public void screensLoadAnAdByLaunchParityAndShowItWhenClosed() {
		List<List<String>> asked = new ArrayList<List<String>>();
		for (int launches : new int[] {0, 1}) {
			// launch increments the counter, so the screens see 1 on the first pass and 2 on the
			// second: odd picks AppBrain, even picks Interstitial.
			HousekeepFiles.loadAdCnt = launches;
			// Clearing the log means each pass collects only its own entries.
			ShadowLog.clear();
			HousekeepFilesDisplay display = AppDriver.launch();
			AppDriver.click(display, R.id.btnNewRule);
			HousekeepFilesNewRule form = AppDriver.start(display);
			AppDriver.click(form, R.id.btnExit);
			AppDriver.finishTo(display, form);
			// The list is finished and destroyed too, so each of the two screens, list and form,
			// logs one load and one show.
			display.finish();
			AppDriver.destroy(display);
			asked.add(adLog());
		}

		assertEquals(Arrays.asList("AppBrain init", "AppBrain init", "AppBrain showInterstitial", "AppBrain showInterstitial"), asked.get(0));
		assertEquals(Arrays.asList("Interstitial asyncLoadNewBanner", "Interstitial asyncLoadNewBanner", "Interstitial show", "Interstitial show"), asked.get(1));
	}
}
