/*
 * Drawable that draws a small stroked line icon chosen by its kind string. Each shape is laid out
 * on a 32 by 32 grid that is scaled to the current bounds. The paint is stroked with round caps
 * and joins, width 1.7, in the constructor's colour. Alpha and colour filter changes go straight
 * to that paint. Any kind the chain does not match falls through to a rounded box with two bars
 * above it and a play triangle.
 */
package app.cylevel.tv;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class MacedoniaIcon extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String kind;

	public MacedoniaIcon(String kind, int color) {
		this.kind = kind;
		paint.setColor(color);
		paint.setStrokeWidth(1.7f);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override public void draw(Canvas canvas) {
		canvas.save();
		// Translating and then scaling maps grid units onto the bounds: with 64 pixel square
		// bounds the scale is 2, so grid point 16 lands 32 pixels in from the top-left corner.
		canvas.translate(getBounds().left, getBounds().top);
		canvas.scale(getBounds().width() / 32f, getBounds().height() / 32f);
		if (kind.equals("mark")) {
			Path path = new Path();
			path.moveTo(5, 24); path.lineTo(5, 8); path.lineTo(16, 20);
			path.lineTo(27, 8); path.lineTo(27, 24);
			// The wider stroke stays set in the shared paint, but kind never changes, so every
			// draw of this icon uses width 3.
			paint.setStrokeWidth(3f); canvas.drawPath(path, paint);
		} else if (kind.equals("sun")) {
			canvas.drawCircle(16, 16, 6, paint);
			for (int i = 0; i < 8; i++) {
				// Each pass rotates the canvas a further 45 degrees about the centre and draws the
				// same short tick, giving eight rays; restore undoes the rotation before the next
				// pass.
				canvas.save(); canvas.rotate(i * 45, 16, 16);
				canvas.drawLine(16, 2, 16, 5, paint); canvas.restore();
			}
		} else if (kind.equals("tv")) {
			canvas.drawRoundRect(3, 8, 29, 26, 3, 3, paint);
			canvas.drawLine(10, 2, 16, 8, paint); canvas.drawLine(22, 2, 16, 8, paint);
			canvas.drawLine(12, 30, 20, 30, paint);
		} else if (kind.equals("film")) {
			canvas.drawRoundRect(4, 5, 28, 27, 2, 2, paint);
			canvas.drawLine(9, 5, 9, 27, paint); canvas.drawLine(23, 5, 23, 27, paint);
			// y takes the values 10, 16 and 22, drawing three rungs on each side strip.
			for (int y = 10; y < 27; y += 6) {
				canvas.drawLine(4, y, 9, y, paint); canvas.drawLine(23, y, 28, y, paint);
			}
		} else if (kind.equals("search")) {
			canvas.drawCircle(14, 14, 8, paint); canvas.drawLine(20, 20, 28, 28, paint);
		} else if (kind.equals("user")) {
			canvas.drawCircle(16, 11, 6, paint);
			Path shoulders = new Path(); shoulders.moveTo(5, 29);
			shoulders.cubicTo(6, 20, 26, 20, 27, 29); canvas.drawPath(shoulders, paint);
		} else if (kind.equals("gear")) {
			canvas.drawCircle(16, 16, 5, paint); canvas.drawCircle(16, 16, 11, paint);
			for (int i = 0; i < 8; i++) {
				canvas.save(); canvas.rotate(i * 45, 16, 16);
				canvas.drawLine(16, 2, 16, 5, paint); canvas.restore();
			}
		} else if (kind.equals("heart")) {
			Path path = new Path(); path.moveTo(16, 27); path.cubicTo(2, 18, 4, 6, 11, 6);
			path.cubicTo(14, 6, 16, 9, 16, 10); path.cubicTo(16, 9, 18, 6, 21, 6);
			path.cubicTo(28, 6, 30, 18, 16, 27); canvas.drawPath(path, paint);
		} else if (kind.equals("accounts")) {
			canvas.drawCircle(11, 11, 4, paint); canvas.drawCircle(22, 11, 4, paint);
			canvas.drawLine(4, 26, 18, 26, paint); canvas.drawLine(15, 26, 28, 26, paint);
			Path left = new Path(); left.moveTo(4, 26); left.cubicTo(4, 18, 18, 18, 18, 26);
			canvas.drawPath(left, paint);
			Path right = new Path(); right.moveTo(15, 26);
			right.cubicTo(15, 18, 28, 18, 28, 26);
			canvas.drawPath(right, paint);
		} else {
			canvas.drawRoundRect(4, 10, 28, 28, 3, 3, paint);
			canvas.drawLine(7, 6, 25, 6, paint); canvas.drawLine(10, 2, 22, 2, paint);
			Path play = new Path(); play.moveTo(13, 15); play.lineTo(21, 19);
			play.lineTo(13, 23); play.close(); canvas.drawPath(play, paint);
		}
		canvas.restore();
	}
	@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
	@Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
	/**
	 * Only strokes are painted and the rest stays transparent, so the drawable reports itself as
	 * translucent.
	 */
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
