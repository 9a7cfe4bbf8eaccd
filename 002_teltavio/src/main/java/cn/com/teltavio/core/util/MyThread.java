package cn.com.teltavio.core.util;

/**
 * Worker that runs a task set directly, if any, and otherwise blocks on the shared queue for the
 * next one.
 */
public class MyThread extends Thread
{

    private Runnable task;
    private String threadName = null;
    private boolean isRun = true;
    private MyQueue<Runnable> tasks = new MyQueue<Runnable>();

    public MyThread(MyQueue<Runnable> tasks)
    {
        threadName = this.getName();
        this.tasks = tasks;
    }

    public Runnable getTask()
    {
        return task;
    }

    public void setTask(Runnable task)
    {
        // set under the queue's lock and notified there, where an idle worker waits
        synchronized (tasks)
        {
            this.task = task;
            if (task != null)
            {
                tasks.notifyAll();
            }
        }
    }

    /**
     * Only ends the loop after the current task or wait. A thread blocked in get stays blocked
     * until an item arrives.
     */
    public void stopThread()
    {
        setTask(null);
        isRun = false;
    }

    @Override
    public void run()
    {

        while (isRun)
        {
            // Exceptions from a task are printed and the worker keeps going.
            try
            {
                while (task == null && isRun)
                {
                    synchronized (tasks)
                    {
                        // a task set meanwhile by setTask is kept, not overwritten by a queued one
                        if (task == null && isRun && tasks.size() > 0)
                        {
                            task = tasks.get();
                        }
                        else if (task == null && isRun)
                        {
                            tasks.wait();
                        }
                    }
                }

                if (task != null)
                {
                    // the worker keeps its task and runs it again until the thread is stopped
                    task.run();
                }

            }
            catch (Exception e)
            {

                e.printStackTrace();

            }
            // An interrupt seen after a task stops the worker and clears the flag.
            if (Thread.currentThread().isInterrupted())
            {
                isRun = false;
                Thread.interrupted();
            }

        }

    }
}
