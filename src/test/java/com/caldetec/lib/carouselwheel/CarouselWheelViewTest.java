package com.caldetec.lib.carouselwheel;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CarouselWheelViewTest
{
	@Test
	public void showsTheItemsAndReportsClicksScrollsAndChanges()
	{
		final String[] items = { "Comedy", "Drama", "Sports" };
		final List<String> heard = new ArrayList<String>();
		CarouselWheelView wheel = new CarouselWheelView(RuntimeEnvironment.getApplication());
		wheel.setAdapter(new WheelAdapter() {
			public int getItemsCount() { return items.length; }
			public String getItem(int index) { return items[index]; }
			public int getMaximumLength() { return 6; }
		});
		wheel.addClickingListener((w, index) -> heard.add("clicked " + index));
		wheel.addChangingListener((w, from, to) -> heard.add("changed " + from + ">" + to));
		wheel.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(CarouselWheelView w) { heard.add("started"); }
			public void onScrollingFinished(CarouselWheelView w) { heard.add("finished"); }
		});
		assertEquals("Drama", ((TextView) wheel.getChildAt(1)).getText().toString());

		wheel.getChildAt(2).performClick();
		// A drag to the left by two items' width (60 dp each before layout).
		long t = SystemClock.uptimeMillis();
		wheel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 10, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 10, 0));
		wheel.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 80, 10, 0));

		assertEquals(Arrays.asList("clicked 2", "started", "changed 0>2", "finished"), heard);
		assertEquals(2, wheel.getCurrentItem());
		assertEquals(true, wheel.getChildAt(2).isSelected());
	}
}
