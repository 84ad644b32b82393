package com.zendaza.argo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: launches SplashActivity as the launcher would, with the permissions granted, and keeps the
 * app running; each screen it reaches is printed and saved as target/screens/NN-Name.png.
 * Run with: bash stubs/start.sh && mvn -q test -Dtest=AppStart [-Dargo.seconds=N]
 * (not part of the test suite: the class name does not match surefire's test patterns).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("argo.seconds", Long.MAX_VALUE / 2000);
        long end = System.currentTimeMillis() + seconds * 1000;
        AppHost host = new AppHost();
        for (File f : new File("target/screens").listFiles() == null ? new File[0] : new File("target/screens").listFiles()) f.delete();
        host.launchApp();
        String last = "", lastToast = null;
        int n = 0;
        while (System.currentTimeMillis() < end) {
            host.advance(100);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast))
                System.out.println("TOAST " + toast);
            lastToast = toast;
            String now = host.describe();
            if (!now.equals(last)) {
                host.advance(300);     // let the screen draw before it is saved
                System.out.println("SCREEN " + now);
                host.savePng(new File("target/screens", String.format("%02d-%s.png", ++n, now.replace(" + ", "+"))));
                last = now;
            }
        }
    }
}
