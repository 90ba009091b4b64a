/*
 * Shows text in a WebView by wrapping body content in an XHTML page whose inline style comes from
 * the display settings, then restores a scroll position once the page has loaded. Callers record
 * state with setContent, setScrollRatio or setDisplaySettings, and rebuild() assembles the page.
 * rebuild() hands the pending scroll action to ScrollingWebViewClient before loading, and the
 * client applies it in onPageFinished. The page's script calls back through the "Host" interface;
 * each call is forwarded to PageCallbacks only when one was supplied. Tapped links leave the
 * WebView as ACTION_VIEW intents.
 */
package com.zensanex.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Provides the text view used in the app.
 */
public class ZensanexWebView extends WebView implements ZensanexContainer {
    /**
     * When null, rebuild uses Univ.text() as the body instead.
     */
    private String content = null;
    private float scrollRatio = 0;
    /**
     * The two use flags are kept mutually exclusive by setScrollRatio and setScrollPixels; the
     * last one called wins and stays in force for every later rebuild.
     */
    private boolean useScrollRatio = false;
    private float scrollPixels = 0;
    private boolean useScrollPixels = false;

    private ZensanexDisplaySettings displaySettings =
            new ZensanexDisplaySettings();
    private final ScrollingWebViewClient scroller;
    private final PageCallbacks pageCallbacks;

    ZensanexWebView(Context context, PageCallbacks pageCallbacks,
                       ZensanexDisplaySettings settings) {
        super(context);

        setDisplaySettings(settings);

        scroller = new ScrollingWebViewClient(new ContextWrapper(context));
        super.setWebViewClient(scroller);

        super.setWebChromeClient(new WebChromeClient());

        super.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        this.pageCallbacks = pageCallbacks;
    }

    @Override
    public float getCurrentScrollRatio() {
        // Ratio of the current offset to the largest possible one. Example: content height 1000 at
        // scale 2 gives an extent of 2000; with a view 500 high the maximum is 1500, so scrollY
        // 750 gives 0.5. Content that fits the view gives 0, and the result is capped at 1.
        float currentExtent = getContentHeight() * getScale();
        float position = getScrollY();
        float maxPosition = Math.max(0, currentExtent - getHeight());
        float scrollRatio = maxPosition <= 0 ? 0 : position / maxPosition;
        return Math.min(scrollRatio, 1);
    }

    private void scrollToRatio(float ratio) {
        // Inverse of getCurrentScrollRatio: with a maximum of 1500, ratio 0.5 scrolls to 750. The
        // cast truncates toward zero.
        float maxPosition = Math.max(getContentHeight() * getScale() - getHeight(), 0);
        int position = (int) (maxPosition * ratio);
        scrollTo(0, position);
    }

    private void scrollToPixels(float pixels) {
        // Pixels are in page units, so they are multiplied by the scale; for example, an offset of
        // 300 at scale 2 scrolls to 600.
        int position = (int) (pixels * getScale());
        scrollTo(0, position);
    }

    public ZensanexWebView setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public void setHighlightedItemInChild(int itemId) {}

    @Override
    public void setScrollRatio(float ratio) {
        this.scrollRatio = ratio;
        this.useScrollRatio = true;
        this.useScrollPixels = false;
    }

    private void setScrollPixels(float pixels) {
        this.scrollPixels = pixels;
        this.useScrollRatio = false;
        this.useScrollPixels = true;
    }

    @Override
    public void setDisplaySettings(ZensanexDisplaySettings displaySettings) {
        this.displaySettings = displaySettings;
    }

    @Override
    public void rebuild() {
        String dtdDeclaration = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">";
        String htmlHeader = "<html xmlns=\"http://www.w3.org/1999/xhtml\">";

        StringBuilder contentBuilder = new StringBuilder();

        contentBuilder.append(dtdDeclaration);
        contentBuilder.append("\r\n");

        contentBuilder.append(htmlHeader);
        contentBuilder.append("\r\n");

        contentBuilder.append("<head>\r\n");

        String rebuildingHead =
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\r\n" +
                "<link href=\"embedded.css\" rel=\"stylesheet\" type=\"text/css\"/>\r\n" +
                "<script src=\"embedded.js\" type=\"text/javascript\"></script>\r\n";
        contentBuilder.append(rebuildingHead);

        UnivApplication.application.refreshBanner();

        // Exposes this object's @JavascriptInterface methods to the page's script under the name
        // Host.
        addJavascriptInterface(this, "Host");

        float textSize = displaySettings.getFontSize72();
        float brightness = displaySettings.getDoubleEndedBrightness();
        boolean isSerif = displaySettings.getSerifFontMode();
        String defaultStyle = "<style type=\"text/css\">\r\n" +
                "body {font-size:" + textSize + "pt; font-family: " + (isSerif ? "Bookerly, serif" : "sans-serif") + "; ";
        contentBuilder.append(defaultStyle);

        // Negative brightness gives light text on black; otherwise it gives black text on a gray
        // background. Example: brightness -1 gives gray1 = 15, "f", so the text is #fff on #000;
        // brightness 0.5 gives gray2 = round(10.5) = 11, "b", so the background is #bbb. For
        // brightness between -1 and 1 each value stays within 0–15, so one hex digit repeated
        // three times forms a short CSS color.
        int gray1, gray2;
        if (brightness < 0.0) {
            gray1 = Math.round(6.0f - (9.0f * brightness));
        } else {
            gray1 = 0;
        }
        if (brightness < 0.0) {
            gray2 = 0;
        } else {
            gray2 = Math.round(6.0f + (9.0f * brightness));
        }
        String hex1 = Integer.toHexString(gray1);
        String hex2 = Integer.toHexString(gray2);
        contentBuilder.append("color: #" + hex1 + hex1 + hex1 + "; ");
        contentBuilder.append("background-color: #" + hex2 + hex2 + hex2 + "; ");
        contentBuilder.append("}\r\n");
        // Only in the dark scheme, these classes are recolored red.
        if (brightness < 0.0) {
            contentBuilder.append(".rubric {color: #f00;}\r\n" +
                    ".boldrubric {color: #f00;}\r\n" +
                    ".coloured {color: #f00;}\r\n" +
                    ".versenumber {color: #f00;}\r\n" +
                    ".smallprint {color: #f00;}\r\n");
        }
        contentBuilder.append("</style>\r\n");

        contentBuilder.append("</head>");
        contentBuilder.append("\r\n");

        contentBuilder.append("<body>\r\n");

        if (content == null)
            contentBuilder.append(Univ.text());
        else
            contentBuilder.append(content);

        contentBuilder.append("</body></html>\r\n");

        // JavaScript is enabled before loading, so embedded.js and the Host calls can run on this
        // page.
        getSettings().setJavaScriptEnabled(true);

        String html = contentBuilder.toString();

        Log.d("ZensanexWebView", "Reloading...");

        if (scroller != null) {
            // The action is copied into the client before the load starts, so the onPageFinished
            // for this load applies the scroll recorded at this moment.
            scroller.setAction(useScrollRatio, scrollRatio, useScrollPixels, scrollPixels);
        }

        // The asset base URL lets the relative embedded.css and embedded.js links resolve to files
        // in the app's assets.
        loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
    }

    @JavascriptInterface
    public void openMenuForSelectableContentAtXY(
            int level, int y, int selectionBottom, int pageYOffset) {
        // Without callbacks the call is ignored, and no scroll offset is recorded either.
        if (pageCallbacks != null) {
            // The page script passes its scroll offset (window.pageYOffset, in page units), so the
            // next rebuild returns to it, not to the menu position.
            setScrollPixels(pageYOffset);
            pageCallbacks.openMenuForSelectableContentAtXY(level, y, selectionBottom, pageYOffset);
        }
    }

    @JavascriptInterface
    public void enterRegistrationCodeFromJavascript() {
        if (pageCallbacks != null) {
            pageCallbacks.enterRegistrationCodeFromJavascript();
        }
    }

    @JavascriptInterface
    public void startZensanexFromJavascript() {
        if (pageCallbacks != null) {
            pageCallbacks.startZensanexFromJavascript();
        }
    }

    @JavascriptInterface
    public void startMonthlySubscriptionFromJavascript() {
        if (pageCallbacks != null) {
            pageCallbacks.startMonthlySubscriptionFromJavascript();
        }
    }

    @JavascriptInterface
    public void openTip(int tip) {
        if (pageCallbacks != null) {
            // The first argument is fixed at -1 for taps that come from the page.
            pageCallbacks.tappedTip(-1, tip);
        }
    }

    /**
     * Keeps its own copy of the scroll action, which setAction replaces on each rebuild.
     */
    private class ScrollingWebViewClient extends WebViewClient {
        private boolean useScrollRatio;
        private float scrollRatio;
        private boolean useScrollPixels;
        private float scrollPixels;
        private ContextWrapper context;

        ScrollingWebViewClient(ContextWrapper context) {
            this.context = context;
        }

        public void setAction(boolean useRatio, float ratio, boolean usePixels, float pixels) {
            this.useScrollRatio = useRatio;
            this.scrollRatio = ratio;
            this.useScrollPixels = usePixels;
            this.scrollPixels = pixels;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d("ZensanexWebView", "Page finished");
            @SuppressWarnings("UnnecessaryLocalVariable")
            final ZensanexWebView webView = (ZensanexWebView) view;
            // A scroll is posted after a delay rather than run at once. The ratio takes priority
            // if both flags were passed; with neither flag set, the view does not scroll.
            if (useScrollRatio) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollToRatio(scrollRatio);
                    }
                }, 150);
            } else if (useScrollPixels) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.scrollToPixels(scrollPixels);
                    }
                }, 200);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is handed off as an intent, and returning true stops the WebView from
            // navigating itself.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Started through the wrapped construction context (MainActivity); a URL with no
            // matching activity opens nothing.
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }
    }

    @Override
    public void invalidateItem(int item_id) {
    }

    @Override
    public boolean marianAnthemVisible() {
        return false;
    }

    @Override
    public String reportTopAndBottom(final int offset) {
        // Formats the vertical bounds shifted by offset; for example, top 10, bottom 500 and
        // offset 5 give "(15:505)".
        return "("
                + (getTop() + offset)
                + ":"
                + (getBottom() + offset)
                + ")";
    }

    @Override
    public void scrollToHighlight() {
    }
}
