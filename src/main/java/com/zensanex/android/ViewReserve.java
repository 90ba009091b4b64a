/*
 * Keeps spare views so they can be reused instead of created again. add() stores a view. get()
 * takes out the first stored view of the exact requested class and moves it under the given parent
 * when it sits under a different group. clear() empties the store and detaches each view from its
 * parent. Views are matched in insertion order, and get() returns null when none has the class.
 */
package com.zensanex.android;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.Iterator;
import java.util.LinkedList;

class ViewReserve {

    private LinkedList<View> views = new LinkedList<View>();

    public void add(final View view) {
        views.add(view);
    }

    public View get(final ViewGroup parent, final Class type) {
        for (Iterator<View> i = views.iterator(); i.hasNext(); ) {
            View reuseMe = i.next();
            // Matching uses exact class equality, so an instance of a subclass is not returned.
            if (reuseMe.getClass().equals(type)) {
                i.remove();
                // Moving view to another view group, if necessary
                final ViewParent currentParent = reuseMe.getParent();
                // A view with no parent is returned without being added to the given parent.
                if (currentParent instanceof ViewGroup) {
                    ViewGroup currentGroup = (ViewGroup) currentParent;
                    if (currentGroup != parent) {
                        // Removes the view without requesting a new layout, so this can run during
                        // a layout pass.
                        currentGroup.removeViewInLayout(reuseMe);
                        parent.addView(reuseMe);
                    }
                }
                return reuseMe;
            }
        }
        return null;
    }

    public void clear() {
        while (!views.isEmpty()) {
            // Empties the list from the end, taking views off their parents in reverse order of
            // addition.
            final View v = views.removeLast();
            final ViewParent p = v.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeViewInLayout(v);
            }
        }
    }

}
