/*
 * Checks CrashHandler: getInstance makes it the default uncaught-exception handler, and after init
 * an uncaught exception is written to a single crash log in StorageUtil's directory, shown in a
 * toast naming that file, and passed on to the handler that was default before init. The finally
 * block puts CrashHandler back as the default.
 */
package cn.dalbenor.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void crashIsLoggedShownAndHandedOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CrashHandler handler = CrashHandler.getInstance(app);
		assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
		List<Throwable> handedOn = new ArrayList<>();
		// A stand-in for the handler it replaces, which would end the process.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			// init runs after the collector is installed so that the collector is the handler
			// crashes get passed on to.
			handler.init();
			Exception crash = new IllegalStateException("boom", new RuntimeException("root cause"));
			handler.uncaughtException(Thread.currentThread(), crash);
			assertEquals(List.of(crash), handedOn);

			File[] logs = StorageUtil.getDirectory().listFiles();
			assertEquals(1, logs.length);
			// crash-, a four-digit group and five two-digit groups, a number, then .log.txt.
			assertTrue(logs[0].getName().matches("crash-\\d{4}(-\\d\\d){5}-\\d+\\.log\\.txt"));
			String log = new String(Files.readAllBytes(logs[0].toPath()));
			// The log must begin with the package and version lines and then hold the exception
			// and its cause.
			assertTrue(log.startsWith("packname:cn.dalbenor.luggage_tag\nversionname:1.0\n"));
			assertTrue(log.contains("IllegalStateException: boom") && log.contains("root cause"));
			assertTrue(ShadowToast.showedToast("CRASH FILE : " + logs[0].getAbsolutePath()));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
