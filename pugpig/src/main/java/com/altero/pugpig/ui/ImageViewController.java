package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate
{
    /**
     * page is a zero-based index into the three parallel lists below.
     */
    protected int page;
    protected ArrayList imageURLs;
    protected ArrayList captions;
    protected ArrayList copyrights;
    protected Label captionLabel;
    protected Label copyrightLabel;
    protected boolean captionOverlaysImage;
    protected boolean showsPositionIndicator;

    protected int backgroundColor;

    /**
     * While rotating is set, scroll callbacks do nothing and the three views are not swapped. It
     * is cleared in viewDidAppear and didRotateFromInterfaceOrientation.
     */
    protected boolean rotating;
    /**
     * Set by the first dismiss so that later taps do nothing.
     */
    protected boolean dismissing;

    /**
     * Only three image views are used for all pages: one each for the previous, current and next
     * page.
     */
    protected ScrollView scrollView;
    protected ImageViewInstance leftView;
    protected ImageViewInstance centerView;
    protected ImageViewInstance rightView;

    /**
     * Returns this after filling the lists. This must run before viewDidLoad, which gives each
     * image view the page count taken from imageURLs.
     */
    public Object initWithPagedDocControl(PagedDocControl viewController, String imageID)
    {
        Object initResult = this;
        if(initResult != null)
        {
            initControllerDefaults();
            setPage(0);

            ArrayList groupImageIds;
            String imageGroup = viewController.stringByEvaluatingScript(String.format("document.getElementById('%s').getAttribute('data-image-group')", imageID));
            // A missing or empty data-image-group makes the tapped figure a group of one.
            if(imageGroup == null || imageGroup.length() == 0)
                groupImageIds = new ArrayList<>(Arrays.asList(imageID));
            else
            {
                // The script returns the ids of every figure in the group, in document order,
                // joined by single spaces, for example "a b c". That string is then split back
                // into a list.
                String script =
                        String.format("function getFigureGroup() {" +
                            "  var figs = document.querySelectorAll('figure[data-image-group=\\'%s\\']');" +
                            "  var groupFigIds = '';" +
                            "  for (var " + "i" + " = 0; i < figs.length; i++) {" +
                            "    if (i != 0) groupFigIds += ' ';" +
                            "    groupFigIds += figs[i].id;" +
                            "  }" +
                            "  return groupFigIds;" +
                            "}" +
                            "getFigureGroup();",
                            imageGroup);
                String joinedImageIds = viewController.stringByEvaluatingScript(script);
                groupImageIds = StringUtils.componentsSeparatedByString(joinedImageIds," ");
            }

            // Example: with group a b c, where a has no img and the tapped id is c, a is skipped
            // and page becomes 1, the list size when c is reached.
            for(int i = 0; i < groupImageIds.size(); i++)
            {
                String nextImageID = (String)groupImageIds.get(i);
                // page becomes imageID's index among the figures that have an image.
                if(nextImageID.equals(imageID))
                    setPage(imageURLs.size());
                String imageURL = viewController.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByTagName('img'); els.length ? els[0].src : ''", nextImageID));
                String caption = viewController.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByTagName('figcaption'); els.length ? els[0].innerText : ''", nextImageID));
                String copyright = viewController.stringByEvaluatingScript(String.format("var els = document.getElementById('%s').getElementsByClassName('copyright'); els.length ? els[0].innerText : ''", nextImageID));
                if(imageURL != null && imageURL.length() != 0)
                {
                    imageURLs.add(imageURL);
                    captions.add(caption.trim());
                    copyrights.add(copyright.trim());
                }
            }
        }
        return initResult;
    }

    private void setCaptionLabel(Label newCaptionLabel)
    {
        captionLabel = newCaptionLabel;
    }
    public Label captionLabel()
    {
        return captionLabel;
    }

    private void setCopyrightLabel(Label newCopyrightLabel)
    {
        copyrightLabel = newCopyrightLabel;
    }
    public Label copyrightLabel()
    {
        return copyrightLabel;
    }

    public void setCaptionEdgeInsets(EdgeInsets captionEdgeInsets)
    {
        captionLabel.setEdgeInsets(captionEdgeInsets);
    }
    public EdgeInsets captionEdgeInsets()
    {
        return captionLabel.getEdgeInsets();
    }

    public void setCopyrightEdgeInsets(EdgeInsets copyrightEdgeInsets)
    {
        copyrightLabel.setEdgeInsets(copyrightEdgeInsets);
    }
    public EdgeInsets copyrightEdgeInsets()
    {
        return copyrightLabel.getEdgeInsets();
    }

    public void setCaptionOverlaysImage(boolean newCaptionOverlaysImage)
    {
        captionOverlaysImage = newCaptionOverlaysImage;
    }
    public boolean captionOverlaysImage()
    {
        return captionOverlaysImage;
    }

    public void setShowsPositionIndicator(boolean newShowsPositionIndicator)
    {
        showsPositionIndicator = newShowsPositionIndicator;
    }
    public boolean showsPositionIndicator()
    {
        return showsPositionIndicator;
    }

    public void setBackgroundColor(int newBackgroundColor)
    {
        backgroundColor = newBackgroundColor;
    }
    public int backgroundColor()
    {
        return backgroundColor;
    }

    private void setImageURLs(ArrayList newImageURLs)
    {
        imageURLs = newImageURLs;
    }
    private ArrayList imageURLs()
    {
        return imageURLs;
    }

    private void setCaptions(ArrayList newCaptions)
    {
        captions = newCaptions;
    }
    private ArrayList captions()
    {
        return captions;
    }

    private void setCopyrights(ArrayList newCopyrights)
    {
        copyrights = newCopyrights;
    }
    private ArrayList copyrights()
    {
        return copyrights;
    }

    private void setPage(int newPage)
    {
        page = newPage;
    }
    private int page()
    {
        return page;
    }

    private void setRotating(boolean newRotating)
    {
        rotating = newRotating;
    }
    private boolean rotating()
    {
        return rotating;
    }

    private void setDismissing(boolean newDismissing)
    {
        dismissing = newDismissing;
    }
    private boolean dismissing()
    {
        return dismissing;
    }

    private void setScrollView(ScrollView newScrollView)
    {
        scrollView = newScrollView;
    }
    private ScrollView scrollView()
    {
        return scrollView;
    }

    private void setLeftView(ImageViewInstance newLeftView)
    {
        leftView = newLeftView;
    }
    private ImageViewInstance leftView()
    {
        return leftView;
    }

    private void setCenterView(ImageViewInstance newCenterView)
    {
        centerView = newCenterView;
    }
    private ImageViewInstance centerView()
    {
        return centerView;
    }

    private void setRightView(ImageViewInstance newRightView)
    {
        rightView = newRightView;
    }
    private ImageViewInstance rightView()
    {
        return rightView;
    }

    /**
     * Creates the lists and both labels before setting edge insets, because the inset setters
     * forward to the labels.
     */
    private void initControllerDefaults()
    {
        setImageURLs(new ArrayList<>(32));
        setCaptions(new ArrayList<>(32));
        setCopyrights(new ArrayList<>(32));

        setCaptionLabel(new Label(getContext()));
        // Font sizes are multiplied by ViewUtils.screenDensity, so 16 becomes 32 pixels at a
        // factor of 2.
        captionLabel.setFont(new Font("Georgia", Typeface.ITALIC, 16 * ViewUtils.screenDensity()));
        // 0xBF000000 is black with an alpha of 0xBF, about 75% opaque, so the image shows faintly
        // behind the caption.
        captionLabel.setBackgroundColor(0xBF000000);
        captionLabel.setTextColor(Color.WHITE);
        captionLabel.setMaxLines(0);
        captionLabel.setEllipsize(TextUtils.TruncateAt.END);

        setCopyrightLabel(new Label(getContext()));
        copyrightLabel.setFont(new Font("Helvetica", Typeface.NORMAL, 12 * ViewUtils.screenDensity()));
        copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
        copyrightLabel.setTextColor(Color.WHITE);
        copyrightLabel.setShadowLayer(1, 1, 1, Color.BLACK);
        copyrightLabel.setMaxLines(1);
        copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
        copyrightLabel.setRotation(90);

        setCaptionEdgeInsets(new EdgeInsets(10,10,10,10));
        setCopyrightEdgeInsets(new EdgeInsets(5,10,5,10));

        setCaptionOverlaysImage(true);
        setBackgroundColor(Color.BLACK);
        setShowsPositionIndicator(true);
    }

    /**
     * Sizes the scroll content to one frame width per image, so 3 images on a 1080-pixel-wide view
     * give a content width of 3240. Resetting every view's page to -1 forces positionView to
     * reload and re-frame all three for the new size.
     */
    private void layoutToFrame(Rect frame)
    {
        scrollView.setContentSize(new Size(frame.size.width * imageURLs.size(), frame.size.height));
        leftView.setPageNumber(-1);
        centerView.setPageNumber(-1);
        rightView.setPageNumber(-1);
        positionViewsForPage(page);
    }
    private void positionViewsForPage(int pageNumber)
    {
        // The swap keeps a view that already shows a wanted page in that page's slot. Moving from
        // page 4 to 5 with views on 3, 4 and 5: slot 0 wants 4 and takes the old centre, and slot
        // 1 wants 5 and takes the old right. The view on 3 is left for slot 2 and is reloaded with
        // page 6.
        if(!rotating)
        {
            // try to match views to their correct frame
            ImageViewInstance[] imageViews = new ImageViewInstance[] { leftView, centerView, rightView };
            for(int i = 0; i < 3; i++)
            {
                int slotPage = pageNumber + i - 1;

                ImageViewInstance imageView = imageViews[i];

                for(int j = 0; j < 3; j++)
                {
                    ImageViewInstance otherImageView = imageViews[j];
                    if(i != j && otherImageView.pageNumber() == slotPage)
                    {
                        imageViews[i] = otherImageView;
                        imageViews[j] = imageView;
                        break;
                    }
                }
            }
            leftView   = imageViews[0];
            centerView = imageViews[1];
            rightView  = imageViews[2];
        }
        // The centre goes first so the current page's image is fetched before its neighbours'.
        positionView(centerView, pageNumber);
        positionView(leftView, pageNumber - 1);
        positionView(rightView, pageNumber + 1);
    }
    private void positionView(ImageViewInstance view, int pageNumber)
    {
        // Pages outside the list, such as -1 to the left of the first image, hide the slot's view.
        if(pageNumber < 0 || pageNumber >= imageURLs.size())
        {
            view.setVisibility(View.GONE);
            return;
        }
        if(view.pageNumber() != pageNumber)
        {
            view.setPageNumber(pageNumber);
            view.setCaption((String)captions.get(pageNumber));
            view.setCopyright((String)copyrights.get(pageNumber));

            // The image is fetched from its URL string and decoded here, each time a view takes a
            // new page.
            byte[] imageData = DataUtils.dataWithContentsOfURL(URLUtils.URLWithString((String)imageURLs.get(pageNumber)));
            view.setImage(BitmapUtils.decodeByteArray(imageData));

            // The frame copies the scroll view's position and size, then shifts right by one width
            // per page. Page 2 on a 1080-wide view starts 2160 pixels past the scroll view's left.
            Rect frame = new Rect(scrollView.getLeft(), scrollView.getTop(), scrollView.getWidth(), scrollView.getHeight());
            frame.origin.x += pageNumber * frame.size.width;
            ViewUtils.setViewFrame(view, frame);
            view.refresh();
        }
        else if(view.image() != null)
            view.setVisibility(View.VISIBLE);
    }

    @Override
    public void viewDidLoad()
    {
        super.viewDidLoad();

        // backgroundColor is read only here, so it must be set before the view loads.
        view().setBackgroundColor(backgroundColor);

        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView.setBackgroundColor(backgroundColor);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setPagingEnabled(true);
        scrollView.setScrollDelegate(this);

        // Each instance is told the total page count.
        int numberOfPages = imageURLs.size();
        setLeftView((ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
        setCenterView((ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this, numberOfPages));
        setRightView((ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this, numberOfPages));

        view().addView(scrollView);
        scrollView.addView(leftView);
        scrollView.addView(centerView);
        scrollView.addView(rightView);

        // Only a confirmed single tap, not the first tap of a double tap, closes the viewer.
        scrollView.addGestureListener(new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                dismissAction(null);
                return true;
            }
        });
    }

    @Override
    public void viewDidUnload()
    {
        // Clears the references to the scroll view and the three image views when the view is
        // unloaded.
        setScrollView(null);
        setLeftView(null);
        setCenterView(null);
        setRightView(null);
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        // Post onto view to give it a chance to layout
        view().postDelayed(new Runnable()
        {
            public void run()
            {
                layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
                scrollView.setContentOffset(new Point(page * scrollView.getWidth(), 0), false);
            }
        }, 50);
    }
    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
        // Clearing rotating here lets scroll events drive paging again.
        rotating = false;
    }
    @Override
    public void didReceiveMemoryWarning()
    {
        super.didReceiveMemoryWarning();
    }

    protected void willRotateToInterfaceOrientation(int toInterfaceOrientation, float duration) {}
    protected void willAnimateRotationToInterfaceOrientation(int toInterfaceOrientation, float duration) {}

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
    {
        // After rotation, the content and views are laid out for the new size, and the offset
        // returns to the same page at the new width.
        layoutToFrame(new Rect(0, 0, view().getWidth(), view().getHeight()));
        scrollView.setContentOffset(new Point(page * scrollView.getWidth(), 0), false);
        rotating = false;
    }

    public void scrollViewDidScroll(ScrollView sender)
    {
        if(!rotating)
        {
            // The current page is the horizontal offset divided by the page width and rounded. The
            // three views are then rearranged around it.
            setPage(Math.round(scrollView.contentOffset().x / scrollView.getWidth()));
            positionViewsForPage(page);
        }
    }
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate)
    {
    }
    public void scrollViewDidEndDecelerating(ScrollView scrollView)
    {
    }

    private void dismissAction(Object sender)
    {
        // The guard makes repeated taps during dismissal call dismissViewController only once.
        if(dismissing)
            return;
        dismissing = true;
        dismissViewController();
    }
}
