/*
 * Used as the application in the tests: its onTerminate only cancels the timer when one exists and
 * never calls the parent's onTerminate.
 */
package cn.dalbenor.luggage_tag;

/**
 * The app's own application for the tests. Robolectric calls onTerminate() after every test, which a
 * device never does, and DalbenorAlarmApplication.onTerminate ends the process with System.exit(0),
 * which would end the test JVM. So onTerminate alone is overridden, without calling it. It stops the
 * polling timer, which the process's end would stop: a later test's first ActivityManager call from
 * that timer would add a foreground process to Robolectric's shared process list.
 */
public class DalbenorAlarmTestApplication extends DalbenorAlarmApplication {
	@Override
	public void onTerminate() {
		if (timer != null) {
			timer.cancel();
		}
	}
}
