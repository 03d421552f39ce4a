/*
 * Keeps one process-wide, lazily created stack of activities so non-UI code can reach the
 * foreground one. Callers push and remove activities themselves; top returns the last one pushed,
 * or null when there is none; finishAll finishes every entry and then empties the stack. A
 * separate counter is shifted by changeCount.
 */
package cn.dalbenor.luggage_tag;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {

	static ActivityStack instance;
	Stack<Activity> activities;

	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
		}
		return instance;
	}

	public void push(Activity activity) {
		if (activities == null) {
			activities = new Stack<Activity>();
		}
		activities.add(activity);
	}

	/**
	 * AlertPlayer uses the result as the owner window for its alert dialog, so null means there is
	 * nowhere to show one yet.
	 */
	public Activity top() {
		if (activities == null || activities.size() == 0) {
			return null;
		}
		return activities.lastElement();
	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Calls finish on each non-null entry in push order, then clears the stack so top returns null
	 * afterwards.
	 */
	public void finishAll() {
		int len = activities.size();
		for (int i = 0; i < len; i++) {
			if (activities.get(i) != null) {
				activities.get(i).finish();
			}
		}
		activities.clear();
	}

	int count = 0;

	public void changeCount(int offset) {

		count += offset;

		if (count == 0) {

		}
	}
}
