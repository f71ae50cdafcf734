package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the app under Robolectric as a user would: the launcher first, then each screen that
 * the one before it starts, with results handed back as the system hands them.
 */
class AppDriver {
	private static PausedExecutorService s_executor;

	private static Map<Activity, ActivityController<? extends Activity>> s_controllers =
			new HashMap<Activity, ActivityController<? extends Activity>>();

	/** Mounts external storage and runs the app's AsyncTasks on a paused executor. */
	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s_controllers.clear();
		s_executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(s_executor);
	}

	/** Runs background work and the main looper until both are quiet. */
	static void idle() {
		do {
			s_executor.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (s_executor.hasQueuedTasks());
	}

	/** Starts the launcher activity and follows it to the rule list. */
	static HousekeepFilesDisplay launch() {
		Activity launcher = Robolectric.buildActivity(HousekeepFiles.class).setup().get();
		assertTrue(launcher.isFinishing());
		return start(launcher);
	}

	/** Creates and shows the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			s_controllers.put(controller.get(), controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the system destroy a finishing screen started by start(). */
	static void destroy(Activity activity) {
		s_controllers.remove(activity).pause().stop().destroy();
		idle();
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	static void finishTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		destroy(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	static void press(int whichButton) {
		dialog().getButton(whichButton).performClick();
		idle();
	}

	/** Taps an entry of the latest list dialog, such as a folder in FileChooserDialog. */
	static void pick(String entry) {
		CharSequence[] items = shadowOf(dialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(entry)) {
				shadowOf(dialog()).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError(entry + " is not listed");
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The rows the list shows, each as "description date". */
	static List<String> rows(HousekeepFilesDisplay display) {
		ListView list = display.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.txtItemName) + " " + text(list.getChildAt(i), R.id.txtItemNameDate));
		}
		return rows;
	}

	static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Taps an icon, such as imgDelete, on the row showing the given description. */
	static void clickRow(HousekeepFilesDisplay display, String descr, int id) {
		ListView list = display.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.txtItemName).equals(descr)) {
				list.getChildAt(i).findViewById(id).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError(descr + " is not listed");
	}

	/** Each row of a query on the app's store, its columns joined by "|". */
	static List<String> query(String sql) {
		HousekeepFilesStore store = new HousekeepFilesStore(RuntimeEnvironment.getApplication());
		Cursor cursor = store.getFromStoreRawQuery(sql, null);
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				row.append(i == 0 ? "" : "|").append(cursor.getString(i));
			}
			rows.add(row.toString());
		}
		cursor.close();
		store.close();
		return rows;
	}

	/** A folder on external storage. */
	static File folder(String path) {
		File folder = new File(Environment.getExternalStorageDirectory(), path);
		folder.mkdirs();
		return folder;
	}

	/** A file last modified the given number of minutes ago. */
	static File file(File folder, String name, long ageMins) {
		File file = new File(folder, name);
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		file.setLastModified(System.currentTimeMillis() - ageMins * 60 * 1000);
		return file;
	}

	/** Stores a rule through the app's store, as an import does. */
	static void putRule(String descr, long ruleMins, long ruleDate, String[] folders, String[] exts, long scheduleMins) {
		ArrayList<RuleFolder> ruleFolders = new ArrayList<RuleFolder>();
		for (String folder : folders) {
			ruleFolders.add(new RuleFolder(-1, folder, ruleDate));
		}
		ArrayList<RuleFileExt> ruleExts = new ArrayList<RuleFileExt>();
		for (String ext : exts) {
			ruleExts.add(new RuleFileExt(-1, ext, ruleDate));
		}
		ArrayList<RuleSchedule> schedules = new ArrayList<RuleSchedule>();
		if (scheduleMins > 0) {
			schedules.add(new RuleSchedule(-1, scheduleMins, ruleDate));
		}
		HousekeepFilesStore store = new HousekeepFilesStore(RuntimeEnvironment.getApplication());
		assertTrue(store.putToStore(new Rule(-1, descr, ruleMins, ruleDate, ruleFolders, ruleExts, schedules)) > 0);
		store.close();
	}

	/** On the rule form, picks folders below external storage with Get folder and FileChooserDialog. */
	static void chooseFolders(Activity form, String... paths) {
		click(form, R.id.btnFileFolder);
		HousekeepFilesFolder screen = start(form);
		for (String path : paths) {
			click(screen, R.id.btnGetFolder);
			for (String name : path.split("/")) {
				pick(name + File.separator);
			}
			press(DialogInterface.BUTTON_POSITIVE);
		}
		click(screen, R.id.btnExit);
		finishTo(form, screen);
	}

	/** On the rule form, adds extensions on the extension screen. */
	static void chooseExts(Activity form, String... exts) {
		click(form, R.id.btnFileExt);
		HousekeepFilesFileExt screen = start(form);
		for (String ext : exts) {
			type(screen, R.id.edtFileExtDescr, ext);
			click(screen, R.id.btnAddFileExt);
		}
		click(screen, R.id.btnExit);
		finishTo(form, screen);
	}

	/** On the rule form, sets the file age (btnFileTimestamp) or schedule (btnSchedule). */
	static void setTime(Activity form, int button, String days, String hours, String mins) {
		click(form, button);
		Activity screen = start(form);
		type(screen, R.id.edtDays, days);
		type(screen, R.id.edtHours, hours);
		type(screen, R.id.edtMins, mins);
		click(screen, R.id.btnExit);
		finishTo(form, screen);
	}

	/** Fills in a new rule from the list's New rule button, saves it and goes back to the list. */
	static void newRule(HousekeepFilesDisplay display, String descr, String[] folders, String[] exts, String[] age, String[] schedule) {
		click(display, R.id.btnNewRule);
		HousekeepFilesNewRule form = start(display);
		type(form, R.id.edtRuleDescr, descr);
		chooseFolders(form, folders);
		chooseExts(form, exts);
		setTime(form, R.id.btnFileTimestamp, age[0], age[1], age[2]);
		if (schedule != null) {
			setTime(form, R.id.btnSchedule, schedule[0], schedule[1], schedule[2]);
		}
		click(form, R.id.btnSave);
		assertEquals(str(R.string.create_success), message());
		press(DialogInterface.BUTTON_POSITIVE);
		click(form, R.id.btnExit);
		finishTo(display, form);
	}
}
