package com.appspot.sohguanh.HousekeepFilesAd;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, under Robolectric, and prints the rule screen it opens.
 * The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AppDriver.setUp();
		HousekeepFilesDisplay display = AppDriver.launch();
		System.out.println("== " + display.getTitle());
		for (String row : AppDriver.rows(display)) {
			System.out.println("rule: " + row);
		}
		if (AppDriver.rows(display).isEmpty()) {
			System.out.println("(no rules stored)");
		}
		for (int id : new int[] {R.id.btnNewRule, R.id.btnDeleteAll, R.id.btnMore}) {
			Button button = (Button) display.findViewById(id);
			System.out.println("[" + button.getText() + "]" + (button.isShown() ? "" : " (hidden)"));
		}
	}
}
