/*
 * Checks, on real files in a temporary folder, that MyFilenameFilter accepts a file only when it
 * is older than the rule age.
 */
package com.appspot.sohguanh.HousekeepFilesAd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class FilterTest {
	@org.junit.Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private boolean accepts(String name, long ageSecs, long ruleMins) throws IOException {
		File file = m_folder.newFile(name);
		file.setLastModified(System.currentTimeMillis() - ageSecs * 1000);
		return new MyFilenameFilter(null, ruleMins).accept(m_folder.getRoot(), name);
	}

	@Test
	public void anyFileMustBeOlderThanTheAgeInWholeMinutes() throws IOException {
		// A file 3630 seconds old is 60 whole minutes and is not over 60, while one 3690 seconds
		// old is 61 and is accepted. A file 2 minutes in the future is refused even at age 0.
		assertFalse(accepts("sixty.txt", 60 * 60 + 30, 60));
		assertTrue(accepts("sixty-one", 61 * 60 + 30, 60));
		assertFalse(accepts("future.log", -120, 0));
	}
}
