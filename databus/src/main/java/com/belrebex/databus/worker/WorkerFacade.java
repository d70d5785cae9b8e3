package com.belrebex.databus.worker;

import com.belrebex.databus.protocol.Commutable;
import com.belrebex.databus.util.ByteBufferUtil;
import com.belrebex.databus.util.Helper;
import com.belrebex.log.TVCategory;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

/** 
 * This Facade make sure all external job be done here
 * @link aggregationDependency 
 * @uml.property  name="worker"
 * @uml.associationEnd  multiplicity="(0 -1)" aggregation="composite" 
 *     inverse="workerFacade:com.belrebex.databus.worker.Worker"
 */
public class WorkerFacade
	implements
		Worker
{
	private static final long serialVersionUID = 1468211819827457812L;
	private static final Category logger =
		TVCategory.getInstance(WorkerFacade.class.getName());
	private  static final String WORKER_CENTER_PROPERTIES =
		"config/workerCenter.properties";
	private static Map workerCenter = new HashMap(); 

	private static boolean isInitialized = false;

	
	/**
	* @uml.property  name="commutable"
	* @uml.associationEnd  
	*/
	Commutable commutable = null;

	/*
	 * (non-Javadoc)
	 *
	 * @see com.belrebex.databus.worker.Worker#process()
	 */
	public ByteBuffer process() throws WorkerException
	{
		checkParameter();

		//find the actual worker and process
		Worker worker = this.getActualWorker(commutable.getType());
		worker.setParameter(commutable);
		return worker.process();
	}

	public void setParameter(Object parameter)
	{
		if (parameter instanceof ByteBuffer == false)
		{
			throw new RuntimeException(
				"make sure parameter passed to WorkerFacade.setParameter(Object) is ByteBuffer");
		}
		this.commutable =
			(Commutable) ByteBufferUtil.toObject((ByteBuffer) parameter);
	}

	private void checkParameter()
	{
		if (this.commutable == null)
		{
			throw new RuntimeException("Please call set Parameter First.");
		}
	}

	/**
	 * get the actual worker that fits to the need
	 *
	 * @param type
	 * @return
	 */
	private Worker getActualWorker(String type) throws WorkerException
	{
		Worker result = null;

		if (type == null)
		{
			type = "null";
		}
		String workerClassName = (String) workerCenter.get(type);

		if (workerClassName == null)
		{
			//no configured worker for the specified type
			workerClassName = (String) workerCenter.get("null");
		}
		
		//Now instantize a worker class , the workerName is the full class name
		try
		{
			result = (Worker) Class.forName(workerClassName).newInstance();
		}
		catch (Exception e)
		{
			logger.error(e);
			throw new WorkerException(
				"Make sure class "
					+ workerClassName
					+ " is under the class path.");
		}
		return result;
	}

	private void loadWorkerCenter()
	{
		synchronized (WorkerFacade.class)
		{
			if (!isInitialized)
			{
				Properties props =
					Helper.loadProperties(WORKER_CENTER_PROPERTIES);
				workerCenter.putAll(props);
				isInitialized = true;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#init()
	 */
	public void init() throws WorkerException
	{
		loadWorkerCenter();
	}
	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#destroy()
	 */
	public void destroy() throws WorkerException
	{
	}

}
