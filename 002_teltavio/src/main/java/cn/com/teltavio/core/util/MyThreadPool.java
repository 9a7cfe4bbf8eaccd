/*
 * A single shared pool that starts 15 worker threads when the class is first loaded, all reading
 * from one task queue. addTask hands work to that queue. removeTask finds any worker whose current
 * task is the given object, stops that worker, and puts a fresh worker on the same queue, so the
 * pool size stays fixed.
 */
package cn.com.teltavio.core.util;

/**
 * 自定义线程池：
 * 此类用于管理多线程的创建、运行、销毁；
 * 线程数量固定为poolSize；
 *
 */
public class MyThreadPool
{
	/**
	 * Built eagerly, so the threads exist and are running before getInstance first returns.
	 */
	private static final MyThreadPool instance = new MyThreadPool();

	private int poolSize = 15;
	private MyQueue<Runnable> tasks = new MyQueue<Runnable>();
	private MyThread[] pool = null;

	private MyThreadPool()
	{
		pool = new MyThread[poolSize];
		for(int i=0;i<pool.length;i++)
		{
			pool[i] = new MyThread(tasks);
			pool[i].setName("myThread pool index:" + i );
			pool[i].start();
		}
	}

	public void addTask(Runnable task)
	{
		if(task == null)
		{
			return;
		}
		System.out.println("add:" + task.getClass().getSimpleName() + ":" + task);
		// Passes index 0 to the shared queue's add; how workers take it is up to MyQueue and
		// MyThread.
		tasks.add(task,0);
	}

	public void removeTask(Runnable task)
	{
		if(task == null)
		{
			return;
		}
		System.err.println("removeTask:" + task.getClass().getSimpleName() + ":" + task);
		for(int i=0;i<pool.length;i++)
		{
			MyThread thread = pool[i];
			Runnable threadTask = thread.getTask();
			// Matches by object identity, not equals; each worker running this task is replaced.
			if(task == threadTask)
			{
				System.err.println("removeTask success:" + task.getClass().getSimpleName() + ":" + task);

				// 停止正在执行该任务的线程，并用新线程替换
				thread.stopThread();
				pool[i] = new MyThread(tasks);
				pool[i].start();
			}
		}
	}


	public static MyThreadPool getInstance() {
		return instance;
	}

	public MyThread[] getPool() {
		return pool;
	}
}
