// Stand-in for Godot's Android plugin base class. On a device the engine's C++ core receives the
// signals; here the Godot stand-in keeps them, and there is no render thread.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;
import java.util.Set;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    /**
     * Runs the action at once on the calling thread, unlike Godot, which queues it for its render
     * thread.
     */
    protected void runOnRenderThread(Runnable action) {
        action.run();
    }

    /** Refuses a signal that getPluginSignals() doesn't declare with these arguments, as the engine does. */
    protected void emitSignal(String name, Object... args) {
        for (SignalInfo info : getPluginSignals()) {
            if (!info.getName().equals(name) || info.getParamTypes().length != args.length) continue;
            boolean match = true;
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null && !info.getParamTypes()[i].isInstance(args[i])) match = false;
            }
            if (match) {
                godot.addSignal(name, args);
                return;
            }
        }
        throw new IllegalArgumentException("signal not declared: " + name);
    }

    public void onMainDestroy() {
    }

    public void onMainActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
