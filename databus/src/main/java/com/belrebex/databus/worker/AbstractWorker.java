package com.belrebex.databus.worker;

import com.belrebex.databus.protocol.Commutable;
import com.belrebex.databus.protocol.Commuter;
import com.belrebex.databus.util.ByteBufferUtil;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class AbstractWorker
	implements
		Worker
{
	private static final long serialVersionUID = 455987036796526557L;

	/**
	* @uml.property  name="parameter"
	* @uml.associationEnd  
	*/
	private Commutable parameter = null;

	/**
	 * @uml.property name="type"
	 */
	private String type = null;
	/**
	 * @uml.property name="version"
	 */
	private String version = null;

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#setParameter(Object)
	 */
	public void setParameter(Object parameter)
	{
		this.parameter = (Commutable) parameter;
	}

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#process()
	 */
	public ByteBuffer process() throws WorkerException
	{

		Serializable srcData = this.parameter.getData();
		//process start
		this.type = parameter.getType();
		this.version = parameter.getVersion();
		Serializable destData = this.doProcess(srcData);
		Commutable commuter = this.wrap(destData);
		return ByteBufferUtil.toBuffer(commuter);
	}

	

	/**
	 * The modify method of the business logic<br>
	 * For example
	 * if a worker's function is to change all the data into upper case
	 * then in this method, all the input data is changed to upper case;
	 * @param data
	 * @return
	 */
	protected abstract Serializable doProcess(Serializable data);

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#init()
	 */
	public void init() throws WorkerException
	{
	}
	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.Worker#destroy()
	 */
	public void destroy() throws WorkerException
	{
	}

	protected Commutable wrap(Serializable data)
	{
		Commutable commuter = new Commuter();
		commuter.setType(this.parameter.getType());
		commuter.setVersion(this.parameter.getVersion());
		commuter.setData(data);
		return commuter;
	}

	/**
	 * @return  the type
	 * @uml.property  name="type"
	 */
	protected String getType()
	{
		return type;
	}

	/**
	 * @param type  the type to set
	 * @uml.property  name="type"
	 */
	protected void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return  the version
	 * @uml.property  name="version"
	 */
	protected String getVersion()
	{
		return version;
	}

	/**
	 * @param version  the version to set
	 * @uml.property  name="version"
	 */
	protected void setVersion(String version)
	{
		this.version = version;
	}


}
