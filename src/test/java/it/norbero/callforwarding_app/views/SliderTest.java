package it.norbero.callforwarding_app.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import it.norbero.callforwarding_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SliderTest {

    private long time;

    private void touch(Slider slider, int action, float x, float y) {
        time += 50;
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        slider.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingPastThresholdTriggersWhenDrawnAndReleaseSnapsBack() {
        Slider slider = new Slider(RuntimeEnvironment.getApplication());
        int[] triggered = {0};
        slider.setOnTriggerListener(() -> triggered[0]++);

        // Unconstrained, the slider takes its handle's size.
        slider.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int handleWidth = slider.getMeasuredWidth();
        int height = 2 * slider.getMeasuredHeight();
        int width = 10 * handleWidth;
        slider.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, width, height);
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        float threshold = width * 0.6f - handleWidth;
        float y = height - 1;

        // A drag that starts above the handle's bottom strip moves nothing.
        touch(slider, MotionEvent.ACTION_DOWN, 1, 1);
        touch(slider, MotionEvent.ACTION_MOVE, 1 + threshold + 20, 1);
        slider.draw(canvas);
        assertEquals(0, triggered[0]);
        touch(slider, MotionEvent.ACTION_UP, 1 + threshold + 20, 1);

        // Past the threshold: the listener is told when the handle is drawn there.
        touch(slider, MotionEvent.ACTION_DOWN, 1, y);
        touch(slider, MotionEvent.ACTION_MOVE, 1 + threshold + 20, y);
        assertEquals(0, triggered[0]);
        slider.draw(canvas);
        assertEquals(1, triggered[0]);

        // Releasing snaps the handle back: nothing fires, and a new drag counts from the start.
        touch(slider, MotionEvent.ACTION_UP, 1 + threshold + 20, y);
        slider.draw(canvas);
        touch(slider, MotionEvent.ACTION_DOWN, 1, y);
        touch(slider, MotionEvent.ACTION_MOVE, 1 + threshold / 2, y);
        slider.draw(canvas);
        assertEquals(1, triggered[0]);

        // Top to bottom: the handle is drawn in the left column, and a drag from there moves it.
        Slider down = new Slider(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.slidingdirection, "topToBottom").build());
        down.setOnTriggerListener(() -> triggered[0]++);
        down.layout(0, 0, width, width);
        touch(down, MotionEvent.ACTION_DOWN, 1, 1);
        touch(down, MotionEvent.ACTION_MOVE, 1, width * 0.6f + 20);
        down.draw(canvas);
        assertEquals(2, triggered[0]);
    }
}
