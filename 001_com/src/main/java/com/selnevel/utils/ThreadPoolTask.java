/*
 * Abstract Runnable that carries a URL, empty unless one is given, for subclasses to use in run.
 */
package com.selnevel.utils;

public abstract class ThreadPoolTask implements Runnable
{
	protected String url = "";

	public ThreadPoolTask()
	{
	}

	public ThreadPoolTask(String url)
	{
		this.url = url;
	}
	
	public String getURL()
	{
		return this.url;
	}

	@Override
	public abstract void run();
}
