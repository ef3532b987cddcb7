// Stand-in for the cropping library's view, which no registry serves: a small working one. It shows
// a picture, draws the frame that the user drags over it and gives that frame in the picture's pixels.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;

import ads.support.ImageLoadListener;

public class CropImageView extends ImageView {

	public enum CropMode {
		FREE
	}

	private final Paint mFramePaint = new Paint();
	/** The dragged frame in the picture's pixels; empty until the user drags. */
	private final RectF mCropRect = new RectF();
	private float mStartX;
	private float mStartY;
	private Bitmap mBitmap = null;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(4);
		mFramePaint.setColor(Color.GREEN);
	}

	/** Only the free frame is offered, so the mode changes nothing. */
	public void setCropMode(CropMode mode) {
	}

	/** Loads the picture behind the Uri and shows it; the name is the one the callers use. */
	public void a(Uri uri, ImageLoadListener listener) {
		Bitmap bitmap = null;
		try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bitmap == null) {
			listener.onError();
			return;
		}
		mBitmap = bitmap;
		setImageBitmap(bitmap);
		listener.onSuccess();
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/** The dragged frame in the picture's pixels, or the whole picture before any drag. */
	public RectF getActualCropRect() {
		if (mCropRect.isEmpty() && mBitmap != null) {
			return new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}
		return new RectF(mCropRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float[] point = { event.getX(), event.getY() };
		Matrix viewToPicture = new Matrix();
		getImageMatrix().invert(viewToPicture);
		viewToPicture.mapPoints(point);
		// Each drag makes a new frame from the touch-down point, unlike the library, which moves
		// or resizes the frame already shown.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mStartX = point[0];
			mStartY = point[1];
		} else {
			mCropRect.set(Math.min(mStartX, point[0]), Math.min(mStartY, point[1]),
					Math.max(mStartX, point[0]), Math.max(mStartY, point[1]));
			if (!mCropRect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
				mCropRect.setEmpty();
			}
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!mCropRect.isEmpty()) {
			RectF frame = new RectF();
			getImageMatrix().mapRect(frame, mCropRect);
			canvas.drawRect(frame, mFramePaint);
		}
	}
}
