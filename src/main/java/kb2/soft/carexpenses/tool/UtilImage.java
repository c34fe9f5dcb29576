/*
 * Makes a round bitmap of a fixed size. It paints an opaque circle first, then draws the centre
 * square of the source over it with SRC_IN, so only the pixels inside the circle remain.
 */
package kb2.soft.carexpenses.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class UtilImage {

    /** The centre square of bmp scaled to size x size, cut to a circle (transparent corners). */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int size) {
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A null source gives a transparent bitmap of the requested size.
        if (bmp == null) return output;
        int side = Math.min(bmp.getWidth(), bmp.getHeight());
        // Example: a 400x300 source gives side 300, left 50, top 0.
        int left = (bmp.getWidth() - side) / 2;
        int top = (bmp.getHeight() - side) / 2;
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the circle already has alpha, which leaves the
        // corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }
}
