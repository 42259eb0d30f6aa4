/*
 * Paints a bordered pane overlay. When abstract text is set, it fills the background and lays the
 * text out as wrapped serif type; otherwise it draws four vignette corner bitmaps. In both cases a
 * faint black wash and a border follow. The bitmaps and colors are static: the first instance's
 * constructor loads them and every later instance shares them. onMeasure takes whatever size the
 * parent offers, and onDraw reads that size for corner placement and text width.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.mpp.PEX.R;

public class GatewayPaneOverlay extends View {

	/**
	 * Shared across instances and filled once, while bmpvignette_nw is still null.
	 */
	private static Bitmap bmpvignette_nw = null;
	private static Bitmap bmpvignette_ne = null;
	private static Bitmap bmpvignette_sw = null;
	private static Bitmap bmpvignette_se = null;

	/**
	 * The corner size is read from the north-east bitmap only and used to place all four corners.
	 */
	private static int vW = 0;
	private static int vH = 0;

	private static int color_pane_border_top = 0;
	private static int color_pane_border_bottom = 0;
	private static int color_pane_border_side = 0;
	private static int color_pane_background_text = 0;
	private static int color_pane_background_fill = 0;
	
	private String mAbstract = "";
	
	public GatewayPaneOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (bmpvignette_nw == null)
		{
			Drawable d = context.getResources().getDrawable(R.drawable.vignette_nw);
			bmpvignette_nw = ((BitmapDrawable)d).getBitmap();
			d = context.getResources().getDrawable(R.drawable.vignette_ne);
			bmpvignette_ne = ((BitmapDrawable)d).getBitmap();
			d = context.getResources().getDrawable(R.drawable.vignette_sw);
			bmpvignette_sw = ((BitmapDrawable)d).getBitmap();
			d = context.getResources().getDrawable(R.drawable.vignette_se);
			bmpvignette_se = ((BitmapDrawable)d).getBitmap();
			
			vW = bmpvignette_ne.getWidth();
			vH = bmpvignette_ne.getHeight();
			
			color_pane_border_top = context.getResources().getColor(R.color.color_pane_border_top);
			color_pane_border_bottom = context.getResources().getColor(R.color.color_pane_border_bottom);
			color_pane_border_side = context.getResources().getColor(R.color.color_pane_border_side);
			color_pane_background_text = context.getResources().getColor(R.color.color_pane_background_text);
			color_pane_background_fill = context.getResources().getColor(R.color.color_pane_background_fill);
		}
	}

	/**
	 * Null or empty text makes the next draw show the vignette corners instead.
	 */
	public void setAbstractText(String abstr) { mAbstract = abstr; }
	
	@Override 
	protected void onDraw(Canvas canvas) {
		int mw = getMeasuredWidth();
		int mh = getMeasuredHeight();

		Paint pnt = new Paint();
		// draw abstract if set, otherwise, draw vignette corners
		if ((mAbstract != null) && (mAbstract.length() > 0))
		{
			// save and restore limit the 8,4 translate to the text, so the wash and borders below
			// use view coordinates.
			canvas.save();
			
			canvas.drawColor(color_pane_background_fill);
			
			canvas.translate(8, 4);
			// draw abstract
			TextPaint textPaint = new TextPaint();
			textPaint.setTypeface(Typeface.SERIF);
			textPaint.setColor(color_pane_background_text);
			textPaint.setTextSize(20);
			// The wrap width leaves 8 pixels on each side, so a 300-pixel view gives 284. Line
			// spacing is the font's own with nothing added, and no font padding is included.
			StaticLayout layout = new StaticLayout(mAbstract, textPaint, mw - 8*2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
			layout.draw(canvas);
			
			canvas.restore();
			
			// Drawn after restore, the black wash at alpha 0x28 dims the fill and the text across
			// the whole view.
			canvas.drawARGB(0x28, 0, 0, 0);
		} else
		{
			canvas.drawARGB(0x28, 0, 0, 0);
			canvas.drawBitmap(bmpvignette_nw, 0, 0, null);
			// Corners sit flush with each edge. With mw 300, mh 200 and 40x30 bitmaps, ne lands at
			// (260,0), sw at (0,170) and se at (260,170).
			canvas.drawBitmap(bmpvignette_ne, mw-vW, 0, null);
			canvas.drawBitmap(bmpvignette_sw, 0, mh - vH, null);
			canvas.drawBitmap(bmpvignette_se, mw - vW, mh - vH, null);
		}
		
		
		// draw edges
		pnt.setColor(color_pane_border_top);
		// The top and bottom borders are two pixels thick (rows 0-1 and rows mh-2 to mh-1); the
		// side borders are one pixel, at columns 0 and mw-1.
		canvas.drawLine(0, 0, mw, 0, pnt);
		canvas.drawLine(0, 1, mw, 1, pnt);

		pnt.setColor(color_pane_border_side);
		canvas.drawLine(mw-1, 0, mw-1, mh, pnt);
		
		pnt.setColor(color_pane_border_bottom);
		canvas.drawLine(0, mh-1, mw, mh-1, pnt);
		canvas.drawLine(0, mh-2, mw, mh-2, pnt);
		
		pnt.setColor(color_pane_border_side);
		canvas.drawLine(0, 0, 0, mh, pnt);
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are used whatever the spec mode, so wrap_content takes all the space
		// offered.
		int mw = MeasureSpec.getSize(widthMeasureSpec); 
		int mh = MeasureSpec.getSize(heightMeasureSpec); 
		
		setMeasuredDimension(mw, mh);
	}
}
