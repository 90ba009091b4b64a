/*
 * Declares what a scrolling item container offers: rebuilding, item invalidation, scroll ratio,
 * highlighting and display settings.
 */
package com.zensanex.android;

public interface ZensanexContainer {
    void rebuild();
    void invalidateItem(int itemId);
    String reportTopAndBottom(int offset);
	float getCurrentScrollRatio();
	void setScrollRatio(float scrollRatio);
	void setHighlightedItemInChild(int itemId);
	void scrollToHighlight();
	boolean marianAnthemVisible();
    void setDisplaySettings(ZensanexDisplaySettings ds);
}
