/*
 * Caches layout measurements from the native Univ engine for one shared instance. heights
 * recomputes only when the display metrics, page height or width change, and otherwise returns the
 * last result. Heights wraps a flat float array holding four values per item (left, top, right,
 * bottom) followed by one overall total.
 */
package com.zensanex.android;

import android.graphics.Rect;
import android.util.Log;

public class UnivLayout
{
  private static final boolean log = false;

  private static void logDebug(String msg)
  {
    Log.d("UnivLayout", msg);
  }

  private static void logInfo(String msg)
  {
    Log.i("UnivLayout", msg);
  }

  private static void logError(String msg)
  {
    Log.e("UnivLayout", msg);
  }

  private static void logWarning(String msg)
  {
    Log.w("UnivLayout", msg);
  }

  private static void logVerbose(String msg)
  {
    Log.v("UnivLayout", msg);
  }

private int currentPageHeight;
private int currentWidth;

private Heights lastHeights;

static UnivLayout layout = new UnivLayout();

private ZensanexDrawingContext drawingContext;

public UnivLayout()
{
  Univ.setLogging(false);
  // -1 values never match a real width or page height, so the first heights call always measures.
  currentWidth = -1;
  currentPageHeight = -1;
  drawingContext = null;
}

public void setDisplaySettings(ZensanexDisplaySettings displaySettings)
{
  ZensanexDisplaySettings oldDisplaySettings = null;

  if (drawingContext != null)
    oldDisplaySettings = drawingContext.getDisplaySettings();

  // Identical settings keep the current context and cached heights.
  if (oldDisplaySettings != null && oldDisplaySettings.equals(displaySettings))
    return;

  // Only a metrics change forces a native relayout and clears the cached width; other differences
  // just replace the drawing context.
  if (oldDisplaySettings == null || !oldDisplaySettings.metricsEqual(displaySettings))
  {
    Univ.relayout();
    forget();
  }

  drawingContext = new ZensanexDrawingContext(displaySettings);
}

public Heights heights(ZensanexDisplaySettings settings, int width, int pageHeight)
{
  setDisplaySettings(settings);

  if (pageHeight != currentPageHeight)
  {
    currentPageHeight = pageHeight;

    logInfo("heights(): Page height := " + pageHeight);

    // A new page height clears the cached width, so the measurement below runs even when the width
    // is unchanged.
    currentWidth = -1;
  }

  if (width != currentWidth)
  {
    logVerbose("Measuring");

    Univ.relayout();

    Heights heights = new Heights();
    float[] f = Univ.measureInWidthAndHeight(drawingContext, width, pageHeight);

    heights.setFloats(f);

    currentWidth = width;

    lastHeights = heights;
  }

  return lastHeights;
}


public Heights heightsInParent(int width)
{
  if (lastHeights != null)
  {
    lastHeights.top(width);
  }

  Heights heights = new Heights();

  // Parent heights are fetched from native code on every call and are not cached.
  float[] f = Univ.getHeightsInParent(width);

  heights.setFloats(f);

  return heights;
}


void forget()
{
  currentWidth = -1;
}

static class Heights
{
        int               count()
        {
          // The trailing total is dropped by integer division: 9 floats give 2 items, and {0}
          // gives 0.
          return floats == null ? 0 : (floats.length / 4);
        }

        void              setFloats(float[] data)
        {
          // New data discards any earlier prologue shift; null becomes a single zero total with no
          // items.
          prologueHeight = 0;

          if (data == null)
          {
            floats = new float[] { 0.0f };
          }
          else
          {
            floats = data;
          }
        }

        public String     toString()
        {
          StringBuilder sb = new StringBuilder("UnivLayout:\n");

          int n = count();

          for (int i = 0; i < n; i++)
          {
            sb.append(i);
            sb.append(": ");
            sb.append(floats[i * 4]);
            sb.append("-");
            sb.append(floats[i * 4 + 2]);
            sb.append(", ");
            sb.append(floats[i * 4 + 1]);
            sb.append(" - ");
            sb.append(floats[i * 4 + 3]);
            sb.append(".\n");
          }

          sb.append("Total: ");

          sb.append(floats[floats.length - 1]);

          return sb.toString();
        }

        float             prologueHeight
                                         = 0.0f;

        /**
         * Odd indices below the total are shifted, which are the tops and bottoms of every item.
         * The total grows by the same amount; prologueHeight keeps the running sum.
         */
        void insertPrologueHeight(float amount)
        {
          // For example, one item {0, 10, 100, 30} with total 30, shifted by 5, becomes top 15,
          // bottom 35 and total 35.
          prologueHeight += amount;

          int n = floats.length - 1;

          for (int i = 1; i < n; i += 2)
          {
            floats[i] += amount;
          }

          floats[n] += amount;
        }

        int               overallHeight()
        {
          // Rounds the total up, so 120.2 gives 121.
          return (int) Math.ceil(floats[floats.length - 1]);
        }

  Rect rect(int which)
  {
    if (which < 0 || which >= count())
      return new Rect(0, 0, 0, 0);

    // Left and top are truncated and right and bottom rounded up, so the rectangle covers the
    // fractional extent.
    return new Rect
           ((int) floats[which * 4 + 0],
            (int) floats[which * 4 + 1],
            (int) Math.ceil(floats[which * 4 + 2]),
            (int) Math.ceil(floats[which * 4 + 3]));
  }

  static String     heightAndPage(int y, int pageHeight)
  {
    if (pageHeight == 0)
      return Integer.toString(y);

    // y = 1500 with pageHeight 1000 gives "500(2)": the offset within the page and the one-based
    // page number.
    return (y % pageHeight) + "(" + (y / pageHeight + 1) + ")";
  }

  String            heightRange(int which, int pageHeight, float yOffset)
  {
    if (which < 0 || which >= count())
      return "";

    // The offset is added before truncating to whole pixels.
    int from = (int) (floats[which * 4 + 1] + yOffset);
    int to   = (int) (floats[which * 4 + 3] + yOffset);

    return heightAndPage(from, pageHeight) + " - " + heightAndPage(to, pageHeight);
  }

  private float     floats[]             = { 0.0f };

  float             top(int which)
  {
    if (which < 0 || which >= count())
      return 0;

    return floats[which * 4 + 1];
  }
}

}
