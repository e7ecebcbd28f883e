/*
 * Starts MainActivity with no stored session and checks that the first activity it starts is the
 * login screen. It then builds that screen from the recorded intent, prints its visible texts and
 * saves a PNG of it.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welviro.oetouch.testing.AppTest;
import com.welviro.sdk.ui.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher intent with no session opens the login screen. The README's run
 * command runs this test: it prints the texts on screen and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest extends AppTest {

    @Test
    public void firstStartOpensLogin() throws Exception {
        MainActivity main = startMain();
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Robolectric only records started intents, so the login screen is built here from the
        // recorded one.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        List<String> shown = texts(root);
        System.out.println("texts on screen: " + shown);
        assertTrue(shown.toString(), !shown.isEmpty());

        // The bitmap takes the size of the laid-out decor view. Native graphics mode, set on the
        // class, is what renders the drawing into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property chooses the folder, which is target/screenshots when
        // the property is unset. mkdirs creates the folder when needed.
        File out = new File(System.getProperty("screenshot.dir", "target/screenshots"), "launcher.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
