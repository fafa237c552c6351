/*
 * Builds one page view for an ImageViewController: initWithController creates the image view and
 * two labels styled from the controller's labels and places them in this RelativeLayout. The
 * setters only store the image, texts and page number; refresh pushes them into the views and sets
 * visibility, so it must follow any change.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One page of an ImageViewController: the image, with its caption at the bottom and its
 * copyright at the right edge, styled like the controller's caption and copyright labels.
 */
public class ImageViewInstance extends RelativeLayout {

	protected ImageViewController controller;
	protected int numberOfPages;
	protected int pageNumber;
	protected Bitmap image;
	protected String caption;
	protected String copyright;

	protected ImageView imageView;
	protected Label captionLabel;
	protected Label copyrightLabel;

	public ImageViewInstance(Context context) {
		super(context);
	}

	/**
	 * The page count is shown in the caption when the controller shows a position indicator.
	 */
	public Object initWithController(ImageViewController newController, int newNumberOfPages) {
		controller = newController;
		numberOfPages = newNumberOfPages;
		// Stays -1 until setPageNumber is called; a refresh before that would show position 0.
		pageNumber = -1;

		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The style is copied once here, so later changes to the controller's labels do not reach
		// this page.
		captionLabel = labelLike(controller.captionLabel());
		copyrightLabel = labelLike(controller.copyrightLabel());

		LayoutParams captionParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		captionParams.addRule(ALIGN_PARENT_BOTTOM);
		LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Unless the caption overlays the image, the image ends where the caption starts.
		if (!controller.captionOverlaysImage()) {
			// The ABOVE rule refers to the caption by its id, so the caption needs a generated id
			// first.
			captionLabel.setId(View.generateViewId());
			imageParams.addRule(ABOVE, captionLabel.getId());
		}
		LayoutParams copyrightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		copyrightParams.addRule(ALIGN_PARENT_RIGHT);
		copyrightParams.addRule(CENTER_VERTICAL);

		addView(imageView, imageParams);
		addView(captionLabel, captionParams);
		addView(copyrightLabel, copyrightParams);
		return this;
	}

	public void setPageNumber(int newPageNumber) {
		pageNumber = newPageNumber;
	}

	public int pageNumber() {
		return pageNumber;
	}

	public void setImage(Bitmap newImage) {
		image = newImage;
	}

	public Bitmap image() {
		return image;
	}

	public void setCaption(String newCaption) {
		caption = newCaption;
	}

	public void setCopyright(String newCopyright) {
		copyright = newCopyright;
	}

	/**
	 * Shows the image and texts that were set; a view without an image is hidden, and an empty
	 * label too. With the position indicator, page 2 of 5 captioned "Bay" reads "2 / 5  Bay".
	 */
	public void refresh() {
		String text = (caption != null ? caption : "");
		// With one page, or without the indicator, only the caption is shown.
		if (controller.showsPositionIndicator() && numberOfPages > 1) {
			// With an empty caption the trailing spaces are trimmed: page 1 of 3 reads "1 / 3".
			text = String.format("%d / %d  %s", pageNumber + 1, numberOfPages, text).trim();
		}
		imageView.setImageBitmap(image);
		captionLabel.setText(text);
		captionLabel.setVisibility(text.length() != 0 ? VISIBLE : GONE);
		copyrightLabel.setText(copyright);
		copyrightLabel.setVisibility(copyright != null && copyright.length() != 0 ? VISIBLE : GONE);
		setVisibility(image != null ? VISIBLE : GONE);
	}

	private Label labelLike(Label template) {
		Label label = new Label(getContext());
		label.setFont(template.getFont());
		label.setTextColor(template.getTextColors());
		label.setBackgroundColor(ViewUtils.getBackgroundColor(template));
		label.setShadowLayer(template.getShadowRadius(), template.getShadowDx(), template.getShadowDy(), template.getShadowColor());
		label.setMaxLines(template.getMaxLines());
		label.setEllipsize(template.getEllipsize());
		label.setEdgeInsets(template.getEdgeInsets());
		label.setRotation(template.getRotation());
		return label;
	}
}
