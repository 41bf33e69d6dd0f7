/*
 * Treats each child of a LinearLayout as a tab button and keeps one selected index, mSelected,
 * where -1 means none. On every layout it attaches its own focus and click listeners to the
 * container and to each child, then reapplies the selection with focusOn. A click, or a child
 * gaining focus while mOnScreen is true, turns into selectButton, which marks the child selected
 * and calls the listener only when the index changes. mOnScreen starts false and is changed only
 * through onScreen.
 */
package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabButtonContainer extends LinearLayout {
    private boolean mOnScreen;
    private int mSelected;
    private OnButtonSelectListener mOnButtonSelectListener;

    /**
     * Shared by the container and every child. When mOnScreen is false, any focus gain is
     * redirected to the selected child. When on screen and the container itself gets focus,
     * mSelected is clamped to the last child and focus passes to that child; e.g. with 3 children,
     * mSelected 5 becomes 2. Focus on a child selects it.
     */
    private final OnFocusChangeListener mOnButtonFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                if (!mOnScreen) {
                    focusOn(mSelected);
                }else if(v == TabButtonContainer.this){
                    if(getChildCount() > 0){
                        if(mSelected > getChildCount()-1)
                            mSelected = getChildCount()-1;
                        // -1 means nothing is selected, so focus stays on the container.
                        if(mSelected > -1) {
                            View child = getChildAt(mSelected);
                            child.requestFocus();
                        }
                    }
                }
                else
                    selectButton(v);
            }
        }
    };

    private final OnClickListener mOnButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            selectButton(v);
        }
    };

    public interface OnButtonSelectListener{
        public void onButtonSelect(int position);
    }

    public TabButtonContainer(Context context) {
        super(context);
        init();
    }

    public TabButtonContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init(){
        mOnScreen = false;
        mSelected = -1;
    }

    public void setOnButtonSelectListener(OnButtonSelectListener listener){
        mOnButtonSelectListener = listener;
    }

    public int getButtonCount(){
        return getChildCount();
    }

    public View getButtonAt(int position){
        return getChildAt(position);
    }

    /**
     * Reassigns the listeners so that children added since the last call also get them; this
     * replaces any focus or click listeners set on the children elsewhere.
     */
    public void resetListeners(){
        setOnFocusChangeListener(mOnButtonFocusChangeListener);

        int childCount = getButtonCount();
        for(int i = 0; i < childCount; i++){
            View v = getButtonAt(i);
            v.setOnFocusChangeListener(mOnButtonFocusChangeListener);
            v.setOnClickListener(mOnButtonClickListener);
        }
    }

    public void onScreen(boolean onScreen){
        mOnScreen = onScreen;
    }

    /**
     * getChildAt returns null for an out-of-range index, so -1 or a stale index changes nothing.
     * Otherwise every other child is deselected, mSelected is set and the child takes focus; no
     * listener is called.
     */
    public void focusOn(int position){
        View selected = getChildAt(position);
        if(selected != null){
            int childCount = getChildCount();
            for(int i = 0; i < childCount; i++){
                if(i != position){
                    View v = getChildAt(i);
                    v.setSelected(false);
                }
            }
            mSelected = position;
            selected.setSelected(true);
            selected.requestFocus();
        }
    }

    /**
     * Selecting the current index again does nothing and sends no notification.
     */
    public void selectButton(int position){
        if(mSelected != position) {
            focusOn(position);
            if(mOnButtonSelectListener != null)
                mOnButtonSelectListener.onButtonSelect(position);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        // Runs on every layout so that the listeners and the selected state follow the current
        // children.
        resetListeners();
        focusOn(mSelected);
    }

    /**
     * Finds the index by identity; a view that is not a child selects nothing.
     */
    private void selectButton(View v){
        int childCount = getChildCount();
        for(int i = 0; i < childCount; i++){
            View child = getChildAt(i);
            if(v == child)
                selectButton(i);
        }
    }
}
