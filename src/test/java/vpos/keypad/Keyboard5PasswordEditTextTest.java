/*
 * Draws the password field onto a Canvas whose drawCircle records center x, radius and color.
 * Other drawing calls are ignored.
 */
package vpos.keypad;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Keyboard5PasswordEditTextTest {
    private final List<String> circles = new ArrayList<>();
    /**
     * The list keeps every circle across both onDraw calls, so the second assertion also shows the
     * empty field drew none.
     */
    private final Canvas canvas = new Canvas() {
        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(cx + "," + radius + "," + Integer.toHexString(paint.getColor()));
        }
    };

    @Test
    public void drawsOneGreenCirclePerCharacter() {
        Keyboard5PasswordEditText field = new Keyboard5PasswordEditText(RuntimeEnvironment.getApplication(), null);
        field.onDraw(canvas);
        assertEquals(List.of(), circles);
        field.setText("123");
        field.onDraw(canvas);
        // Three characters give three circles of radius 12 in opaque ff08a652, with centers 12, 68
        // and 124, each 56 apart.
        assertEquals(List.of("12.0,12.0,ff08a652", "68.0,12.0,ff08a652", "124.0,12.0,ff08a652"), circles);
    }
}
