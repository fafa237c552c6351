/*
 * Integer view tags for cell borders and title labels, looked up with findViewWithTag.
 */
package com.altero.pugpig.ui;

public class TableOfContentsTags {
	public static final int TopBorder = 1;
	public static final int RightBorder = 2;
	public static final int BottomBorder = 3;
	public static final int LeftBorder = 4;
	
	public static final int TitleLabel = 5;
}
