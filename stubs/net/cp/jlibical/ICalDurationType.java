/*
 * Stand-in for libical's JNI binding (native library ical_jni), which no registry serves.
 * Only the constructors that ICalPeriodType calls.
 */
package net.cp.jlibical;

public class ICalDurationType {
	protected long mValue;

	public ICalDurationType() {
	}

	public ICalDurationType(long value) {
		mValue = value;
	}
}
