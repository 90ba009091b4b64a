/*
 * Shows a preference row as a plain button titled with the preference title; its clicks go to a
 * listener set through setOnClickListener, and it stores no value.
 */
package com.zensanex.android;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

// A preference that shows as a button.
public class ButtonPreference extends Preference {
    /**
     * Read only when the view is created, so it must be set before onCreateView runs to reach the
     * button.
     */
    private View.OnClickListener listener = null;

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }
    public View.OnClickListener getOnClickListener() {
        return this.listener;
    }
    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Non-persistent: the preference writes nothing to shared preferences.
        setPersistent(false);
    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        // Both shorter constructors end up here, so every instance is non-persistent.
        this(context, attrs, 0);
    }

    public ButtonPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
    }

    /** Builds a button titled with the preference title, wrapped in a LinearLayout. */
    @Override
    protected View onCreateView(ViewGroup parent) {
        Button b = new Button(parent.getContext());
        b.setText(getTitle());
        b.setOnClickListener(listener);
        LinearLayout layout = new LinearLayout(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, // Width
                LinearLayout.LayoutParams.WRAP_CONTENT  // Height
        );
        layout.addView(b, params);
        return layout;
    }
}
