// Stand-in for Godot's Android engine object, which runs the native engine on a device and can't
// run here. It holds the game's Activity and keeps every signal that plugins emit, in order, as
// GDScript's connected handlers would get them.
package org.godotengine.godot;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Godot {
    private final Activity activity;
    private final List<Object[]> signals = new ArrayList<>();

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called by GodotPlugin.emitSignal, from any thread: the name, then the arguments. */
    public synchronized void addSignal(String name, Object... args) {
        Object[] signal = new Object[args.length + 1];
        signal[0] = name;
        System.arraycopy(args, 0, signal, 1, args.length);
        signals.add(signal);
        notifyAll();
    }

    public synchronized List<Object[]> getSignals() {
        return new ArrayList<>(signals);
    }

    /** Waits up to millis for the first signal of that name after index from; null if none came. */
    public synchronized Object[] waitForSignal(String name, int from, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = from; i < signals.size(); i++) {
                if (signals.get(i)[0].equals(name)) return signals.get(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }
}
