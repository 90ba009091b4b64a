/*
 * Lays out a content view between two Stripe views in a horizontal row, measuring and placing the
 * three children itself rather than by LinearLayout's rules. The stripe widths come from leftWidth
 * and rightWidth, which both return 0, so the content gets the full width. A static report
 * describes the activity's view tree along with the saved "Fix Stripes bug" preference, on API 33
 * and above only.
 */
package com.zensanex.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

	class StripesLayout extends LinearLayout
	{
		private View subview;
		private View left;
		private View right;

		public StripesLayout(Context context)
		{
			super(context);
		}

		/**
		 * Must run before the first measure pass, because onMeasure and onLayout use the three
		 * children without null checks. The widths given to addView do not size the stripes;
		 * onMeasure and onLayout replace them.
		 */
		public void setView(View aView)
		{
			subview = aView;
			left = new Stripe(getContext(), true);
			right = new Stripe(getContext(), false);

			addView(left, new ViewGroup.LayoutParams(126, ViewGroup.LayoutParams.FILL_PARENT));
			addView(subview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			addView(right, new ViewGroup.LayoutParams(126, ViewGroup.LayoutParams.FILL_PARENT));
		}

		//	Overriding functions
		//	--------------------

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			// Children are placed in this layout's own coordinates, which start at 0, 0.
			int w = r - l, h = b - t;
			left.layout(0, 0, leftWidth(), h);
			right.layout(w - rightWidth(), 0, w, h);

			subview.layout(leftWidth(), 0, w - rightWidth(), h);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int leftWidth = leftWidth();
			int rightWidth = rightWidth();

			int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

			left.measure(MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

			// The content gets what the stripes leave: with a 1080-pixel spec and stripes of 0, it
			// is measured at exactly 1080. The spec's size is used whatever its mode, and all
			// three children receive the height spec unchanged.
			subview.measure(MeasureSpec.makeMeasureSpec(width - (leftWidth + rightWidth), MeasureSpec.EXACTLY),
				heightMeasureSpec);

			right.measure(MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

			setMeasuredDimension(width, height);
		}

		public static boolean OfferStripesFix()
		{
			// True on API 33 (TIRAMISU) and later, the same floor that report uses.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
		}

		//	Report reporters
		//	----------------

		private static void reportView(StringBuilder builder, String indent, View view, boolean html, int levels)
		{
			builder.append(indent + "[" + view.getClass().getSimpleName() + "]: " + "(" + view.getLeft() + "," + view.getTop() + ") x ("
					+ view.getWidth() + "," + view.getHeight() + ")");

			builder.append(html ? "<br>" : "\r\n");

			// levels is the remaining depth: report starts the decor view at 6, so seven tiers of
			// views are printed, and views at level 0 are listed without their children.
			if (levels > 0)
				reportSubviews(builder, indent, view, html, levels);
		}

		private static void reportSubviews(StringBuilder builder, String indent, View view, boolean html, int levels)
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup parent = (ViewGroup) view;
				int childCount = parent.getChildCount();

				for (int i = 0; i < childCount; i++)
				{
					View next = parent.getChildAt(i);
					// Each tier adds one "+" to the front of the indent, so a grandchild of the
					// decor view is prefixed "++".
					reportView(builder, "+" + indent, next, html, levels - 1);
				}
			}
		}

		public static String report(Activity activity, boolean html)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				return "";

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

			// Missing preferences and an unset key both read as false.
			boolean fixStripes = (sharedPreferences != null) && sharedPreferences.getBoolean("Fix Stripes bug", false);

			String br = html ? "<br>" : "\r\n";
			StringBuilder builder = new StringBuilder();

			View activityView = activity.getWindow().getDecorView();

			builder.append(html ? "<p>" : "\r\n");

			builder.append("fixStripes = " + fixStripes + br);

			reportView(builder, "", activityView, html, 6);

			builder.append(html ? "</p>" : "\r\n");

			return builder.toString();
		}

		private int leftWidth()
		{
			return 0;
		}

		private int rightWidth()
		{
			return 0;
		}

		//	Stripe
		//	------

		class Stripe extends View
		{
			boolean leftHandSide;

			/**
			 * Stores which side the stripe is on; the class overrides no drawing.
			 */
			public Stripe(Context context, boolean leftHandSide)
			{
				super(context);
				this.leftHandSide = leftHandSide;
			}
		}
	}
