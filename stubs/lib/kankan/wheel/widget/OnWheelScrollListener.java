// Stand-in for android-wheel's scroll listener (the library is not served by any registry): called
// members only.
package kankan.wheel.widget;

/**
 * Told when the user starts and stops turning a wheel.
 */
public interface OnWheelScrollListener
{
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
