/*
 * Draws a barcode-scanner viewfinder over the camera preview: it dims everything outside a square
 * frame, marks the frame's corners in green and slides a scan-line image down inside it. The frame
 * comes from the CameraManager when one is set, otherwise from a square computed in onLayout. When
 * a frame rect is available in a draw pass, onDraw schedules another draw of the frame area 10 ms
 * later. The listener is told the frame rect when the scan line's height is first computed.
 */
package com.elmetra.qws.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.elmetra.qws.utils.DensityUtil;
import com.elmetra.submarine.R;
import com.google.zxing.client.android.camera.CameraManager;

public class CameraView extends View {
	private final static String TAG = "CameraView";
	private Drawable scanDrawable;

	private CameraManager cameraManager;
	private Rect defaultRect;
	private Rect framingRect;
	private FramingRectListener framingRectListener;

	public interface FramingRectListener {
		void onFramingRect(Rect framingRect);
	}

	public CameraView(Context context) {
		super(context);
		defaultRect = new Rect();
		initPaints(null, 0);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		defaultRect = new Rect();
		initPaints(attrs, 0);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		defaultRect = new Rect();
		initPaints(attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The default frame is a square three fifths of the screen width, centered in the view.
		// For example, a 1080-pixel-wide screen in a 1080x1920 view gives 648 pixels at left 216,
		// top 636.
		int width = DensityUtil.getInstance(getContext()).getScreenWidth() * 3 / 5;
		defaultRect.set((right - left - width) / 2, (bottom - top - width) / 2,
				(right - left - width) / 2 + width, (bottom - top - width) / 2
						+ width);
	}

	public void setCameraManager(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
	}

	public void setOnFramingRect(FramingRectListener listener) {
		framingRectListener = listener;
	}

	private int maskColor = 0xa0000000;
	private int scanOffset;
	private int scanSpeed;
	private int scanHeight = 0;
	private Paint cornerPaint;
	private Paint maskPaint;
	private int cornerLength;
	private int cornerThickness;

	private void initPaints(AttributeSet attrs, int defStyle) {
		scanDrawable = getResources().getDrawable(R.drawable.ic_camera_scan);
		scanSpeed = DensityUtil.getInstance(getContext()).dp2px(1);
		cornerLength = DensityUtil.getInstance(getContext()).dp2px(10);
		cornerThickness = DensityUtil.getInstance(getContext()).dp2px(2);
		maskPaint = new Paint();
		cornerPaint = new Paint();
		maskPaint.setColor(maskColor);
		cornerPaint.setColor(Color.parseColor("#3ECF0E"));
	}

	/**
	 * Keeps the image's aspect ratio at the given width. For example, width 648 with a 300x20
	 * image gives 43.
	 */
	public int scaledHeight(float width, Drawable drawable) {
		return (int) (width * drawable.getIntrinsicHeight() / drawable
				.getIntrinsicWidth());
	}

	private float frameSize;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = cameraManager == null ? defaultRect : cameraManager
				.getFramingRect();
		if (rect != null) {
			framingRect = rect;
		}
		if (framingRect == null) {
			return;
		}
		frameSize = framingRect.width();
		// scanHeight works as a first-run flag: the line starts fully above the frame and the
		// listener is called once.
		if (scanHeight == 0) {
			scanHeight = scaledHeight(frameSize, scanDrawable);
			scanOffset = -scanHeight;
			if (framingRectListener != null) {
				framingRectListener.onFramingRect(framingRect);
			}
		}
		int totalW = getWidth();
		int totalH = getHeight();
		// 默认扫码框大小
		int startX = (int) (totalW - frameSize) / 2;
		int startY = (int) (totalH - frameSize) / 2;
		// 扫描线上下左右蒙版颜色绘制
		canvas.drawRect(0, 0, totalW, startY, maskPaint);
		canvas.drawRect(0, startY + frameSize, totalW, totalH, maskPaint);
		canvas.drawRect(0, startY, startX, startY + frameSize, maskPaint);
		canvas.drawRect(startX + frameSize, startY, totalW, startY + frameSize,
				maskPaint);

		// 扫描四边边框绘制
		canvas.drawRect(startX, startY, startX + cornerLength, startY
				+ cornerThickness, cornerPaint);
		canvas.drawRect(startX, startY, startX + cornerThickness, startY
				+ cornerLength, cornerPaint);
		canvas.drawRect(startX, startY + frameSize - cornerThickness, startX
				+ cornerLength, startY + frameSize, cornerPaint);
		canvas.drawRect(startX, startY + frameSize - cornerLength, startX
				+ cornerThickness, startY + frameSize, cornerPaint);
		canvas.drawRect(startX + frameSize - cornerLength, startY, startX
				+ frameSize, startY + cornerThickness, cornerPaint);
		canvas.drawRect(startX + frameSize - cornerThickness, startY, startX
				+ frameSize, startY + cornerLength, cornerPaint);
		canvas.drawRect(startX + frameSize - cornerLength, startY + frameSize
				- cornerThickness, startX + frameSize, startY + frameSize,
				cornerPaint);
		canvas.drawRect(startX + frameSize - cornerThickness, startY
				+ frameSize - cornerLength, startX + frameSize, startY
				+ frameSize, cornerPaint);

		// 扫描线绘制
		if (scanDrawable != null) {
			int endX = totalW - startX;
			int endY = totalH - startY;
			// Clipping to the frame hides the part of the line above or below it, so it slides in
			// and out smoothly. This clip comes after all the other drawing, so nothing else is
			// cut.
			canvas.clipRect(startX, startY, endX, endY);
			scanDrawable.setBounds(startX, startY + scanOffset, endX, startY
					+ scanOffset + scanHeight);
			scanDrawable.draw(canvas);
		}
		// The line moves 1 dp per frame and wraps back above the frame once its top passes the
		// frame's bottom.
		scanOffset += scanSpeed;
		if (scanOffset > frameSize) {
			scanOffset = -scanHeight;
		}
		if (rect != null) {
			// Request another update at the animation interval, but only
			// repaint the laser line,
			// not the entire viewfinder mask.
			postInvalidateDelayed(10, startX, startY, totalW - startX, totalH
					- startY);
		}
	}
}
