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
   * Reports which tip was tapped, together with its task identifier.
   */
  public void tappedTip(int tipNumber, int taskID);

  public void openBlueArrowMenuW(BlueMenuData blueMenuData, int parentPosition, int lowlightPosition, int compoundCount);

  public void openCopyMenuW(Rect areaRect);

  public void openCopyMenuW(int x, int y, int count);

  public void openMenuForSelectableContentAtXY(int crossingDetails, int transpose, int flags, int index);

  /**
   * Shows the given dialog fragment, using the string passed with it.
   */
  public void presentDialogFragment(DialogFragment newFragment, String s);
}
