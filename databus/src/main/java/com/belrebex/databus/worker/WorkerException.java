package com.belrebex.databus.worker;

/**
 * Thrown when a worker can not be found or can not do its job.
 */
public class WorkerException extends Exception
{
	private static final long serialVersionUID = 2520474623146711391L;

	public WorkerException(String message)
	{
		super(message);
	}
}
