/*
 * Image button that tints its drawable with the toolbar foreground and, when disabled, shows a
 * grey mix of that colour and the parent's background. setColour and setEnabled both store state
 * first and then reapply the filter through confirmColour.
 */
package com.zensanex.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;

public class ToolbarImageButton extends ImageButton implements ToolbarBaseView.Colourable {

  ToolbarImageButton (Context c) { super (c); }

  @Override public void setColour (int c) {
    this.colour = c;
    confirmColour ();
    }

  @Override public void setEnabled (boolean b) {
    // Repeat calls with the same value do nothing, so the filter is recomputed only on a change.
    if (b != enabled) {
      super.setEnabled (b); // a disabled button takes no taps (called first: it checks isEnabled)
      enabled = b;
      confirmColour ();
      }
    }

  public void setVisible (boolean visible)
    { setVisibility (visible ? View.VISIBLE : View.INVISIBLE); }

  @Override public boolean isEnabled () { return enabled; }

  private void confirmColour () {
    int c = colour;
    if (! enabled) { // blend image colour halfway with the background, in grey
      // The parent's background must be a plain ColorDrawable, as ToolbarBaseView's
      // setBackgroundColor provides. Example: light grey 204 over opaque black averages to 102 per
      // channel and alpha 255, giving grey 102.
      int background =
        ((ColorDrawable)((View) getParent ()).getBackground ()).getColor ();
      int alpha = (Color.alpha (c) + Color.alpha (background)) / 2;
      int red = (Color.red (c) + Color.red (background)) / 2;
      int green = (Color.green (c) + Color.green (background)) / 2;
      int blue = (Color.blue (c) + Color.blue (background)) / 2;
      int mono = (red * 3 + green * 6 + blue) / 10;  // brightness of new colour
      c = Color.argb (alpha, mono, mono, mono);
      }
    setColorFilter (c);
    }

  private int colour;
  private boolean enabled = true;
  }
