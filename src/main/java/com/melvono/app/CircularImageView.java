package com.melvono.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * An ImageView whose image is drawn inside the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping before super.onDraw keeps the image inside the circle; the radius is half the
		// shorter side, so a 200x100 view gets radius 50.
		Path circle = new Path();
		circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(circle);
		super.onDraw(canvas);
	}
}
