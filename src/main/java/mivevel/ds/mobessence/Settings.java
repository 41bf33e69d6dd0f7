package mivevel.ds.mobessence;

import android.content.Context;

/**
 * Settings represents the Settings that can be changed by the User.
 * 
 */
public class Settings extends ds.framework.Settings {
	/**
	 * The Settings needs a Context
	 * 
	 * @param context
	 */
	public Settings(Context context) {
		super(context);
		// The passcode is read here so that set() can later compare against it and notice a
		// changed password.
		passcode = mPreferences.getString("password", "");
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void afterUpdate() {

	}

	/**
	 * 
	 * @param context
	 * @return whether the settings or the password changed
	 */
	@Override
	protected boolean set(Context context) {

		// Set the passcode variable if it has changed
		String tempPass = mPreferences.getString("password", "");
		boolean ret = super.set(context);

		// Settings changed, or the password did
		ret |= ! tempPass.equals(passcode);
		passcode = tempPass;

		return ret;
	}
	
	/**
	 * Retrieves/sets the Passcode
	 */
	public String passcode;
	
	/**
	 * Retrieves/sets the Google Analytics id
	 */
	public String GAId;
}
