/*
 * Base activity that holds one current screen and forwards lifecycle, key, menu, activity-result
 * and configuration callbacks to it. Pausing and resuming call leave and enter on the screen, and
 * destroying recycles it. When restart() has set its flag, destruction also relaunches the same
 * class with the no-splash extra. Db and Settings are resolved lazily, and Global's shared
 * instances win over the subclass factories. renewOptionsMenu clears a flag so that the next
 * onPrepareOptionsMenu clears and rebuilds the menu.
 */
package ds.framework.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import ds.framework.Defines;
import ds.framework.Global;
import ds.framework.R;
import ds.framework.Settings;
import ds.framework.db.Db;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.NavigationInterface;
import ds.framework.template.Template;

/**
 * A generic screen activity
 *
 * Screen activity contains current Screen and responds on orientation changes.
 */
public abstract class AbsScreenActivity extends Activity implements InterfaceScreenActivity {
    /**
     * May be null until a subclass sets a screen, so nearly every callback checks it before
     * forwarding.
     */
    protected AbsScreen mScreen;

    /**
     * Captured in onCreate and changed only by onOrientationChanged; onConfigurationChanged
     * compares it with the new configuration to detect a rotation.
     */
    private int mOrientation;

    /**
     * While false, onPrepareOptionsMenu clears the menu and calls onCreateOptionsMenu again, which
     * sets it back to true.
     */
    private boolean mOptionsMenuCreated;

    private LayoutInflater mInflater;

    /**
     * Its screen is offered activity results before the main screen, but only while that screen is
     * shown.
     */
    private ScreenDialog mCurrentScreenDialog;

    /* These data are queried by a screen activity, but should be loaded
     * by the application static context, so that it is instantiated only once
     */
    Settings mSettings;
    Db mDb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mOrientation = getResources().getConfiguration().orientation;
    }

    @Override
    public void onPause() {
        if (mScreen != null)
            mScreen.leave();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mScreen != null) mScreen.enter();
    }

    @Override
    public void onDestroy() {
        if (mScreen != null)
            mScreen.recycle();
        super.onDestroy();

        // The activity finishes first and the start is posted to the handler. The new instance
        // gets EXTRA_NO_SPLASH so that ScreenActivity skips the splash.
        if (mIsRestart) {
            final Intent i = new Intent(this, getClass());
            i.putExtra(Defines.EXTRA_NO_SPLASH, true);
            finish();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startActivity(i);
                }
            });
        }
    }


    /** Queried by a screen activity, but loaded by the application static context, to load them once */
    Db __getBaseDb() {
        // Global's instance is used when it exists; the abstract factory is called only otherwise.
        // The field caches the first result, so later changes to Global are not picked up.
        if (mDb == null) {
            if (Global.db == null)
                mDb = getBaseDb();
            else mDb = Global.db;
        }
        return mDb;
    }

    Settings __getSettings() {
        // Same lookup order and caching as __getBaseDb.
        if (mSettings == null) {
            if (Global.settings == null)
                mSettings = getSettings();
            else mSettings = Global.settings;
        }
        return mSettings;
    }

    protected abstract Db getBaseDb();

    protected abstract Settings getSettings();


    protected long mBackKeyDownTime;
    /**
     * Read in onDestroy to decide whether to relaunch.
     */
    boolean mIsRestart = false;

    public void restart() {
        // The relaunch itself happens in onDestroy, after finish() destroys this instance.
        mIsRestart = true;
        finish();
    }

    public void reset() {
        // Requires a current screen; the screen is recycled and then shown again.
        mScreen.recycle();
        mScreen.show();
    }


    @Override
    public void setScreen(AbsScreen screen) {
        // Overload choice is static, so a group passed as an AbsScreen is re-dispatched here so
        // that its container is set up.
        if (screen instanceof AbsScreenGroup)
            setScreen((AbsScreenGroup) screen);
        else mScreen = screen;
    }

    @Override
    public void setScreen(AbsScreenGroup screen) {
        // Setting the same group again does nothing. A new group without a container gets one
        // inflated from x_screengroup_container.
        if (screen != mScreen) {
            mScreen = screen;
            ViewGroup container = ((AbsScreenGroup)mScreen).getContainer();
            if (container == null) {
                container = (ViewGroup) inflate(R.layout.x_screengroup_container);
                ((AbsScreenGroup) mScreen).setContainer(container);
            }
        }
    }

    @Override
    public AbsScreen getScreen() {
        return mScreen;
    }

    @Override
    public Template createTemplateForScreen(AbsScreen screen, int layoutResId) {
        return new Template(screen, layoutResId);
    }

    public void renewAllScreens() {
        if (mScreen != null) {
            mScreen.invalidate();
            mScreen.refresh();
        }
    }

    public void renewOptionsMenu() {
        mOptionsMenuCreated = false;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getOrientation() {
        return mOrientation;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (mScreen != null)
            mScreen.onNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key events go straight to the platform and are never offered to the screen.
        if (event.getRepeatCount() != 0) return super.onKeyDown(keyCode, event);
        // A screen implementing NavigationInterface may consume Back through goBack. If it returns
        // false, the default handling runs. Other keys are offered to the screen first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mScreen != null && mScreen instanceof NavigationInterface)
                return (((NavigationInterface) mScreen).goBack() || super.onKeyDown(keyCode, event));
            return super.onKeyDown(keyCode, event);
        } else if (mScreen != null && mScreen.onKeyDown(keyCode, event))
            return true;
        else return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The screen may consume the key; otherwise the default handling runs.
        return (mScreen != null && mScreen.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing happens until Global settings exist. The language is then reapplied, and the
        // screen is re-shown only if the orientation really changed.
        if (Global.settings != null) {
            Global.settings.setLanguage(this);
            if (mScreen != null) {
                if (mOrientation != newConfig.orientation)
                    onOrientationChanged(newConfig.orientation);
            }
        }
    }

    public void onOrientationChanged(int neworientation) {
        // Requires a current screen. Cached screen info in Global is cleared before show so the
        // new orientation is measured afresh.
        mOrientation = neworientation;
        Global.clearScreenInfo();
        mScreen.show();
    }

    
    @Override
    public View inflate(int resource) {
        // Without a parent, the layout parameters of the inflated root are not applied.
        return mInflater.inflate(resource, null);
    }

    @Override
    public View inflate(int resource, ViewGroup root) {
        // root only supplies layout parameters; the view is not attached to it.
        return mInflater.inflate(resource, root, false);
    }


    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenuCreated = true;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!mOptionsMenuCreated) {
            menu.clear();
            onCreateOptionsMenu(menu);
        }
        // Without a screen the menu is not shown.
        return mScreen == null ? false : mScreen.onPrepareOptionsMenu(menu);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // The screen, once one is set, is left as soon as another activity is launched for a
        // result.
        if (mScreen != null) mScreen.leave();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dialog's screen is offered the result before the main screen. The platform default
        // runs only when there is no main screen.
        if (mCurrentScreenDialog != null) {
            AbsScreen dialogscreen = mCurrentScreenDialog.getScreen();
            if (dialogscreen.isShown())
                dialogscreen.onActivityResult(requestCode, resultCode, data);
        }
        if (mScreen != null)
            mScreen.onActivityResult(requestCode, resultCode, data);
        else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Display a toast message, centered in its view
     */
    public void showToast(String msg, int duration) {
        Toast t = Toast.makeText(this, msg, duration);
        ((TextView)((ViewGroup)t.getView()).getChildAt(0)).setGravity(Gravity.CENTER);
        t.show();
    }

    public void showToast(int msgResId, int duration) {
        showToast(getString(msgResId), duration);
    }

    public void setCurrentScreenDialog(ScreenDialog screenDialog) {
        mCurrentScreenDialog = screenDialog;
    }

    /**
     * ScreenActivity calls these hooks around the switch to its working state.
     */
    public abstract void beforeStartWorking();
    public abstract void onStartWorking();
}
