/*
 * Holds a period as start time, end time and duration objects, filled either from three long
 * values, each wrapped in its own type, or by native code given a single handle.
 */
package net.cp.jlibical;

public class ICalPeriodType
{
	/**
	 * Loads the ical_jni native library and runs the native initFIDs once, when the class is first
	 * initialised.
	 */
	static
	{
		System.loadLibrary("ical_jni");
		initFIDs();
	}

	/**
	 * These fields start non-null, so the no-argument constructor leaves empty objects in place;
	 * the setters store whatever reference they are given, including null.
	 */
	private ICalTimeType start = new ICalTimeType();
	private ICalTimeType end = new ICalTimeType();
	private ICalDurationType duration = new ICalDurationType();

	public ICalPeriodType(long startValue, long endValue, long durationValue)
	{
		init(startValue, endValue, durationValue);
	}

	public ICalPeriodType(long handle)
	{
		init(handle);
	}

	public ICalPeriodType()
	{
	}

	public void setStart(ICalTimeType start)
	{
		this.start = start;
	}

	public ICalTimeType getStart()
	{
		return this.start;
	}

	public void setEnd(ICalTimeType end)
	{
		this.end = end;
	}

	public ICalTimeType getEnd()
	{
		return this.end;
	}

	public void setDuration(ICalDurationType duration)
	{
		this.duration = duration;
	}

	public ICalDurationType getDuration()
	{
		return this.duration;
	}

	private native static void initFIDs();
	private native void init(long handle);
	/**
	 * Each long is passed to the matching type's constructor, replacing the default objects.
	 */
	private void init(long startValue, long endValue, long durationValue)
	{
		start = new ICalTimeType(startValue);
		end = new ICalTimeType(endValue);
		duration = new ICalDurationType(durationValue);
	}
}
