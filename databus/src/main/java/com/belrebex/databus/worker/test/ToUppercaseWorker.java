package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;

import java.io.Serializable;

//for the  tcp test , the data format should be checked
public class ToUppercaseWorker extends AbstractWorker
{

	private static final long serialVersionUID = -3127461224223939489L;

 

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	protected Serializable doProcess(Serializable data)
	{
		String coming = (String)data;
		//it is changed
		return coming.toUpperCase();
	}

}
