package com.drarilio.login;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * Textview that is capable of resizing its text size to fit within the
 * given view bounds. The size is stepped one unit at a time rather than
 * found by binary search.
 */
public class CustomTextView extends TextView {
	// Minimum text size for this text view
	private float minTextSize;
	// Maximum text size for this text view
	private float maxTextSize;
	private static float DEFAULT_MIN_TEXT_SIZE = 10;
	private static float DEFAULT_MAX_TEXT_SIZE = 20;
	private float finalTextSize;
	private Paint testPaint;
	private float density;

	public CustomTextView(Context context, float density) {
		super(context);
		this.density = density;
		initialise();
	}

	/**
	 * 初始化設定
	 */
	private void initialise() {

		testPaint = new Paint();
		testPaint.set(this.getPaint());
		// max size defaults to the initially specified text size unless it is
		// too small

		maxTextSize = this.getTextSize();
		if (maxTextSize <= DEFAULT_MIN_TEXT_SIZE)
			maxTextSize = DEFAULT_MAX_TEXT_SIZE;

		finalTextSize = maxTextSize;
		minTextSize = DEFAULT_MIN_TEXT_SIZE;

	}

	public void setViewSize(String text, int viewWidth, int viewHeight) {
		if (viewWidth <= 0 || viewHeight <= 0) {
			throw new IllegalArgumentException("viewWidth and viewHeight can't is -1 or 0");
		}
		refitText(text, viewWidth, viewHeight);
	}

	public void setViewSizeForHeight(String text, int viewHeight) {
		if (viewHeight <= 0) {
			throw new IllegalArgumentException("viewWidth and viewHeight can't is -1 or 0");
		}
		refitTextForHeight(text, viewHeight);
	}

	public void setViewSizeForWidth(String text, int viewWidth, int viewHeigh) {
		if (viewWidth <= 0) {
			throw new IllegalArgumentException("viewWidth and viewHeight can't is -1 or 0");
		}
		refitText(text, viewWidth, viewHeigh);
		refitTextForWidth(text, viewWidth);
	}

	private void refitText(String text, int viewWidth, int viewHeigh) {

		refitTextForWidth(text, viewWidth);
		refitTextForHeight(text, viewHeigh);
	}

	/**
	 * Re size the font to fit the maximum width, doesn't change size if
	 * 'minTextSize' reached.
	 * 
	 * @param text
	 *            : text to adjust
	 * @param textWidth
	 *            : max width available size
	 */
	private void refitTextForWidth(String text, int textWidth) {
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			float trySize = finalTextSize;
			testPaint.setTextSize(trySize);

			while ((trySize > minTextSize) && (testPaint.measureText(text) * density > availableWidth)) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				testPaint.setTextSize(trySize);
			}
			while (trySize > minTextSize && text.length() > 0 && testPaint.measureText(text) * density < availableWidth) {
				trySize += 1;
				testPaint.setTextSize(trySize);
			}
			if (trySize > minTextSize && testPaint.measureText(text) * density > availableWidth)
				trySize -= 1;
			finalTextSize = trySize;

			this.setTextSize(trySize);

		}
	}

	private void refitTextForHeight(String text, int textHeight) {

		if (textHeight > 0) {
			int availableHeight = textHeight - this.getPaddingTop() - this.getPaddingBottom();
			float trySize = finalTextSize;
			testPaint.setTextSize(trySize);

			while ((trySize > minTextSize) && this.getTextHeight(testPaint) > availableHeight) {
				trySize -= 1;
				if (trySize <= minTextSize) {
					trySize = minTextSize;
					break;
				}
				testPaint.setTextSize(trySize);
			}
			while (trySize > minTextSize && this.getTextHeight(testPaint) < availableHeight) {
				trySize += 1;

				testPaint.setTextSize(trySize);
			}
			if (trySize > minTextSize && this.getTextHeight(testPaint) > availableHeight)
				trySize -= 1;
			this.setTextSize(trySize);
		}
	}

	private int getTextHeight(Paint paint) {

		Paint.FontMetrics fm = paint.getFontMetrics();
		return (int) ((Math.ceil(fm.descent - fm.top) + 2) * density);

	}

	public int getTextWidth(String text) {
		return (int) (testPaint.measureText(text) * density);

	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		super.onTextChanged(text, start, before, after);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

	}

}
