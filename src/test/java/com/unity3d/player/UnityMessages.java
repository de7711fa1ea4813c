/*
 * A JUnit rule that, around each test, replaces System.out with a stream copying every byte to the
 * previous stream and to a buffer, then restores it; lines() and await() read that buffer.
 */
package com.unity3d.player;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/** Collects the lines that the UnityPlayer stand-in prints, while still printing them. */
public class UnityMessages extends ExternalResource {
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                // Other threads may print while a test reads lines(), so the buffer is only
                // touched under its lock.
                synchronized (captured) {
                    captured.write(b);
                }
            }
        }, true));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<String> lines() {
        synchronized (captured) {
            // Splits on \n only; with nothing printed yet the list holds one empty string.
            return Arrays.asList(captured.toString().split("\n"));
        }
    }

    /** Waits up to five seconds for a message sent from another thread. */
    public boolean await(String line) throws InterruptedException {
        for (int i = 0; i < 100 && !lines().contains(line); i++) Thread.sleep(50);
        return lines().contains(line);
    }
}
