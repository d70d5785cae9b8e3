package com.belrebex.databus.worker.test;

import com.belrebex.databus.worker.AbstractWorker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

//for the  tcp test , the data format should be checked
//sum of the keys divided by the sum of the values
public class SummerDivisionWorker extends AbstractWorker
{

	private static final long serialVersionUID = -5443784383260038932L;

 

	/* (non-Javadoc)
	 * @see com.belrebex.databus.worker.AbstractWorker#doProcess(java.io.Serializable)
	 */
	protected Serializable doProcess(Serializable data)
	{
		HashMap hashMap = (HashMap)data;

		Double quotient = null;
		
		Set keyset = hashMap.keySet();
		Iterator iter = keyset.iterator();
		
		int sumNu = 0;
		int sumDe = 0;
		while(iter.hasNext())
		{
		 	Integer numerator = (Integer)iter.next();
		 	Integer denominator = (Integer)hashMap.get(numerator);
		 	
		 	sumNu += numerator.intValue();
		 	sumDe += denominator.intValue();
		}

		if(sumDe!= 0)
		 	quotient = new Double((double)sumNu/sumDe);
		else
			quotient = new Double(Double.POSITIVE_INFINITY);
		
		//it is changed
		return quotient;
	}

}
