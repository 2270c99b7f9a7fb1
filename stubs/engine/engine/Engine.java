/*
 * Stand-in for the native engine, the host program that implements every native method of the
 * Java layer. It is not rebuilt: under Robolectric the shadows in this package take its place,
 * and each records the call it received here, with its arguments, in order.
 */
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Engine {
    /**
     * One native call as the engine received it.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();
    private static final Set<String> sConsumables = new HashSet<String>();

    private Engine() {
    }

    static synchronized void record(String name, Object... args) {
        sCalls.add(new Call(name, args));
    }

    /**
     * Every call received since the last clear, in order.
     */
    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(sCalls);
    }

    /**
     * The arguments of each call of that name, in order.
     */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Call call : sCalls) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /**
     * The arguments of the last call of that name, or null when there was none.
     */
    public static synchronized Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Forgets the calls received and the consumable SKUs.
     */
    public static synchronized void clear() {
        sCalls.clear();
        sConsumables.clear();
    }

    /**
     * The SKUs the game holds as consumable, as whoever plays the engine sets them.
     */
    public static synchronized void setConsumables(String... skus) {
        sConsumables.clear();
        sConsumables.addAll(Arrays.asList(skus));
    }

    static synchronized String[] consumable(String[] inputSkus) {
        List<String> found = new ArrayList<String>();
        for (String sku : inputSkus) {
            if (sConsumables.contains(sku)) {
                found.add(sku);
            }
        }
        return found.toArray(new String[0]);
    }
}
