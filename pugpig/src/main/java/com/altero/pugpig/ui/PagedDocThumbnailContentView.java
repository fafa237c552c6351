package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

/**
 * 
 *   Contentview used for thumbnail view. 
 *   Draws contents of thumbnail control.
 *
 */
class PagedDocThumbnailContentView extends View {
	protected PagedDocThumbnailControl control;

	public PagedDocThumbnailContentView(Context context) {
		super(context);
	}

	public PagedDocThumbnailContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagedDocThumbnailContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	void setControl(PagedDocThumbnailControl newControl) {
		control = newControl;
	}

	PagedDocThumbnailControl control() {
		return control;
	}
	
	/**
	 * Draws only the pages that overlap this view. The view covers just a window of the thumbnail
	 * strip, positioned by the control, so its left edge is its offset within the strip.
	 */
	protected void onDraw(Canvas canvas) {
		/* Work out which pages to draw, and in what positions. */
		Rect frame = new Rect(getLeft(), getTop(), getWidth(), getHeight());
		Size pageSize = control.pageSize();
		// Strip coordinate of this view's left edge with the centring padding removed. With
		// fullWidth 110, x 250 and width 330, pages 2 to 5 are drawn: first is floor(250/110)=2
		// and last is ceil(580/110)=6, exclusive.
		float x = frame.origin.x - control.horizontalPadding();
	    // Centres the page vertically within the view.
	    float y = (frame.size.height - pageSize.height) / 2;
	    float fullWidth = pageSize.width + control.pageSeparation();
	    int orientation = control.pageOrientation();
	    int first = (int)Math.floor(x / fullWidth);
	    int last = (int)Math.ceil((x + frame.size.width) / fullWidth);
	    
	    /* Draw the pages. */
	    Rect dest = new Rect(0, y, pageSize.width, pageSize.height);
	    // Created only when some page in view has neither a thumbnail nor a placeholder.
	    Paint paint = null;	// Create paint on demand.
	    for(int page = first; page < last; page++) {
	    	/* Is this index within range? */
	    	if((page >= 0) && (page < control.numberOfPages())) {
	    		// Converts the page's strip position to this view's local coordinates.
	    		dest.origin.x = (page * fullWidth) - x;
	    		Bitmap image = control.imageForPageNumber(page, orientation);	/* Could be placeholders. */
	    		if(image != null)
	    			BitmapUtils.drawInRect(image, dest, canvas);
	    		else {
	    			/* No image for this page. Fill with white. */
	    			if(paint == null) {
	    				paint = new Paint();
	    			    paint.setARGB(255, 255, 255, 255);
	    			}
	    			canvas.drawRect(dest.origin.x, dest.origin.y, 
	    			        		dest.origin.x + dest.size.width, dest.origin.y + dest.size.height, paint);
	    		}
	    	}
	    }
	}
}
