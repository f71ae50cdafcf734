/*
 * Tests export and import of rules, reached from the list's More button and driven through
 * AppDriver as a user would. Before each test, setUp stores two rules and makes an "exports"
 * folder below external storage. "b rule" has two folders, the extension "log" and a 30 minute
 * schedule. "a rule" has one folder and nothing else. The tests check the written file, the
 * message of the latest dialog and store queries taken after an import.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsvTest {
	/**
	 * The folder below external storage that the tests write exports into and read imports from.
	 */
	private File m_exports;

	@Before
	public void setUp() {
		// This must run before folder and putRule, so storage reads as mounted and the screen map
		// and paused executor start empty.
		AppDriver.setUp();
		m_exports = AppDriver.folder("exports");
		// The rule dates 1000 and 2000 are kept in the store. A schedule of 0 makes putRule store
		// no schedule row, so "a rule" has none.
		AppDriver.putRule("b rule", 60, 1000, new String[] {"/f1", "/f2"}, new String[] {"log"}, 30);
		AppDriver.putRule("a rule", 120, 2000, new String[] {"/f3"}, new String[] {}, 0);
	}

	/** Opens Export or Import from the list's More button. */
	private <T extends android.app.Activity> T more(HousekeepFilesDisplay display, String option) {
		// Confirming the More list with the positive button starts the chosen screen. pick fails
		// unless the option text matches an entry exactly.
		AppDriver.click(display, R.id.btnMore);
		AppDriver.pick(option);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		return AppDriver.start(display);
	}

	private static List<String> lines(File file) {
		try {
			// An IOException is turned into an assertion failure, so callers need no throws
			// clause.
			return Files.readAllLines(file.toPath());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void normalExportWritesEachRuleIntoTheChosenFolder() {
		HousekeepFilesDisplay display = AppDriver.launch();
		HousekeepFilesExport export = more(display, AppDriver.str(R.string.export));
		// The suggested file name is expected to be eight digits followed by ".csv".
		assertTrue(AppDriver.text(export, R.id.edtFile).matches("\\d{8}\\.csv"));

		// Get folder shows FileChooserDialog at the storage root. Picking "exports/" opens that
		// folder, and the positive button picks the folder shown, which the dialog offers only in
		// folder only mode.
		AppDriver.click(export, R.id.btnGetFolder);
		AppDriver.pick("exports/");
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		// The name need not end in ".csv". The file is written under exactly the name typed.
		AppDriver.type(export, R.id.edtFile, "rules.txt");
		AppDriver.click(export, R.id.btnSave);

		assertEquals(AppDriver.str(R.string.export_success), AppDriver.message());
		// The normal export starts with a four line header and a blank line. Rules follow sorted
		// by description, so "a rule" comes before "b rule" even though it was stored second. Each
		// rule has a "description,minutes" line, then its folders, extensions and schedule, then a
		// blank line. No rule date appears in it.
		assertEquals(Arrays.asList("RULE_DESCR,FILE_AGE (mins)", "FOLDER_NAME", "FILE_EXT_NAME", "SCHEDULE_TO_RUN_EVERY (mins)", "",
				"a rule,120", "Folder: /f3", "",
				"b rule,60", "Folder: /f1", "Folder: /f2", "File extension: log", "Schedule (mins): 30", ""),
				lines(new File(m_exports, "rules.txt")));
		AppDriver.click(export, R.id.btnClose);
		AppDriver.destroy(export);
		// Opening Export again shows the folder chosen before, so the choice is kept after the
		// screen is closed and destroyed.
		assertEquals(m_exports.getAbsolutePath(), AppDriver.text(more(display, AppDriver.str(R.string.export)), R.id.txtFolder));
	}

	@Test
	public void exportForImportThenImportRestoresEveryRule() {
		// The stored rows are captured before the export, rule dates included, so the import can
		// be compared against them.
		List<String> stored = AppDriver.query("select r.rule_descr, r.rule_mins, r.rule_date, f.folder_name from rule r, rule_folder f where r.rowid=f.rule_id order by 1, 4");
		HousekeepFilesDisplay display = AppDriver.launch();
		HousekeepFilesExport export = more(display, AppDriver.str(R.string.export));
		// The folder is typed straight into txtFolder instead of being chosen in the dialog.
		AppDriver.type(export, R.id.txtFolder, m_exports.getAbsolutePath());
		AppDriver.type(export, R.id.edtFile, "rules.csv");
		AppDriver.click(export, R.id.rdoForImport);
		AppDriver.click(export, R.id.btnSave);
		assertEquals(AppDriver.str(R.string.export_success), AppDriver.message());
		// Delete all, once confirmed, empties the store, so every row after the import comes from
		// the file.
		AppDriver.click(display, R.id.btnDeleteAll);
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);

		HousekeepFilesImport imp = more(display, AppDriver.str(R.string.import2));
		// Here the chooser also lists files. Picking the folder and then "rules.csv" puts the
		// file's absolute path into edtFile.
		AppDriver.click(imp, R.id.btnGetFile);
		AppDriver.pick("exports/");
		AppDriver.pick("rules.csv");
		assertEquals(new File(m_exports, "rules.csv").getAbsolutePath(), AppDriver.text(imp, R.id.edtFile));
		AppDriver.click(imp, R.id.btnImport);

		assertEquals(AppDriver.str(R.string.import_success), AppDriver.message());
		// Ordering by description and folder makes the comparison independent of the order the
		// import inserts rows.
		assertEquals(stored, AppDriver.query("select r.rule_descr, r.rule_mins, r.rule_date, f.folder_name from rule r, rule_folder f where r.rowid=f.rule_id order by 1, 4"));
		// Only "b rule" has both an extension and a schedule, so this join yields exactly one row.
		assertEquals(Arrays.asList("b rule|log|30"), AppDriver.query("select r.rule_descr, e.file_ext, s.schedule_mins from rule r, rule_fileext e, rule_schedule s where r.rowid=e.rule_id and r.rowid=s.rule_id"));
		AppDriver.click(display, R.id.btnMore);
		// The More list opened again is expected to have position 1 checked after Import was used.
		assertEquals(1, AppDriver.dialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void missingNamesAreReportedAndImportSkipsRulesAlreadyStored() throws IOException {
		File file = new File(m_exports, "hand.csv");
		FileWriter writer = new FileWriter(file);
		writer.write("\"*** WARNING ***\"\n\"rule_folder\",\"7\",\"/new\",\"5\"\n\"rule\",\"7\",\"c rule\",\"15\",\"5\"\n"
				+ "\"rule\",\"8\",\"b rule\",\"999\",\"5\"\n\"rule_folder\",\"8\",\"/x\",\"5\"\n\"rule\",\"9\"\nRULE_DESCR,FILE_AGE\n");
		writer.close();
		HousekeepFilesDisplay display = AppDriver.launch();
		HousekeepFilesExport export = more(display, AppDriver.str(R.string.export));
		AppDriver.type(export, R.id.txtFolder, m_exports.getAbsolutePath());
		AppDriver.type(export, R.id.edtFile, "");
		AppDriver.click(export, R.id.btnSave);
		// An empty file name is reported with the error5 message and nothing is written.
		assertEquals(AppDriver.str(R.string.error5), AppDriver.message());

		HousekeepFilesImport imp = more(display, AppDriver.str(R.string.import2));
		AppDriver.click(imp, R.id.btnImport);
		// Import with no file named is reported with the error6 message.
		assertEquals(AppDriver.str(R.string.error6), AppDriver.message());
		AppDriver.type(imp, R.id.edtFile, file.getAbsolutePath());
		AppDriver.click(imp, R.id.btnImport);

		assertEquals(AppDriver.str(R.string.import_success), AppDriver.message());
		// "c rule" is restored with "/new" even though its folder row came first. "b rule" keeps
		// 60 minutes and gains no "/x", so a rule whose description is already stored is skipped
		// together with its folders.
		assertEquals(Arrays.asList("a rule|120|/f3", "b rule|60|/f1", "b rule|60|/f2", "c rule|15|/new"),
				AppDriver.query("select r.rule_descr, r.rule_mins, f.folder_name from rule r, rule_folder f where r.rowid=f.rule_id order by 1, 3"));
		// Neither the row holding only an id nor the header line adds a rule.
		assertEquals(Collections.emptyList(), AppDriver.query("select * from rule where rule_descr not in ('a rule', 'b rule', 'c rule')"));

		writer = new FileWriter(file);
		// The same path is rewritten with unquoted fields and a header row, and the import screen
		// still holds that path.
		writer.write("rule,rule_id,rule_descr,rule_mins,rule_date\nrule,9,d rule,15,5\nrule_folder,9,/d,5\n");
		writer.close();
		AppDriver.click(imp, R.id.btnImport);
		assertEquals(AppDriver.str(R.string.import_fail), AppDriver.message());
		// After import_fail is reported, the store still holds the three rules from before and "d
		// rule" is absent.
		assertEquals(3, AppDriver.query("select * from rule").size());
	}
}
