package ds.framework.screen;

import ds.framework.R;
import ds.framework.app.InterfaceScreenActivity;

/**
 * Content of the dialog shown when the connection is lost.
 */
public class NoConnectionDialogScreen extends Screen {

	public NoConnectionDialogScreen(InterfaceScreenActivity in) {
		// The layout alone makes the dialog's content.
		super(in, R.layout.x_no_connection);
	}
}
