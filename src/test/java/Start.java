import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import emu.EmuHarness;

/**
 * Starts the program as MicroEmulator does: GloftCHUK with an app descriptor, loaded by the
 * emulator's own class loader from target/classes (it serves the game's resources), with record
 * stores seeded first. The game's statics are read through that loader.
 */
final class Start {
    private Start() { }

    /** seed: pairs of record store name and its record 1, text or bytes (test code alone seeds "rmsUnlocked"). */
    static EmuHarness program(String jad, Object... seed) throws Exception {
        EmuHarness h = new EmuHarness().init("GloftCHUK", false, "--appclasspath",
                new File("target/classes").getAbsolutePath(), "--propertiesjad", new File(jad).getAbsolutePath());
        for (int i = 0; i < seed.length; i += 2) {
            RecordStore rs = RecordStore.openRecordStore((String) seed[i], true);
            byte[] b = seed[i + 1] instanceof byte[] ? (byte[]) seed[i + 1] : ((String) seed[i + 1]).getBytes();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        }
        return h.launch();
    }

    /** The unlocked game, at its title menu (state 2); seed: more record stores, as for program. */
    static EmuHarness titleMenu(Object... seed) throws Exception {
        Object[] all = new Object[seed.length + 2];
        all[0] = "rmsUnlocked"; all[1] = "1";
        System.arraycopy(seed, 0, all, 2, seed.length);
        EmuHarness h = program("GloftCHUK.jad", all);
        if (!waitFor(() -> state() == 5, 15000)) throw new AssertionError("no sound dialog");
        h.press(EmuHarness.FIRE);
        if (!waitFor(() -> state() == 1 && (Integer) get("GameCore", "loadStep") == -2, 15000)) throw new AssertionError("no title screen");
        h.press(EmuHarness.FIRE);
        if (!waitFor(() -> state() == 2, 5000)) throw new AssertionError("no title menu");
        EmuHarness.sleep(300);
        return h;
    }

    static Object get(String cls, String field) {
        try {
            Field f = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the game's method (found by name and argument count) on target, or a static one when target is null. */
    static Object call(String cls, String name, Object target, Object... args) throws Exception {
        for (Method m : Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() { return (Integer) get("GameCore", "currentState"); }

    static String current(EmuHarness h) { return h.current() == null ? null : h.current().getClass().getName(); }

    /** Record 1 of a store, or null when the store or the record does not exist. */
    static byte[] record(String store) throws Exception {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try { return rs.getNumRecords() == 0 ? null : rs.getRecord(1); } finally { rs.closeRecordStore(); }
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            EmuHarness.sleep(50);
        }
        return true;
    }

    /** Waits for the trial wrapper's screen state (its own private field). */
    static boolean waitForWrapper(int state, long timeoutMs) {
        return waitFor(() -> (Integer) get("SmsWrapperCanvas", "state") == state, timeoutMs);
    }
}
