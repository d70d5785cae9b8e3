/*
 * Doubles a payload of boxed bytes by returning a new array that holds the input twice in a row;
 * AbstractWorker.process() passes in the unwrapped data and rewraps the result.
 */
package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;
import com.belrebex.log.TVCategory;

import java.io.Serializable;

import org.apache.log4j.Category;

public class DoubleByteWorker extends AbstractWorker
{
	private static final Category logger =
		TVCategory.getInstance(DoubleByteWorker.class.getName());
	private static final long serialVersionUID = 5001888845737893572L;

	public DoubleByteWorker()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	public Serializable doProcess(Serializable data)
	{
		Byte[] bytes = (Byte[])data;
		logger.info("DoubleByteWorker received byte:"+bytes.length);
		Byte[] dest = new Byte[2*bytes.length];
		System.arraycopy(bytes,0,dest,0,bytes.length);
		// The second copy starts at offset bytes.length, so the input {1,2,3} ends as
		// {1,2,3,1,2,3}.
		System.arraycopy(bytes,0,dest,bytes.length,bytes.length);
		return dest;
	}

}
