package cn.dalbenor.luggage_tag;

/**
 * The app's own application for the tests. Robolectric calls onTerminate() after every test, which a
 * device never does, and DalbenorAlarmApplication.onTerminate ends the process with System.exit(0),
 * which would end the test JVM. So onTerminate alone is overridden, without calling it.
 */
public class DalbenorAlarmTestApplication extends DalbenorAlarmApplication {
	@Override
	public void onTerminate() {
	}
}
