/*
 * Logs how many boxed bytes arrived and hands the same object back unchanged, so process() rewraps
 * it with the request's type and version.
 */
package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;
import com.belrebex.log.TVCategory;

import java.io.Serializable;

import org.apache.log4j.Category;

public class EchoWorker
	extends
		AbstractWorker
{
	private static final long serialVersionUID = -1191878295385365951L;
	private static final Category logger =
		TVCategory.getInstance(EchoWorker.class.getName());

	public EchoWorker()
	{
		super();
	}
	/**
	 * 
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	protected Serializable doProcess(Serializable data)
	{
		// The cast serves only the length log, and a payload that is not a Byte[] throws
		// ClassCastException here.
		Byte[] bytes = (Byte []) data;
		logger.info("EchoWorker received byte:"+bytes.length);
		//Nothing to change the data
		return data;
	}

}
