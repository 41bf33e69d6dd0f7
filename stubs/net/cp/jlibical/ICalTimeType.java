/*
 * Stand-in for libical's JNI binding (native library ical_jni), which no registry serves.
 * Only the constructors that ICalPeriodType calls.
 */
package net.cp.jlibical;

public class ICalTimeType {
	protected long mValue;

	public ICalTimeType() {
	}

	public ICalTimeType(long value) {
		mValue = value;
	}
}
