/*
 * Draws one of five stroked line icons, chosen by a tab index fixed at construction, on a 32 by 32
 * grid that onDraw scales to the view's laid-out size. Every icon uses the same paint: the given
 * colour, rounded ends and joins, and a stroke width in grid units. The view is hidden from
 * accessibility services.
 */
package com.garnolin.rebuilt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavigationIcon extends View {
    private final int tab;
    private final int color;

    NavigationIcon(Context context, int tab, int color) {
        super(context);
        this.tab = tab;
        this.color = color;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Icons are drawn on a 32x32 grid scaled to the view size.
        canvas.scale(getWidth() / 32f, getHeight() / 32f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        // Width 2 is in grid units, so a 64 px view gets 4 px strokes; a non-square view scales x
        // and y differently and distorts them.
        p.setStrokeWidth(2f);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        if (tab == 0) {
            canvas.drawCircle(16f, 16f, 7f, p);
            // Eight rays 45 degrees apart, each from radius 11 to 14; for i = 2, a is pi/2 and the
            // ray runs from (16, 27) to (16, 30).
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4f;
                canvas.drawLine(16f + (float) Math.cos(a) * 11f, 16f + (float) Math.sin(a) * 11f,
                    16f + (float) Math.cos(a) * 14f, 16f + (float) Math.sin(a) * 14f, p);
            }
        } else if (tab == 1) {
            Path pages = new Path();
            pages.moveTo(16f, 7f); pages.cubicTo(12f, 4f, 6f, 4f, 3f, 6f); pages.lineTo(3f, 27f);
            pages.cubicTo(8f, 25f, 12f, 25f, 16f, 28f); pages.cubicTo(20f, 25f, 25f, 25f, 29f, 27f);
            pages.lineTo(29f, 6f); pages.cubicTo(24f, 4f, 20f, 4f, 16f, 7f); pages.lineTo(16f, 28f);
            canvas.drawPath(pages, p);
            canvas.drawLine(21f, 11f, 26f, 10f, p); canvas.drawLine(21f, 16f, 26f, 15f, p);
            canvas.drawLine(21f, 21f, 26f, 20f, p);
        } else if (tab == 2) {
            // For y = 8 the tick goes (3, 8) to (6, 11) to (11, 5), then a line runs from x 17 to
            // 29.
            for (int y : new int[]{8, 17, 26}) {
                Path check = new Path();
                check.moveTo(3f, y); check.lineTo(6f, y + 3); check.lineTo(11f, y - 3);
                canvas.drawPath(check, p);
                canvas.drawLine(17f, y, 29f, y, p);
            }
        } else if (tab == 3) {
            Path heart = new Path();
            heart.moveTo(17f, 16f); heart.cubicTo(7f, 10f, 13f, 2f, 17f, 7f);
            heart.cubicTo(21f, 2f, 28f, 10f, 17f, 16f); canvas.drawPath(heart, p);
            Path hands = new Path();
            hands.moveTo(3f, 20f); hands.lineTo(8f, 20f); hands.lineTo(8f, 29f); hands.lineTo(3f, 29f); hands.close();
            hands.moveTo(8f, 22f); hands.lineTo(16f, 19f); hands.cubicTo(21f, 18f, 23f, 22f, 18f, 24f);
            hands.lineTo(13f, 25f); hands.moveTo(20f, 22f); hands.lineTo(27f, 18f);
            hands.cubicTo(31f, 18f, 29f, 23f, 27f, 24f); hands.lineTo(18f, 30f); hands.lineTo(8f, 28f);
            canvas.drawPath(hands, p);
        } else {
            canvas.drawCircle(12f, 9f, 4f, p);
            canvas.drawCircle(23f, 10f, 3f, p);
            // Only the oval's top half is drawn, down to its centre at y 25, so the part below the
            // grid never shows; the next line closes it.
            canvas.drawArc(3f, 16f, 21f, 34f, 180f, 180f, false, p);
            canvas.drawLine(3f, 25f, 21f, 25f, p);
            canvas.drawArc(18f, 16f, 30f, 32f, 200f, 160f, false, p);
        }
        // Removes the scale so drawing after onDraw uses pixel coordinates.
        canvas.restore();
    }
}
