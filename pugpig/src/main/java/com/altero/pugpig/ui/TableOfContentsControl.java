/*
 * A table-of-contents list built on the TableView it extends, with the control serving as its own
 * data source and delegate. refresh() flattens the pages of a DocumentExtendedDataSource into a
 * rows array of separator, section and article entries. The TableView callbacks size and build
 * cells from that array, reuse cells by identifier, and apply selection styles just before each
 * cell is displayed. The selection is a page number plus an item type. Choosing a row updates it,
 * scrolls to the row, reloads the old and new rows, and fires a ValueChanged control event. An
 * optional TableOfContentsDelegate can add controls to new cells, restyle cells before render and
 * supply row heights.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class TableOfContentsControl extends TableView implements TableView.DataSource, TableView.Delegate, Control {

	protected TableOfContentsDelegate delegate;
	protected DocumentExtendedDataSource dataSource;
	
	protected EdgeInsets edgeInsets;
	
	/**
	 * These three flags are read only by refresh, which runs when setDataSource receives a
	 * different source, so changing them later leaves the existing rows as they are until then.
	 */
	protected boolean showsArticleItems;
	protected boolean showsSectionItems;
	/**
	 * Consulted only when at least one page has a non-empty section; pages whose section is then
	 * null or empty get no rows at all.
	 */
	protected boolean hidesUnsectionedItems;
	
	// default fonts and colors
	protected Label articleTitleLabel;
	protected Label sectionTitleLabel;
	
	// default table item layout
	protected EdgeInsets articleEdgeInsets;
	protected EdgeInsets sectionEdgeInsets;
	protected int articleBorderColor;
	protected int sectionBorderColor;
	protected EdgeInsets articleBorderDimensions;
	protected EdgeInsets sectionBorderDimensions;
	/**
	 * Height of Separator rows, with no insets added; initControl never sets it, so separators
	 * take no height unless a size is set.
	 */
	protected float sectionSeparatorSize;
	/**
	 * The first flag hides the top border of an article row whose preceding row is not an article;
	 * the second hides the bottom border of an article row whose following row is not an article.
	 */
	protected boolean hidesFirstArticleBorderInSection;
	protected boolean hidesLastArticleBorderInSection;
	
	// default selection styles
	protected int selectedTextColor;
	protected int selectedShadowColor;
	protected int selectedBackgroundColor;
	
	/**
	 * The selection is stored as page plus item type rather than as a row index, so
	 * willDisplayCell can recognise it on any row; -1 means nothing is selected.
	 */
	protected int selectedPageNumber;
	protected TableOfContentsItemType selectedItemType;

	/**
	 * Row index of the highlighted row, or -1; kept so that row can be reloaded to lose its
	 * highlight when the selection moves.
	 */
	protected int selectedRowNumber;
	protected boolean showSelection;
	
	protected TableView table;
	/**
	 * refresh sizes this at three entries per page; only the first nrows entries are meaningful.
	 */
	protected TableOfContentsRowItem rows[];
	protected int nrows;
	
	//
	// constructors
	//
	
	public TableOfContentsControl(Context context) {
		super(context);
    	initControl();
	}
	
	public TableOfContentsControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public TableOfContentsControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	//
	// setters and getters
	//
	
	public void setDelegate(TableOfContentsDelegate newDelegate) {
		delegate = newDelegate;
	}

	public TableOfContentsDelegate delegate() {
		return delegate;
	}

	public void setDataSource(DocumentExtendedDataSource newDataSource) {
		// Rebuilds only when a different source object is given; the selection is cleared before
		// refresh so selectedRowNumber does not index into the rebuilt array.
		if (dataSource != newDataSource) {
			dataSource = newDataSource;
			
			// invalidate the selection
			setSelectedRowNumber(-1);
			
			refresh();
		}
	}
	
	public DocumentExtendedDataSource dataSource() {
		return dataSource;
	}

	public void setEdgeInsets(EdgeInsets newEdgeInsets) {
		// edgeInsets is created in initControl, so the comparison has a receiver from the start;
		// equal insets skip the table update.
		if (! edgeInsets.equals(newEdgeInsets)) {
			edgeInsets = newEdgeInsets;
			table.setContentInsets(edgeInsets);
		}
	}

	public EdgeInsets edgeInsets() {
		return edgeInsets;
	}

	public void setShowsArticleItems(boolean newShowsArticleItems) {
		showsArticleItems = newShowsArticleItems;
	}

	public boolean showsArticleItems() {
		return showsArticleItems;
	}

	public void setShowsSectionItems(boolean newShowsSectionItems) {
		showsSectionItems = newShowsSectionItems;
	}
	
	public boolean showsSectionItems() {
		return showsSectionItems;
	}

	public void setHidesUnsectionedItems(boolean newHidesUnsectionedItems) {
		hidesUnsectionedItems = newHidesUnsectionedItems;
	}
	
	public boolean hidesUnsectionedItems() {
		return hidesUnsectionedItems;
	}
	
	void setArticleTitleLabel(Label newArticleTitleLabel) {
		articleTitleLabel = newArticleTitleLabel;
	}

	public Label articleTitleLabel() {
		return articleTitleLabel;
	}

	void setSectionTitleLabel(Label newSectionTitleLabel) {
		sectionTitleLabel = newSectionTitleLabel;
	}
	
	public Label sectionTitleLabel() {
		return sectionTitleLabel;
	}

	public void setArticleEdgeInsets(EdgeInsets newArticleEdgeInsets) {
		articleEdgeInsets = newArticleEdgeInsets;
	}

	public EdgeInsets articleEdgeInsets() {
		return articleEdgeInsets;
	}

	public void setSectionEdgeInsets(EdgeInsets newSectionEdgeInsets) {
		sectionEdgeInsets = newSectionEdgeInsets;
	}
	
	public EdgeInsets sectionEdgeInsets() {
		return sectionEdgeInsets;
	}

	public void setArticleBorderColor(int newArticleBorderColor) {
		articleBorderColor = newArticleBorderColor;
	}

	public int articleBorderColor() {
		return articleBorderColor;
	}

	public void setSectionBorderColor(int newSectionBorderColor) {
		sectionBorderColor = newSectionBorderColor;
	}
	
	public int sectionBorderColor() {
		return sectionBorderColor;
	}

	public void setArticleBorderDimensions(EdgeInsets newArticleBorderDimensions) {
		articleBorderDimensions = newArticleBorderDimensions;
	}

	public EdgeInsets articleBorderDimensions() {
		return articleBorderDimensions;
	}

	public void setSectionBorderDimensions(EdgeInsets newSectionBorderDimensions) {
		sectionBorderDimensions = newSectionBorderDimensions;
	}
	
	public EdgeInsets sectionBorderDimensions() {
		return sectionBorderDimensions;
	}

	public void setSectionSeparatorSize(float newSectionSeparatorSize) {
		sectionSeparatorSize = newSectionSeparatorSize;
	}
	
	public float sectionSeparatorSize() {
		return sectionSeparatorSize;
	}

	public void setHidesFirstArticleBorderInSection(boolean newHidesFirstArticleBorderInSection) {
		hidesFirstArticleBorderInSection = newHidesFirstArticleBorderInSection;
	}

	public boolean hidesFirstArticleBorderInSection() {
		return hidesFirstArticleBorderInSection;
	}

	public void setHidesLastArticleBorderInSection(boolean newHidesLastArticleBorderInSection) {
		hidesLastArticleBorderInSection = newHidesLastArticleBorderInSection;
	}
	
	public boolean hidesLastArticleBorderInSection() {
		return hidesLastArticleBorderInSection;
	}

	public void setSelectedTextColor(int newSelectedTextColor) {
		selectedTextColor = newSelectedTextColor;
	}
	
	public int selectedTextColor() {
		return selectedTextColor;
	}

	public void setSelectedShadowColor(int newSelectedShadowColor) {
		selectedShadowColor = newSelectedShadowColor;
	}
	
	public int selectedShadowColor() {
		return selectedShadowColor;
	}

	public void setSelectedBackgroundColor(int newSelectedBackgroundColor) {
		selectedBackgroundColor = newSelectedBackgroundColor;
	}
	
	public int selectedBackgroundColor() {
		return selectedBackgroundColor;
	}
	
	/**
	 * A page with no row leaves the selection unchanged. indexOfPageNumber returns the last row
	 * for a page. If page 4 produced Separator, Section and Article rows, the Article row is
	 * selected. If its title matched its section, only the Section row exists, so that row is
	 * selected.
	 */
	public void setSelectedPageNumber(int page) {
		if (selectedPageNumber != page) {
			if (page == -1) {
				setSelectedRowNumber(-1);
			}
			else {
				int index = indexOfPageNumber(page);
				if (index != -1) {
					setSelectedRowNumber(index);
				}
			}
		}
	}
	
	public int selectedPageNumber() {
		return selectedPageNumber;
	}

	void setSelectedItemType(TableOfContentsItemType newSelectedItemType) {
		selectedItemType = newSelectedItemType;
	}
	
	public TableOfContentsItemType selectedItemType() {
		return selectedItemType;
	}
	
	/**
	 * The page and type are updated before the reloads, so willDisplayCell redraws the new row
	 * highlighted and the old row restored; selectedRowNumber is assigned last because the old
	 * index is needed for the reload.
	 */
	private void setSelectedRowNumber(int index) {
		if (index == -1) {
			selectedPageNumber = -1;
			selectedItemType = TableOfContentsItemType.Article;
		}
		else {
			selectedPageNumber = rows[index].page;
			selectedItemType = rows[index].type;
			
			// make sure that the item is visible
			table.scrollToRowAtIndexPath(index);
		}
		
		// redraw items which need updating
		if (showSelection && index != selectedRowNumber) {
			reloadRowNumber(selectedRowNumber);
			reloadRowNumber(index);
		}
		
		selectedRowNumber = index;
	}

	private int selectedRowNumber() {
		return selectedRowNumber;
	}

	private void setShowSelection(boolean newShowSelection) {
		showSelection = newShowSelection;
	}
	
	private boolean showSelection() {
		return showSelection;
	}

	private void setTable(TableView newTable) {
		table = newTable;
	}
	
	private TableView table() {
		return table;
	}
	
	private void setRows(TableOfContentsRowItem[] newRows) {
		rows = newRows;
	}
	
	private TableOfContentsRowItem[] rows() {
		return rows;
	}

	private void setNrows(int newNrows) {
		nrows = newNrows;
	}
	
	private int nrows() {
		return nrows;
	}

	//
	// methods
	//
	
	private void initControl() {
		// the control acts as its own table
		setTable(this);
		
		// hide the scroll bars
		table.setHorizontalScrollBarEnabled(false);
		table.setVerticalScrollBarEnabled(false);

		table.setDataSource(this);
		table.setDelegate(this);

		// Created here so setEdgeInsets always has something to compare against.
		edgeInsets = new EdgeInsets(0, 0, 0, 0);

		// create the default labels
		setArticleTitleLabel(new Label(getContext()));
		setSectionTitleLabel(new Label(getContext()));
		
		// Default padding for both row kinds; by default only articles get a one-unit border
		// strip, and sections get zero-size strips.
		setArticleEdgeInsets(new EdgeInsets(10, 20, 10, 20));
		setSectionEdgeInsets(new EdgeInsets(10, 20, 10, 20));
		setArticleBorderDimensions(new EdgeInsets(0, 0, 1, 0));
		setSectionBorderDimensions(new EdgeInsets(0, 0, 0, 0));

		setArticleBorderColor(Color.rgb(172, 172, 172));
		setSectionBorderColor(Color.rgb(172, 172, 172));
		
		setHidesLastArticleBorderInSection(true);
		
		// set default fonts and colors
		articleTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		articleTitleLabel.setTextColor(Color.BLACK);
		articleTitleLabel.setMaxLines(1);
		articleTitleLabel.setEllipsize(TextUtils.TruncateAt.END);
		
		// As for the article label, the font size is 18 multiplied by the screen density, e.g. 36
		// at a density of 2.
		sectionTitleLabel.setFont(new Font(Typeface.DEFAULT_BOLD, 18.0f * ViewUtils.screenDensity()));
		sectionTitleLabel.setGravity(Gravity.CENTER);
		sectionTitleLabel.setTextColor(Color.WHITE);
		sectionTitleLabel.setBackgroundColor(Color.DKGRAY);
		sectionTitleLabel.setMaxLines(1);
		sectionTitleLabel.setEllipsize(TextUtils.TruncateAt.END);

		setShowsArticleItems(true);
		setShowsSectionItems(true);
		setHidesUnsectionedItems(true);

		// Starts with no selection; showSelection is still false here, so no rows are reloaded.
		setSelectedRowNumber(-1);
	}
	
	/**
	 * Rebuilds rows from the data source and reloads the table; with no data source it does
	 * nothing, and nrows keeps its previous value.
	 */
	private void refresh() {
		if (dataSource != null) {
			int pages = dataSource.numberOfPages();
			
			if (rows != null) {
				rows = null;
			}
			
			nrows = 0;
			// Each page can add at most a separator, a section and an article row, so pages * 3
			// can never overflow.
			rows = (TableOfContentsRowItem[])ArrayUtils.newInstance(TableOfContentsRowItem.class, (pages * 3));		// potentially, 3 rows per page: separator, section, article

			// does the data source provide sections?
			boolean hasSections = false;
			// Stops at the first page with a non-empty section; if none has one, no section or
			// separator rows are produced and every page is treated as unsectioned.
			for (int i = 0; !hasSections && i < pages; i++) {
				String section = dataSource.sectionForPageNumber(i);
				if (section != null && ! section.equals("")) {
					hasSections = true;
				}
			}

			// Starting from an empty string means the first page with a non-empty section always
			// opens a section, while pages with an empty section never do.
			String lastSection = "";
			for (int i = 0; i < pages; i++) {
				String title = dataSource.titleForPageNumber(i);
				
				if (title == null) {
					title = "";
				}
				
				String section = "";

				if (hasSections) {
					section = dataSource.sectionForPageNumber(i);
					
					if (section == null) {
						section = "";
					}

					// Skipped pages leave lastSection untouched, so an unsectioned page between
					// two pages of the same section does not split that section.
					if (hidesUnsectionedItems && section.equals("")) {
						continue;
					}
				}

				// if a new section begins, then add optional separator and section items
				if (section.compareToIgnoreCase(lastSection) != 0) {
					// The comparison ignores case, so "News" followed by "news" stays one section;
					// lastSection is updated even when section rows are turned off.
					lastSection = section;
					
					if (showsSectionItems && ! section.equals("")) {
						// No separator is added before the first row.
						if (nrows > 0) {
							rows[nrows].page = i;
							rows[nrows].type = TableOfContentsItemType.Separator;
							nrows++;
						}

						rows[nrows].page = i;
						rows[nrows].type = TableOfContentsItemType.Section;
						nrows++;
						
						// if the section title is the same as the item title, then don't display both
						if (section.compareToIgnoreCase(title) == 0) {
							// Reached only right after a section row is added, so an article whose
							// title matches its section, ignoring case, shows only the section
							// row.
							continue;
						}
					}
				}
				
				// add an article row
				if (showsArticleItems && ! title.equals("")) {
					// Example with hidden unsectioned items. The pages are 0 "Intro" with no
					// section, 1 "Lead" in News, 2 "More" in News and 3 "Sport" in Sport. They
					// give Section 1, Article 1, Article 2, Separator 3 and Section 3, so nrows is
					// 5. Page 0 is skipped, and the article for page 3 is dropped because its
					// title matches its section.
					rows[nrows].page = i;
					rows[nrows].type = TableOfContentsItemType.Article;
					nrows++;
				}
			}
			
			// should the selection be shown?
			setShowSelection((selectedTextColor != 0) || (selectedShadowColor != 0) || (selectedBackgroundColor != 0));
			
			// showSelection reflects the selection colours at the time of this call; colours set
			// afterwards only take effect at the next refresh.
			table.reloadData();
		}
	}
	
	/**
	 * Builds a label covering the cell's current size, copies every style from the template label
	 * onto it, and tags it so later callbacks can find it to set text and selection styles.
	 */
	private void setCell(ViewGroup cell, Label titleLabel, EdgeInsets insets) {
		float w = cell.getWidth();
		float h = cell.getHeight();

			Rect frame = new Rect(0, 0, w, h);
		
			Label label = new Label(getContext());
			ViewUtils.addSubview(cell,  label, frame, 18);
			label.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			
			label.setTag(TableOfContentsTags.TitleLabel);
			
	    	label.setFont(titleLabel.getFont());
	    	label.setTextColor(titleLabel.getTextColors());
	    	label.setGravity(titleLabel.getGravity());
	    	label.setEllipsize(titleLabel.getEllipsize());
	    	label.setMaxLines(titleLabel.getMaxLines());
	    	
	    	label.setShadowLayer(titleLabel.getShadowRadius(), titleLabel.getShadowDx(), titleLabel.getShadowDy(), titleLabel.getShadowColor());
	    	
	    	// Both the label and the cell take the template background, so padding areas match the
	    	// text area.
	    	label.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));
	    	cell.setBackgroundColor(ViewUtils.getBackgroundColor(titleLabel));
	}
	
	/**
	 * Adds four strips along the cell edges, each as thick as the matching dimension. A zero
	 * dimension still adds a strip view of zero thickness, which lets willDisplayCell find the
	 * tagged views even when they are invisible.
	 */
	private void setCell(ViewGroup cell, EdgeInsets dimensions, int color) {
		float w = cell.getWidth();
		float h = cell.getHeight();
		float t = dimensions.top;
		float r = dimensions.right;
		float b = dimensions.bottom;
		float l = dimensions.left;
		
		// add top
		addBorderToCell(cell, new Rect(0, 0, w, t), TableOfContentsTags.TopBorder, color, 34);

		// add right
		addBorderToCell(cell, new Rect(w - r, 0, r, h), TableOfContentsTags.RightBorder, color, 17);
    	    	
		// add bottom
		addBorderToCell(cell, new Rect(0, h - b, w, b), TableOfContentsTags.BottomBorder, color, 10);
    	    	
		// add left
		addBorderToCell(cell, new Rect(0, 0, l, h), TableOfContentsTags.LeftBorder, color, 20);
	}
	
	private void addBorderToCell(ViewGroup cell, Rect frame, int tag, int color, int mask) {
		View borderView = new View(getContext());
		ViewUtils.addSubview(cell, borderView, frame, mask);
		borderView.setTag(tag);
		borderView.setBackgroundColor(color);
	}

	/**
	 * Scans backwards, so the highest row index for the page wins; returns -1 for an unknown page
	 * or an empty table.
	 */
	private int indexOfPageNumber(int page) {
		int i = nrows;
		while (i-- > 0) {
			if (rows[i].page == page) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * -1 means no row, so nothing is reloaded when there was no earlier selection.
	 */
	private void reloadRowNumber(int index) {
		if (index != -1) {
			table.reloadRowsAtIndexPaths(new ArrayList<Integer>(Arrays.asList(index)));
		}		
	}
	
	private void reportControlsAddedForIndex(int index, ViewGroup cell) {
		if (delegate != null) {
			TableOfContentsItemType type = rows[index].type;
			delegate.contentsDidAddControlsForItemType(this, type, cell);
		}
	}
	
	private void reportRenderForIndex(int index, ViewGroup cell) {
		if (delegate != null) {
			TableOfContentsItemType type = rows[index].type;
			int page = rows[index].page;
			delegate.contentsWillRenderItemType(this, type, page, cell);
		}
	}
	
	/**
	 * Returning 0 without a delegate makes the height calculation measure the title text instead.
	 */
	private float reportHeightForIndex(int index, float width) {
		if (delegate != null) {
			TableOfContentsItemType type = rows[index].type;
			int page = rows[index].page;
			return delegate.contentsHeightForItemType(this, type, page, width);
		}
		
		return 0;
	}
	
	//
	// TableView.DataSource
	//
	
	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// calculate cell height from label
		// note: this can be customized using the delegate method contentsHeightForItemType
		
		int index = (int)indexPath;
		
		// Separators return sectionSeparatorSize directly. Other rows use the delegate's height,
		// or else the measured title. The result is then raised to at least one line height, and
		// the row's top and bottom insets are added.
		Label titleLabel;
		String title;
		EdgeInsets insets;
		
		if (rows[index].type == TableOfContentsItemType.Article) {
			titleLabel = articleTitleLabel();
			title = dataSource.titleForPageNumber(rows[index].page);
			insets = articleEdgeInsets;
		}
		else if (rows[index].type == TableOfContentsItemType.Section) {
			titleLabel = sectionTitleLabel();
			title = dataSource.sectionForPageNumber(rows[index].page);
			insets = sectionEdgeInsets;
		}
		else {
			return sectionSeparatorSize;
		}
		
		// Width available to the title after the horizontal insets; the same width goes to the
		// delegate and to text measurement.
		float width = table.getContentWidth() - insets.left - insets.right;
		
		float requestedHeight = reportHeightForIndex(index, width);
		if (requestedHeight <= 0) {
			// The measuring bound is the full width and maxLines lines, so a one-line label is
			// never measured taller than one line.
			Size titleSize = new Size(width, titleLabel.getLineHeight() * titleLabel.getMaxLines());
			titleSize = StringUtils.stringSizeWithLabel(title, titleLabel, titleSize);
			requestedHeight = titleSize.height;
		}

		// Example: a measured height of 30, a line height of 40 and insets of 10 top and bottom
		// give max(30, 40) + 20 = 60.
		return Math.max(requestedHeight, titleLabel.getLineHeight()) + insets.top + insets.bottom;
	}
	
	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
		// note: assumes that a cell is completely configured on first call, then subsequent calls dequeue the previous created instance
		
		ViewGroup cell;
		
		int index = (int)indexPath;
		
		// Styling, borders and the delegate's added controls are applied only when a cell is first
		// created for an identifier. A reused cell keeps its original styling and only has its
		// text replaced.
		if (rows[index].type == TableOfContentsItemType.Article) {
			cell = table.dequeueReusableCellWithIdentifier("ArticleCell");
			
			if (cell == null) {
				cell = cellWithIdentifier("ArticleCell");
				setCell(cell, articleTitleLabel, articleEdgeInsets);
				setCell(cell, articleBorderDimensions, articleBorderColor);
				reportControlsAddedForIndex(index, cell);
			}
			
			// The text is set on every call because a reused cell may have shown another page.
			Label titleLabel = (Label)cell.findViewWithTag(TableOfContentsTags.TitleLabel);
			titleLabel.setText(dataSource.titleForPageNumber(rows[index].page));
		}
		
		else if (rows[index].type == TableOfContentsItemType.Section) {
			cell = table.dequeueReusableCellWithIdentifier("SectionCell");
			
			if (cell == null) {
				cell = cellWithIdentifier("SectionCell");
				setCell(cell, sectionTitleLabel, sectionEdgeInsets);
				setCell(cell, sectionBorderDimensions, sectionBorderColor);
				reportControlsAddedForIndex(index, cell);
			}

			Label titleLabel = (Label)cell.findViewWithTag(TableOfContentsTags.TitleLabel);
			titleLabel.setText(dataSource.sectionForPageNumber(rows[index].page));
		}
		
		else {
			// Separator cells get no title label and no borders, so the later label and border
			// lookups find nothing in them.
			cell = table.dequeueReusableCellWithIdentifier("SeparatorCell");
			
			if (cell == null) {
				cell = cellWithIdentifier("SeparatorCell");
				reportControlsAddedForIndex(index, cell);
			}
		}

		return cell;
	}
	
	//
	// TableView.Delegate
	//
	
	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
		// is this a first or last article?
		int index = (int)indexPath;
		TableOfContentsItemType itemType = rows[index].type;
		
		// hide cell borders as required
		if (itemType == TableOfContentsItemType.Article) {
			// Visibility is set in both directions because a reused cell may carry the state of
			// the row it last showed.
			if (hidesFirstArticleBorderInSection) {
				boolean first = (index == 0) || rows[index - 1].type != TableOfContentsItemType.Article;
				
				View border = cell.findViewWithTag(TableOfContentsTags.TopBorder);
				if (border != null) {
					border.setVisibility(first? View.GONE : View.VISIBLE);
				}
			}
			
			if (hidesLastArticleBorderInSection) {
				// The index check comes first, so rows[index + 1] is read only when a following
				// row exists.
				boolean last = (index == nrows - 1) || rows[index + 1].type != TableOfContentsItemType.Article;

				View border = cell.findViewWithTag(TableOfContentsTags.BottomBorder);
				if (border != null) {
					border.setVisibility(last? View.GONE : View.VISIBLE);
				}
			}
		}
		
		// apply the selection styles
		if (showSelection) {
			// Separator cells have no tagged label and so receive no selection styling.
			Label dstLabel = (Label)cell.findViewWithTag(TableOfContentsTags.TitleLabel);

			if (dstLabel != null) {
				// highlight the selected cell
				if (rows[index].page == selectedPageNumber && itemType == selectedItemType) {
					// A row counts as selected when both page and type match, so a page's section
					// row and article row are never highlighted together.
					if (selectedTextColor != 0) {
						dstLabel.setTextColor(selectedTextColor);
					}
					if (selectedShadowColor != 0) {
						dstLabel.setShadowLayer(dstLabel.getShadowRadius(), dstLabel.getShadowDx(), dstLabel.getShadowDy(), selectedShadowColor);
					}
					if (selectedBackgroundColor != 0) {
						dstLabel.setBackgroundColor(selectedBackgroundColor);
						cell.setBackgroundColor(selectedBackgroundColor);
					}
				}
				
				// reset styles for previously selected cell
				else {
					// The template label for the row's kind restores only the aspects that
					// selection may have changed, namely the nonzero selection styles.
					Label srcLabel = (itemType == TableOfContentsItemType.Section? sectionTitleLabel : articleTitleLabel);
					if (selectedTextColor != 0) {
						dstLabel.setTextColor(srcLabel.getTextColors());
					}
					if (selectedShadowColor != 0) {
						dstLabel.setShadowLayer(dstLabel.getShadowRadius(), dstLabel.getShadowDx(), dstLabel.getShadowDy(), srcLabel.getShadowColor());
					}
					if (selectedBackgroundColor != 0) {
						dstLabel.setBackgroundColor(ViewUtils.getBackgroundColor(srcLabel));
						cell.setBackgroundColor(ViewUtils.getBackgroundColor(srcLabel));
					}
				}	
			}
		}
		
		// Called after all built-in styling, so the delegate can override borders and colours set
		// above.
		reportRenderForIndex(index, cell);
	}
	
	//
	// TableView.DataSource
	//
			
	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
		// Stays 0 until a refresh with a data source, so no cell callbacks happen before then.
		return nrows;
	}

	//
	// TableView.Delegate
	//
	
	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		int index = (int)indexPath;
		// Separators cannot be selected.
		if (rows[index].type == TableOfContentsItemType.Separator) {
			return null;
		}
		
		// Redirects to the last row for the same page. Tapping a section row therefore selects
		// that page's article row when one exists.
		index = indexOfPageNumber(rows[index].page);
		
    	return index;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
		int index = (int)indexPath;
	
		// The selection is updated before the event fires, so listeners reading selectedPageNumber
		// see the new page.
		setSelectedRowNumber(index);
		
		// generate action event
		sendActionsForControlEvents(ControlEvents.ValueChanged);
	}

	//
	// delegation mechanism
	//

	private Control.EventManager em = new Control.EventManager(this);

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
		
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		// Sends with this control as the sender; sendActionsForControlEvent lets the caller name a
		// different sender.
		em.sendActionsForControlEvents(controlEvents, this);
	}
	
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}
}
