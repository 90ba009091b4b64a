/*
 * Routes a MediaController's commands, transport controls and metadata reads to the MediaSession
 * that made its token. Each session's constructor registers the session under its token in one
 * shared map. Controller and transport calls look the session up by the controller's token and
 * invoke the named method on the session's mCbStub, with this app's package, pid and uid in front
 * of the caller's own arguments. Metadata set on a session is kept in its shadow and read back by
 * the controllers of that token. The resetter empties the map between tests.
 */
package com.zensanex.android.host;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Host mend: Android's session service passes a MediaController's commands and transport controls
 * on to the session that made its token, and gives the controller the session's metadata;
 * Robolectric drops them. Here they reach that session's callback stub in this process, as the
 * system would call it.
 */
public final class ShadowSessionService {
    /**
     * An identity map, so a controller finds its session only when getSessionToken returns the
     * very Token instance that was registered.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new IdentityHashMap<>();

    /**
     * more holds (Class, value) pairs. When no session is registered for the token, the call is
     * dropped silently.
     */
    static void call(MediaController controller, String method, Object... more) {
        MediaSession session = sessions.get(controller.getSessionToken());
        if (session == null) return;
        // For example, onCommand passes six items, giving 3 + 6 / 2 = 6 arguments: package, pid,
        // uid, command, bundle and receiver.
        ClassParameter<?>[] args = new ClassParameter<?>[3 + more.length / 2];
        args[0] = ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName());
        args[1] = ClassParameter.from(int.class, Process.myPid());
        args[2] = ClassParameter.from(int.class, Process.myUid());
        for (int i = 0; i < more.length; i += 2)
            args[3 + i / 2] = ClassParameter.from((Class<?>) more[i], more[i + 1]);
        // The stub's method is looked up by name and the ClassParameter types, so the types must
        // match its declared signature exactly.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), method, args);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject MediaSession real;
        MediaMetadata metadata;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle info) {
            // The real constructor runs first so that getSessionToken has a token to register.
            Shadow.invokeConstructor(MediaSession.class, real, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, info));
            sessions.put(real.getSessionToken(), real);
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            // The shadow keeps its own copy for Controller.getMetadata, and the direct call still
            // lets the real setMetadata update the session.
            metadata = m;
            reflector(Direct.class, real).setMetadata(m);
        }

        @Resetter
        public static void reset() {
            // Without this, a later test's controllers could reach sessions from an earlier test.
            sessions.clear();
            ShadowMediaSession.reset();
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject MediaController real;

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            call(real, "onCommand", String.class, command, Bundle.class, args, ResultReceiver.class, cb);
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            MediaSession session = sessions.get(real.getSessionToken());
            // Tokens with no registered session fall back to Robolectric's own answer.
            return session == null ? super.getMetadata() : ((Session) Shadow.extract(session)).metadata;
        }
    }

    @ForType(MediaSession.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct void setMetadata(MediaMetadata m);
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject MediaController.TransportControls real;

        private void send(String method) {
            // this$0 is the enclosing MediaController of the inner TransportControls instance.
            call(ReflectionHelpers.getField(real, "this$0"), method);
        }

        /**
         * These pass no extra pairs, so the stub gets only the package, pid and uid.
         */
        @Implementation protected void play() { send("onPlay"); }
        @Implementation protected void pause() { send("onPause"); }
        @Implementation protected void stop() { send("onStop"); }
        @Implementation protected void skipToNext() { send("onNext"); }
    }
}
