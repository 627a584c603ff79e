package com.dalmemex;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's default handler for uncaught exceptions, which a device always has: it prints the exception. Mixpanel's
 * handler, set when the app starts, hands an exception on to the default handler it finds and, finding none, ends the
 * process, and with it a whole test fork (exit code 10) without a word. Surefire registers it as a listener.
 */
public class HostExceptionHandler extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("Uncaught in " + thread.getName() + ":");
            e.printStackTrace();
        });
    }
}
