/*
 * Fills a sub screen's related list, filtered by the entry passed in through onTransport. setData
 * shows the loader, then either asks the related DataSet to download its sequence and, once that
 * is loaded, posts loadRelatedList through mRoot, or loads at once when there is no related set.
 * loadRelatedList fills mRelatedList through mListData, gives it to mRelatedAdapter and hides the
 * loader. defineTemplate binds the loader flag, the loader animation and the list view to these
 * fields.
 */
package mivevel.ds.mobessence.screen.part;

import mivevel.ds.mobessence.R;
import mivevel.ds.mobessence.app.MobileEssenceActivity;
import mivevel.ds.mobessence.data.DataSet;
import mivevel.ds.mobessence.data.interfaces.RelatedListDataInterface;
import mivevel.ds.mobessence.io.SequenceLoader;
import mivevel.ds.mobessence.screen.SubScreen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.WBoolean;
import ds.framework.screen.FramedScreen;
import ds.framework.template.Template;
import ds.framework.widget.TemplateListAdapter;

public class AbsRelatedListSubScreen extends SubScreen {

	/**
	 * Related List
	 */
	protected TemplateListAdapter<CursorEntry> mRelatedAdapter;
	protected final CursorEntryList mRelatedList = new CursorEntryList();
	protected RelatedListDataInterface mListData;
	private final DataSet mRelatedSet;
	/**
	 * Queues the reload through mRoot instead of loading inside the callback; when mRoot is null
	 * the result is dropped, so the loader flag set in setData stays true.
	 */
	private final SequenceLoader.OnSequenceLoadedListener mOnRelatedSequenceLoadedListener = new SubScreen.OnSubScreenSequenceLoadedListener() {
		
		@Override
		public void onLoad() {
			if(mRoot != null) {
				mRoot.post(new Runnable() {
					
					@Override
					public void run() {
						loadRelatedList();
					}
				});
			}
		}
	};
	
	private final WBoolean mRelatedLoaderVisible;
	private final int mLoaderViewId;
	private final int mLoaderAnimationRes;
	private final WBoolean mRelatedLoaded;

	public AbsRelatedListSubScreen(InterfaceScreenActivity in, int layoutId, int loaderViewId, int loaderAnimationRes,
			RelatedListDataInterface listData) {
		super(in, layoutId);

		this.mRelatedLoaderVisible = new WBoolean();
		this.mRelatedLoaded = new WBoolean();
		this.mListData = listData;
		// The hosting activity must be a MobileEssenceActivity or this cast throws
		// ClassCastException; a null set here makes setData load the list directly with no
		// download.
		this.mRelatedSet = ((MobileEssenceActivity) mIn).getDataSet(listData.getRelatedSetId());
		this.mLoaderViewId = loaderViewId;
		this.mLoaderAnimationRes = loaderAnimationRes;
	}

	public AbsRelatedListSubScreen(FramedScreen container, int layoutId, int containerFrameLayoutResId,
			int loaderViewId, int loaderAnimationRes, RelatedListDataInterface listData) {
		super(container, layoutId, containerFrameLayoutResId);

		this.mRelatedLoaderVisible = new WBoolean();
		this.mRelatedLoaded = new WBoolean();
		this.mListData = listData;
		this.mRelatedSet = ((MobileEssenceActivity) mIn).getDataSet(listData.getRelatedSetId());
		this.mLoaderViewId = loaderViewId;
		this.mLoaderAnimationRes = loaderAnimationRes;
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		return new Template.TItem[] {
				//Related Set: loader visibility and loader animation
				new Template.TItem(mLoaderViewId, mRelatedLoaderVisible, Template.VISIBLE_IF),
				new Template.TItem(mLoaderViewId, mLoaderAnimationRes, Template.BACKGROUND_ANIMATION),
				new Template.TItem(R.id.lv_related, mRelatedAdapter),
		};	
	}
	
	@Override
	public boolean onTransport(String from, Object data) {
		// Accepts either a CursorEntry, whose id becomes the filter, or an Integer id; any other
		// data type makes the cast throw ClassCastException.
		if(data instanceof CursorEntry) {
			mListData.setEntryFilterId(((CursorEntry) data).id.get());
		}
		else {
			mListData.setEntryFilterId((Integer)data);
		}
		
		return super.onTransport(from, data);
	}

	@Override
	public void setData() {

		//Reload List
		mRelatedLoaderVisible.set(true);
		// Marks the list as not loaded until loadRelatedList runs, whichever path setData takes.
		mRelatedLoaded.set(false);
		if(mRelatedSet != null) {
			mRelatedSet.downloadSequence(mOnRelatedSequenceLoadedListener);
		}
		else {
			loadRelatedList();
		}



	}

	private void loadRelatedList() {
		mListData.loadList(mRelatedList);
		mRelatedAdapter.setItems(mRelatedList);
		mRelatedLoaded.set(true);
		mRelatedLoaderVisible.set(false);
		onDataSet();
	}


	
}
