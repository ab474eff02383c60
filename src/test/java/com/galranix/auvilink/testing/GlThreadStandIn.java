package com.galranix.auvilink.testing;

import android.app.Activity;
import android.app.Application;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for Android's GL thread (Robolectric has none, so no GLSurfaceView ever calls its
 * renderer). One daemon thread looks at the GLSurfaceViews of the resumed screens and calls their
 * renderers as Android's GL thread would: onSurfaceCreated and onSurfaceChanged once the view is
 * laid out (again when its size changes), then onDrawFrame each time the view asked for a frame
 * (requestRender) or continuously in RENDERMODE_CONTINUOUSLY. The GL10 given to the renderer does
 * nothing; GLES20 calls are no-ops under Robolectric. So the app's own renderer code loads the
 * frames the stand-in camera sends and computes snapshots and last-frame thumbnails from them.
 * AppDriver.startStandIns() calls ensureStarted().
 */
public final class GlThreadStandIn {

    private static final long FRAME_MS = 16;
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                Class<?> r = method.getReturnType();
                if (r == boolean.class) {
                    return false;
                } else if (r == int.class) {
                    return 0;
                } else if (r == String.class) {
                    return "stand-in";
                }
                return null;
            });

    private static final Set<Activity> resumed = new CopyOnWriteArraySet<>();
    private static final Map<GLSurfaceView, int[]> surfaces = new WeakHashMap<>();
    private static Application registeredOn;
    private static Thread thread;

    private GlThreadStandIn() {
    }

    /** Starts the GL thread once per JVM and follows the screens of the current Application. */
    public static synchronized void ensureStarted() {
        Application app = AppDriver.app();
        if (registeredOn != app) {
            resumed.clear();
            registeredOn = app;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) {
                    resumed.add(a);
                }
                @Override public void onActivityPaused(Activity a) {
                    resumed.remove(a);
                }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) {
                    resumed.remove(a);
                }
            });
        }
        if (thread == null) {
            thread = new Thread(GlThreadStandIn::loop, "GLThread stand-in");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void loop() {
        while (true) {
            try {
                for (Activity a : resumed) {
                    for (GLSurfaceView v : glViews(a.getWindow().getDecorView())) {
                        step(v);
                    }
                }
            } catch (RuntimeException e) {
                // the screen changed while it was looked at (or a renderer failed): next round
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void step(GLSurfaceView v) {
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) read(v, GLSurfaceView.class, "mRenderer");
        if (renderer == null || !v.isAttachedToWindow() || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        int[] size;
        synchronized (surfaces) {
            size = surfaces.get(v);
        }
        if (size == null) {
            renderer.onSurfaceCreated(GL, null);
            size = new int[2];
            synchronized (surfaces) {
                surfaces.put(v, size);
            }
        }
        if (size[0] != v.getWidth() || size[1] != v.getHeight()) {
            size[0] = v.getWidth();
            size[1] = v.getHeight();
            renderer.onSurfaceChanged(GL, size[0], size[1]);
            renderer.onDrawFrame(GL);
            return;
        }
        Object glThread = read(v, GLSurfaceView.class, "mGLThread");
        boolean requested = glThread != null && Boolean.TRUE.equals(read(glThread, glThread.getClass(), "mRequestRender"));
        if (requested) {
            write(glThread, "mRequestRender", false);
        }
        if (requested || v.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
            renderer.onDrawFrame(GL);
        }
    }

    private static List<GLSurfaceView> glViews(View root) {
        List<GLSurfaceView> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(View v, List<GLSurfaceView> found) {
        if (v instanceof GLSurfaceView) {
            found.add((GLSurfaceView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (child != null) {
                    collect(child, found);
                }
            }
        }
    }

    private static Object read(Object o, Class<?> cls, String name) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void write(Object o, String name, boolean value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setBoolean(o, value);
        } catch (ReflectiveOperationException e) {
            // not this Android version's GL thread: nothing to reset
        }
    }
}
