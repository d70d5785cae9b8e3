/*
 * Returns the payload untouched, whatever its type, for AbstractWorker.process() to rewrap.
 */
package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;

import java.io.Serializable;

public class NullWorker
	extends
		AbstractWorker
{

	private static final long serialVersionUID = -3848915830223568116L;

	public NullWorker()
	{
		super();
	}

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	protected Serializable doProcess(Serializable data)
	{
		// No cast is made, so null or any Serializable passes through.
		return data;

	}

}
