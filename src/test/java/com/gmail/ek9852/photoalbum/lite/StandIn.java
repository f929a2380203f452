/*
 * Runs a Python script from stubs/ as a child process for a test and blocks until its first output
 * line, which must start with "ready". The words after "ready", such as ports, reach the caller
 * through the ready field. The child's error output goes to the test's own, and stop ends the
 * child and waits for it to exit.
 */
package com.gmail.ek9852.photoalbum.lite;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** A stand-in server of stubs/ that a test runs: its process, and the words of its "ready" line. */
final class StandIn {
    final Process process;
    /** The ready line's words after "ready": the HTTP port first. */
    final String[] ready;

    private StandIn(Process process, String[] ready) {
        this.process = process;
        this.ready = ready;
    }

    /** Starts python3 stubs/SCRIPT with the arguments, on any free port, and waits until it listens. */
    static StandIn start(String script, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/" + script));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints a line; if the script exits first, Scanner throws
        // NoSuchElementException.
        String line = new Scanner(process.getInputStream()).nextLine();
        String[] words = line.split(" ");
        assertEquals(line, "ready", words[0]);
        return new StandIn(process, Arrays.copyOfRange(words, 1, words.length));
    }

    String url() {
        return "http://127.0.0.1:" + ready[0];
    }

    void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
