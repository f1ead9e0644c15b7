package game.strike;

import java.awt.image.BufferedImage;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet, PZ7210.PZ, in the headless MicroEmulator, then runs the test class
 * loaded by the MIDlet's own class loader, so that the test reaches the very classes that the
 * host loaded and rewrote. Each test class runs in a JVM of its own (see the pom).
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

    /**
     * What the tests use from outside the MIDlet, taken from the test's own loader.
     */
    private static final Class[] SHARED = { Test.class, Test.None.class, RunWith.class, Assert.class,
            MIDletBridge.class, EmulatorRunner.class };

    public EmulatorRunner(Class testClass) throws Exception {
        super(loadInMidlet(testClass));
    }

    private static Class loadInMidlet(Class testClass) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // delegating: the MIDlet's loader defines its own classes and asks for no others
            Headless.main(new String[] { "--appclassloader", "delegating", "PZ7210.PZ" });
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < SHARED.length; i++) {
            loader.disableClassPreporcessing(SHARED[i]);
        }
        loader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
        return loader.loadClass(testClass.getName());
    }

    /**
     * The colour that the host's screen shows at (x, y).
     */
    public static int displayPixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
