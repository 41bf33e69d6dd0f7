package ds.framework.io;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;

/**
 * A BackgroundThread with an optional progress dialog: shown while the run goes on, hidden while
 * it is paused, dismissed when it ends. Dialog calls are made on the UI thread.
 */
public abstract class BackgroundThreadWDialog extends BackgroundThread {
	private ProgressDialog mProgressDialog;

	public BackgroundThreadWDialog(boolean continuous, ProgressDialog dialog) {
		super(continuous);
		mProgressDialog = dialog;
	}

	/**
	 * A new indeterminate progress dialog with the message; not shown yet.
	 */
	public static ProgressDialog getNewDialog(Context context, int messageResId) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(messageResId));
		dialog.setIndeterminate(true);
		return dialog;
	}

	public void setDialog(ProgressDialog dialog) {
		mProgressDialog = dialog;
	}

	public ProgressDialog getDialog() {
		return mProgressDialog;
	}

	public void showDialog() {
		setDialogShown(true);
	}

	private void dismissDialog() {
		setDialogShown(false);
	}

	private void setDialogShown(final boolean shown) {
		// Read once, so a setDialog() during the post does not change which dialog is shown or
		// dismissed.
		final ProgressDialog dialog = mProgressDialog;
		if (dialog == null) return;
		onUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (shown && !dialog.isShowing()) dialog.show();
					else if (!shown && dialog.isShowing()) dialog.dismiss();
				} catch (RuntimeException e) {
					// the window of the dialog's activity is gone
				}
			}
		});
	}

	private void onUiThread(Runnable runnable) {
		// On the UI thread the call runs at once, keeping show and dismiss in the caller's order;
		// elsewhere it is posted.
		if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
		else mHandler.post(runnable);
	}

	@Override
	public void start() {
		super.start();
		// After super.start(), so a start that throws shows no dialog.
		showDialog();
	}

	@Override
	public void pause() {
		super.pause();
		dismissDialog();
	}

	@Override
	public void resume() {
		super.resume();
		// Only while a run goes on, so resuming after the run has ended does not show a dialog
		// that nothing will dismiss.
		if (getState() == RUNNING) showDialog();
	}

	@Override
	public void requestInterrupt() {
		super.requestInterrupt();
		dismissDialog();
	}

	@Override
	protected void onFinished() {
		// Subclasses overriding onFinished or onFailure must call super, or the dialog stays up.
		dismissDialog();
	}

	@Override
	protected void onFailure() {
		dismissDialog();
	}
}
