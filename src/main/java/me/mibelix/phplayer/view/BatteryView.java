/*
 * Draws a white outline inset by one pixel and a filled bar whose width is the given percentage of
 * the inner width. setPower stores the level and requests a redraw.
 */
package me.mibelix.phplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery outline filled up to the charge level in percent.
 */
public class BatteryView extends View {

    private int power = 100;
    private Paint paint = new Paint();

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setPower(int power) {
        this.power = power;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(1, 1, w - 1, h - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        // The inner width is w - 6. For example, w = 106 and power = 45 fill from x = 3 to 3 + 100
        // * 45 / 100 = 48. Values outside 0 to 100 are used as given.
        canvas.drawRect(3, 3, 3 + (w - 6) * power / 100f, h - 3, paint);
    }
}
