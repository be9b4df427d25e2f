/*
 * Note editor that draws dashed ruled lines across its height and highlights every
 * case-insensitive match of a search term. setSearchTerm and setText both end in applyHighlights,
 * which strips background spans and re-places a reused pool of up to 100 spans in the color for
 * the current light or dark mode. setText also spans the whole text with a zero-offset
 * LineOffsetSpan.
 */
package com.bellatix.androie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import app.core.Analytics;
import app.core.AppResources;

public class NoteEditText extends EditText {
	
	private Paint mPaint = new Paint();
	private String searchTerm = null;
	/**
	 * Pool of reusable highlight spans, created lazily and rebuilt only when the highlight color
	 * changes.
	 */
	private BackgroundColorSpan highlightSpans[] = null;
	private int highlightColor = 0;
	 
	
    public NoteEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    initialize();
    }
    
    
    private void applyHighlights() {
    	Editable editable = super.getEditableText();
    	String text = editable.toString();
    	int length = text.length();
    	// remove existing spans
		BackgroundColorSpan[] spansToRemove = editable.getSpans(0, length, BackgroundColorSpan.class);
		for (int i = 0; i < spansToRemove.length; i++) {
			editable.removeSpan(spansToRemove[i]);
		}  
		
		// A BackgroundColorSpan keeps the color it was built with, so the cached spans are dropped
		// whenever dark mode flips the color.
		int curColor = PtApplication.getInstance().isDarkMode() ? 0xFF888800 : Color.YELLOW;   
		if (highlightColor != curColor)
			highlightSpans = null;
		highlightColor = curColor;
		
		if (searchTerm != null) {
	    	if (highlightSpans == null) {
	    		// lazy creating of max number of spans
	            highlightSpans = new BackgroundColorSpan[100];
	            for (int i = 0; i < highlightSpans.length; i++)
	            	highlightSpans[i] = new BackgroundColorSpan(curColor);
	    	}

	        // Both sides are lowercased with a fixed locale so that matching does not depend on
	        // the device language.
	        text = text.toLowerCase(Locale.ENGLISH);  
	        String s = searchTerm.toLowerCase(Locale.ENGLISH);  
	        int len = s.length();
			// Searching resumes after each match, so matches do not overlap; "aa" in "aaaa" is
			// found at 0 and 2. An empty term matches at 0 on every pass, and the cap below is
			// what ends that loop.
			for (int i = text.indexOf(s, 0), j = 0; 
					i != -1; 
					i = text.indexOf(s, i + len), j++) {
				editable.setSpan(highlightSpans[j], i, i + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				 // at most 100 spans are set
	            if (j > 98)
	            	return;
			} 
		}
		
    }
    
    
    private synchronized void initialize(){
    	configurePaint();
    }

    private synchronized void configurePaint(){
        mPaint.setStyle(Paint.Style.STROKE);
        float density = PtApplication.getScreenDensity();
        // Dashes are 2 dp on and 4 dp off, scaled by screen density. Alpha 0x44 makes them faint
        // black.
        mPaint.setPathEffect(new DashPathEffect(new float[]{2.0f * density, 4.0f * density}, 0));
        mPaint.setColor(0x44000000);      
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
    	int left = getPaddingLeft() - 5;
    	int right = getWidth() - getPaddingRight() + 5;
    	int top = getPaddingTop();
    	int bottom = getPaddingBottom();
    	int lineHeight = getLineHeight();
    	
    	// With the script typeface, lines move up by an eighth of a line height; a 48 px line
    	// shifts by 6 px.
    	int ypos =	getTypeface().equals(AppResources.getInstance().scriptTypeface) ? 
        			top - lineHeight / 8: 
    				top;
    	
        // One line per full line height of the inner area. For example, a height of 1000, 20 px
        // padding top and bottom and 48 px lines give 20 lines, the first at y 68 (or 62 with the
        // script typeface).
        for (int i = 0, lines = (getHeight() - top - bottom) / lineHeight; i < lines; i++) {
    	   ypos += lineHeight;
    	   canvas.drawLine(left, ypos, right, ypos, mPaint);
        }
        // Lines are drawn first so that the text is painted over them.
        super.onDraw(canvas);
    }

	/**
	 * Can be anything. If null, searching to be switched off.
	 */
    public synchronized void setSearchTerm(String term) {
    	// Returns early when the term is unchanged, including null to null, so spans are not
    	// rebuilt for nothing. A null term still runs applyHighlights, which removes all
    	// highlights.
    	if (term == null && searchTerm == null 
    			|| term != null && term.equals(searchTerm))
    		return;
    	searchTerm = term;
    	applyHighlights();
    	requestLayout();
    }
    
	@Override
	public synchronized void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		try {
			// SPAN_INCLUSIVE_INCLUSIVE makes the span grow as text is typed at either end.
			// An offset of 0 leaves the line metrics unchanged.
			super.getEditableText().setSpan(new LineOffsetSpan(0), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} 
		catch (IndexOutOfBoundsException e) {
			// the note is large
			Toast.makeText(getContext(), "Error. Note might be too big.", Toast.LENGTH_SHORT).show();	
			// Only exceptions on texts under 10000 characters are reported.
			if (text.length() < 10000)
				Analytics.recordException(new RuntimeException(	"Exception when setting span on text of length " + 
						text.length(), e));
		}
		applyHighlights();
	}
	
	
    private class LineOffsetSpan implements LineHeightSpan {
        private final int offset;

        LineOffsetSpan(int offset) {
            this.offset = offset;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                Paint.FontMetricsInt fm)
        {
            fm.ascent -= offset;
            fm.descent += offset;
        }
    }
      
  
}
