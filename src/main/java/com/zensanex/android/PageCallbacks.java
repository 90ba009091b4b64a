package com.zensanex.android;

import android.app.DialogFragment;
import android.graphics.Rect;

/**
 * Some things that go on in WebViews.
 */
public interface PageCallbacks {
  public void enterRegistrationCodeFromJavascript();

  public void startZensanexFromJavascript();

  public void startMonthlySubscriptionFromJavascript();

  public void onSingleClick();

  public void onDoubleClick();

  /**
   * Reports which tip was tapped, together with the item that shows it (-1 from the web view).
   */
  public void tappedTip(int item, int tip);

  public void openBlueArrowMenuW(BlueMenuData blueMenuData, int x, int y, int scrollY);

  public void openCopyMenuW(Rect areaRect);

  public void openCopyMenuW(int x, int y, int count);

  public void openMenuForSelectableContentAtXY(int which, int top, int bottom, int scrollY);

  /**
   * Shows the given dialog fragment, using the string passed with it.
   */
  public void presentDialogFragment(DialogFragment fragment, String label);
}
