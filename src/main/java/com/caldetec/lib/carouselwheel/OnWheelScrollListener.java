package com.caldetec.lib.carouselwheel;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() and onScrollingFinished() methods are called whenever wheel scrolling starts or stops
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view who started to scroll.
	 */
    void onScrollingStarted(CarouselWheelView wheel);
    
    /**
     * Callback method to be invoked when scrolling finished.
     * @param wheel the wheel view who finished scrolling.
     */
    void onScrollingFinished(CarouselWheelView wheel);
}
