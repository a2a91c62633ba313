package com.myblueiq.model.datapoints;

/**
 * Stand-in for the missing com.myblueiq library: one value of a metric field over a time interval
 * (start and end in epoch milliseconds).
 */
public class DenormalizedDataPoint
{
	private final long startTime;
	private final long endTime;
	private final double value;

	public DenormalizedDataPoint(long startTime, long endTime, double value)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.value = value;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public double getValue()
	{
		return value;
	}

	/**
	 * True when the point's interval and [rangeStart, rangeEnd] share at least one instant.
	 */
	public boolean checkIfPointAtLeastPartiallyFitsInRange(long rangeStart, long rangeEnd)
	{
		return startTime <= rangeEnd && endTime >= rangeStart;
	}
}
