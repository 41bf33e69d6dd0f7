/*
 * Stand-in for libical's JNI binding (native library ical_jni), which no registry serves.
 * Only the constructors that the project's jlibical classes call; no calendar logic.
 */
package net.cp.jlibical;

public class VComponent {
	protected long mHandle;

	public VComponent(int kind) {
		mHandle = kind;
	}

	public VComponent(long handle) {
		mHandle = handle;
	}

	public VComponent(String text) {
	}
}
