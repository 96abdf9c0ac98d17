/*
 * Base for tests: each test launches the app with SERVER_DATA and waits out the start-up chain
 * before it runs, then the activity is paused, stopped and destroyed, which also ends the frame
 * thread.
 */
package app;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import app.core.Screen;
import app.main.MainActivity;

/**
 * Tests that start on the screen after the start-up chain, with the server stand-in's data.
 */
public abstract class RunningApp {

    protected ActivityController<MainActivity> controller;
    protected MainActivity app;

    @Before
    public void startApp() throws Exception {
        controller = Host.launch(Host.SERVER_DATA);
        app = controller.get();
        Host.started(app);
    }

    @After
    public void closeApp() {
        controller.pause().stop().destroy();
    }

    protected void assertScreen(Class<? extends Screen> type) throws InterruptedException {
        assertTrue(type.getSimpleName(), Host.waitFor(app, () -> type.isInstance(app.getScreen()), 3000));
    }

    protected <T extends Screen> T show(T screen) throws InterruptedException {
        // false leaves the previous screen paused but not exited; polling ready means this returns
        // only after the screen has been entered and drawn for 300 ms.
        app.setScreen(screen, false);
        assertTrue(Host.waitFor(app, () -> screen.ready, 5000));
        Host.run(app, 300);
        return screen;
    }
}
