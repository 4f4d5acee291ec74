import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator without a display, set up once per JVM: the default J2SE device (images, fonts,
 * RGB data), in-memory record stores, and a current MIDlet so that Image.createImage(String)
 * finds the resources. Then GameData's templates are loaded.
 */
final class Headless {
    private static boolean ready;

    /**
     * Synchronized together with the ready check, so concurrent callers set up the emulator only
     * once per JVM.
     */
    static synchronized void init() throws Exception {
        if (ready)
            return;
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            final InputMethod input = new J2SEInputMethod();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resource names resolve against the test classpath through this class.
            public InputStream getResourceAsStream(String name) { return Headless.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device goes in before loadTemplates, which creates images through it.
        DeviceFactory.setDevice(DeviceImpl.create(context, Headless.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                J2SEDevice.class));
        // Common makes itself MIDletBridge's emulator, which hands RecordStore its manager.
        new Common(context).setRecordStoreManager(new MemoryRecordStoreManager());
        // With no current MIDlet, J2SEDeviceDisplay looks image resources up through java.lang.Class.
        MIDletBridge.setCurrentMIDlet(new Midlet());
        GameData.loadTemplates();
        // The starting 短剑 rolls its bonus at random; here it is 魔法 +5 alone (MP +50).
        bonus((EquipSlot) GameData.equipTemplates.elementAt(0), 0, 5, 0, 0);
        // Set last, so an init that throws part way leaves ready false and the next call starts
        // over.
        ready = true;
    }

    /** Sets a piece's 攻击, 魔法, 防御 and 生命 bonuses. */
    static EquipSlot bonus(EquipSlot piece, int attack, int magic, int defence, int hp) {
        piece.setValueAt(6, attack);
        piece.setValueAt(7, magic);
        piece.setValueAt(8, defence);
        piece.setValueAt(11, hp);
        return piece;
    }

    /** For a test that needs no saved game. */
    static void deleteRecord(String name) throws Exception {
        // A store that does not exist already meets the goal, so that exception is ignored.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        }
    }

    /** A fresh player in the town, with no saved game and no message box. */
    static GameWorld newGame() throws Exception {
        init();
        // Without this, a save left by an earlier test could change the game started below.
        deleteRecord("dnfall");
        GameData.showMessage = false;
        // false starts fresh; SaveTest passes true to continue from the record.
        GameData.newGame(false);
        return GameData.player;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            GameData.tick(GameData.FRAME);
    }

    static void fire() {
        GameData.key(-5, Canvas.FIRE);
    }

    /** Moves the list cursor down to the first option starting with the label, then chooses it. */
    static void pick(String label) {
        assertEquals(GameData.LIST, GameData.mode);
        // At most options.length presses, so a missing label still ends the loop and the assertion
        // below fails naming it.
        for (int i = 0; i < GameData.options.length && !GameData.options[GameData.cursor].startsWith(label); i++)
            GameData.key(-2, Canvas.DOWN);
        assertTrue(label, GameData.options[GameData.cursor].startsWith(label));
        fire();
    }
}
