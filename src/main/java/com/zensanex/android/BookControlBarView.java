/*
 * Builds the grey control bars shown above and below a book's text. Their buttons pass page turns,
 * chapter jumps, book closing and book settings to native Books calls keyed by the bar's index and
 * subindex, and most follow up with ZensanexState.state.bookStatusesChanged(). The base class owns
 * the right-hand button, which pages forward or, once Books.nextButtonVisible is false, asks in a
 * dialog whether to close the book. Top adds back and menu buttons with a chapter menu, and Bottom
 * adds a settings button. The constructor leaves both indexes at -1, so setIndex must run before
 * the buttons act on a real book.
 */
package com.zensanex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

/*
The control bar shown with the text of a book. Two subclasses:
Top has back, menu and next-page buttons.
Bottom has settings and next-page buttons.
*/
abstract class BookControlBarView
    extends ViewGroup
    implements ZensanexTextView.ItemViewInterface
{
    /**
     * Receives the chapter menu and the book details dialog, which the bar cannot present itself.
     */
    final UnivTextParent parental;
    private ToolbarImageButton rightButton;
    /**
     * Together with subindex, identifies the book item in every Books call made by this bar and
     * its subclasses.
     */
    int index;
    int subindex;

    // On the last page the next-page button becomes a close button.
    void setVisibilities() {
        // The click listener below checks the same native call at click time, so the icon and the
        // action agree as long as the icon is refreshed.
        rightButton.setImageResource(Books.nextButtonVisible(index,subindex)?
            R.drawable.ic_baseline_chevron_right_24
            : R.drawable.ic_baseline_close_24);
    }

    @Override  // ItemViewInterface
    public void copyToReserve(ViewReserve reserve) {
        // The bar adds itself to the reserve rather than a new instance.
        reserve.add(this);
    }

    @Override  // ItemViewInterface
    public void setIndex(int index, int subindex) {
        // An index of -1 means the item is addressed by its subindex alone, for example
        // setIndex(-1, 3) stores index 3 and subindex -1.
        if(index == -1) {
            this.index = subindex;
            this.subindex = -1;
        }
        else {
            this.index = index;
            this.subindex = subindex;
        }
        // Refreshing here keeps a reused bar from showing the previous item's icons until its next
        // draw.
        setVisibilities();
    }

    BookControlBarView(Context context, UnivTextParent parental) {
        super(context);
        this.parental = parental;
        super.setBackgroundColor(Color.rgb(224,224,224));
        rightButton = new ToolbarImageButton(context);
        // The zero size is a placeholder, because onLayout sets the button's real bounds.
        addView(rightButton,new ViewGroup.LayoutParams(0,0));
        rightButton.setBackgroundColor(0);
        rightButton.setImageResource(R.drawable.ic_baseline_chevron_right_24);
        rightButton.setColour(buttonColour());
        Context ctx = getContext();
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer is read on each click, not cached, so the last page is detected even
                // if the icon is stale.
                if(Books.nextButtonVisible(index,subindex)) {
                    Books.goToNextPage(index,subindex);
                    ZensanexState.state.bookStatusesChanged();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(ctx)
                    .setMessage("You have reached the end of this book. "
                        + "What would you like to do?")
                    .setTitle("End of Book")
                    .setCancelable(true)
                    .setNegativeButton("Keep the book open", new DialogInterface.OnClickListener() {
                        // Keeping the book open needs no action, since the dialog dismisses
                        // itself.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton("Close the book", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing from the end-of-book dialog passes true for logicalBottomBar
                            // on both the top and bottom bars.
                            closeBookThroughBottomBar();
                        }
                    })
                    .create();
                    dialog.show();
                }
            }
        });
        // Both stay -1 until setIndex is called.
        subindex = index = -1;
    }

    /**
     * The two close helpers differ only in the logicalBottomBar flag passed to Books.closeBook.
     */
    private void closeBookThroughTopBar() {
        Books.closeBook(index,subindex,false);
        ZensanexState.state.bookStatusesChanged();
    }

    private void closeBookThroughBottomBar() {
        Books.closeBook(index,subindex,true);
        ZensanexState.state.bookStatusesChanged();
    }

    @Override  // ViewGroup
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Re-evaluating on every draw lets the icons follow native book state that changed without
        // a setIndex call.
        setVisibilities();
    }

    @Override  // ViewGroup
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int h = b-t,
            w = r-l;
        // The right button is a square as tall as the bar, flush with the right edge; for example,
        // a 1080 by 120 bar puts it at x 960 to 1080.
        rightButton.layout(w-h,0,w,h);
    }

    int buttonColour() {
        // The base constructor and both subclasses tint their icons with this colour.
        return Color.rgb(204,25,0);
    }

    @Override  // ItemViewInterface
    public View getView() {
        return this;
    }

    /**
     * The top bar, whose back button turns to the previous page and whose menu button opens the
     * chapter list.
     */
    static class Top extends BookControlBarView {
        private ToolbarImageButton backButton;
        private ToolbarImageButton menuButton;

        /**
         * A snapshot of the chapter list and current chapter, taken when the menu opens.
         */
        static class MenuData implements BlueMenuData {
            final int index,subindex;
            final String [] chapterNames;
            final int chapterNumber;
            MenuData(int index, int subindex) {
                this.index = index; this.subindex = subindex;
                String [] entries = Books.menuEntries(index,subindex);
                ArrayList<String> names =
                    new ArrayList<String>(Arrays.asList(entries));
                // The last entry closes the book.
                names.add("Close this book");
                // With five chapters this gives six entries, and entry 5 closes the book.
                chapterNames = names.toArray(new String[]{});
                chapterNumber = Books.chapterNumber(index,subindex);
            }
            @Override
            public String[] menuEntries() {
                return chapterNames;
            }
            @Override
            public String menuTitle(int index) {
                return Books.bookTitle(this.index, this.subindex);
            }
            @Override
            public int[] getMenuCount() {
                // The first count includes the appended close entry.
                return new int[] {chapterNames.length, 0 };
            }
            @Override
            public int[] getMenuSelection() {
                // The current chapter is reported as the selected entry.
                return new int[] { chapterNumber, -1 };
            }
            @Override
            public void setMenuSelection(int selection) {
                // Selections index chapterNames, so the last position closes the book with the
                // top-bar flag and any other position is a chapter number.
                if(selection == chapterNames.length-1)
                    Books.closeBook(index,subindex,false);
                else
                    Books.goToChapter(index,subindex,selection);
                ZensanexState.state.bookStatusesChanged();
            }
            @Override
            public void advanceMenu() {
            }
            @Override
            public int[] menuItems() {
                return null;
            }
            @Override
            public int selectableContent() {
                // The chapter menu of a book's top bar.
                return Univ.CONTENT_BOOK_TOP_BAR;
                    }
            @Override
            public boolean shouldShowMenu() {
                return true;
            }
        }

        Top(Context context, UnivTextParent parental) {
            super(context,parental);
            backButton = new ToolbarImageButton(context);
            menuButton = new ToolbarImageButton(context);
            addView(backButton,new ViewGroup.LayoutParams(0,0));
            addView(menuButton,new ViewGroup.LayoutParams(0,0));
            backButton.setBackgroundColor(0);
            menuButton.setBackgroundColor(0);
            int buttonColour = buttonColour();
            backButton.setImageResource(R.drawable.ic_baseline_chevron_left_24);
            menuButton.setImageResource(R.drawable.ic_baseline_menu_24
            );
            backButton.setColour(buttonColour);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Books.goToPreviousPage(index,subindex);
                    ZensanexState.state.bookStatusesChanged();
                }
            });
            menuButton.setColour(buttonColour);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is anchored at the button's centre in window coordinates.
                    int[] mypt = new int[2];
                    v.getLocationInWindow(mypt);
                    mypt[0] += v.getWidth()/2;
                    mypt[1] += v.getHeight()/2;
                    // The menu data is built on each click, so the chapter list and selection
                    // match the current position.
                    MenuData data = new MenuData(index, subindex);
                    parental.openBlueArrowMenuToParentW(data,mypt[0],mypt[1],0);
                }
            });
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int h = b-t,
                w = r-l;
            backButton.layout(0,0,h,h);
            // The menu button is a centred square; with w 1080 and h 120 it spans x 480 to 600.
            menuButton.layout((w-h)/2,0,(w-h)/2+h,h);
        }

        @Override
        void setVisibilities() {
            super.setVisibilities();
            // Hidden buttons come from the native state of this item, after the base class has set
            // the right-button icon.
            backButton.setVisible(Books.backButtonVisible(index,subindex));
            menuButton.setVisible(Books.menuButtonVisible(index,subindex));
        }

        private void logDebug(String message) {
            Log.d("BookTopBarView",message);
        }

        private void logWarning(String message) {
            Log.w("BookTopBarView",message);
        }

        private void logVerbose(String message) {
            Log.v("BookTopBarView",message);
        }

        @Override  // ItemViewInterface
        public void setUpSubviews() {}

    }

    static class Bottom extends BookControlBarView {
       private ToolbarImageButton settingsButton;

        Bottom(Context context, UnivTextParent parent) {
            super(context,parent);
            settingsButton = new ToolbarImageButton(context);
            addView(settingsButton,new ViewGroup.LayoutParams(0,0));
            settingsButton.setBackgroundColor(0);
            int buttonColour = buttonColour();
            settingsButton.setImageResource(
                R.drawable.ic_baseline_settings_24
            );
            settingsButton.setColour(buttonColour);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The details dialog finds the book by the identifier passed under the
                    // "Identifier" key.
                    BkDetailDlgFragment dialog =
                        new BkDetailDlgFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("Identifier",
                        Books.bookIdentifierOfItem(index,subindex));
                    dialog.setArguments(bundle);
                    parental.presentDialogFragment(dialog,"Book Details");
                }
            });

        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            int h = b-t,
                w = r-l;
            // The settings button is centred the same way as the top bar's menu button.
            settingsButton.layout((w-h)/2,0,(w-h)/2+h,h);
        }

        private void logDebug(String message) {
            Log.d("BookBottomBarView",message);
        }

        private void logWarning(String message) {
            Log.w("BookBottomBarView",message);
        }

        private void logVerbose(String message) {
            Log.v("BookBottomBarView",message);
        }

        @Override  // ItemViewInterface
        public void setUpSubviews() {}

    }

}
