/*
 * Starts the app through Host.start and prints its name, the visible view tree and the plain text
 * of each page item. It then lays the window out at 1080 by 1920 pixels, draws it into a bitmap
 * with native graphics and writes it to target/screen.png, printing that path.
 */
package com.zensanex.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensanex.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's launcher (the host's part): Robolectric builds MainActivity from the
 * manifest's application, as Android would, and this prints what the screen shows.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        MainActivity main = Host.start();
        System.out.println("==== " + UnivApplication.appNameWithUpgradeIndicator() + " ====");
        print(main.rootFrame, "");
        System.out.println("---- the page ----");
        // Indexes run from 0 to one less than the item count for -1; each item's text is followed
        // by a blank line.
        int[] types = Univ.typeNumbersOfAllItems(-1);
        for (int i = 0; i < types.length; i++)
            System.out.println(Univ.plainText(i, false) + "\n");
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // Runs what the first layout posted; the second measure and layout then apply any changes
        // before drawing.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE prints nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence what = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // A ZensanexContainer prints nothing and is not descended into, so the page's text appears
        // only in the listing.
        if (what != null && what.length() != 0 && !(view instanceof ZensanexContainer))
            System.out.println(indent + "[" + what.toString().trim() + "]");
        if (view instanceof ViewGroup && !(view instanceof ZensanexContainer))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
