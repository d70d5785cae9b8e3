package com.belrebex.databus.worker;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface Worker
	extends
		Serializable
{
	/**
	 * provide the business service need to be done after calling this method<br>
	 * If it succeeds then you'd better return the changed data.<br>
	 * If it does not succeed then please throw an Exception out
	 * @return the changed data as a buffer
	 */
	public ByteBuffer process() throws WorkerException;

	/**
	 * For a worker to work handy. A worker must be initialized with its parameter
	 * @param parameter
	 */
	public void setParameter(Object parameter);

	/**
	 * do some initialization process;
	 * @throws WorkerException
	 */
	public void init() throws WorkerException;

	/**
	 * do some deatruction process;
	 * @throws WorkerException
	 */
	public void destroy() throws WorkerException;

}
