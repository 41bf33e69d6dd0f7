/*
 * Contract through which screens and templates reach their host: setting and reading the current
 * screen, creating templates, inflating layouts, finding views, setting content, and reading the
 * context and orientation.
 */
package ds.framework.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.template.Template;

public interface InterfaceScreenActivity {
    public void setScreen(AbsScreen screen);
    public void setScreen(AbsScreenGroup screen);
    public AbsScreen getScreen();
    public Template createTemplateForScreen(AbsScreen screen, int layoutResId);
    public <T extends View> T findViewById(int id);
    public void setContentView(View view);
    public View inflate(int resource);
    public View inflate(int resource, ViewGroup root);
    public Context getContext();
    public int getOrientation();
}
