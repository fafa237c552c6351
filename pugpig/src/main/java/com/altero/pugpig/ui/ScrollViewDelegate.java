/*
 * Callbacks ScrollView sends as it scrolls, a drag ends, and motion stops.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate
{
  void scrollViewDidScroll( ScrollView scrollView );

  void scrollViewDidEndDecelerating( ScrollView scrollView );

  /**
   * ScrollView always passes true here.
   */
  void scrollViewDidEndDragging( ScrollView scrollView, boolean willDecelerate );
}
