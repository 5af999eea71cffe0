package com.rallenex.welearn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The host's part of a start: builds Mains in Robolectric, lets its main looper run until the
// home page loads and prints the app's log. Not a test: the README's start command runs it.
@RunWith(RobolectricTestRunner.class)
public class Launcher extends AppTestBase {

    @Test
    public void launch() {
        start();
    }
}
