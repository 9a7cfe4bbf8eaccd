/*
 * A Runnable with a run flag and explicit start and stop calls.
 */
package cn.com.teltavio.core.service;

public interface TaskRunnable extends Runnable {
	boolean isRun();
	void stop();
	void setRun(boolean isRun);
	void start();
}
