/*
 * Manages a set of named screens, switches between them and keeps a history stack of transports so
 * navigation can be replayed backwards. switchTo, forward and useTransport look up the target id
 * in this group's screen map, or pass the transport up to a parent ScreenGroup when the id is not
 * found here. The target's onTransport can refuse a switch. Each accepted switch may record a
 * HistoryEntry and pick enter and leave animations, then calls leaveCurrent, swaps mCurrent and
 * calls enterCurrent. goBack first lets the current screen or a nested group consume the press,
 * then pops history and replays the earlier transport with mIsGoingBack set.
 */
package ds.framework.screen;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ScreenGroup extends AbsScreenGroup implements NavigationInterface {

    /** History Array. */
    private final ArrayList<HistoryEntry> mHistory = new ArrayList<HistoryEntry>();

    /**
     * True only while goBack or goBackToFirst replays a transport, so useTransport picks the back
     * animations (ENTER_BACK and LEAVE_BACK) and skips saving history.
     */
    private boolean mIsGoingBack = false;

    /**
     * Source of the last accepted switch; with mLastTransport it lets useTransport ignore a
     * repeated request from the same source to the same target.
     */
    private AbsScreen mLastFrom;

    private Transport mLastTransport;

    /**
     * Set by changeCurrentTransportData; once the target's onTransport accepts, useTransport
     * copies it into transport.data before history is saved, then clears it.
     */
    private Object mChangedTransportData;

    /**
     * One-shot animations from setTemporaryTransportAnimation; useTransport prefers them over the
     * screens' own animations and clears each one after use.
     */
    private Animation mTemporaryAnimationLeave = null;
    private Animation mTemporaryAnimationEnter = null;
    /**
     * When false, useTransport schedules no animations and does not reorder views.
     */
    protected boolean mAnimationEnabled = true;
    
    /**
     * Set by goBackToFirst and read by onEnter, which resets this group and its subgroups once and
     * then clears the flag.
     */
    private boolean mGoingBackToFirst = false;
    
    /**
     * Constructor of ScreenGroup.
     * 
     * @param in Interface.
     */
    public ScreenGroup(InterfaceScreenActivity in, int containerResId) {
        super(in, containerResId);
    }

    /**
     * Constructor of ScreenGroup.
     * 
     * @param in Interface.
     */
    public ScreenGroup(InterfaceScreenActivity in, ViewGroup container) {
        super(in, container);
    }

    public ScreenGroup(InterfaceScreenActivity in) {
        // The null goes to the ViewGroup constructor, since an int parameter cannot take null.
        this(in, null);
    }
    
    /**
     * Will add specified screen to list.
     * 
     * @param id Id of screen.
     * @param screen Instance of screen to add.
     * @param parentId The group id.
     */
    public void addScreen(String id, Screen screen, String parentId) {
        // parentId is resolved through getScreenById and cast to Screen before the screen is
        // registered under id.
        screen.setParent((Screen)getScreenById(parentId));
        addScreen(id, screen);
    }
    
    /**
     * Seeds history with one entry that has no source and a transport to the starter id, so the
     * start screen sits at the bottom of the history stack.
     */
    protected void setStartScreen(String starter) {
        mHistory.clear();
        mHistory.add(new ScreenGroup.HistoryEntry(null, new Transport(starter)));
        super.setStartScreen(starter);
    }
    
    public void resetToStartScreen() {
        super.resetToStartScreen();
        // Forgets the last source so the first switch after a reset is not treated as a repeat.
        mLastFrom = null;
    }
    
    public Screen getCurrent() {
        return (Screen)mCurrent;
    }
    
    public ScreenGroup getCurrentGroup() {
        return (ScreenGroup)mCurrent;
    }
    
    public void setAnimationEnabled(boolean enabled) {
        mAnimationEnabled = enabled;
    }
    
    @Override
    public void switchTo(String screenId) {
        switchTo(screenId, null);
    }

    public void switchTo(String screenId, Object data) {
        useTransport(mCurrent, new Transport(screenId, data));
    }

    /**
     * Drops the newest entry, which belongs to the screen being left, so the new transport takes
     * its place. With history [A, B] and B current, forward to C gives [A, C], and goBack from C
     * returns to A.
     */
    public void forward(Transport transport) {
        removeLastFromHistory();
        useTransport(mCurrent, transport);
    }

    public void useTransport(AbsScreen from, Transport transport) {
        useTransport(from, transport, true);
    }

    public void useTransport(AbsScreen from, Transport transport, boolean saveHistory) {
        assert from == null || from instanceof Screen || from instanceof ScreenGroup;
        // Finds the key under which from is registered by a linear scan using equals; a null or
        // unregistered source gets the empty id, which is what the target's onTransport receives.
        String fromId = null;
        if (from != null) {
            for (Iterator<Map.Entry<String, AbsScreen>> siE = mScreens.entrySet().iterator(); siE.hasNext();) {
                Map.Entry<String, AbsScreen> entry = siE.next();
                if (entry.getValue().equals(from)) {
                    fromId = entry.getKey();
                    break;
                }
            }
        }
        if (fromId == null) {
            fromId = "";
        }

        mNext = mScreens.get(transport.to);
        // target is not in this group, let the parent group handle it
        if (mNext == null && mParentGroup != null && mParentGroup instanceof ScreenGroup) {
            AbsScreen parentFrom = null;
            if (mParentGroup.getCurrentScreen() != null) {
                parentFrom = mParentGroup.getCurrentScreen();
            }
            ((ScreenGroup)mParentGroup).useTransport(parentFrom, transport);
        } else if (from == null || from != mLastFrom || from == mNext || !transport.to.equals(mLastTransport.to)) {
            assert mNext instanceof NavigationInterface;
            
            // A target whose root view exists but is detached from any parent is invalidated
            // before it receives the transport.
            if (mNext.getRoot() != null && mNext.getRoot().getParent() == null) {
                mNext.invalidate();
            }

            // The target refuses by returning false: nothing is switched or recorded. If the
            // refusal happens during a back replay, goBack runs again to step one entry further
            // back.
            if (!((NavigationInterface)mNext).onTransport(fromId, transport.data)) {
                if (mIsGoingBack) {
                    goBack();
                }
                return;
            }
            
            if (mChangedTransportData != null) {
                transport.data = mChangedTransportData;
                mChangedTransportData = null;
            }

            // Back replays pass false, so the entry they return to is not pushed a second time.
            if (saveHistory) {
                addToHistory(new HistoryEntry(from, transport));
            }

            // Enter animation priority: the one-shot temporary animation, then what the current
            // screen supplies for whatever enters after it, then the entering screen's own
            // animation. Back navigation asks for the _BACK types.
            Animation animIn = null, animOut = null;
            if (mAnimationEnabled) {
                if (mTemporaryAnimationEnter != null) {
                    animIn = mTemporaryAnimationEnter;
                    mTemporaryAnimationEnter = null;
                } else {
                    if (mCurrent != null) {
                        animIn = mCurrent.getTransportAnimationOther(mIsGoingBack ? ANIMATION_TYPE_ENTER_BACK : ANIMATION_TYPE_ENTER);
                    }
                    if (animIn == null) {
                        animIn = mNext.getTransportAnimation(mIsGoingBack ? ANIMATION_TYPE_ENTER_BACK : ANIMATION_TYPE_ENTER);
                    }
                }

                mNext.scheduleAnimation(animIn);

                // The leave animation mirrors this: the temporary animation, then what the
                // entering screen supplies for the screen it replaces, then the leaving screen's
                // own animation.
                if (mCurrent != null) {
                    if (mTemporaryAnimationLeave != null) {
                        animOut = mTemporaryAnimationLeave;
                        mTemporaryAnimationLeave = null;
                    } else {
                        animOut = mNext.getTransportAnimationOther(mIsGoingBack ? ANIMATION_TYPE_LEAVE_BACK : ANIMATION_TYPE_LEAVE);
                        if (animOut == null) {
                            animOut = mCurrent.getTransportAnimation(mIsGoingBack ? ANIMATION_TYPE_LEAVE_BACK : ANIMATION_TYPE_LEAVE);
                        }
                    }
                    if (animIn != null || animOut != null) {
                        // bring the upper screen's view to the front of its parent
                        final View root;
                        // The upper view is the entering screen going forward and the leaving
                        // screen going back, so a back animation plays over the screen being
                        // revealed.
                        if (mIsGoingBack) {
                            root = mCurrent.getRoot();
                        } else {
                            root = mNext.getRoot();
                        }
                        if (root != null) {
                            final ViewGroup parentView = (ViewGroup)root.getParent();
                            // Removing and re-adding makes the view the last child, which a
                            // ViewGroup draws on top.
                            parentView.removeView(root);
                            parentView.addView(root);
                        }
                    }
                    mCurrent.scheduleAnimation(animOut);
                }
            }

            // Records this switch for the repeat check, leaves the old screen, makes the target
            // current and enters it. mNext is cleared, so it holds a value only during a switch.
            mLastFrom = from;
            mLastTransport = transport;
            leaveCurrent();
            mCurrent = mNext;
            mNext = null;
            enterCurrent();
        }
    }
    
    @Override
    public void onLeave(AbsScreen from) {
        
    }
    
    @Override
    public void onEnter(AbsScreen to) {
    	// reset this group and its sub groups after goBackToFirst()
    	if (mGoingBackToFirst) {
    		mGoingBackToFirst = false;
	    	resetToStartScreen();
	    	// Each child group drops its current screen before resetting, so it starts over from
	    	// its own start screen.
	    	for (AbsScreen screen : mScreens.values()) {
	    		if (screen instanceof AbsScreenGroup) {
	    			((AbsScreenGroup)screen).leaveCurrent();
					((AbsScreenGroup)screen).resetToStartScreen();
	    		}
	    	}
	    	mLastFrom = null;
    	}
        super.onEnter(to);
    }
    
    /**
     * Delegates to the current screen, or else to mOld, when that screen can take transports; with
     * neither, the group accepts.
     */
    public boolean onTransport(String from, Object data) {
        if (mCurrent != null && mCurrent instanceof NavigationInterface) {
            return ((NavigationInterface)mCurrent).onTransport(from, data);
        } else if (mOld != null && mOld instanceof NavigationInterface) {
            return ((NavigationInterface)mOld).onTransport(from, data);
        } else {
            return true;
        }
    }

    public void setTemporaryTransportAnimation(int type, int animRes) {
        // Loads the resource with the group's context and stores it through the Animation
        // overload.
        Animation anim = AnimationUtils.loadAnimation(getContext(), animRes);
        setTemporaryTransportAnimation(type, anim);
    }

    /**
     * Only the ENTER and LEAVE types are stored; any other type is ignored. The animation
     * is used once and then cleared.
     */
    public void setTemporaryTransportAnimation(int type, Animation anim) {
        switch (type) {
            case ANIMATION_TYPE_ENTER:
                mTemporaryAnimationEnter = anim;
                break;
            case ANIMATION_TYPE_LEAVE:
                mTemporaryAnimationLeave = anim;
                break;
        }
    }

    public boolean onGoBack() {
        return true;
    }

    public boolean goBack() {
        return goBack(1);
    }

    public boolean goBack(int steps) {
        // True when the current screen's onGoBack returned false, meaning it consumed the back
        // press.
        final boolean consumedByCurrent = mCurrent != null && !((NavigationInterface)mCurrent).onGoBack();
        
        if (consumedByCurrent) {
            return true;
        } else if (mCurrent instanceof ScreenGroup) {
            final ScreenGroup currentGroup = (ScreenGroup)mCurrent;
            if (currentGroup.goBack(steps)) {
                return true;
            }
        }
        
        int sH = mHistory.size();
        // With sH 3 and steps 2, entries 2 and 1 are removed, and entry 0 is replayed without a
        // new history entry. At least one entry must stay, so sH must be greater than steps.
        if (sH > steps) {
            HistoryEntry last = mHistory.remove(--sH);
            // The removal above counts as one step, and this loop removes the rest. With sH 5 and
            // steps 3, entries 4, 3 and 2 are removed, sH ends at 2 and entry 1 is replayed.
            for (; steps > 1; steps--) {
                last = mHistory.remove(--sH);
            }
            
            // A guard: the group never has an empty history.
            if (sH == 0) {
                mHistory.add(last);
                return false;
            }
            
            // The entry now on top is the destination; it stays in history, because the replay
            // below adds no new entry.
            last = getLastFromHistory();

            // The flag is true only around the replay; useTransport reads it to choose back
            // animations and to retry on refusal.
            mIsGoingBack = true;
            useTransport(mCurrent, last.transport, false);
            mIsGoingBack = false;
            return true;
        }
        // Too few entries: returns false so an enclosing group or the caller can handle the back
        // press.
        return false;
    }
    
	public void goBackToFirst() {
		// Jumps straight to the screen at the bottom of history without removing any entries. If
		// that screen is already current and is a group, the request is passed down into it.
		HistoryEntry first = mHistory.get(0);
		AbsScreen firstScreen = findScreen(first.transport.to);
		
		if(mCurrent != null && mCurrent != firstScreen) {
			// A first screen that is a group is reset to its own start screen beforehand.
			if (firstScreen instanceof ScreenGroup) {
				((ScreenGroup)firstScreen).resetToStartScreen();
			}
			
			mIsGoingBack = true;
			mGoingBackToFirst = true;
			// A null source means the repeat check never blocks this switch, and saveHistory false
			// leaves history unchanged.
			useTransport(null, mHistory.get(0).transport, false);
			mIsGoingBack = false;
		} else if (mCurrent != null && mCurrent instanceof ScreenGroup) {
			((ScreenGroup)mCurrent).goBackToFirst();
		}
	}
	
    public void addToHistory(HistoryEntry entry) {
        mHistory.add(entry);
    }

    protected HistoryEntry getLastFromHistory() {
        // Returns null when history is empty.
        HistoryEntry last = null;
        int sH = mHistory.size();
        if (sH > 0) {
            last = mHistory.get(sH - 1);
        }
        return last;
    }
    
    /**
     * Returns the live list rather than a copy, so changes to it change navigation.
     */
    protected ArrayList<HistoryEntry> getHistory(){
    	return mHistory;
    }

    /**
     * Returns the removed entry, or null when history is empty.
     */
    public HistoryEntry removeLastFromHistory() {
        HistoryEntry last = null;
        int sH = mHistory.size();
        if (sH > 0) {
            last = mHistory.remove(sH - 1);
        }
        return last;
    }

    public void changeLastHistoryData(Object data) {
        int sH = mHistory.size();
        if (sH > 0) {
            // Changes the stored Transport in place, so a later replay of that entry delivers the
            // new data.
            mHistory.get(sH - 1).transport.data = data;
        }
    }
    

    public void changeCurrentTransportData(Object data) {
        // Takes effect only on the next switch that the target accepts.
        mChangedTransportData = data;
    }
    
    public void clearHistory() {
        clearHistory(false);
    }
    
    public void clearHistory(boolean toEmpty) {
        // Keeps only the first entry unless toEmpty is true; an empty history stays empty.
        if (mHistory.size() != 0) {
            HistoryEntry first = mHistory.get(0);
            mHistory.clear();
            if (!toEmpty) {
                mHistory.add(first);
            }
        }
    }

    public boolean isGoingBack() {
        return mIsGoingBack;
    }
    
    /**
     * One navigation step: the screen the switch came from, null for the start entry, and the
     * transport that reached the target. goBack replays only the transport.
     */
    static public class HistoryEntry {

        public AbsScreen from;

        public Transport transport;

        public HistoryEntry(AbsScreen from, Transport transport) {
            this.from = from;
            this.transport = transport;
        }
    }
}
