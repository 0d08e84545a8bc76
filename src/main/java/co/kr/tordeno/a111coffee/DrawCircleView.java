/*
 * Draws a pulsing target. Once setCenter gives it a point, each onDraw paints three concentric
 * rings that grow 5 pixels and fade by 2 alpha per frame, then calls invalidate to schedule the
 * next frame. Passing null to setCenter stops the loop, because onDraw then draws nothing and
 * stops invalidating.
 */
package co.kr.tordeno.a111coffee;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class DrawCircleView extends View
{
	private PointF center = null;
	private Paint paint;
	private float radius = 0.f;
	private int alpha = 0;

	public DrawCircleView(Context context)
	{
		super(context);
		initPaint();
	}

	public DrawCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	public DrawCircleView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	private void initPaint()
	{
		paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (center != null)
		{
			paint.setStyle(Paint.Style.STROKE);
			// Alpha drops before drawing, so after setCenter the first frame uses 253. After 127
			// frames, when the radius has grown to 810, alpha would reach -1, and both restart at
			// 180 and 255.
			alpha -= 2;
			if (alpha < 0)
			{
				radius = 180;
				alpha = 255;
			}
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(25);
			paint.setAlpha(alpha);
			canvas.drawCircle(center.x, center.y, radius, paint);
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);
			canvas.drawCircle(center.x, center.y, radius + 25, paint);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(15);
			paint.setAlpha(alpha);
			canvas.drawCircle(center.x, center.y, radius + 45, paint);

			radius += 5;
			invalidate();
		}
	}

	/**
	 * Does not redraw by itself; callers invalidate afterwards to start the animation.
	 */
	public void setCenter(PointF center)
	{
		radius = 180;
		alpha = 255;
		this.center = center;
	}
}
