/*
 * Measures and draws text, headings, liturgical colour markers, filled rectangles, illustrations
 * and menu buttons onto an Android Canvas. The static init must run once with a Context to load
 * display metrics, button bitmaps and the asset manager. Each instance then takes its typefaces,
 * text size and colours from display settings through updateMetrics, and setCanvas must come
 * before any drawing. Text arrives as UTF-8 byte arrays with either a textType bit field or a
 * heading mode, and each maps to a derived Paint cached for the most recent type or mode. Sizes
 * come back as floats, except menuButtonSize and measureImageSize, which pack height into the
 * upper 16 bits and width into the lower 16.
 */
package com.zensanex.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

// ---------------------------------------------------------------------------
// class ZensanexDrawingContext

public class ZensanexDrawingContext
{
	// Logging

	static boolean log = false;

	private void logDebug(String s)   { Log.d("U-DC", s); }
	private void logVerbose(String s) { Log.v("U-DC", s); }

	// Consts and booleans

	static final boolean dummyFalse = false;
	private static boolean never = dummyFalse;

	// State
	
	private ZensanexDisplaySettings displaySettings;
	
	private Canvas canvas;
	/**
	 * Base paint that every text-type and heading paint is copied from, so any change to it must
	 * be followed by clearing both caches, as updateMetrics does.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int foregroundColour = Color.rgb(0, 0, 0);
	/**
	 * Read by eraseCanvas; updateMetrics overwrites it from the display settings.
	 */
	public  int backgroundColour = Color.rgb(255, 255, 255);
	private int rubricColour = Color.rgb(204, 25, 0);
	
	private int originRelativeToWindow = 0;
	/**
	 * Limits image heights in measureImageSize; 0 turns that limit off.
	 */
	private int pageHeight = 0;
	
	private Typeface typefaceNormal;
	private Typeface typefaceItalic;
	private Typeface typefaceBold;
	
	/**
	 * The base paint's ascent made positive and added to each y, so callers pass the top of the
	 * line rather than the baseline; it also sizes the liturgical colour circles.
	 */
	private float moveTextDown;
	/**
	 * One-entry cache: lastPaint is valid only for lastTextType, and lastTextPaint only for
	 * lastHeadingMode.
	 */
	private Paint lastPaint = null;
	private int lastTextType = 0;
	private TextPaint lastTextPaint = null;

	private int lastHeadingMode = 0;

	// Constructor

	ZensanexDrawingContext(ZensanexDisplaySettings settings)
	{
		super();
		displaySettings = settings;
		// updateMetrics reads the static displayMetrics, so init should have run before any
		// instance is built.
		updateMetrics();
	}
	
	// Day/night colours
	
	int NightColour(int r, int g, int b)
	{
		// A non-negative brightness setting keeps the colour unchanged.
		if (displaySettings.doubleEndedBrightness >= 0) return Color.rgb(r, g, b);

		int maxRGB = Math.max(Math.max(r, g), b);
		int minRGB = Math.min(Math.min(r, g), b);
		// Shifting every channel by 255 - min - max mirrors max + min around 255, turning light
		// colours dark: pale yellow (255,255,128) gets -128 and becomes (127,127,0), and silver
		// 192 becomes 63.
		int increasedBrightness = 255 - minRGB - maxRGB;
		return Color.rgb(r + increasedBrightness, g + increasedBrightness, b + increasedBrightness);
	}

	// Initialisation

	static public DisplayMetrics displayMetrics;
	private static BitmapDrawable menuButton;
	private static BitmapDrawable choiceButton;

	private static AssetManager assetManager;
	
	private static int bookBarHeight;
	
	/**
	 * Fills statics shared by every instance.
	 */
	public static void init(Context theContext)
	{
		displayMetrics = theContext.getResources().getDisplayMetrics();
		menuButton   = (BitmapDrawable)(theContext.getResources().getDrawable(R.drawable.menubutton));
		choiceButton = (BitmapDrawable)(theContext.getResources().getDrawable(R.drawable.choose27));
		
		assetManager = theContext.getAssets();

		bookBarHeight = Utilities.metric(theContext, 4);
	}

	/**
	 * Drawing methods other than drawMenuButton use canvas without a null check, so this must be
	 * called before them.
	 */
	void setCanvas(Canvas c, int originRelativeToWindow, int pageHeight)
	{
		canvas = c;
		this.originRelativeToWindow = originRelativeToWindow;
		this.pageHeight = pageHeight;
	}

	void unsetCanvas()
	{
		canvas = null;
	}
	
	void eraseCanvas()
	{
		canvas.drawColor(backgroundColour);
	}
	
	ZensanexDisplaySettings getDisplaySettings() { return displaySettings; }

	void updateMetrics()
	{
		typefaceNormal = displaySettings.useSerifFont ? Typeface.SERIF : Typeface.SANS_SERIF;
		typefaceItalic = Typeface.create(typefaceNormal, Typeface.ITALIC);
		// Typeface.create may return a face without the requested style; paintForTextType checks
		// getStyle and fakes the style if so.
		typefaceBold = Typeface.create(typefaceNormal, Typeface.BOLD);
		
		paint.setTypeface(typefaceNormal);
		
		float fontSize72 = displaySettings.getFontSize72();
		float fontSizePixels = Utilities.pixelsFromPoints(displayMetrics, fontSize72);
		// Text size is rounded to whole pixels, so 15.6 px becomes 16.
		float roundedSize = Math.round(fontSizePixels);
		paint.setTextSize(roundedSize);

		foregroundColour    = displaySettings.foregroundColour();
		backgroundColour    = displaySettings.backgroundColour();
		rubricColour        = displaySettings.rubricColour();

		paint.setColor(foregroundColour);

		moveTextDown = -paint.ascent();
		// android ascent is negative, descent is positive

		lastPaint = null;
		// Clearing both caches (the text-type one above) makes the next lookups rebuild from the
		// new typeface, size and colours.
		lastTextPaint = null;
	}
	
	// Text styling
	
	public Paint paintForTextType(int textType)
	{
		// Keeps bits 0-3 and 0x40: bit 1 italic, bit 2 bold, and the 0xc field (4 quotation, 8
		// small caps, 12 non-breaking space); types differing only in other bits share a paint.
		textType = textType & 0x4f;
		// Type 0 returns the shared base paint itself, so callers must not modify it.
		if (textType == 0) return paint;

		// Only the last type is cached, so alternating between two non-zero types builds a new
		// Paint on every call.
		if (textType == lastTextType)
		{
			Paint p = lastPaint;
			if (p != null) return p;
		}

		Paint p = new Paint(paint);

		boolean quotation = (textType & 0xc) == 4;

		// Quotations are shown in italics
		boolean italics = (textType & 1) != 0 || quotation;

		// Bold wins when both bold and italic are requested; the paint then gets only the bold
		// face.
		if ((textType & 2) != 0)
		{
			p.setTypeface(typefaceBold);

			if ((typefaceBold.getStyle() & Typeface.BOLD) == 0)
			{
				logDebug("Faking bold");
				p.setFakeBoldText(true);
			}
		}
		else if (italics)
		{
			p.setTypeface(typefaceItalic);
			
			if ((typefaceItalic.getStyle() & Typeface.ITALIC) == 0)
			{
				logDebug("Faking italics");
				p.setTextSkewX(-0.25f);
			}
		}

		// With a 20 px base, a quotation is drawn at 18 px; field 8 or 12 (bit 8 set, not a
		// quotation) gives 16 px.
		if (quotation)
		{
			float oldSize = p.getTextSize();
			float newSize = oldSize * 0.9f;
			p.setTextSize(newSize);
		}
		else if ((textType & 8) != 0) // small caps
		{
			p.setTextSize(p.getTextSize() * 0.8f);
		}

		// Bit 4 is set in both field 4 and field 12, so quotations and non-breaking-space types
		// both take the rubric colour, as does bit 0x40.
		if ((textType & 0x44) != 0)
			p.setColor(rubricColour);

		lastTextType = textType;
		lastPaint = p;

		return p;
	}

	/**
	 * Modes 2 and 3 give rubric italics at 0.9 size, 4 enlarges by 1.2, 5 keeps the base paint,
	 * and any other mode is bold; cached like paintForTextType.
	 */
	private TextPaint textPaintForHeadingMode(int headingMode)
	{
		if (headingMode == lastHeadingMode)
		{
			TextPaint p = lastTextPaint;
			if (p != null)
			{
				return p;
			}
		}

		TextPaint p = new TextPaint(paint);

		switch(headingMode)
		{
		case 2:
		case 3:
			p.setTypeface(typefaceItalic);
			p.setTextSize(p.getTextSize() * 0.9f);
			break;
		case 4:
			p.setTextSize(p.getTextSize() * 1.2f);
			break;
		case 5:
			break;
		default:
			p.setTypeface(typefaceBold);
			break;
		}

		if (headingMode == 2 || headingMode == 3)
			p.setColor(rubricColour);

		lastHeadingMode = headingMode;
		lastTextPaint = p;

		return p;
	}

	private Paint paintForTextAndHeadingMode(boolean forHeading, int textType, int headingMode)
	{
		return forHeading ? textPaintForHeadingMode(headingMode)
		                  : paintForTextType(textType)
		                  ;
	}

	// Measuring text
	
	public float getLineHeight()
	{
		// Line height always comes from the base paint, whatever the text type.
		return paint.getFontSpacing();
	}
	
	public float getIndent()
	{
		// The indent is the width of "WW" in the base paint.
		return paint.measureText("WW");
	}

	public float measureTextWidth(byte[] theText, boolean forHeading, int textType, int headingMode)
	{
		String text = new String(theText, Charset.forName("UTF-8"));

		float offset = 0;

		// Small caps ignore forHeading and headingMode and are measured run by run without
		// drawing.
		if ((textType & 0xc) == 8) // Small caps
		{
			return renderSmallCaps(0, 0, text, false);
		}

		Paint p = paintForTextAndHeadingMode(forHeading, textType, headingMode);

		// Field 12 adds half a space's width to the measured width.
		if ((textType & 0xc) == 12)
		{
			// Allow half a space's width for a non-breaking space
			offset = p.measureText(" ")/2;
		}

		return offset + p.measureText(text);
	}

	/**
	 * Splits text into runs. A run that begins with an uppercase character goes on until a
	 * lowercase one; any other run goes on until an uppercase one. Uppercase runs use the base
	 * paint, while other runs are uppercased and use type 8 at 0.8 size. For example, "The LORD"
	 * becomes "T", then "HE " small, then "LORD". Type 0 skips the cache, so the type-8 paint
	 * stays cached across runs.
	 */
	private float renderSmallCaps(float x, float y, String theText, boolean reallyDraw)
	{
		// Draw caps and small caps as separate pieces, sized appropriately

		int l = theText.length();
		int i = 0;
		float totalWidth = 0;

		while(i < l)
		{
			int nextItemEnd = i;
			boolean isUpper = Character.isUpperCase(theText.charAt(i));
			// The first character never ends its own run, so each pass moves nextItemEnd past i
			// and the outer loop always advances.
			while(nextItemEnd < l)
			{
				char ch = theText.charAt(nextItemEnd);
				boolean endHere = isUpper ? Character.isLowerCase(ch)
				                          : Character.isUpperCase(ch);
				if (endHere) break;

				nextItemEnd++;
			}

			String thisItem;
			Paint fancyPaint;
			if (isUpper)
			{
				thisItem = theText.substring(i, nextItemEnd);
				fancyPaint = paintForTextType(0);
			}
			else
			{
				thisItem = theText.substring(i, nextItemEnd).toUpperCase();
				fancyPaint = paintForTextType(8);
			}

			float w = fancyPaint.measureText(thisItem);
			if (reallyDraw)
				canvas.drawText(thisItem, x + totalWidth, y + moveTextDown, fancyPaint);
			totalWidth += w;

			i = nextItemEnd;
		}

		return totalWidth;
	}

	/**
	 * Single-line width with no wrapping, unlike measureHeadingTextHeight.
	 */
	public float measureHeadingTextWidth(byte[] theText, int headingMode)
	{
		String text = new String(theText, Charset.forName("UTF-8"));
		TextPaint p = textPaintForHeadingMode(headingMode);

		return p.measureText(text);
	}

	public float measureHeadingTextHeight(int width,
	                                      byte[] theText,
	                                      int headingMode)
	{
		String text = new String(theText, Charset.forName("UTF-8"));
		TextPaint textPaint = textPaintForHeadingMode(headingMode);

		// The layout wraps at width with no extra line spacing or font padding; its height is the
		// total in pixels.
		StaticLayout staticLayout = new StaticLayout(
			text, textPaint, width, Layout.Alignment.ALIGN_NORMAL,
			1.0f, 0.0f, false);

		return staticLayout.getHeight();
	}

	// Rendering text (including drawing liturgical colours)

	public float heightOfBookControlBar(int windowWidth)
	{
		// The height is the fixed value computed once in init.
		return bookBarHeight;
	}
	
	public void renderTextAt(float x, float y, byte[] theText,
	                         boolean forHeading, int textType, int headingMode)
	{
		// Empty text draws nothing.
		if (theText.length == 0) return;

		String text = new String(theText, Charset.forName("UTF-8"));

		if ((textType & 0xc) == 8) // Small caps
		{
			renderSmallCaps(x, y, text, true);
		}
		else
		{
			float additionalOffset = 0.0f;

			if ((textType & 0xc) == 12)
			{
				// Field 12 raises the baseline by a fifth of the base text size rather than
				// shifting the text sideways.
				float nbspWidth = (float)(paint.getTextSize() * 0.2);
				additionalOffset = nbspWidth;
			}

			Paint p = paintForTextAndHeadingMode(forHeading, textType, headingMode);
			canvas.drawText(text, x, y + moveTextDown - additionalOffset, p);
		}
	}

	public void renderHeadingIn(float left, float top, float right, float bottom,
	                            byte[] theText, int headingMode, int justification)
	{
		String text = new String(theText, Charset.forName("UTF-8"));

		if (log) logVerbose("renderHeadingIn(" + (int)left + "," + (int)top +
		                  " - " + (int)right + "," + (int)bottom + "): " + text);

		int width = (int)(right - left);
		TextPaint textPaint = textPaintForHeadingMode(headingMode);

		Layout.Alignment alignment;
		// 1 centres, 2 aligns to the opposite edge, and any other value aligns normally.
		switch(justification)
		{
		case 1:
			alignment = Layout.Alignment.ALIGN_CENTER;
			break;
		case 2:
			alignment = Layout.Alignment.ALIGN_OPPOSITE;
			break;
		default:
			alignment = Layout.Alignment.ALIGN_NORMAL;
		}

		StaticLayout staticLayout = new StaticLayout(
			text, textPaint, width, alignment,
			1.0f, 0.0f, false);

		// StaticLayout draws at the canvas origin, so the translation moves it to the box and must
		// be undone right after drawing.
		canvas.translate(left, top);
		staticLayout.draw(canvas);
		canvas.translate(-left, -top);
	}

	public void fillRect(float x, float y, float xEnd, float yEnd, int colourCode)
	{
		// Codes outside 1..100 draw nothing; 3 is blue, 4 and 5 red, 6 and 10 pass through
		// NightColour, and any other code uses the foreground colour.
		if (colourCode < 1) return;

		if (colourCode > 100) return;

		int c;
		if (colourCode == 3)
			c = Color.rgb(0, 0, 255);
		else if (colourCode == 4 || colourCode == 5)
			c = Color.rgb(204, 25, 0);
		else if (colourCode == 6)
			c = NightColour(255, 255, 128); // pale yellow
		else if (colourCode == 10)
			c = NightColour(192, 192, 192); // silver
		else if (colourCode > 0)
			c = foregroundColour;
		else
			c = Color.rgb(204, 25, 0);

		Paint p = new Paint(paint);

		p.setColor(c);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, xEnd, yEnd, p);
	}

	/**
	 * Only the private-use characters U+E000 to U+E005 have colours; any other character draws
	 * nothing and returns width 0.
	 */
	public float renderLiturgicalColourAt(float x, float y, char colour,
                                          int textType, boolean reallyDraw)
	{
		if (never)
		{
			logDebug("");
		}

		int realColour;
		switch(colour)
		{
			case '\ue000':
				realColour = Color.RED;
				break;
			case '\ue001':
				realColour = Color.WHITE;
				break;
			case '\ue002':
				realColour = Color.rgb(0, 0xcc, 0);
				break;
			case '\ue003':
				realColour = Color.rgb(0xcc, 0, 0xcc);
				break;
			case '\ue004':
				realColour = Color.rgb(0xff, 0xaa, 0xcc);
				break;
			case '\ue005':
				realColour = Color.BLACK;
				break;
			default:
				realColour = 0;
				break;
		}

		// Opaque black is 0xFF000000, so it is never confused with the 0 sentinel.
		if (realColour == 0) return 0;

		// The text-type paint serves only as a template; the copy's colour and style are
		// overwritten.
		Paint p = paintForTextType(textType);

		if (reallyDraw)
		{
			Paint brush = new Paint(p);
			brush.setStyle(Paint.Style.FILL);
			brush.setColor(realColour);
			// A disc with diameter moveTextDown is filled in the liturgical colour and then
			// outlined with a hairline in the foreground colour; the advance returned equals that
			// diameter even when nothing is drawn.
			canvas.drawCircle(x + moveTextDown/2, y + moveTextDown*5/8, moveTextDown/2, brush);
			brush.setStyle(Paint.Style.STROKE);
			brush.setStrokeWidth(0);
			brush.setColor(foregroundColour);
			canvas.drawCircle(x + moveTextDown/2, y + moveTextDown*5/8, moveTextDown/2, brush);
		}

		return moveTextDown;
	}

	// Images / graphics

	/* The value returned by this routine packs two ints into one: the height
	 * in the upper 16 bits and the width in the lower 16 bits. */
	
	public int menuButtonSize()
	{
		// For example, a 48x40 button gives (40 << 16) + 48; widths over 65535 lose their high
		// bits.
		return (menuButton.getIntrinsicHeight() << 16) + (menuButton.getIntrinsicWidth() & 0xffff);
	}
	
	public void setPageHeight(int aPageHeight)
	{
		pageHeight = aPageHeight;
	}
	
	public int measureImageSize(int maxImageWidth, int width, int height, int offsetOnPage)
	{
		float scaleFactor = displayMetrics.density;
		
		// Scales by density and caps the width while keeping the aspect ratio, with long
		// arithmetic guarding the product. Density 2 turns 300x200 into 600x400, and a 500 cap
		// gives 500x333.
		int scaledWidth  = (int)(width  * scaleFactor);
		int scaledHeight = (int)(height * scaleFactor);

		int adjustedWidth, adjustedHeight;
		
		if (scaledWidth > maxImageWidth)
		{
			adjustedWidth = maxImageWidth;
			adjustedHeight = (int)((long)scaledHeight * maxImageWidth / scaledWidth);
		}
		else
		{
			adjustedWidth = scaledWidth;
			adjustedHeight = scaledHeight;
		}
		
		// An image that starts in the top half of the page but would overrun its bottom is cut to
		// the remaining height, and its aspect ratio is not kept.
		if (pageHeight != 0
		&&  adjustedHeight + offsetOnPage > pageHeight
		&&  offsetOnPage*2 < pageHeight)
		{
			logDebug("Reducing image height from " + adjustedHeight + " to " + (pageHeight - offsetOnPage) + ".");
			adjustedHeight = pageHeight - offsetOnPage;
		}
		// Width is added unmasked here, unlike menuButtonSize.
		return adjustedWidth + (adjustedHeight << 16);
	}

	private Drawable drawableForBuiltInIllustration(String basename)
	{
		Drawable d = null;
		InputStream is;

		// The basename is joined straight to "jpg", so any dot must already end the basename.
		String filename = "illustrations/" + basename + "jpg";

		try {
			is = assetManager.open(filename);
			d = Drawable.createFromStream(is, null);
			is.close();
		} catch (IOException e)
		{
			// A failed open yields null, so drawableForIllustration falls back to downloads.
			d = null;
		}

		return d;
	}

	private Drawable drawableForDownloadedIllustration(String basename)
	{
		File f;

		// A null file means no downloaded copy exists.
		if ((f = IllustrationFiles.filenameWithinDownloads(basename + "jpg")) == null)
			return null;

		Drawable d;
		InputStream is;

		try {
			is = new FileInputStream(f);
			d = Drawable.createFromStream(is, null);
			is.close();
		} catch (IOException e)
		{
			d = null;
		}

		return d;
	}

	private Drawable drawableForIllustration(String basename)
	{
		Drawable d;

		// Built-in assets take precedence over downloaded files with the same name.
		if ((d = drawableForBuiltInIllustration(basename)) != null)
			return d;

		return drawableForDownloadedIllustration(basename);
	}

	public void renderImageIn(float left, float top, float right, float bottom,
	                          int actualWidth, int actualHeight, byte[] filenameBytes)
	{
		// Before init there is no asset manager and nothing is drawn.
		if (assetManager == null) return;

		String basename = new String(filenameBytes, Charset.forName("UTF-8"));

		Drawable d;
		if ((d = drawableForIllustration(basename)) == null) return;

		float width  = actualWidth;
		float height = actualHeight;

		float density = displayMetrics.density;
		float notGreaterWidth  = right  - left;
		float notGreaterHeight = bottom - top;

		// The scale is the smallest of width fit, height fit and density, so images never grow
		// past density. A 100x50 image in a 300x100 box at density 2 scales by min(3, 2, 2) = 2 to
		// 200x100.
		float requiredScale =
			Math.min(Math.min(notGreaterWidth  / width,
			                  notGreaterHeight / height),
			            	  density
			);

		float scaledWidth  = width  * requiredScale;
		float scaledHeight = height * requiredScale;

		// This is the scaled image offset from the top left corner:
		float nearImageX = (left + right) / 2 - scaledWidth/2;
		// The scaled image is centred in the box.
		float nearImageY = (top + bottom) / 2 - scaledHeight/2;

		int destLeft   =  Math.round(nearImageX);
		// Right and bottom edges come from the rounded size added to the rounded origin, so the
		// drawn size matches the rounded scaled size.
		int destRight  =  Math.round(scaledWidth)  + destLeft;
		int destTop    =  Math.round(nearImageY);
		int destBottom =  Math.round(scaledHeight) + destTop;

		if (log) logDebug("renderImageIn(" + left + "," + top + "," + right + "," + bottom + ") " +
		                  basename + " " + actualWidth + "x" + actualHeight + ": " +
		                  (destRight - destLeft) + "x" + (destBottom - destTop));

		d.setBounds(destLeft, destTop, destRight, destBottom);
		d.draw(canvas);
	}

	// Buttons
	
	public void drawMenuButton(float x, float y, float xEnd, float yEnd,
	                           boolean visible, boolean mightBeChoiceButton)
	{
		if (!visible) return;
		if (canvas == null) return;

		BitmapDrawable bmd =
			mightBeChoiceButton ? choiceButton
			                    : menuButton;

		bmd.getBitmap();

		// Right-align the button within the given area
		bmd.setBounds((int)xEnd - bmd.getIntrinsicWidth(), (int)y,
		              (int)xEnd                          , (int)y + bmd.getIntrinsicHeight());

		bmd.draw(canvas);
	}

	public void menuButtonRectangleInRect(Rect r)
	{
		// Keeps right and top, taking the width from the choice button and the height from the
		// menu button.
		r.left = r.right - choiceButton.getIntrinsicWidth();
		r.bottom = r.top + menuButton.getIntrinsicHeight();
		logDebug("menuButtonRectangleInRect: width = " + choiceButton.getIntrinsicWidth() + ", height = " + menuButton.getIntrinsicHeight());
	}
}
