/*
 * Runnable entry that starts the manifest's launcher activity under Robolectric and prints the
 * result of Wq.state as indented JSON; it only prints and asserts nothing.
 */
package com.velvevik.waqqitha;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): does the host's part as Android would, starting the launcher activity of the
 * manifest, then prints what Wq.state returns through the bridge. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = App.start();
        System.out.println("started " + activity.getClass().getName());
        System.out.println("Wq.state: " + App.call(activity, "state", "{}").getResult().toString(2));
    }
}
