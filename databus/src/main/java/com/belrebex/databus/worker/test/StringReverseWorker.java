package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;

import java.io.Serializable;

//for the  tcp test , the data format should be checked
public class StringReverseWorker extends AbstractWorker
{

	private static final long serialVersionUID = -3568896389505852264L;

 

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	protected Serializable doProcess(Serializable data)
	{
		String coming = (String)data;
		StringBuffer sb = new StringBuffer();
		int len = coming.length();
		
		for(int i=0;i<len;++i)
		{
			sb.append(coming.charAt(len-i-1));
		}
		
		//it is changed
		return sb.toString();
	}

}
