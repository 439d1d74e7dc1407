/*
 * Upload payload pairing one base info object with a list of stat records, both set through
 * setters only.
 */
package analytics;

import java.io.Serializable;
import java.util.List;

public class StatRecordBatch implements Serializable
{
	private static final long serialVersionUID = 1L;

	private DeviceInfo base;
	
	private List<StatRecord> records;

	public void setBase(DeviceInfo base)
	{
		this.base = base;
	}

	public void setRecords(List<StatRecord> records)
	{
		this.records = records;
	}
}
