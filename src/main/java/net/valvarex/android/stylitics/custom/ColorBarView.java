/*
 * Draws a horizontal bar split into colored segments, each as wide as its entry's share of the
 * total popularity, then draws a nine-patch frame over the same padded area. setColors copies the
 * entries and recomputes the total that onDraw divides by, and onSizeChanged records the size that
 * onDraw uses.
 */
package net.valvarex.android.stylitics.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.data.model.ColorBarData;

public class ColorBarView extends View {

	private ArrayList<ColorBarData> mColors = new ArrayList<ColorBarData>();
	private Paint mPaint;
	private NinePatchDrawable mNpFrame;
	/**
	 * The sum of all popularities; when it is 0 or less, onDraw draws no segments, which also
	 * avoids dividing by zero.
	 */
	private int mPopularityAll;
	private int mW;
	private int mH;
	
	public ColorBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ColorBarView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mNpFrame = (NinePatchDrawable) getResources().getDrawable(R.drawable.colorbar_frame);
		initColors();
	}
	
	public void setColors(ArrayList<ColorBarData> colors) {
		mColors.clear();
		mColors.addAll(colors);
		initColors();
	}
	
	/**
	 * Must run after any change to mColors, because onDraw relies on this total.
	 */
	public void initColors() {
		mPopularityAll = 0;
		for (ColorBarData colorData : mColors) {
			mPopularityAll += colorData.getPopularity();
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int realWidth = mW - getPaddingLeft() - getPaddingRight();
		int realHeight = mH - getPaddingTop() - getPaddingBottom();
		float startX = getPaddingLeft();
		int startY = getPaddingTop();
		if (mPopularityAll > 0) {
			for (ColorBarData colorData : mColors) {
				// For example, popularities 1 and 3 on a 400 px inner width give segments of 100
				// px and 300 px; float widths keep rounding gaps from opening between segments.
				float width = (float) realWidth * colorData.getPopularity() / mPopularityAll;
				mPaint.setColor(colorData.getColor());
				canvas.drawRect(startX, startY, startX+width, startY+realHeight, mPaint);
				startX += width;
			}
		}
		// The frame is drawn last so it lies on top of the segments.
		mNpFrame.setBounds(getPaddingLeft(), getPaddingTop(), getPaddingLeft()+realWidth, getPaddingTop()+realHeight);
		mNpFrame.draw(canvas);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mW and mH stay 0 until this first runs, so onDraw measures its inner area from these
		// stored values and not from getWidth.
		mW = w;
		mH = h;
	}
	
}
