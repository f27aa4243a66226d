/*
 * Masks typed input by drawing one filled dot per character.
 */
package vpos.keypad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

public class Keyboard5PasswordEditText extends EditText {
    private Paint paint;
    public Keyboard5PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text itself is never drawn, so the cursor would have no place.
        setCursorVisible(false);
        paint = new Paint();
        paint.setColor(0xff08a652);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        Editable text = this.getText();

        int text_length = text.length();

        if(text_length < 1) return;
        for (int i = 0; i < text_length; i++) {
            // Skips super.onDraw and draws circles of radius 12, centered vertically, 56 px apart
            // from x=12; three characters give x = 12, 68 and 124.
            canvas.drawCircle(12+i*56,getHeight()/2,12,paint);
        }
    }
}
