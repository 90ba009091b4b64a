/*
 * Static helpers that each wrap one constructor call or field assignment on Android or
 * java.nio.file types; they keep no state and need no call order.
 */
package androidx.tracing;

import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    /**
     * Named m_2 because Java cannot overload on return type alone, and the one-String m already
     * returns FileSystemException.
     */
    public static FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m() {
    }

    /**
     * Stores the given array reference itself; a null editorInfo throws NullPointerException.
     */
    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void m$1() {
    }
}
