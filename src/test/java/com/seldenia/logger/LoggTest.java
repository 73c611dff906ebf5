/*
 * Robolectric tests read the log file under the cache root's log folder after each step. They
 * check the application's start-up line, one line at each of five levels from this package's
 * MainActivity demo screen, the file size cap, and the switch that stops file writing.
 */
package com.seldenia.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.raltetec.exerciseshelper.base.Constant;

/** The application's log, and the logger and its demo screen. */
@RunWith(RobolectricTestRunner.class)
public class LoggTest {

	private static File logFile() {
		return new File(Constant.getCacheRootPath() + "/log", "log.txt");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void applicationAndDemoScreenWriteTheLogFile() throws Exception {
		assertTrue(Constant.getCacheRootPath().endsWith("/exerciseshelper"));
		// The start-up line is written when the application starts, before any test code runs.
		assertTrue(read(logFile()).contains("I/ExercisesHelperApplication: log init success"));

		Robolectric.buildActivity(MainActivity.class).setup();
		String log = read(logFile());
		for (String level : new String[] { "I", "E", "V", "D", "W" }) {
			// The level is passed as the assertion message, so a failure names the level that is
			// missing.
			assertTrue(level, log.contains(level + "/MainActivity: 输出日志内容测试1"));
		}
	}

	@Test
	public void fileStaysUnderTheCapAndWritingStopsWhenSwitchedOff() throws Exception {
		Logg.setMaxLogFileLength(2000);
		for (int i = 0; i < 100; i++) {
			Logg.w("cap", "line " + i);
		}
		assertTrue(logFile().length() <= 2000);
		// The file stays within 2000 bytes after 100 lines and still holds the last one, so older
		// content is the part dropped.
		assertTrue(read(logFile()).contains("W/cap: line 99"));

		Logg.setPrintFile(false);
		Logg.e("cap", "not written", new RuntimeException("boom"));
		// Once file printing is off, even an error with a throwable adds nothing to the file.
		assertEquals(false, read(logFile()).contains("not written"));
	}
}
