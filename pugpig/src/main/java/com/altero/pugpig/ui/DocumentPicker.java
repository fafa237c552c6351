/*
 * Shows documents as a row of covers in a horizontal scroll view, keeping the focused cover
 * centred and, when snapping is on, settling the scroll on whole items. refresh() rebuilds every
 * item frame from the documents and the current height. Each item holds a cover, a spinner, a
 * progress bar, an optional name label and an optional download button. It then restores the saved
 * position. On every scroll transformItems() works out the focused item, updates the delegate's
 * shared button, label and progress bar, and queues cover images inside a window around the focus.
 * Covers load one at a time: the bitmap is fetched and scaled on a background queue, applied on
 * the main queue, and the next load is scheduled. Document observers and the auth notification
 * feed refreshProgressForDocument, refreshCoverImageForDocument and refreshAuthorisationStatus.
 * When mostRecentDocumentFirst is false, display positions run in reverse of list positions.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentStates;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPicker extends ScrollView implements ScrollViewDelegate, Control {

  protected DocumentPickerDelegate delegate;
  protected Button  delegateDownloadButton;
  protected Label      delegateLabel;
  protected ProgressView      delegateProgressBar;
  /**
   * Private copy of the caller's list, so later edits to the caller's list do not reach the
   * picker. Null means documents are still loading and a spinner is shown; an empty list shows
   * blankErrorMessage instead.
   */
  protected ArrayList  documents;
  protected Document   selectedDocument;
  protected boolean    mostRecentDocumentFirst;
  protected boolean    shouldShowDocumentName;
  protected boolean    shouldShowDownloadButton;
  protected boolean    shouldSnap;
  protected String     blankErrorMessage;
  
  protected ScrollView  scrollView;
  /**
   * coverViews, coverImageStates and progressViews hold one entry per item, indexed by display
   * position, and are rebuilt by refresh(). nameLabels and downloadButtons are only built when
   * their flag is on and are null otherwise.
   */
  protected ArrayList coverViews;
  /**
   * Each entry is one of the KGCoverState numbers below, and they are compared with equals. The
   * normal path is Hidden, then Queued, then Loading, then Ready or Failed.
   */
  protected ArrayList coverImageStates;
  protected ArrayList progressViews;
  protected ArrayList nameLabels;
  protected ArrayList downloadButtons;
  /**
   * Titles indexed by document state value; index 7 is the entry used for documents that still
   * need purchasing.
   */
  protected ArrayList buttonTitles;
  /**
   * itemWidth + interItemGap is the scroll distance between neighbouring items. Offsets are
   * divided by it everywhere to turn a pixel offset into a display index.
   */
  protected float itemWidth;
  protected float interItemGap;
  /**
   * Size used for the last layout; layoutSubviews compares it with the current size to decide
   * between a full rebuild and a shift.
   */
  protected Size lastLayoutSize;
  /**
   * Display index of the item nearest the centre. A value of -1 means nothing is focused yet and
   * forces the next transformItems to update the delegate controls.
   */
  protected int  focusedIdx;
  /**
   * Number of consecutive items whose cover bitmaps are kept loaded around the focused item.
   */
  protected int  coverImageCacheSize;
  /**
   * True while one cover load is in flight; scheduleCoverUpdates starts no other load until it
   * clears.
   */
  protected boolean loadingCover;
  
  protected Number KGCoverStateHidden;
  protected Number KGCoverStateQueued;
  protected Number KGCoverStateLoading;
  protected Number KGCoverStateFailed;
  protected Number KGCoverStateReady;
  



  /**
   * Every constructor finishes with initControl so titles, cover states and observers exist
   * whatever way the view is inflated.
   */
  public DocumentPicker(Context context) {
    super(context);
    initControl();
  }  

  public DocumentPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initControl();
  }  

  
  public DocumentPicker(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initControl();
  }
  

  public void setDelegate(DocumentPickerDelegate newDelegate) {
    delegate = newDelegate;
  }

  public DocumentPickerDelegate delegate() {
    return delegate;
  }  

  public void setDelegateDownloadButton(Button newDelegateDownloadButton) {
    delegateDownloadButton = newDelegateDownloadButton;
  }

  public Button delegateDownloadButton() {
    return  delegateDownloadButton;
  }  

  public void setDelegateLabel(Label newDelegateLabel) {
    delegateLabel = newDelegateLabel;
  }

  public Label delegateLabel() {
    return  delegateLabel;
  }  

  public void setDelegateProgressBar(ProgressView newDelegateProgressBar) {
    delegateProgressBar = newDelegateProgressBar;
  }

  public ProgressView delegateProgressBar() {
    return  delegateProgressBar;
  }  

  /**
   * Comparison is by reference, so passing a different list with the same contents still rebuilds.
   * Observers come off the old documents before the field is swapped, so no stale document can
   * call back into the picker.
   */
  public void setDocuments(ArrayList newDocuments) {
    if (newDocuments != documents) {
      removeDownloadObservers();
      documents = (newDocuments != null ? (ArrayList)newDocuments.clone() : null);
      addDownloadObservers();
      refresh();
    }
  }

  public ArrayList documents() {
    return  documents;
  }  

  /**
   * Assumes documents is non-null. Scrolls to the matching document without animation. If the
   * document is not in the list, the field changes but nothing scrolls.
   */
  public void setSelectedDocument(Document document) {
    if (selectedDocument != document) {
      selectedDocument = document;

      for (int idx = 0 ; idx < documents.size() ; idx++) {
        Document d = (Document)documents.get(idx);
        if (d == selectedDocument) {
          snapToIssue(documentIndexToDisplayIndex(idx), false);
          return;
        }
      }
    }
  }

  public Document selectedDocument() {
    return  selectedDocument;
  }  

  /**
   * With no documents the new flag is only stored and takes effect at the next refresh. Otherwise
   * the whole layout is rebuilt because the display order flips.
   */
  public void setMostRecentDocumentFirst(boolean mostRecentFirst) {
    if (mostRecentDocumentFirst != mostRecentFirst) {
      mostRecentDocumentFirst = mostRecentFirst;
      if (documents == null || documents.size() == 0) {
        // if life is that simple!
      } else {
        refresh();
      }
    }
  }

  public boolean mostRecentDocumentFirst() {
    return  mostRecentDocumentFirst;
  }  

  /**
   * Showing or hiding the name changes the cover height, so a rebuild is needed when there are
   * documents.
   */
  public void setShouldShowDocumentName(boolean showDocumentName) {
    if (shouldShowDocumentName != showDocumentName) {
      shouldShowDocumentName = showDocumentName;
      if (documents == null || documents.size() == 0) {
      } else {
        refresh();
      }
    }
  }

  public boolean shouldShowDocumentName() {
    return  shouldShowDocumentName;
  }  

  /**
   * The button also takes height from the cover, so toggling it rebuilds the layout.
   */
  public void setShouldShowDownloadButton(boolean showDownloadButton) {
    if (shouldShowDownloadButton != showDownloadButton) {
      shouldShowDownloadButton = showDownloadButton;
      if (documents == null || documents.size() == 0) {
      } else {
        refresh();
      }
    }
  }

  public boolean shouldShowDownloadButton() {
    return  shouldShowDownloadButton;
  }  

  /**
   * Rebuilt like the other layout flags. snapToClosestIssue and itemSelected read the value
   * directly.
   */
  public void setShouldSnap(boolean snap) {
    if (shouldSnap != snap) {
      shouldSnap = snap;
      if (documents == null || documents.size() == 0) {
      } else {
        refresh();
      }
    }
  }

  public boolean shouldSnap() {
    return  shouldSnap;
  }  

  public void setBlankErrorMessage(String newBlankErrorMessage) {
    blankErrorMessage = newBlankErrorMessage;
  }

  public String blankErrorMessage() {
    return  blankErrorMessage;
  }  

  void setScrollView(ScrollView newScrollView) {
    scrollView = newScrollView;
  }

  ScrollView scrollView() {
    return scrollView;
  }

  void setCoverViews(ArrayList newCoverViews) {
    coverViews = newCoverViews;
  }

  ArrayList coverViews() {
    return coverViews;
  }

  void setCoverImageStates(ArrayList newCoverImageStates) {
    coverImageStates = newCoverImageStates;
  }

  ArrayList coverImageStates() {
  return coverImageStates;
  }

  void setProgressViews(ArrayList newProgressViews) {
    progressViews = newProgressViews;
  }

  ArrayList progressViews() {
    return progressViews;
  }

  void setNameLabels(ArrayList newNameLabels) {
    nameLabels = newNameLabels;
  }

  ArrayList nameLabels() {
    return nameLabels;
  }

  void setDownloadButtons(ArrayList newDownloadButtons) {
    downloadButtons = newDownloadButtons;
  }

  ArrayList downloadButtons() {
    return downloadButtons;
  }

  void setButtonTitles(ArrayList newButtonTitles) {
    buttonTitles = newButtonTitles;
  }

  ArrayList buttonTitles() {
    return buttonTitles;
  }

  void setItemWidth(float newItemWidth) {
    itemWidth = newItemWidth;
  }

  float itemWidth() {
    return itemWidth;
  }

  void setInterItemGap(float newInterItemGap) {
    interItemGap = newInterItemGap;
  }

  float interItemGap() {
    return interItemGap;
  }

  void setLastLayoutSize(Size newLastLayoutSize) {
    lastLayoutSize = newLastLayoutSize;
  }

  Size lastLayoutSize() {
    return lastLayoutSize;
  }

  void setFocusedIdx(int newFocusedIdx) {
    focusedIdx = newFocusedIdx;
  }

  int focusedIdx() {
    return  focusedIdx;
  }

  void setCoverImageCacheSize(int newCoverImageCacheSize) {
    coverImageCacheSize = newCoverImageCacheSize;
  }

  int coverImageCacheSize() {
    return coverImageCacheSize;
  }

  void setLoadingCover(boolean newLoadingCover) {
    loadingCover = newLoadingCover;
  }

  boolean loadingCover() {
    return  loadingCover;
  }  

  Number KGCoverStateHidden() {
    return  KGCoverStateHidden;
  }  
  Number KGCoverStateQueued() {
    return KGCoverStateQueued;
  } 
  Number KGCoverStateLoading() {
    return  KGCoverStateLoading;
  }  
  Number KGCoverStateFailed() {
    return KGCoverStateFailed;
  }  
  Number KGCoverStateReady()  {
    return KGCoverStateReady;
  }  
  
  /**
   * state must be a valid index into buttonTitles, 0 to 7 with the defaults from initControl.
   */
  public String buttonTitleForState(int state) {
    return (String)buttonTitles.get(state);
  }

  /**
   * A null title is ignored and leaves the default in place. The change shows only when a button
   * is next refreshed.
   */
  public void setButtonTitle(String title, int state) {
    if (title != null) {
      buttonTitles.set(state, title);
    }
  }
 
  /**
   * Titles and the cover-state numbers must exist before any refresh that has documents.
   * refreshButton and the cover loading code read them.
   */
  void initControl() {
    // button titles, indexed by document state
    setButtonTitles(new ArrayList(Arrays.asList(
      StringUtils.getLocalizedString("pugpig_button_docpicker_new",        "Download"), // none      
      StringUtils.getLocalizedString("pugpig_button_docpicker_updated",    "Update"),   // updated  
      StringUtils.getLocalizedString("pugpig_button_docpicker_authorising","Authorising..."), // authorising
      StringUtils.getLocalizedString("pugpig_button_docpicker_downloading","Downloading..."), // downloading
      StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."), // processing 
      StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),     // downloaded 
      StringUtils.getLocalizedString("pugpig_button_docpicker_clearing",   "Resetting..."),    // reset      
      StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy")    // requires authorisation      
    )));
    
    // 11 covers gives the focused item plus five on each side, away from the ends of the row.
    setCoverImageCacheSize(11);
    
    KGCoverStateHidden   = new Integer(0);
    KGCoverStateQueued   = new Integer(1);
    KGCoverStateLoading  = new Integer(2);
    KGCoverStateFailed   = new Integer(3);
    KGCoverStateReady    = new Integer(4);
    
    // Before the view is laid out, getWidth and getHeight return 0. layoutSubviews therefore sees
    // a changed size on first layout and rebuilds with real dimensions.
    setLastLayoutSize(new Size(getWidth() ,getHeight()));
    setScrollView(this);
    scrollView.setHorizontalScrollBarEnabled(false);
    scrollView.setVerticalScrollBarEnabled(false);
    lastLayoutSize = new Size(getWidth(),getHeight());

    // documents is still null here, so this only puts up the busy spinner.
    refresh();
    
    // Reachability changes call refreshButtons by name, so offline Updated documents switch to the
    // read title.
    NetworkReachability.addObserver(this, "refreshButtons");  
  }
  
  
  // Event handlers ----------------------------------------------------------------------------------------------------
  
  void itemSelected(Object sender) {
    // i tracks the tapped cover's display index. center is the index currently centred. For
    // example, with a stride of 551.5 and an offset of 1103, center is 2.
    int i = 0;
    int center = Math.round(scrollView.contentOffset().x / (itemWidth + interItemGap));
    for (int idx = 0 ; idx < coverViews.size() ; idx++) {
      Object v = coverViews.get(idx);
      if (v == sender) {
        // Saved before acting, so the tapped item is restored after the next rebuild even while an
        // animated snap is still running.
        savePosition(i);
        // Opens straight away when snapping is off. With snapping on, it only opens if the tapped
        // cover is already centred and still. Otherwise the first tap just scrolls that cover to
        // the centre.
        if (shouldSnap==false || (scrollView.isScrolling()==false && i==center)) {
          primaryDocumentActionFor((Document)documents.get(displayIndexToDocumentIndex(i)),false);
        } else {
          snapToIssue(i,true);
        }     
        break;
      }
      i++;
    }
  }

  /**
   * Each item has its own button, so the display index of the matching button picks the document.
   * The loop does not stop after a match, but only one button is the sender.
   */
  void downloadClicked(Object sender) {
    int i = 0;
    for (int idx = 0 ; idx < downloadButtons.size() ; idx++) {
      Object v = downloadButtons.get(idx);
      if (v == sender) {
        Document doc = (Document)documents.get(displayIndexToDocumentIndex(i));
        // Updates are allowed only when the network is reachable. Offline, an Updated document is
        // opened at its old version instead of downloading.
        boolean allowUpdates = NetworkReachability.isNetworkReachable();
        primaryDocumentActionFor(doc,allowUpdates);
      }
      i++;
    }
  }  
  
  /**
   * Each document reports state, progress and cover changes through observeValueForKeyPath. The
   * auth notification is observed even when the list is null, and removeDownloadObservers undoes
   * both.
   */
  void addDownloadObservers() {
    if (documents != null) {
      for (int idx = 0 ; idx < documents.size() ; idx++) {
        Document d = (Document)documents.get(idx);
        d.addObserver(this, "state",            1, null);
        d.addObserver(this, "downloadProgress", 1, null);
        d.addObserver(this, "coverImage",       1, null);
      }    
    }
    NotificationCenter.addObserver(this, "refreshAuthorisationStatus", "KGAuthChangeNotification", null);
  }
  
  void removeDownloadObservers() {
    if (documents != null) {
      for (int idx = 0 ; idx < documents.size() ; idx++) {
        Document d = (Document)documents.get(idx);
        d.removeObserver(this, "state");
        d.removeObserver(this, "downloadProgress");
        d.removeObserver(this, "coverImage");
      }    
    }
    NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
  }
  
  /**
   * The index is clamped to 0..count-1 before being turned into a list position. The document's
   * uniqueName is stored under a fixed key, and nothing is stored when the name is null.
   */
  void savePosition(int index) {
    if (index >= documents.size()) { index = documents.size() - 1; }
    if (index < 0)                 { index = 0;                    }
    Document doc = (Document)documents.get(displayIndexToDocumentIndex(index));
    String name = doc.uniqueName();
    if (name != null) {
      UserDefaults settings = new UserDefaults();
      settings.setObject(name, "KGDocumentPickerSelectedDocument");
      settings.synchronize();
    }
  }

  
  /**
   * Finds the list position of the saved uniqueName and falls back to list position 0 when there
   * is no match. That position is then converted to a display index and snapped to without
   * animation.
   */
  void restorePosition() {
    UserDefaults settings = new UserDefaults();
    String name = settings.stringForKey("KGDocumentPickerSelectedDocument");
    int index = 0;
    int match = 0;
    for (int idx = 0 ; idx < documents.size() ; idx++) {
      Document d = (Document)documents.get(idx);
      if (d.uniqueName().equals(name)) {
        match = index;
        break;
      }
      index++;
    }
    snapToIssue(documentIndexToDisplayIndex(match), false);
  }

  
  /**
   * Rebuilds the whole picker. Every size comes from the layout height. For example, at height 800
   * the gap is 10, the label 48, the button 60 and the font 25.2 (on a screen density of 2 or
   * less).
   */
  void refresh() {
  int    doccount;
  float   x;
  float   y, coverWidth, coverHeight, labelHeight, buttonHeight, ygap, fontSize;
  int i;
  
    // Setting focus to -1 makes the next transformItems treat the focus as changed and refresh the
    // delegate controls.
    setFocusedIdx(-1); //force a refresh the first time there's a scroll update    
    
    // All old frames are dropped, so the scroll view's children are exactly the item frames, in
    // display order.
    scrollView.removeAllViews();
    doccount = (documents == null)?0:documents.size();
    if (doccount == 0) {
      refreshNoDocuments();
      return;
    }
    
    // The delegate's shared controls are shown, but the progress bar stays hidden until
    // transformItems finds a downloading document.
    if (delegateDownloadButton !=  null) {
      delegateDownloadButton.setVisibility(View.VISIBLE);
    }
    if (delegateLabel != null) {
      delegateLabel.setVisibility(View.VISIBLE);
    }
    if (delegateProgressBar != null) {
      delegateProgressBar.setVisibility(View.GONE);
    }

    setCoverViews(new ArrayList(doccount));
    setCoverImageStates(new ArrayList(doccount));
    setProgressViews(new ArrayList(doccount));
    setNameLabels(shouldShowDocumentName==true?new ArrayList(doccount):null);
    setDownloadButtons(shouldShowDownloadButton==true?new ArrayList(doccount):null);
    
    // Height-relative sizes, each with a density-scaled minimum on small views.
    ygap = lastLayoutSize.height * 0.0125f;                                  // gap between elements in an issue
    labelHeight  = Math.max(lastLayoutSize.height  * 0.060f, 21*ViewUtils.screenDensity());
    buttonHeight = Math.max(lastLayoutSize.height  * 0.075f, 20*ViewUtils.screenDensity());
    fontSize     = labelHeight * 0.525f;
    
    // work out sizes and offsets of stuff
    coverHeight = lastLayoutSize.height;
    // With both name and button, a height of 800 gives a cover of 800-(48+10)-(60+10) = 682, 511.5
    // wide, with a 40 gap between items.
    if (shouldShowDocumentName == true) {
      coverHeight -= (labelHeight + ygap);
    }
    if (shouldShowDownloadButton == true) {
      // Without a name label the button gets a double gap above it, matching the y step further
      // down.
      coverHeight -= buttonHeight + (shouldShowDocumentName == true ? ygap : ygap*2);
    }
    coverWidth = 0.75f * coverHeight; // assume aspect ratio of 3:4
    itemWidth = coverWidth;
    interItemGap = lastLayoutSize.height * 0.05f;
     
    
    float progressHeight = 10f; 
    float progressWidth  = 0.8f * coverWidth;
    
    // The first item starts half a screen minus half an item in, so it can sit centred at offset
    // 0.
    x = (lastLayoutSize.width - itemWidth) / 2f;   

    for (i = 0 ; i < documents.size() ; i++) {
      // Loop position i is the display index. Reversed order puts the last document first, for
      // example display 0 becomes list position 4 of 5.
      int index = mostRecentDocumentFirst?i:(documents.size() - i - 1);
      Document d = (Document)documents.get(index);
      // frame for the item, holding the cover and its controls
      RelativeLayout view = new RelativeLayout(this.getContext());
      // Frames are added in display order. transformItem relies on this when it looks up the frame
      // by index with subviewAtIndex.
      ViewUtils.addSubview(scrollView,view,new Rect(x,0,itemWidth,lastLayoutSize.height));
      
      y = 0;
      Rect coverRect = new Rect(0,0,coverWidth,coverHeight);
      RelativeLayout cover = new RelativeLayout(this.getContext());
      ViewUtils.addSubview(view,cover,coverRect,18);      
      cover.setTag(DocumentPickerTags.Cover);
      cover.setBackgroundColor(Color.WHITE);
      cover.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          itemSelected(view);
        }     
      });
      
      coverViews.add(cover);
      // Each cover starts Hidden with no bitmap. transformItems later queues loading for the
      // covers inside the cache window.
      coverImageStates.add(KGCoverStateHidden);
      
      ImageView issueImage = new ImageView(this.getContext());
      ViewUtils.addSubview(cover,issueImage,coverRect,18);      
      issueImage.setScaleType(ImageView.ScaleType.FIT_XY);
      issueImage.setTag(DocumentPickerTags.CoverImage);
   
      // The spinner fills the cover and stays visible from queuing until a bitmap arrives.
      Rect spinnerFrame = coverRect;
      ActivityIndicatorView spinner = new ActivityIndicatorView(getContext());      
      ViewUtils.addSubview(cover,spinner,spinnerFrame);
      spinner.setTag(DocumentPickerTags.ActivityMonitor);
      
      // Centred bar at 80% of the cover width, placed 10% of the cover height above the cover's
      // bottom edge.
      Rect progressRect = new Rect(
                ((coverWidth - progressWidth)/2f),
                coverHeight - progressHeight - (coverHeight*0.1f),
                progressWidth,progressHeight);
            
      ProgressView progress = new ProgressView(getContext());
      ViewUtils.addSubview(view,progress,progressRect,10);
      progress.setTag(DocumentPickerTags.ProgressBar);
      // Shown only while the document is Downloading or Processing. refreshProgressForDocument
      // keeps this in step afterwards.
      progress.setVisibility(d.state() == DocumentStates.Downloading || d.state() == DocumentStates.Processing?View.VISIBLE:View.GONE);
      progressViews.add(progress);

      y += coverHeight;
            
      if (shouldShowDocumentName == true) {
        y += ygap;
        
        Rect labelRect = new Rect(0,y, coverWidth, labelHeight);
        Label label = new Label(this.getContext());
        ViewUtils.addSubview(view,label,labelRect,10);
        label.setTag(DocumentPickerTags.Label);
        label.setText(d.name());
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(1, 1, 1, Color.DKGRAY);
        label.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxLines(1);
        label.setFont(new Font("Helvetica",Typeface.BOLD, fontSize));
        
        nameLabels.add(label);
        y += labelHeight;
      }
      
      if (shouldShowDownloadButton == true) {
        // Same gap rule used for the cover height above, so the button ends exactly at the frame
        // bottom.
        y += (shouldShowDocumentName == true) ? ygap : ygap*2;

        Rect buttonRect = new Rect(coverWidth * 0.2f, y, coverWidth * 0.6f, buttonHeight);        
        Button button = new Button(this.getContext());
        button.setTag(DocumentPickerTags.DownloadButton);
        button.measure(View.MeasureSpec.EXACTLY|(int)buttonRect.size.width, View.MeasureSpec.EXACTLY|(int)buttonRect.size.height);
        button.setTextColor(Color.BLACK);
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.addState(new int[]{android.R.attr.state_pressed},new ColorDrawable(Color.DKGRAY));
        buttonDrawable.addState(new int[]{},new ColorDrawable(Color.WHITE));        
        button.setBackgroundDrawable(buttonDrawable);
        button.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            downloadClicked(view);
          }     
        });
        
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,fontSize);
        button.setPadding(0,0,0,0);
        ViewUtils.addSubview(view,button,buttonRect,10);

        downloadButtons.add(button);
      }
      
      // The delegate may add its own views to the item frame after the standard controls are in
      // place.
      if (delegate != null) {
        delegate.documentPickerDidAddControlsForDocument(this, d, view);
      }
      // Moves one stride to the next frame's left edge.
      x += itemWidth + interItemGap;
    }
   
    // Adds a trailing margin equal to the leading one, so the last item can also be centred.
    x += (lastLayoutSize.width - itemWidth) / 2f; 
    
    // Sets titles and enabled state on the new buttons; without this they would stay blank.
    refreshAuthorisationStatus();
   
    // The last gap is removed. For example, a width of 1000 with three items of 511.5 and gaps of
    // 40 gives 2143-40 = 2103. The scroll range is then 1103, which is exactly two strides.
    scrollView.setContentSize(new Size(x - interItemGap, lastLayoutSize.height));
    // restore scroll position -- if there is one
    restorePosition();
    // The scroll delegate is set after the restore, so scroll callbacks only arrive once the item
    // lists are complete.
    scrollView.setScrollDelegate(this);
    
    transformItems();
    scrollView.invalidate();
    scrollView.requestLayout();
  }

  
  /**
   * Hides the delegate controls and clears the per-item lists. Methods that check for null
   * buttons, and transformItems through its empty check, then skip their work.
   */
  void refreshNoDocuments() {
    if (delegateDownloadButton != null) {
      delegateDownloadButton.setVisibility(View.GONE);
    }
    if (delegateLabel != null) {
      delegateLabel.setVisibility(View.GONE);
    }
    if (delegateProgressBar != null) {
      delegateProgressBar.setVisibility(View.GONE);
    }
    setCoverViews(null);
    setCoverImageStates(null);
    setProgressViews(null);
    setNameLabels(null);
    setDownloadButtons(null);
    
    scrollView.setContentSize(new Size(getWidth(),getHeight()));
    
    // A null list means documents are still loading, so a full-size spinner is shown, styled for
    // the view's background colour.
    if (documents == null) {
      // display activity indicator -- with same color as view background!
      ActivityIndicatorView busyView = new ActivityIndicatorView(getContext());
      Rect busyFrame = new Rect();
      busyFrame.size = new Size(getWidth(),getHeight());
      busyFrame.origin.x = (getWidth()  - busyFrame.size.width)  / 2f;
      busyFrame.origin.y = (getHeight() - busyFrame.size.height) / 2f;
      busyView.setStyleForColor(ViewUtils.getBackgroundColor(this));
      ViewUtils.addSubview(scrollView,busyView,busyFrame);
    }
    
    // display warning label?
    if (documents != null && blankErrorMessage != null && blankErrorMessage.length()>0) {
      // Font size is 3.2% of height with a density-scaled minimum of 14.
      float fontSize = Math.max(lastLayoutSize.height * 0.032f, 14*ViewUtils.screenDensity());
      // The backing box is black at 25% alpha.
      int  backgroundColor = Color.argb((int)(255 * 0.25), 0, 0, 0);
      Font font = new Font("Helvetica",Typeface.BOLD,fontSize);
      // The text is measured inside a square as wide as the view is tall. The box adds one font
      // size of padding on each side and is centred in the view.
      Size calculatedSize = StringUtils.stringSizeWithFont(blankErrorMessage,font, new Size(lastLayoutSize.height, lastLayoutSize.height));      
      Rect pickerRect     = new Rect();
      pickerRect.size.width  = calculatedSize.width  + (fontSize * 2f);
      pickerRect.size.height = calculatedSize.height + (fontSize * 2f);
      pickerRect.origin.x    = (lastLayoutSize.width  - pickerRect.size.width) / 2f;
      pickerRect.origin.y    = (lastLayoutSize.height - pickerRect.size.height) / 2f;
      
      RelativeLayout labelBackground = new RelativeLayout(this.getContext());
      ViewUtils.addSubview(scrollView,labelBackground, pickerRect);
      labelBackground.setBackgroundColor(backgroundColor);
      ViewUtils.setCornerRadius(labelBackground, fontSize / 2f);
      
      Label label = new Label(this.getContext());
      ViewUtils.addSubview(labelBackground,label,new Rect(fontSize,fontSize,calculatedSize.width,calculatedSize.height),18);
      label.setText(blankErrorMessage);
      label.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      label.setTextColor(Color.WHITE);
      label.setShadowLayer(1, 1, 1, Color.DKGRAY);
      label.setGravity(Gravity.CENTER);
      label.setEllipsize(TextUtils.TruncateAt.END);
      label.setMaxLines(10);
      label.setFont(font);
     
      scrollView.invalidate();
    }
  }

  /**
   * Every list document has a button at its display index; the counter i always equals idx.
   */
  void refreshAuthorisationStatus() {
    // auth changed notification -- this may result in some doc states changing so refresh buttons   
  int i;
    if (downloadButtons != null) {
      i = 0;
      for (int idx = 0 ; idx < documents.size() ; idx++) {
        Document d = (Document)documents.get(idx);
        Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
        refreshButton(download, d);
        i++;
      }
    }
  
    // focusedIdx is a display index and is converted to a list position before use.
    if (delegateDownloadButton != null && focusedIdx >= 0 && focusedIdx < documents.size()) {
      Document doc = (Document)documents.get(mostRecentDocumentFirst?focusedIdx:documents.size()-focusedIdx-1);
      refreshButton(delegateDownloadButton, doc);
    }
  }

  
  /**
   * Negative offsets from overscroll clamp to 0. For example, an offset of 900 with a stride of
   * 551.5 gives 1.63, which rounds to 2. That item is saved and then snapped to with animation.
   */
  void snapToClosestIssue() {
    if (shouldSnap == false || documents == null || documents.size() == 0) {
      return;
    }
    float x = scrollView.contentOffset().x;
    if (x < 0) { 
      x = 0; 
    }
    x /= (itemWidth + interItemGap);
    int closestIssue = Math.round(x);
    savePosition(closestIssue);
    snapToIssue(closestIssue, true);
  }

  
  /**
   * coverViews must be non-null, so this only works after refresh has built items. Out-of-range
   * issues clamp to the first or last item.
   */
  void snapToIssue(int issue, boolean animated) {
    if (issue >= coverViews.size()) {
      issue = coverViews.size()-1;
    }
    if (issue < 0) {
      issue = 0;
    }

    // Offset that centres item issue, because the content margins equal the centring margin.
    float newX = issue * (itemWidth + interItemGap);

    // With no distance to move, the move is made without animation so transformItems still runs
    // below.
    if (newX == scrollView.contentOffset().x)
      animated = false; //don't animate if no movement

    scrollView.setContentOffset(new Point(newX,0),Boolean.valueOf(animated));             
    // Only moves without animation refresh the items here.
    if (animated == false) {
      transformItems();
    }
  }

  
  /**
   * The state is rechecked first. A Downloaded document, or an Updated one when updates are not
   * allowed, is selected and reported through ValueChanged. Anything else starts
   * authorise-and-download.
   */
  void primaryDocumentActionFor(Document doc, boolean allowUpdates) {
  boolean viewDoc;
    // get fresh info about document state -- else it may be stale
    doc.checkCacheStatus(); 
    viewDoc = doc.state() == DocumentStates.Downloaded;
    if (allowUpdates == false && doc.state() == DocumentStates.Updated) {
      // if we're not allowed to do updates, show the old version
      viewDoc = true;
    }
    if (viewDoc == true) {
      // Selecting also scrolls to the document without animation if it is in the list.
      setSelectedDocument(doc);           
      sendActionsForControlEvents(ControlEvents.ValueChanged); //like UIButton
    } else {
      doc.authoriseAndDownload();
    }
  }
 
  
  /**
   * offset is the fractional display position at the centre. For example, 900/551.5 = 1.63, so
   * item 2 is focused. Delegate controls only change when the rounded focus changes. Every item is
   * then passed its distance from the centre.
   */
  void transformItems() {
  float offset;
  float x;
  int i;

    if (documents == null || documents.size()==0) {
      return;
    }

    x = scrollView.contentOffset().x;
    offset = x / (itemWidth + interItemGap); //0 for first issue, 1 for the second and so on
    // figure out which has current focus
    
    x = (float)Math.round(offset);
    // Can be negative or past the end during overscroll; then only focusedIdx is stored.
    if ((int)x != focusedIdx) {
      setFocusedIdx((int)x);

      if (0 <= focusedIdx && focusedIdx < documents.size()) {
        Document newDoc = (Document)documents.get(mostRecentDocumentFirst?(int)x:documents.size()-(int)x-1);
        if (delegateDownloadButton != null) {
          refreshButton(delegateDownloadButton, newDoc);
        }
        if (delegateProgressBar != null) {
          delegateProgressBar.setVisibility(newDoc.state() == DocumentStates.Downloading ||
              newDoc.state() == DocumentStates.Processing?View.VISIBLE:View.GONE);
          delegateProgressBar.setProgress(newDoc.downloadProgress());
        }
        if (delegateLabel != null) {
          delegateLabel.setText(newDoc.name());
        }
      }       
    }

    // Item i gets i - offset. The centred item gets about 0, items to the left are negative and
    // items to the right positive.
    for (i = 0 ; i < coverViews.size() ; i++) {        
      transformItem(i, (float)i - offset);
    }  
  }
  

  /**
   * Cover loading is updated first. The delegate then gets the frame and its relative offset, for
   * example to scale or fade it.
   */
  void transformItem(int idx, float offset) {
    updateCoverImageForItem(idx); //first lets see if the cover image needs to be put somewhere
    if (delegate != null) {
      Document doc = (Document)documents.get(mostRecentDocumentFirst?idx:documents.size()-idx-1);
      View view = scrollView.subviewAtIndex(idx);
      delegate.documentPickerWillRenderDocument(this, doc,view, offset);
      view.requestLayout();
      this.requestLayout();
    }
  }
 

  /**
   * Inside the window, a Hidden cover becomes Queued, shows its spinner and starts the loader.
   * Outside the window, any other state returns to Hidden and the bitmap is dropped. A Loading
   * cover reset this way has its pending result ignored in scheduleCoverUpdates.
   */
  void updateCoverImageForItem(int idx) {
  View cover = (View)coverViews.get(idx);
  Number coverState = (Number)coverImageStates.get(idx);
  ImageView issueImage;

    if (shouldShowCoverImageForItem(idx)) {
      if (coverState.equals(KGCoverStateHidden)) { //nothing loaded yet for this cover, so mark it as need for loading
        coverImageStates.set(idx,KGCoverStateQueued);
        ((ActivityIndicatorView)cover.findViewWithTag(DocumentPickerTags.ActivityMonitor)).setVisibility(View.VISIBLE);
        scheduleCoverUpdates();
      }
    } else if (coverState.equals(KGCoverStateHidden) == false) { //cover is outside of the focusedIdx+cacheSize area, so unload it 
      coverImageStates.set(idx, KGCoverStateHidden);
      ((ActivityIndicatorView)cover.findViewWithTag(DocumentPickerTags.ActivityMonitor)).setVisibility(View.GONE);
      issueImage = (ImageView)cover.findViewWithTag(DocumentPickerTags.CoverImage);
      issueImage.setImageBitmap(null);
    }
  }

  
  /**
   * The window is coverImageCacheSize items centred on the focus and shifted inward at the ends.
   * With 30 items: focus 3 gives 0..10, focus 12 gives 7..17, and focus 26 gives 19..29. A focus
   * of -1 falls into the first branch.
   */
  boolean shouldShowCoverImageForItem(int idx) {
  int lowLim;  // first index of the cached range
  int upLim;   // last index of the cached range

    int halfCache = coverImageCacheSize/2;
    if (focusedIdx <= halfCache){
      lowLim = 0;
      upLim = coverImageCacheSize - 1; 
    } else if (focusedIdx >= coverViews.size() - halfCache - 1) {
      lowLim = coverViews.size() - coverImageCacheSize;
      upLim = coverViews.size() - 1; 
    } else {    
      lowLim = focusedIdx - halfCache;
      upLim  = focusedIdx + halfCache;
    }
    
    return (lowLim <= idx) && (idx <= upLim);
  }

  
  /**
   * Searches outward from the focus in the order focus, focus-1, focus+1, focus-2, focus+2 and so
   * on. With a cache of 11 this is 21 checks. If nothing there is Queued, the first Failed cover
   * anywhere is returned so it is retried. Returns -1 when there is neither.
   */
  private int nextQueuedItem() {
  int idx;
  int nextQueuedIdx = -1;
  
    if (coverImageStates != null) {
      //start at focusedIdx, then alternate to the left and to the right of it
      idx = focusedIdx;
      for (int i = 2; i <= 2*coverImageCacheSize; i++) {
        if (0 <= idx && idx < coverImageStates.size()){
          if (((Number)coverImageStates.get(idx)).equals(KGCoverStateQueued) == true) {
            nextQueuedIdx = idx;
            break;
          }
        }
        // Even i steps left and odd i steps right by i/2. For example, i=2 gives focus-1 and i=3
        // gives focus+1.
        idx = focusedIdx + (i/2)*(i%2!=0?1:-1);
      }
          
      if (nextQueuedIdx == -1) {
        // retry failed covers
        nextQueuedIdx = coverImageStates.indexOf(KGCoverStateFailed);
      }
    }    
    return nextQueuedIdx;
  }
  

  /**
   * Runs one load at a time. The chosen item becomes Loading, and its cover's current on-screen
   * size is captured as the scaling target. The bitmap is fetched and scaled off the main thread.
   * The result is applied on the main queue, which then calls this method again until
   * nextQueuedItem returns -1.
   */
  void scheduleCoverUpdates() {
    if (loadingCover == true) {
      // already loading -- wait for next cycle
      return;
    }
    
    // work out which item(s) need covers queuing here
    int idx = nextQueuedItem();
    
    if (idx == -1) {
      return;
    }
    
    // load the cover image
    coverImageStates.set(idx,KGCoverStateLoading);
    setLoadingCover(true);
   
    final Document doc = (Document)documents.get(mostRecentDocumentFirst?idx:documents.size()-idx-1);
    final Size coverSize= new Size(((View)coverViews.get(idx)).getWidth(),((View)coverViews.get(idx)).getHeight());   
  
    final DocumentPicker finalDocPicker = this;
    
    Dispatch.globalQueue(0).post(new Runnable() {
      public void run() {
        // Fetched on the background queue. A null image leads to the Failed state.
        final Bitmap image = doc.coverImage();
        Bitmap bufferImage = image;
        if (image != null && shouldScaleImage(image, coverSize)) {
          bufferImage = BitmapUtils.createScaledBitmap(image, coverSize);
        }
        final Bitmap bufferImageCopy = bufferImage;
        Dispatch.mainQueue().post(new Runnable() {
          public void run() {
          final Bitmap finalImage = bufferImageCopy;

            if (documents != null) {
              // The list may have been replaced or reordered during the load, so the document's
              // current position is looked up again. The result is dropped if the document is
              // gone.
              int docIdx = documents.indexOf(doc);   // check this is the same picker
              if (docIdx != -1) {
                int displayIdx = documentIndexToDisplayIndex(docIdx);
                Number coverState = (Number)coverImageStates.get(displayIdx);
                // Applied only if still Loading. A cover unloaded or reset meanwhile is left as it
                // is.
                if (coverState.equals(KGCoverStateLoading)) {
                  // we've loaded what we expected
                  if (finalImage != null) {
                    View cover = (View)coverViews.get(displayIdx);
                    ImageView issueImage = (ImageView)cover.findViewWithTag(DocumentPickerTags.CoverImage);
                    issueImage.setImageBitmap(finalImage);
                    ((ActivityIndicatorView)cover.findViewWithTag(DocumentPickerTags.ActivityMonitor)).setVisibility(View.GONE);                    
                    coverImageStates.set(displayIdx,KGCoverStateReady);
                  } else {
                    coverImageStates.set(displayIdx,KGCoverStateFailed);
                  }
                }
              }
            }
    
            // Cleared in every case, including dropped results, so the loader never stays blocked.
            setLoadingCover(false);
          
            // Re-entered by name with zero delay, which picks the next queued or failed cover.
            Dispatch.performSelectorAfterDelay(finalDocPicker,"scheduleCoverUpdates",null,0);
          }        
        });
      }
    });      
  }
  
  /**
   * Scales down only when both dimensions exceed the target. Smaller or equal images are used
   * unscaled.
   */
  boolean shouldScaleImage(Bitmap image, Size size) {
    return image.getWidth() > size.width && image.getHeight() > size.height;
  }
  
  /**
   * The mapping is its own inverse: with 5 documents in reversed order, 0 and 4 swap and 2 stays
   * 2. An empty list maps to 0.
   */
  private int displayIndexToDocumentIndex(int displayIndex) {
    if (documents.size() == 0) return 0;
    return mostRecentDocumentFirst ? displayIndex : documents.size() - 1 - displayIndex;   
  }
  
  private int documentIndexToDisplayIndex(int documentIndex) {
    if (documents.size() == 0) return 0;
    return mostRecentDocumentFirst ? documentIndex : documents.size() - 1 - documentIndex;   
  }  
  
  // Overridden methods --------------------------------------------------------------------------------------------
  
  @Override
  public void setBackgroundColor(int backgroundColor) {
    super.setBackgroundColor(backgroundColor);
    // With only the spinner on screen, rebuilding it picks up the new background colour.
    if (documents == null) {
      // if all we have is a spinner, recolour it
      refreshNoDocuments();
    }
  }
  
  // Private methods  ----------------------------------------------------------------------------------------------

  private void refreshButton(Button button, Document doc) {
    // Busy states (Clearing, Downloading, Processing, Authorising) disable the button. The state
    // value indexes buttonTitles, so it must follow the order set in initControl. Updated
    // documents use the read title while offline. If no branch matches, the title stays empty.
    boolean offline = NetworkReachability.isNetworkReachable() == false;
    String title = "";

    if (doc.state() == DocumentStates.Clearing) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    } else if (doc.state() == DocumentStates.Downloading) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    } else if (doc.state() == DocumentStates.Processing) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);
    } else if (doc.state() == DocumentStates.Authorising) {
      title = buttonTitleForState(doc.state());
      button.setEnabled(false);  
    } else if (doc.state() == DocumentStates.Downloaded || 
        (doc.state() == DocumentStates.Updated && offline)) {
      title = buttonTitleForState(DocumentStates.Downloaded);
      button.setEnabled(true);  
    } else {   // update or none
      // An unpurchased document that needs authorisation gets title index 7 whether it is New or
      // Updated.
      if (doc.requiresAuthorisation() && doc.isPurchased() == false) {
        title = buttonTitleForState(7);
        button.setEnabled(true);  
      } else if (doc.state() == DocumentStates.Updated) {
        title = buttonTitleForState(doc.state());
        button.setEnabled(true);                  
      } else if (doc.state() == DocumentStates.New) {
        title = buttonTitleForState(doc.state());
        button.setEnabled(true);                  
      }
    }
    button.setText(title);

  }
    
    /**
     * Same pass as refreshAuthorisationStatus; reached by name through the reachability observer.
     */
    private void refreshButtons() {
      int i;      

      if (downloadButtons != null) {
        i = 0;
        for (int idx = 0 ; idx < documents.size() ; idx++) {
          Document d = (Document)documents.get(idx);
          Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
          refreshButton(download, d);
          i++;
        }
      }
    
      if (delegateDownloadButton != null && focusedIdx >= 0 && focusedIdx < documents.size()) {
        Document doc = (Document)documents.get(mostRecentDocumentFirst?focusedIdx:documents.size()-focusedIdx-1);
        refreshButton(delegateDownloadButton, doc);
      }
    }
  
  /**
   * Updates the progress bar and button of the changed document. It then refreshes the delegate
   * controls for the focused document, which may be a different one.
   */
  private void refreshProgressForDocument(Document doc) {
  int i;

    i = 0;
    for (int idx = 0 ; idx < documents.size() ; idx++) {
      Document d = (Document)documents.get(idx);
      if (d == doc) {
        ProgressView progress = (ProgressView)progressViews.get(documentIndexToDisplayIndex(i));
        progress.setVisibility(d.state() == DocumentStates.Downloading ||
            d.state() == DocumentStates.Processing?View.VISIBLE:View.GONE);
        progress.setProgress(d.downloadProgress());
        if (downloadButtons != null) {
          Button download = (Button)downloadButtons.get(documentIndexToDisplayIndex(i));
          refreshButton(download, d);
        }
      }
      i++;
    }

    if (delegateDownloadButton != null && focusedIdx >= 0 && focusedIdx < documents.size()) {
      Document focusedDoc = (Document)documents.get(mostRecentDocumentFirst?focusedIdx:documents.size()-focusedIdx-1);
      if (delegateProgressBar != null) {
        delegateProgressBar.setVisibility(focusedDoc.state() == DocumentStates.Downloading ||
          focusedDoc.state() == DocumentStates.Processing?View.VISIBLE:View.GONE);
        delegateProgressBar.setProgress(focusedDoc.downloadProgress());
      }
      refreshButton(delegateDownloadButton, focusedDoc);
    }

  }
  
    
  /**
   * Documents not in this picker are ignored. Resetting the cover to Hidden and clearing it lets
   * transformItems queue a fresh load if the item is inside the window. A load already in flight
   * for it is discarded because the state is no longer Loading.
   */
  private void refreshCoverImageForDocument(Document doc) {
    // get rid of old cover image
    int docIdx = documents.indexOf(doc);   // check this is the same picker
    if (docIdx == -1) {
      return;
    }
    int idx = documentIndexToDisplayIndex(docIdx);
    
    View cover = (View)coverViews.get(idx);
    ImageView imageView = (ImageView)(cover.findViewWithTag(DocumentPickerTags.CoverImage));
    imageView.setImageBitmap(null);
    
    coverImageStates.set(idx,KGCoverStateHidden);
    ((ActivityIndicatorView)cover.findViewWithTag(DocumentPickerTags.ActivityMonitor)).setVisibility(View.GONE);
    // this should cause the image to be reloaded
    transformItems();
  }  
  
    
  // Overridden Observer methods  ------------------------------------------------------------------------------------

  public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) { 
    // Cover changes reload the image. State and downloadProgress changes both go to the progress
    // and button refresh.
    if (keyPath.equals("coverImage")) {
      refreshCoverImageForDocument((Document)object);      
    } else {
      refreshProgressForDocument((Document)object);
    }
  }
  
  // Overridden API methods ------------------------------------------------------------------------------------------

  @Override
  public void layoutSubviews() {
    // A height change rebuilds everything, because every size comes from the height. A width-only
    // change shifts each frame by half the difference and widens the content by the full
    // difference. For example, 1000 to 1200 moves items 100 right and adds 200, keeping items
    // centred at the same offsets.
    super.layoutSubviews();
    
    // rejigg the locations of the contents
    if (lastLayoutSize.equals(new Size(getWidth(),getHeight())) == false) {
    float diff;
    Point contentOffset = scrollView.contentOffset();
    
      // A previous width of 0 means no real layout has happened yet, so no shift is applied.
      diff = (lastLayoutSize.width == 0) ? 0 : (getWidth() - lastLayoutSize.width);
      boolean heightChanged = (getHeight() != lastLayoutSize.height);
      lastLayoutSize = new Size(getWidth(),getHeight());
      if (heightChanged) {
        refresh(); // just re-position everything -- lazy
      } else {
    
        // 1st move current subviews
        ArrayList subviewList = scrollView.subviews();
        for (int idx = 0 ; idx < subviewList.size() ; idx++) {
          View v = (View)subviewList.get(idx);
          Rect frame = ViewUtils.getViewFrame(v);
          
          frame.origin.x += diff/2; // keep the items centred
          ViewUtils.setViewFrame(v,frame);      
          v.requestLayout();
          v.invalidate();
        }
      
        // now resize the scrollView
        Size contentSize = scrollView.contentSize();
        
        // then fix the scroll pos -- call this after changing contentsize
        scrollView.setContentSize(new Size(contentSize.width + diff, contentSize.height));
        // The saved offset is restored after resizing, since changing the content size may move
        // it.
        scrollView.setContentOffset(contentOffset);                  
        scrollView.requestLayout();
        scrollView.invalidate();
      }
    }    
  }
  
  public void scrollViewDidEndDragging(ScrollView sender, boolean decelerate) {
    // If the drag ends with momentum, snapping waits for scrollViewDidEndDecelerating.
    if (decelerate == false) {
      snapToClosestIssue();
    }
  }
  
  public void scrollViewDidScroll(ScrollView sender) {
    transformItems();
  }
  
  public void scrollViewDidEndDecelerating(ScrollView sender) {
    snapToClosestIssue();
  }
    
  /**
   * Keeps the target and action registrations for control events. sendActionsForControlEvents
   * reports this picker as the sender.
   */
  private EventManager em = new EventManager(this);

  // Control protocol methods 
  
  public void addActionForControlEvents(Object target, String action, int controlEvents) {
    em.addActionForControlEvents(target,action,controlEvents);
  }
  
  public void removeActionForControlEvents(Object target, String action, int controlEvents) {
    em.removeActionForControlEvents(target,action,controlEvents);    
  }

  public void sendActionsForControlEvents(int controlEvents) {
    em.sendActionsForControlEvents(controlEvents,this);    
  }
  
  public void sendActionsForControlEvent(int controlEvents, Object sender) {
    em.sendActionsForControlEvents(controlEvents, sender);
  }
}
