/*
 * Screen dialog that hosts a NoConnectionDialogScreen. By default it uses the NoConnectionDialog
 * style. Touching outside closes it, and on start it is placed at the bottom left with a small
 * vertical margin.
 */
package ds.framework.app;

import android.view.Gravity;
import android.view.WindowManager;

import ds.framework.R;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.NoConnectionDialogScreen;
import ds.framework.template.Template;

/**
 * A dialog which is shown whenever the connection is lost.
 *
 */
public class NoConnectionDialog extends ScreenDialog {


    public NoConnectionDialog(AbsScreenActivity context) {
        this(context, R.style.NoConnectionDialog);
    }

    public NoConnectionDialog(AbsScreenActivity screenActivity, int theme) {
        super(screenActivity, theme);
        // The screen is created in the constructor, so the dialog has one before it is ever shown.
        setScreen();
    }

    public void setScreen() {
        setScreen(new NoConnectionDialogScreen(this));
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // verticalMargin is a fraction of the window height, so 0.12 lifts the dialog about an
        // eighth of the screen above the bottom.
        wlp.verticalMargin = 0.12f;
    }

    @Override
    public Template createTemplateForScreen(AbsScreen screen, int layout) {
        return new Template(screen, layout);
    }
}
