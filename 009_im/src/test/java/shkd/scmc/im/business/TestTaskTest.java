/*
 * Captures standard output while the task shkd.scmc.im.business.Test runs on empty data, then
 * checks that it printed exactly one line separator.
 */
package shkd.scmc.im.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kdhost.Runner;

class TestTaskTest {
    @Test
    void scheduledRunPrintsAnEmptyLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Runner.load("{}");
            Runner.step(java.util.Map.of("do", "task", "class", "shkd.scmc.im.business.Test"));
        } finally {
            System.setOut(out);
        }
        assertEquals(System.lineSeparator(), printed.toString());
    }
}
