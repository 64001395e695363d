/*
 * Runs repeating polling tasks on Handler message queues, one TaskHandler per integer task id, and
 * shows a fading error overlay over the window content. Subclasses call registerTask, then
 * ensureTaskIsRunning or executeNow; each TaskHandler calls PollingTask.runTask and, while not
 * paused, schedules itself again one task interval later, writing the run time into the lastRun
 * map it shares with the activity. onPause and onDestroy pause every handler and drop its pending
 * run, and onResume restarts each registered task whose lastRun entry is not a stored null. When
 * the retained non-configuration object is a previous HDPollActivity, its lastRun map and error
 * message are taken over.
 */
package com.inet.helpdesk.android.general;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.inet.helpdesk.android.R;

/**
 * The base for all activities which should be able to update their data
 */
public abstract class HDPollActivity extends HDServiceActivity {

	/**
	 * In lastRun, a timestamp or a missing key lets onResume restart a task. A stored null,
	 * written when runTask returns false or by stopTask, keeps it from being restarted. lastRun is the only map
	 * carried over a configuration change.
	 */
	private transient SparseArray<PollingTask> tasks = new SparseArray<PollingTask>();
	/** Map of running task executors */
	private transient SparseArray<TaskHandler> taskExecutors = new SparseArray<TaskHandler>();
	/** When the tasks were run last */
	private SparseArray<Long> lastRun = new SparseArray<Long>();
	/**
	 * Text of the overlay; null means no overlay. It is compared in showErrorOverlay and carried
	 * over a configuration change.
	 */
	private String errorMessage;
	private View errorView;
	private Animation inAnimation, outAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object o = getLastCustomNonConfigurationInstance();
		// validate old data
		if (o instanceof HDPollActivity) {
			HDPollActivity old = (HDPollActivity) o;
			this.lastRun = old.lastRun;
			this.errorMessage = old.errorMessage;
		}
		// The overlay work is only posted here and reads errorView when it runs, after the
		// inflation below has assigned it.
		if (errorMessage != null) {
			showOrHideNetworkInfo();
		}
		errorView = getLayoutInflater().inflate(R.layout.view_erroroverlay, null);
		inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
	}

	public void showErrorOverlay(String message) {
		// Null-safe comparison: only a change of message, including to or from null, touches the
		// overlay.
		if (message == null ? errorMessage != null : !message.equals(errorMessage)) {
			errorMessage = message;
			showOrHideNetworkInfo();
		}
	}

	private void showOrHideNetworkInfo() {
		Window w = getWindow();
		View v = w.findViewById(android.R.id.content);
		if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) v;
			// Posting defers the work to the view's message queue on the UI thread, so it runs
			// after the current call has finished setting up state.
			vg.post(new Runnable() {
				@Override
				public void run() {
					if (errorMessage != null && errorView != null) {
						// Removing first avoids adding a view that already has a parent, which
						// ViewGroup.addView rejects; re-adding also refreshes the text and replays
						// the fade-in.
						if (errorView.getParent() != null) {
							vg.removeView(errorView);
						}
						errorView.setAnimation(inAnimation);
						inAnimation.start();
						TextView tv = (TextView) errorView.findViewById(R.id.error_overlay_message);
						tv.setText(errorMessage);
						vg.addView(errorView);
					} else if (errorView != null) {
						errorView.setAnimation(null);
						outAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								// do nothing
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
								// do nothing
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The view is removed only once the fade-out has ended, and the
								// listener is cleared so it does not linger on the shared
								// animation.
								vg.removeView(errorView);
								outAnimation.setAnimationListener(null);
							}
						});
						errorView.startAnimation(outAnimation);
					}
				}
			});
		}
	}

	/**
	 * Seeds lastRun so the first run lands correctly: with a 30000 ms interval, a non-delayed task
	 * gets now minus 30000, so ensureTaskIsRunning computes a wait of 0 and runs it at once; a
	 * delayed task gets now and waits 30000 ms. get returns null for a missing key and for a
	 * stored null alike, so both are re-seeded.
	 */
	public void registerTask(int taskId, PollingTask task) {
		tasks.append(taskId, task);
		if (lastRun.get(taskId) == null) {
			lastRun.append(taskId, System.currentTimeMillis() - (task.isStartDelayed() ? 0 : task.getTaskInterval()));
		}
	}

	public synchronized void executeNow(int taskId) {
		TaskHandler task = taskExecutors.get(taskId);
		if (task == null) {
			PollingTask pt = tasks.get(taskId);
			if (pt == null) {
				// non-existing task
				throw new IllegalStateException("Non-existing task " + taskId + " requested");
			}
			// The handler receives the same lastRun instance, so the times it records feed
			// ensureTaskIsRunning and onResume.
			task = new TaskHandler(taskId, pt, lastRun);
			taskExecutors.put(taskId, task);
		}
		// Cancelling the pending delayed run leaves a single scheduled run per task; after it
		// runs, the handler reschedules itself.
		task.setPaused(false);
		// remove a pending delayed run first
		if (task.hasMessages(taskId)) {
			task.removeMessages(taskId);
		}
		task.sendEmptyMessage(taskId);
	}

	public synchronized void stopTask(int taskId) {
		TaskHandler task = taskExecutors.get(taskId);
		if (task != null) {
			if (task.hasMessages(taskId)) {
				task.removeMessages(taskId);
			}
			// Stores null only when an executor exists, so onResume will not restart this task.
			lastRun.put(taskId, null);
		}
	}

	public synchronized void ensureTaskIsRunning(int taskId) {
		TaskHandler task = taskExecutors.get(taskId);
		if (task == null) {
			PollingTask pt = tasks.get(taskId);
			if (pt == null) {
				// non-existing task
				throw new IllegalStateException("Non-existing task " + taskId + " requested");
			}
			task = new TaskHandler(taskId, pt, lastRun);
			taskExecutors.put(taskId, task);
		}
		task.setPaused(false);
		if (!task.hasMessages(taskId)) {
			// Worked example: last 10000, interval 5000, now 12000 gives next 3000, so it runs in
			// 3 s; at now 16000 next is -1000 and it runs at once. A missing key or stored null
			// yields -1 and starts the task now, or after one interval if start is delayed.
			Long last = lastRun.get(taskId, -1l);
			long next = last != null ? last : -1l;
			if (next < 0) {
				// start latest now
				if (task.task.isStartDelayed()) {
					task.sendEmptyMessageDelayed(taskId, task.task.getTaskInterval());
				} else {
					task.sendEmptyMessage(taskId);
				}
			} else {
				// start latest 'next+pollinterval' (could be the past = now)
				next += task.task.getTaskInterval() - System.currentTimeMillis();
				if (next > 0) {
					task.sendEmptyMessageDelayed(taskId, next);
				} else {
					task.sendEmptyMessage(taskId);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		stopAllTasks();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		stopAllTasks();
		super.onDestroy();
	}

	/**
	 * lastRun is left untouched, so onResume can compute the remaining wait from the last run
	 * time.
	 */
	private void stopAllTasks() {
		for (int i = 0, size = taskExecutors.size(); i < size; i++) {
			TaskHandler th = taskExecutors.valueAt(i);
			th.setPaused(true);
			th.removeMessages(taskExecutors.keyAt(i));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// restart running tasks
		for (int i = 0, size = tasks.size(); i < size; i++) {
			int key = tasks.keyAt(i);
			// The -1 default separates a missing key, which is restarted, from a stored null,
			// which stays stopped.
			if (lastRun.get(key, -1l) != null) {
				ensureTaskIsRunning(key);
			}
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that builds it; each message runs the task once.
	 */
	private static class TaskHandler extends Handler {

		private PollingTask task;
		private int key;
		private SparseArray<Long> lastRunMap;
		private boolean paused;

		public TaskHandler(final int key, final PollingTask task, SparseArray<Long> lastRunMap) {
			super();
			paused = false;
			this.key = key;
			this.task = task;
			this.lastRunMap = lastRunMap;
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
		}

		@Override
		public void handleMessage(final Message msg) {
			// A successful run stamps the time and schedules the next run one interval later
			// unless paused; false stores null, so onResume no longer restarts it, though
			// ensureTaskIsRunning or executeNow still can.
			if (task.runTask()) {
				lastRunMap.put(key, System.currentTimeMillis());
				if (!paused) {
					this.sendEmptyMessageDelayed(key, task.getTaskInterval());
				}
			} else {
				lastRunMap.put(key, null);
			}
		}

	}

}
