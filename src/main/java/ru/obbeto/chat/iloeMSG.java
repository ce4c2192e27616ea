/*
 * Draws a FrameLayout with rounded corners, some of which can stay square. draw renders the
 * children into an offscreen ARGB bitmap and builds an alpha mask that is opaque only outside a
 * 12dp rounded rectangle. It then clears parts of that mask according to the first child's tag,
 * erases the masked pixels from the offscreen image and copies the result to the real canvas.
 */
package ru.obbeto.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

// НАРИСОВАННЫЙ УГОЛОК СООБЩЕНИЯ
public class iloeMSG extends FrameLayout {

    private float radius;
    private Paint paint, clearPaint;


    public iloeMSG(Context context) { super(context); init(context); }
    public iloeMSG(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public iloeMSG(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); init(context); }


    // РИСУЕМ УГОЛОЧЕК
    @Override
    public void draw(Canvas canvas) {
        // Drawing offscreen means the erasing below removes only this view's pixels, not what
        // already lies on the real canvas beneath it. Two full-size bitmaps are allocated on every
        // draw.
        Bitmap b = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bc = new Canvas(b);
        super.draw(bc);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Bitmap m = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas mc = new Canvas(m);
        Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
        mp.setColor(0xFFFFFFFF);
        mc.drawRect(0, 0, w, h, mp);
        mp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // After this step the mask is opaque only in the four corner areas outside the rounded
        // rectangle.
        mc.drawRoundRect(new RectF(0, 0, w, h), radius, radius, mp);
        // Requires a first child with a non-null tag. Tag "0" squares the top-left corner, "1"
        // squares both left corners, and "2" squares the top-right corner; any other tag keeps all
        // four corners rounded.
        String tag = getChildAt(0).getTag().toString();
        if (tag.equals("0") || tag.equals("1")) {
            mc.drawRect(new Rect(0, 0, w / 2, h / 2), mp);
        }
        if (tag.equals("1")) {
            mc.drawRect(new Rect(0, h / 2, w / 2, h), mp);
        } else if (tag.equals("2")) {
            mc.drawRect(new Rect(w / 2, 0, w, h / 2), mp);
        }
        // DST_OUT erases the content wherever the mask is still set, which is the rounded-off
        // corners.
        bc.drawBitmap(m, 0, 0, clearPaint);
        canvas.drawBitmap(b, 0, 0, paint);
    }


    // ИНИЦИАЛИЗАЦИЯ
    private void init(Context context) {
        // РАДИУС СКРУГЛЕНИЯ КРАЯ
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // clearPaint — ЭТО РЕЖИМ ОТРИСОВКИ ВИДИМОГО/НЕВИДИМОГО
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // РИСУЕМ
        setWillNotDraw(false);
    }
}
