/*
 * Logs the native heap's allocated byte count at error level.
 */
package ds.framework.common;

import android.util.Log;

public class Debug {
	public static void logNativeHeapAllocatedSize(){
		Log.e("E", "" + android.os.Debug.getNativeHeapAllocatedSize());
	}
}
