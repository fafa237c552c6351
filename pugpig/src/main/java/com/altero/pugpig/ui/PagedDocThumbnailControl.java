/*
 * Shows a document's pages as a horizontal strip of thumbnails inside a scroll view that is the
 * control itself. The scroll position and fractionalPageNumber are converted both ways:
 * repositionContent turns the page number into a content offset, and syncFractionalPageNumber
 * turns scrolling back into a page number. The drawing view is sized to cover only the visible
 * area plus a margin, and it is moved as scrolling goes on. Thumbnails are requested from
 * dataSource off the main thread, scaled, then saved into imageStore on the main queue under a
 * page number and an orientation variant string. setDataSource must run before any preload,
 * because it creates the image store and the request queue that preloading uses.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

/**
 * UIControl to control the Paged Doc thumbnails view.
 *
 *         Does not depend on the PagedDocControl.
 */
public class PagedDocThumbnailControl extends ScrollView implements PagedDocControlNavigator, ScrollViewDelegate, Control, Observable {

	/**
	 * Multiplies the thumbnail size in buildThumbnailFromImage; the shown code only sets it to 1.
	 */
	private float retinaScale;
	
	/**
	 * Always this control, set in initControl; the scroll calls go through it.
	 */
	protected PagedDocThumbnailControl scrollView;
	protected PagedDocThumbnailContentView contentView;
	protected DocumentImageStore imageStore;
	
	protected Size portraitSize;
	protected Size landscapeSize;
	
	protected int numberOfPages;
	protected int pageNumber;
	protected float fractionalPageNumber;
	/**
	 * 2 selects the portrait size and placeholder in setPageOrientation; any other value selects
	 * landscape.
	 */
	protected int pageOrientation;
	protected float pageSeparation;
	protected boolean limitMemoryUse;
	protected Bitmap portraitPlaceholderImage;
	protected Bitmap landscapePlaceholderImage;
	protected DocumentImageStore dataSource;
	
	protected Size pageSize;
	protected Bitmap placeholderImage;
	/**
	 * Ids from queueIdForPageNumber for requests still in flight, so the same page is not
	 * requested twice; an id is removed when its thumbnail is stored, discarded or could not be
	 * fetched.
	 */
	protected ArrayList imagePreloadQueue;
	/**
	 * Copy of the last ACTION_DOWN, kept because the click listener gets no coordinates and
	 * selectPage needs the tap position.
	 */
	private MotionEvent lastEvent;

	/**
	 * Lets layoutSubviews reposition only when the view's size actually changes.
	 */
	private Size lastLayoutSize;

	public PagedDocThumbnailControl(Context context) {
		super(context);
		initControl();
	}

	public PagedDocThumbnailControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public PagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	/** 
	 * Sets the number of pages and resets the selected page to the first one.
	 */
	public void setNumberOfPages(int newNumberOfPages) {
		// Only a changed count resets to page 0. The observable setters neither preload nor
		// reposition, so repositionContent is called once after both.
		if(newNumberOfPages != numberOfPages) {
			numberOfPages = newNumberOfPages;
			setPageNumberObservably(0);
			setFractionalPageNumberObservably(0);
			repositionContent();
		}
	}
	public int numberOfPages() {
		return numberOfPages;
	}

	public void setPageNumber(int newPageNumber) {
		// The pageNumber notification wraps the fractionalPageNumber one sent by
		// setFractionalPageNumber. Thumbnails around the new page are queued before the value is
		// stored.
		willChangeValueForKey("pageNumber");
		if(getVisibility() == VISIBLE) {
			preloadImagesForPageNumber(newPageNumber);
		}
		pageNumber = newPageNumber;
		setFractionalPageNumber(pageNumber);
		didChangeValueForKey("pageNumber");
	}
	public int pageNumber() {
		return pageNumber;
	}

	/**
	 * Change the selected page. 
	 */
	public void setFractionalPageNumber(float newFractionalPageNumber) {
		willChangeValueForKey("fractionalPageNumber");
		// Exact float comparison. Observers are still told of a change when the value is equal.
		if(newFractionalPageNumber != fractionalPageNumber) {	/* If we're going to spark redraws... */
			fractionalPageNumber = newFractionalPageNumber;
			/* If visible, queue up thumbnail generation. */
			if(getVisibility() == VISIBLE) {
				preloadImagesForPageNumber(centrePage());
			}
			repositionContent();
		}
		didChangeValueForKey("fractionalPageNumber");
	}

	public float fractionalPageNumber() {
		return fractionalPageNumber;
	}

	/**
	 * Switches between portrait (2) and landscape page sizes and placeholders.
	 */
	public void setPageOrientation(int newPageOrientation) {
		pageOrientation = newPageOrientation;
		
		// pageSize refers to the same Size object as portraitSize or landscapeSize, so both sizes
		// must be set before the orientation.
		pageSize = (pageOrientation == 2 ? portraitSize : landscapeSize);		
		placeholderImage = (pageOrientation == 2 ? portraitPlaceholderImage : landscapePlaceholderImage);
		
		// When memory is limited, thumbnails of the previous orientation are dropped all at once.
		if(limitMemoryUse && (imageStore != null)) {
			imageStore.removeAllImages();
		}
		
		/* If visible, queue up thumbnail generation. */
		if(getVisibility() == VISIBLE) {
			preloadImagesForPageNumber(centrePage());
		}
		
		/* Reposition now and again once the current layout pass has run. */
		repositionContent();	
		// The posted run happens after the current message, so it sees the layout that the height
		// change in repositionContent requested.
		this.post(new Runnable() {
			@Override
			public void run() {
				repositionContent();
				redrawContent();	/* Force this, since the offset may not have changed much yet. */
			}
		});
	}

	public int pageOrientation() {
		return pageOrientation;
	}

	/**
	 * Dependency injection
	 */
	public void setDataSource(DocumentImageStore newDataSource) {
		// Identity comparison. The new store makes any thumbnail still pending for the old source
		// fail the store check in buildThumbnailFromImage, and the new queue forgets the old
		// requests.
		if(newDataSource != dataSource) {
			dataSource = newDataSource;
			setImageStore((DocumentImageStore)new InMemoryImageStore().init());
			setImagePreloadQueue(new ArrayList());
			redrawContent();
		}
	}

	public DocumentImageStore dataSource() {
		return dataSource;
	}

	public void setPortraitSize(Size newPortraitSize) {
		portraitSize = newPortraitSize;
	}

	public Size portraitSize() {
		return portraitSize;
	}

	public void setLandscapeSize(Size newLandscapeSize) {
		landscapeSize = newLandscapeSize;
	}

	public Size landscapeSize() {
		return landscapeSize;
	}


	public void setPageSeparation(float newPageSeparation) {
		if(newPageSeparation != pageSeparation) {
			pageSeparation = newPageSeparation;
			repositionContent();
		}
	}

	public float pageSeparation() {
		return pageSeparation;
	}


	public void setImageStore(DocumentImageStore newImageStore) {
		imageStore = newImageStore;
	}

	public DocumentImageStore imageStore() {
		return imageStore;
	}


	public void setPortraitPlaceholderImage(Bitmap newPortraitPlaceholderImage) {
		if(newPortraitPlaceholderImage != portraitPlaceholderImage) {
			portraitPlaceholderImage = newPortraitPlaceholderImage;
			if(pageOrientation == 2) {
				setPlaceholderImage(portraitPlaceholderImage);
			}
		}
	}

	public Bitmap portraitPlaceholderImage() {
		return portraitPlaceholderImage;
	}


	public void setLandscapePlaceholderImage(Bitmap newLandscapePlaceholderImage) {
		if(newLandscapePlaceholderImage != landscapePlaceholderImage) {
			landscapePlaceholderImage = newLandscapePlaceholderImage;
			if(pageOrientation == 1) {
				setPlaceholderImage(landscapePlaceholderImage);
			}
		}
	}

	public Bitmap landscapePlaceholderImage() {
		return landscapePlaceholderImage;
	}


	/**
	 * false keeps all thumbnails in memory.
	 * true drops thumbnails that are far from the current page.
	 */
	public void setLimitMemoryUse(boolean newLimitMemoryUse) {
		limitMemoryUse = newLimitMemoryUse;
	}

	public boolean limitMemoryUse() {
		return limitMemoryUse;
	}


	void setPageSize(Size newPageSize) {
		pageSize = newPageSize;
	}

	Size pageSize() {
		return pageSize;
	}


	void setPlaceholderImage(Bitmap newPlaceholderImage) {
		placeholderImage = newPlaceholderImage;
	}

	Bitmap placeholderImage() {
		return placeholderImage;
	}

	
	/**
	 * Space left of the first page so that it sits centred. Example: view width 400 and page width
	 * 100 give 150; this is negative when the view is narrower than a page.
	 */
	float horizontalPadding() {
		return ((getWidth() / 2) - (pageSize.width / 2.0f));
	}


	private void setScrollView(PagedDocThumbnailControl newScrollView) {
		scrollView = newScrollView;
	}

	private PagedDocThumbnailControl scrollView() {
		return scrollView;
	}


	private void setContentView(PagedDocThumbnailContentView newContentView) {
		contentView = newContentView;
	}

	
	private void setImagePreloadQueue(ArrayList newImagePreloadQueue) {
		imagePreloadQueue = newImagePreloadQueue;
	}

	private ArrayList imagePreloadQueue() {
		return imagePreloadQueue;
	}
	
	
	/**
	 * Discards the cached thumbnail for the page and reloads it if it is near the current page.
	 */
	public void newImageForPageNumber(int page, int orientation) {
		// Orientation as a decimal string, e.g. 2 gives "2"; every store lookup uses this same
		// key.
		String variant = String.format("%d", orientation);
		imageStore.removeImageForPageNumber(page, variant);
		
		// Preload image if new image is in orientation currently required and is currently on screen.
		if(orientation == pageOrientation)
		{
			// Only pages within four of the centre are reloaded, the same window that
			// releaseMemory keeps.
			if (Math.abs(this.centrePage() - page) <= 4)
			{
				preloadImageForPageNumber(page);
				redrawContent();
			}
		}
	}
	
	
	/**
	 * Keeps at most nine thumbnails (centre ±4, clipped to the page range) of the current
	 * orientation and clears the rest of the store. Example: centre 2 with 10 pages gives first 0
	 * and last 6, so slots 0 to 6 are used. With no pages, last is -1 and both loops are skipped.
	 */
	public void releaseMemory() {
	    int centre = centrePage();
	    int first = Math.max(centre - 4, 0);
	    int last = Math.min(centre + 4, numberOfPages - 1);
	    Bitmap[] imageArray = new Bitmap[9];
	    
	    String variant = String.format("%d", pageOrientation);
	    
	    for (int i = first; i <= last; i++) {
	        imageArray[i - first] = imageStore.imageForPageNumber(i, variant);
	    }
	    
	    imageStore.releaseMemory();
	    
	    for (int i = first; i <= last; i++) {
	        if (imageArray[i - first] != null)
	            imageStore.saveImage(imageArray[i - first], i, variant);
	    }
	}

	
	/**
	 * Falls back to the placeholder, which may itself be null; the content view then fills the
	 * page white.
	 */
	Bitmap imageForPageNumber(int page, int orientation) {
		Bitmap image;
		String variant = String.format("%d", orientation);
		image = imageStore.imageForPageNumber(page, variant);
		return (image != null ? image : placeholderImage);
	}

	
		
	///---------------------------------------
	/// Private interface
	///---------------------------------------
	
	private void initControl() {
		limitMemoryUse = true;
		retinaScale = 1;
		lastLayoutSize = new Size(0, 0);
		pageSize = new Size(0, 0);
		
		setScrollView(this);
		// Routes the scroll callbacks to the delegate methods below.
		scrollView.setScrollDelegate(this);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		
		setContentView(new PagedDocThumbnailContentView(getContext()));
		contentView.setControl(this);
		contentView.setBackgroundColor(Color.TRANSPARENT);	// See-through so the scroll view's background shows.
		scrollView.addView(contentView);
		
		// The click arrives after the touch sequence, so lastEvent already holds its ACTION_DOWN.
		scrollView.contentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectPage(lastEvent);
			}
		});
		
		scrollView.contentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// MotionEvent.obtain copies the event, because the framework may reuse the one
					// it passes. Returning false leaves the event to the click handling.
					lastEvent = MotionEvent.obtain(event);
				}
				return false;
			}
		});
	}

	private void redrawContent() {
		if(getVisibility() == VISIBLE) {
			/* Size and position the content view to cover the visible area plus a margin either side. */
			
		    Size size = new Size(getWidth(), getHeight());
		    // Three page slots of margin on each side. Example: page width 100 and separation 10
		    // give 330, clamped to the range from 0 to the content width.
		    float extra = 3.0f * (pageSize.width + pageSeparation);
		    Rect contentFrame = new Rect(scrollView.contentOffset().x - extra, 0.0f, size.width + (extra * 2), size.height);
		    float maxWidth = scrollView.contentSize().width;
		    if(contentFrame.origin.x < 0) {
		        contentFrame.origin.x = 0;
		    }
		    if((contentFrame.origin.x + contentFrame.size.width) > maxWidth) {
		        contentFrame.size.width = maxWidth - contentFrame.origin.x;
		    }
		    
			ViewUtils.setViewFrame(contentView,contentFrame);
			contentView.invalidate();
		}
	}

	private void redrawContentIfNeeded() {
		float contentLeft = contentView.getLeft();
		float contentRight = contentLeft + contentView.getWidth();
		// Half the margin used by redrawContent, so the view is moved only after about 1.5 slots
		// of scrolling. Example: 165 against 330.
		float extra = 1.5f * (pageSize.width + pageSeparation);
		float requiredLeft = Math.max(0, scrollView.contentOffset().x - extra);
		float requiredRight = Math.min(requiredLeft + getWidth() + (2 * extra), scrollView.contentSize().width);
		if ((contentLeft > requiredLeft) || (contentRight < requiredRight))
			redrawContent();
	}

	/**
	 * Sets the scroll content to fit every page, plus padding on each side so that the first and
	 * last pages can be centred. It then scrolls to fractionalPageNumber's share of the strip
	 * width.
	 */
	private void repositionContent() {
		float mainWidth, x;
		if (numberOfPages == 0) {
			mainWidth = 0;
			x = 0;
		} else {
			// Example: 10 pages of width 100 with separation 10 give 1000 + 90 = 1090. Page 3 then
			// gives x = 0.3 × 1090 = 327.
			mainWidth = (pageSize.width * numberOfPages) + (pageSeparation * (numberOfPages - 1));
			x = (fractionalPageNumber / numberOfPages) * mainWidth;
		}
		float padding = horizontalPadding();
		Size scrollSize = new Size(mainWidth + (padding * 2), pageSize.height + (2 * pageSeparation));
		
		/* Lock the view's height to the height of the thumbnail strip. */
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		// The cast requires FrameLayout layout params, so the parent must supply them. The height
		// is changed only when it differs, to avoid needless layout requests.
		if(scrollSize.height > 0 && lp.height != scrollSize.height) {
			lp.height = (int)scrollSize.height;
			setLayoutParams(lp);
			requestLayout();
		}
		
		scrollView.setContentSize(scrollSize);
		scrollView.setContentOffset(new Point(x, 0), false);
	}
	
	private void selectPage(MotionEvent gesture) {
	    Point tapPoint = new Point(gesture.getX(), gesture.getY());
	    float padding = horizontalPadding();
	    // Adding half a separation moves each boundary to the middle of a gap. Example: padding
	    // 150, width 100, separation 10 and x = 265 give (265 − 150 + 5) / 110 ≈ 1.09, so page 1.
	    int page = (int)Math.floor((tapPoint.x - padding + (pageSeparation / 2)) / (pageSize.width + pageSeparation));
	    if ((page >= 0) && (page < numberOfPages)) {
	        // Only an in-range tap selects a page and sends ValueChanged. The strip is not moved.
	        setPageNumberObservably(page);
	        sendActionsForControlEvents(ControlEvents.ValueChanged);
	    }
	}


	
	/**
	 * Queues the page and up to ten pages on each side, 21 in all. Pages further out are dropped
	 * only when memory is limited. Loads that fall outside the page range are skipped in
	 * preloadImageForPageNumber.
	 */
	private void preloadImagesForPageNumber(int page) {
		
	    int orientation = pageOrientation;
		String variant = String.format("%d", orientation);
		
	    for(int i = 0; i < numberOfPages(); i++) {
	        if(i <= 10) {
	            //Load the page and the pages to either side of it
	            preloadImageForPageNumber(page + i);
	            if (i != 0) {
	                preloadImageForPageNumber(page - i);	/* Avoid repeating central img. */
	            }
	        } else {
	            if(limitMemoryUse) {
	                //Drop images for pages far from the centre
	        	    imageStore.removeImageForPageNumber(page + i, variant);
	        	    imageStore.removeImageForPageNumber(page - i, variant);
	            }
	        }
	    }
	}

	private void preloadImageForPageNumber(int page) {
		if ((page >= 0) && (page < numberOfPages())) {
			
		    int orientation = pageOrientation;
		    String variant = String.format("%d", orientation);
		    
		    String queueId = queueIdForPageNumber(page, variant);
		    // Skips pages that are already requested or already stored.
		    if (!imagePreloadQueue.contains(queueId) && !imageStore.hasImageForPageNumber(page, variant)) {
		        imagePreloadQueue.add(queueId);
		        
		        boolean done = false;

		        int priority = 0;
		        final int finalOrientation = orientation;
		        final int finalPage = page;
		        // The store captured here is compared later, so a result for a replaced data
		        // source is discarded.
		        final DocumentImageStore finalImageStore = imageStore;
		        
		        // A false result means the threaded request was not accepted, and no callback is
		        // expected.
		        done = dataSource.threadedImageForPageNumber(page, variant, priority, new RunnableWith<Bitmap>() {
		        	public void run(Bitmap image)
		        	{
		        		buildThumbnailFromImage(image, finalPage, finalOrientation, finalImageStore);
		        	}
		        });

		        // The image is fetched on the calling thread, and only the scaling is posted to
		        // the background queue. A null image removes the id so that a later preload can
		        // retry.
		        if (!done) {
		            /* We got no response. The plain, synchronous version instead. */
		            Bitmap image = dataSource.imageForPageNumber(page, variant, 2);
		            if(image != null) {
			            Handler globalQueue = Dispatch.globalQueue(priority);
			            final Bitmap finalImage = image;
			            globalQueue.post(new Runnable() {
							@Override
							public void run() {
					            buildThumbnailFromImage(finalImage, finalPage, finalOrientation, finalImageStore);
							}
						});
		            } else {
		            	imagePreloadQueue.remove(queueId);
		            }
		        }
		    }
		}
	}

	/**
	 * Runs off the main thread. The store is checked here and again on the main queue, because
	 * another request may store the same page in between. The id is removed from the queue even
	 * when scaling gave nothing, so the page can be requested again.
	 */
	private void buildThumbnailFromImage(Bitmap image, int page, int orientation, final DocumentImageStore requestImageStore) {
		Bitmap thumbimage = null;
		
		String variant = String.format("%d", orientation);
		
		if(image != null) {
			/* Only bother with the thumbnail if it hasn't arrived in the mean time. */
			if(!imageStore.hasImageForPageNumber(page, variant)) {
				/* Scale down a full-size image to create a thumbnail. */
				Size size = (orientation == 2 ? portraitSize : landscapeSize);
				size.width *= retinaScale;
				size.height *= retinaScale;
				
				thumbimage = BitmapUtils.createScaledBitmap(image, size);		
			}
		}
		Handler mainqueue = Dispatch.mainQueue();
		final Bitmap finalThumbimage = thumbimage;
		final int finalPage = page;
		final String finalVariant = variant;
		mainqueue.post(new Runnable() {
			@Override
			public void run() {
				// A thumbnail requested for a replaced data source is dropped.
				if(requestImageStore != imageStore) return;
				if(finalThumbimage != null) {
					/* Only bother if the thumbnail hasn't arrived in the mean time. */
					if(!imageStore.hasImageForPageNumber(finalPage, finalVariant)) {
						imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
						redrawContent();
					}
				}
				imagePreloadQueue.remove(queueIdForPageNumber(finalPage, finalVariant));
			}
		});
	}
	

	private void syncFractionalPageNumber() {
		// Does the reverse of repositionContent. Example: offset 327, width 1090 and 10 pages give
		// 3.0. A width of 0 (no pages or a zero page size) leaves the value unchanged.
		float mainWidth = (pageSize.width * numberOfPages) + (pageSeparation * (numberOfPages - 1));
		float x = scrollView.contentOffset().x;
		if(mainWidth != 0.0) {
			setFractionalPageNumberObservably((x / mainWidth) * (float)numberOfPages);
		}
	}

	
	private int centrePage() {
		// Rounds to the nearest page, e.g. 2.5 gives 3 and 2.4 gives 2.
		return Math.round(fractionalPageNumber);
	}

	/**
	 * Sets and notifies only, without preloading or repositioning, for callers whose offset is
	 * already right or that reposition afterwards.
	 */
	private void setPageNumberObservably(int newPageNumber) {
		willChangeValueForKey("pageNumber");
		pageNumber = newPageNumber;
		didChangeValueForKey("pageNumber");
	}

	private void setFractionalPageNumberObservably(float newPageNumber) {
		willChangeValueForKey("fractionalPageNumber");
		fractionalPageNumber = newPageNumber;
		didChangeValueForKey("fractionalPageNumber");
	}
	
	
//VIEW OVERRIDES

	@Override
	public void layoutSubviews () {
		super.layoutSubviews();
		// A new layout with the same size does nothing, so ordinary layout passes do not reset the
		// scroll offset.
		if(!lastLayoutSize.equals(new Size(getWidth(), getHeight()))) {
			lastLayoutSize = new Size(getWidth(), getHeight());
			
			repositionContent();
			redrawContent();	/* Force this, since the offset may not have changed much yet. */
		}
	}
	
	/* 
	 * Allow our view to 'switch off' its image loading when it's not on screen.
	 * Done via setVisibility(...);
	*/
	public void setHidden(boolean hidden) {
		// Preloads before becoming visible, since preloading does not check visibility. The redraw
		// comes after, since redrawContent does nothing unless visible.
		if(!hidden) {
			preloadImagesForPageNumber(centrePage());	/* Queue up thumbnail requests. */
		}
		
		super.setVisibility(hidden?GONE:VISIBLE);
		
		if(!hidden) {
			redrawContent();	/* Aiming to ensure images appear onscreen ASAP. */
		}
	}

//SCROLLVIEWDELEGATE

	@Override
	public void scrollViewDidScroll(ScrollView sender) {
		// Preloading waits until the drag or the deceleration ends, so scrolling only syncs the
		// page and moves the drawing view.
		syncFractionalPageNumber();
		redrawContentIfNeeded();
	}

	@Override
	public void scrollViewDidEndDragging(ScrollView sender, boolean decelerate) {
		syncFractionalPageNumber();
		preloadImagesForPageNumber(centrePage());	/* Queue up thumbnail requests. */
		redrawContentIfNeeded();
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView sender) {
		syncFractionalPageNumber();
		preloadImagesForPageNumber(centrePage());	/* Queue up thumbnail requests. */
		redrawContentIfNeeded();
	}

	/** Returns a unique identifier for a page image. */
	private String queueIdForPageNumber(int page, String variant) {
		// Example: page 3 in variant "2" gives "3-2".
		return String.format("%d-%s", page, variant);
	}
	
//CONTROL
	
	private Control.EventManager em = new Control.EventManager(this);
	
	@Override
	public void addActionForControlEvents (Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents (Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}
	
	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		// Sends with this control as the sender; the method below lets the caller choose one.
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	@Override
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}
	
	
//OBSERVABLE
	
	private Observable.ObservationManager om = new Observable.ObservationManager(this);
	
	@Override
	public void addObserver(Object observer, String keyPath, int options, Object context) {
		om.addObserver(observer, keyPath, options, context);
	}

	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

	
}
