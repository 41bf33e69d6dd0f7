package ds.framework.screen;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.io.ImageLoader;
import ds.framework.template.Form;
import ds.framework.template.Template;

import java.util.ArrayList;

public abstract class AbsScreen {
	
	// animation transport codes
	public final static int ANIMATION_TYPE_LEAVE = 1;
	public final static int ANIMATION_TYPE_LEAVE_BACK = 2;
	public final static int ANIMATION_TYPE_ENTER = 4;
	public final static int ANIMATION_TYPE_ENTER_BACK = 8;
	public static Float mAnimationScale = null;
	
	/**
	 * Each screen built with a layout takes the next number from here, so every template gets its
	 * own number.
	 */
	private static int sNextTemplateNumber = 9999999;
	public boolean mEntered;
	
	// id for manipulation inside group
	String mId;	
	// root view of this screen
	protected ViewGroup mRoot;
	// parent group
	protected AbsScreenGroup mParentGroup;
	// activity
	protected InterfaceScreenActivity mIn;
	
	ImageLoader mImageLoader;
	
	// screen orientation
	protected int mOrientation;
	
	// animations
	Animation mAnimationLeave = null;
	Animation mAnimationLeaveBack = null;
	Animation mAnimationEnter = null;
	Animation mAnimationEnterBack = null;
	Animation mAnimationLeaveOther = null;
	Animation mAnimationLeaveBackOther = null;
	Animation mAnimationEnterOther = null;
	Animation mAnimationEnterBackOther = null;
	private final ArrayList<Animation> mPendingAnimations = new ArrayList<>();
	
	private ViewGroup mSavedRoot;
	
	// view layout id
	protected int mLayoutId;
	private boolean mShownBeforeInvalidate;
	
	// manage screen states
	protected boolean mFilled = false;
	boolean mTemplateDefined = false;
	protected boolean mSet = false;
	
	protected Template mTemplate; 
	protected boolean mForcedClearOnLeave;
	private Form mForm;
	
	public AbsScreen(InterfaceScreenActivity in) {
		mIn = in;
	}
	
	public AbsScreen(InterfaceScreenActivity in, int layoutId) {
		mIn = in;
		mLayoutId = layoutId;
		mTemplate = in.createTemplateForScreen(this, sNextTemplateNumber++);
		mForcedClearOnLeave = false;
	}
	
 	// screen id
	public void setId(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	// parent group
	public void setParentGroup(AbsScreenGroup parentGroup) {
		mParentGroup = parentGroup;
	}
	
	public void setParentGroup(AbsScreenGroup parentGroup, String id) {
		setParentGroup(parentGroup);
		setId(id);
	}
	
	public AbsScreenGroup getParentGroup() {
		return mParentGroup;
	}
	
	public Template getTemplate() {
		return mTemplate;
	}
	
	// default callback to show screen for group
	public void enter() {
		show();

		// The scale is the system transition animation setting, so zero means animations are off:
		// drop anything scheduled and enter at once.
		if (getAnimationScale() == 0f) {
			mPendingAnimations.clear();
		}
		
		// Only the most recently scheduled animation plays; it is taken off the list, so earlier
		// ones stay for later enter or leave calls.
		if (!mPendingAnimations.isEmpty()) {
			Animation anim = mPendingAnimations.remove(mPendingAnimations.size() - 1);
			if (anim != null) {
				// A delayed animation starts on a hidden root, so the old screen is not covered
				// during the delay; TransitionAnimationListener.onAnimationStart makes it visible
				// again.
				if (anim.getStartOffset() > 0) mRoot.setVisibility(View.GONE);
				startAnimation(anim, new TransitionAnimationListener(), true);
				// onEnter is deferred to the animation end callback.
				return;
			}
		}
		
		onEnter();
	}
	
	// animation end callback
	public void onEnter() {
		mEntered = true;
		if (mParentGroup != null) {
			mParentGroup.onEnter(this);
		}
	}
	
	// default callback to leave screen
	public void leave() {
		mEntered = false;
		saveForm();
		Common.hideKeyboard(this, mRoot);
		
		// Same rule as in enter: with animations off, leave finishes at once.
		if (getAnimationScale() == 0f) {
			mPendingAnimations.clear();
		}
		
		if (!mPendingAnimations.isEmpty()) {
			Animation anim = mPendingAnimations.remove(mPendingAnimations.size() - 1);
			if (anim != null) {
				startAnimation(anim, new TransitionAnimationListener(), false);
				// When this screen is also the next one, the root is detached here, so the coming
				// show() inflates a fresh root while the old one animates out; onLeave removes the
				// saved root afterwards.
				if (mParentGroup != null && mParentGroup.getNextScreen() == this) {
					// cannot use hide because installNewScreen() can remove view before animation end
					// need to store root to perform remove after animation end
					mSavedRoot = mRoot;
					mRoot = null;
				} else {
					mSavedRoot = null;
				}
				// onLeave and the parent notification come from the animation end callback.
				return;
			}
		}
		
		onLeave();
		forgetReplacement();
	}
	
	// animation end callback
	public void onLeave() {
		// A saved root means leave() already detached it for an animation, so only that view is
		// removed and the current root is left alone.
		if (mSavedRoot != null) {
			mParentGroup.removeScreenView(mSavedRoot);
			mSavedRoot = null;
		} else {
			if (mForcedClearOnLeave) {
				forcedClearViews();
			} else {
				hide();
			}
		}
		if (mParentGroup != null)
			mParentGroup.onLeave(this);
	}

	/**
	 * Forced remove all root recursively
	 * Also form will be clear 
	 */
	public void forcedClearViews() {
		// The form is saved before its views are removed, and only while the screen is shown.
		if (isShown()) saveForm();
		
		if (mRoot != null) {
			if (mParentGroup != null)
				mParentGroup.removeScreenView(mRoot);
			else 
				Common.removeAllViewsRec(mRoot);
			mRoot = null;
		}
		// The template must be defined again, and the screen refilled, the next time it is shown.
		requestTemplateReset();
		if (mTemplate != null) mTemplate.recycle();
		mFilled = false;
	}
	
	// default show method
	public void show() {
		// Order matters: the root must exist before setData, and the template must be defined
		// before fill, which binds it to the root.
		forgetReplacement();
		int newOrientation = mIn.getOrientation();
		if (mOrientation != newOrientation) {
			onOrientationChanged();
			mOrientation = newOrientation;
		}
		
		// create root if not exists
		// set data if not set
		// set up template
		// fill layout
		
		if (mRoot == null) {
			createRoot();
		} else {
			mRoot.setVisibility(View.VISIBLE);
		}
			
		// setData runs on the first show and after requestRefresh; new data forces the template to
		// be defined again and the layout refilled.
		if (!mSet) {
			mFilled = false;
			mTemplateDefined = false;
			setData();
		}
		
		if (!mTemplateDefined) {
			mTemplate.setItems(defineTemplate());
			addToTemplate();
			mTemplateDefined = true;
		}
	
		if (!mFilled) {
			// The old form is dropped before fill, because filling can register form items again.
			if (mForm != null) mForm.remove();
			fill();
			showForm();
		}
	}

	

	// check references in subclasses before refactoring
	public void createRoot() {
		if (mParentGroup == null) {
			// Without a parent group the screen takes over the whole activity content view.
			mIn.setContentView(mRoot = (ViewGroup) mIn.inflate(mLayoutId));
		} else {
			mParentGroup.setScreenView(mRoot = (ViewGroup) mIn.inflate(mLayoutId, mParentGroup.getContainer()));
		}
		// A new root is always empty, so it must be filled again.
		mFilled = false;
	}
	
	// hide (for parent ChiefScreenGroup)
	public void hide() {
		if (mRoot != null) 
			mRoot.setVisibility(View.GONE);
	}
	
	
	// set data before showing
	protected void setData() {
		mSet = true;
	}
	
	public boolean isSet() {
		return mSet;
	}
	
	// data is set (call to override original screen data)
	protected void onDataSet() {
		mSet = true;
		refill();
	}
	
	// switch to another screen in parent group
	public void switchTo(String screenId) {
		mParentGroup.switchTo(screenId);
	}
	
	public void requestRefill() {
		mFilled = false;
	}
	
	// need to create new form before refill
	// create form in fill 
	// check if form needed to be destroyed
	public void refill() {
		requestRefill();
		if (isShown()) show();
	}

	public boolean isFilled() {
		return mFilled;
	}

	// invalidate - reaply content view after screen inflation
	public void invalidate() {
		invalidateRemove();
		invalidateShow();
	}

	void invalidateRemove() {
		
		// save state
		mShownBeforeInvalidate = isShown();
		
		// hide and clear views
		saveForm();
		if (mRoot != null) {
			if (mParentGroup != null) 
				mParentGroup.removeScreenView(mRoot);
			else 
				Common.removeAllViewsRec(mRoot);
		}
		if (mTemplate != null) {
			mTemplate.recycle();
		}
		requestTemplateReset();
		mRoot = null;
	}
	
	void invalidateShow() {
		// show again
		if (mShownBeforeInvalidate) show();
	}
	
	public boolean hasRoot() {
		return mRoot != null;
	}
	
	
	// check if screen is current in its parent group
	public boolean isShown() {
		// A screen counts as shown only when its root is visible and, if it has a group, that
		// group is shown, shows no replacement, and has this screen as current.
		boolean shown = mRoot != null && mRoot.getVisibility() == View.VISIBLE;
		
		if (mParentGroup != null) {
			shown &= (mParentGroup.isShown() && 
					mParentGroup.getReplacement() == null && 
					mParentGroup.getCurrentScreen() == this);
		}
		
		return shown;
	}
	
	// replacement show/hide
	public void showReplacement(String id) {
		mParentGroup.showReplacement(id);
	}
	
	public void hideReplacement() {
		mParentGroup.hideReplacement();
	}
	
	public void forgetReplacement() {
		if (mParentGroup != null)
			mParentGroup.forgetReplacement();
	}
	
	// template utils
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] {};
	}
	
	protected void addToTemplate() {
		// if something needed to be added to template
	}
	
	// override template alternative (user is responsible for defining template)
	protected void overrideTemplate(Template.TItem ...items) {
		mTemplate.setItems(items);
	}
	
	// template again after instance recreation if set data not called
	public void requestTemplateReset() {
		mTemplateDefined = false;
	}
	
	// template items methods
	protected void addTemplateItem(Template.TItem item) {
		mTemplate.addItem(item);
	}
	
	protected void removeTemplateItem(Template.TItem item) {
		mTemplate.removeItem(item);
	}
	
	public void registerFormItem(Template.TItem item) {
		if (mForm == null) mForm = new Form(this);
		mForm.registerItem(item);
	}

	public void saveForm() {
		if (mRoot != null && mForm != null) 
			mForm.save();
	}

	public void showForm() {
		if (mRoot != null && mForm != null) 
			mForm.show();
	}

	
	// fill layout with data
	public void fill() {
		mTemplate.setRoot(mRoot);
		mTemplate.fill();
		mFilled = true;
	}
	
	/**
	 * Before the first fill the whole template is filled anyway, so single items are skipped.
	 */
	public void fillItem(Template.TItem item) {
		if (mFilled) mTemplate.fillItem(item);
	}
	
	public void refillItem(String itemId) {
		mTemplate.fillById(itemId);
	}
	
	// inflate
	public View inflate(int viewId) {
		return mIn.inflate(viewId);
	}
	
	public View inflate(int viewId, ViewGroup parent) {
		return mIn.inflate(viewId, parent);
	}
	
	// refresh - for update images
	public void requestRefresh() {
		if (mImageLoader != null) {
			mImageLoader.clear();
		}
		// Clearing mSet makes the next show() call setData again.
		mSet = false;
	}
	
	public void refresh() {
		requestRefresh();
		if (isShown()) show();
	}

	// orientation changes handler
	public void onOrientationChanged() {
		mOrientation = mIn.getOrientation();
	}
	
	// new intent
	public void onNewIntent(Intent intent) {
		
	}
	
	// root find view shortcut
	public View findViewById(int id) {
		return mRoot == null ? null : mRoot.findViewById(id);
	}
	
	// image loader
	protected void setImageLoader(ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}
	
	public ImageLoader getImageLoaderInstance() {
		// The loader is created lazily and reused afterwards.
		mImageLoader = mImageLoader == null ? new ImageLoader() : mImageLoader;
		return mImageLoader;
	}
	
	public void toastMessage(String message) {
		Common.toastMessage(getContext(), message);
	}
	
	public void toastMessage(int messageId) {
		Common.toastMessage(getContext(), messageId);
	}
	
	// options menu events
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	
	public InterfaceScreenActivity getIn() {
		return mIn;
	}

	public Context getContext() {
		return mIn.getContext();
	}
	
	public ViewGroup getRoot() {
		return mRoot;
	}
	
	public Form getForm() {
		return mForm;
	}
	
	public void onUpdate() {
		onUpdate(true);
	}
	
	public void onUpdate(boolean currentScreen) {
		requestRefresh();
		requestRefill();
		if (currentScreen) show();
	}
	
	// key down (consumes the search key)
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the search key consumes it.
		return keyCode == KeyEvent.KEYCODE_SEARCH;
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	// connection
	public void onConnectionValidated() {}
	public void onNoConnection() {}

	public void recycle() {
		requestRefresh();
		forcedClearViews();
	}
	
	
	public boolean isForcedClearOnLeave() {
		return mForcedClearOnLeave;
	}
	
	/**
	 * return current animation or null
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public Animation getTransportAnimation(int type) {
		Animation result = null;
		switch (type) {
		case ANIMATION_TYPE_LEAVE:
			result = mAnimationLeave;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			result = mAnimationLeaveBack;
			break;
		case ANIMATION_TYPE_ENTER:
			result = mAnimationEnter;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			result = mAnimationEnterBack;
			break;
		}
		return result;
	}
	
	/**
	 * load animation and set it to chiefscreen group
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public void setTransportAnimation(int type, int id) {
		setTransportAnimation(type, AnimationUtils.loadAnimation(getContext(), id));
	}
	
	/**
	 * sets animation to chiefscreen group
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public void setTransportAnimation(int type, Animation anim) {
		// Duration and start offset follow the system scale; for example 300 ms at scale 0.5
		// becomes 150 ms, and scale 0 gives 0.
		anim.setDuration((int) (anim.getDuration() * getAnimationScale()));
		anim.setStartOffset((int) (anim.getStartOffset() * getAnimationScale()));
		
		switch (type) {
		case ANIMATION_TYPE_LEAVE:
			mAnimationLeave = anim;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			mAnimationLeaveBack = anim;
			break;
		case ANIMATION_TYPE_ENTER:
			mAnimationEnter = anim;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			mAnimationEnterBack = anim;
			break;
		}
	}
	
	public void clearTransportAnimations() {
		mAnimationLeave = null;
		mAnimationLeaveBack = null;
		mAnimationEnter = null;
		mAnimationEnterBack = null;
		mAnimationLeaveOther = null;
		mAnimationLeaveBackOther = null;
		mAnimationEnterOther = null;
		mAnimationEnterBackOther = null;
	}
	
	/**
	 * return current animation or null
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public Animation getTransportAnimationOther(int type) {
		Animation resultOther = null;
		switch (type) {
		case ANIMATION_TYPE_LEAVE:
			resultOther = mAnimationLeaveOther;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			resultOther = mAnimationLeaveBackOther;
			break;
		case ANIMATION_TYPE_ENTER:
			resultOther = mAnimationEnterOther;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			resultOther = mAnimationEnterBackOther;
			break;
		}
		return resultOther;
	}
	
	/**
	 * load animation and set it to chiefscreen group
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public void setTransportAnimationOther(int type, int id) {
		setTransportAnimationOther(type, AnimationUtils.loadAnimation(getContext(), id));
	}
	
	/**
	 * sets animation to chiefscreen group
	 * 
	 * ANIMATION_TYPE can be  <EnterAnimation>  <EnterBackAnimation> <LeaveAnimation> <LeaveBackAnimation>
	 */	
	public void setTransportAnimationOther(int type, Animation anim) {
		// Same scaling as setTransportAnimation.
		anim.setDuration((int) (anim.getDuration() * getAnimationScale()));
		anim.setStartOffset((int) (anim.getStartOffset() * getAnimationScale()));
		
		switch (type) {
		case ANIMATION_TYPE_LEAVE:
			mAnimationLeaveOther = anim;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			mAnimationLeaveBackOther = anim;
			break;
		case ANIMATION_TYPE_ENTER:
			mAnimationEnterOther = anim;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			mAnimationEnterBackOther = anim;
			break;
		}
	}
	
	
	/**
	 * schedule an animation for current screen
	 * several animations can be scheduled, but only a last animation will be performed
	 * however all animations will be properly added to stack for further back navigation
	 */
	public void scheduleAnimation(Animation anim) {
		// A null entry is allowed: when it is taken, enter or leave simply finish without an
		// animation.
		mPendingAnimations.add(anim);
	}
	
	
	// should be returned each enter or leave request
	protected void startAnimation(Animation animation, final TransitionAnimationListener listener, boolean entering) {
		// With no root to animate, or no animation, the end callback runs at once, so enter and
		// leave always complete.
		if (mRoot == null || animation == null) {
			if ( entering)
				onEnter();
			else onLeave();
			return;
		}
		if (listener != null) {
			listener.setEntering(entering);
			animation.setAnimationListener(listener);
		}
		mRoot.startAnimation(animation);
	}
	
	public Float getAnimationScale() {
		// The scale is read once and cached for all screens. It stays 1 if the setting cannot be
		// read.
		if (mAnimationScale == null) {
			mAnimationScale = 1f;
			try {
				mAnimationScale = Settings.System.getFloat(getContext().getContentResolver(),
						Settings.System.TRANSITION_ANIMATION_SCALE);
			} catch (Throwable e) {}
		}
		return mAnimationScale;
	}
	
	class TransitionAnimationListener implements Animation.AnimationListener {
		private boolean mEntering;
	
		@Override
		public void onAnimationStart(Animation animation) {
			// this hack needed to play animation on screen with GONE state (animation with start delay)
			View root = mRoot != null ? mRoot : mSavedRoot; 
			// This only acts on a root hidden by enter() for a delayed animation. It falls back to
			// the root saved by leave().
			if (root != null && animation.getStartOffset() > 0 && root.getVisibility() == View.GONE) {
				root.setVisibility(View.VISIBLE);
			}
			
		}
		
		public void setEntering(boolean entering) {
			mEntering = entering;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			try {
			// The callback is posted rather than run inside the animation callback, so onEnter or
			// onLeave can change views safely; any exception from posting is ignored.
			Common.postFromThread(new Runnable() {
				
				@Override
				public void run() {
					if (mEntering) onEnter();
					else onLeave();
				}
			});
			} catch (Exception e) {}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
	}
	
	
}
