/*
 * Wraps a ListView in a table-style API: a DataSource gives the row count and builds each row's
 * cell, and an optional Delegate gives row heights, sees each cell before display and decides
 * selection. The private adapter drives both from getView. It stores the cell size and the view
 * offered for reuse in instance fields that cellWithIdentifier and
 * dequeueReusableCellWithIdentifier read, so those two only work when called from inside the data
 * source's cell callback. A five-pixel drop shadow is painted along the right edge, and the right
 * padding set here leaves room for it.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class TableView extends ListView
{
	/**
	 * Supplies rows for a single section: the adapter only ever asks for section 0, and an index
	 * path is just the row position.
	 */
	interface DataSource
	{
		public int tableViewNumberOfRowsInSection(TableView tableView, int section);
		public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
	}
	
	/**
	 * Optional callbacks. Every call site checks for null, so a table without a delegate gets
	 * cells sized to zero height and ignores taps.
	 */
	interface Delegate
	{
		public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
		public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);
		public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);
		public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);
	}
	
	protected TableView(Context context)
	{
		super(context);
		initControl();
	}
	
	protected TableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initControl();
	}
	
	protected TableView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context,attrs,defStyle);
		initControl();
	}
	
	private void initControl()
	{
		// A transparent selector and no divider leave all visual styling to the cells themselves.
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		setDivider(null);
		setDividerHeight(0);
		ViewUtils.disableViewOverscroll(this);
		// A zero cache colour hint keeps the list from filling rows with an opaque colour while
		// scrolling, so a transparent background stays transparent.
		setCacheColorHint(0);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(delegate != null) {
					Integer indexPath = position;
					// The delegate may cancel the tap by returning null, or redirect it by
					// returning another row, and that row is what reaches
					// tableViewDidSelectRowAtIndexPath.
					indexPath = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, indexPath);
					if(indexPath != null)
						delegate.tableViewDidSelectRowAtIndexPath(TableView.this, indexPath);
				}
			}
		});
		// Right padding reserves the strip where draw paints the shadow, so rows are laid out
		// short of it.
		setPadding(0,0,shadowWidth,0);
	}

	protected void setDataSource(DataSource dataSource) {
		// Each call builds a fresh adapter, so the list rereads the row count and rebuilds its
		// views from the new source.
		adapter = new TableAdapter(dataSource);
		setAdapter(adapter);
	}

	protected void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	protected void setContentInsets(EdgeInsets edgeInsets) {
		// Insets sit on top of the shadow strip; for example, a right inset of 10 gives a right
		// padding of 15.
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right + shadowWidth, edgeInsets.bottom);
	}
	
	protected int getContentWidth() {
		return (getWidth() - getPaddingLeft() - getPaddingRight());
	}
    
    protected void reloadData()
    {
    	adapter.notifyDataSetChanged();
    }
    
    /**
     * Refreshes only rows that are on screen. Each visible child goes back to getView as the view
     * to reuse, so the data source can fill it in place through dequeueReusableCellWithIdentifier;
     * the view getView returns is not attached here. With rows 4 to 9 visible, position 6 maps to
     * child 2 and position 12 is skipped.
     */
    protected void reloadRowsAtIndexPaths(ArrayList indexPaths)
    {
    	int start = this.getFirstVisiblePosition();
    	int end = this.getLastVisiblePosition();
    	for(Integer pos : (ArrayList<Integer>)indexPaths) {
    		if(pos >= start && pos <= end) {
    			View view = this.getChildAt(pos - start);
    			adapter.getView(pos, view, this);
    		}
    	}
    }

    protected void scrollToRowAtIndexPath(Integer indexPath)
    {
    	smoothScrollToPosition(indexPath);
    }
    
    /**
     * Builds a new cell sized from cellWidth and cellHeight, which getView sets just before asking
     * the data source for a cell. The identifier is kept in the tag so
     * dequeueReusableCellWithIdentifier can match it later, and the immediate layout gives the
     * cell real bounds for placing subviews.
     */
    protected ViewGroup cellWithIdentifier(String identifier)
    {
		ViewGroup cell = new RelativeLayout(getContext());
		cell.setTag(identifier);
		cell.setLayoutParams(new LayoutParams(cellWidth, cellHeight));
		cell.layout(0, 0, cellWidth, cellHeight);
		return cell;
    }
    
    /**
     * Returns the view the list offered for recycling, but only while getView is running and only
     * if that view was made with the same identifier; otherwise it returns null, and the caller
     * falls back to cellWithIdentifier. The cell is resized to the current row.
     */
    protected ViewGroup dequeueReusableCellWithIdentifier(String identifier)
    {
		if (cell == null) return null;
		String currentIdentifier = cell.getTag().toString();
		if (!currentIdentifier.equals(identifier)) return null;
		cell.setLayoutParams(new LayoutParams(cellWidth, cellHeight));
		cell.layout(0, 0, cellWidth, cellHeight);
		return cell;
    }

    /*** drop shadow ***/
	private final int shadowWidth = 5;
	private Paint shadowPaint;
	private final Matrix shadowMatrix = new Matrix();
	
    @Override
    public void draw(Canvas canvas) {
    	// Clip the list content short of the shadow strip, then restore the clip saved before it
    	// so the shadow can be painted.
    	int saveCount = canvas.save();
    	canvas.clipRect(0, 0, canvas.getWidth() - shadowWidth, canvas.getHeight());
    	super.draw(canvas);
    	canvas.restoreToCount(saveCount);

		// The paint is built once; the gradient offset follows the width of each draw.
		if (shadowPaint == null) {
			Shader shadowShader = new LinearGradient(0, 0, shadowWidth, 0, Color.DKGRAY, Color.TRANSPARENT, Shader.TileMode.CLAMP);
			shadowPaint = new Paint();
	    	shadowPaint.setShader(shadowShader);
		}
		// The gradient runs from dark grey at x 0 to transparent at x 5 in shader space, so it is
		// moved to the right edge on each draw; with a width of 320 it covers 315 to 320.
		shadowMatrix.setTranslate(getWidth() - shadowWidth, 0);
		shadowPaint.getShader().setLocalMatrix(shadowMatrix);
		canvas.drawRect(getWidth() - shadowWidth, 0, getWidth(), getHeight(), shadowPaint);
    }
    
    /*** private definitions ***/
	private TableAdapter adapter;
	private Delegate delegate;
	private ViewGroup cell;
	private int cellWidth;
	private int cellHeight;

	/**
	 * Bridges the list to the data source. With a single view type, any recycled row may be
	 * offered to any position.
	 */
	private class TableAdapter extends BaseAdapter {
		private TableAdapter(DataSource dataSource) {
			this.dataSource = dataSource;
		}
		@Override
		public int getCount() {
			return dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// "cell" is an instance member so that cellWithIdentifier and
			// dequeueReusableCellWithIdentifier can see the view being reused
			cell = (ViewGroup)convertView;

			// Width and height are set before the data source is called, because
			// cellWithIdentifier and dequeueReusableCellWithIdentifier size the cell from them.
			cellWidth = getWidth() - getPaddingLeft() - getPaddingRight();
			cellHeight = 0;
			if(delegate != null) // delegate is optional for cellHeight
				cellHeight = (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
			
			cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, (Integer)position);

			if(delegate != null)
				delegate.tableViewWillDisplayCell(TableView.this, cell, (Integer)position);
			convertView = cell;
			// Clearing the field ends the reuse window, so dequeue calls made outside getView
			// return null.
			cell = null;
			return convertView;
		}
		private DataSource dataSource;
	}
}
