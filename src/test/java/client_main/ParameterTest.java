/*
 * Parses argument arrays into Parameter with picocli and checks its groups: mode holds the
 * mutually exclusive cli and play options, and output holds the log flags.
 */
package client_main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

/** The command line: console and play modes exclude each other; the log options go with either. */
class ParameterTest {

    private static Parameter parse(String... args) {
        Parameter param = new Parameter();
        // parseArgs only fills the annotated fields and runs no command, so the test reads the
        // parsed values directly.
        new CommandLine(param).parseArgs(args);
        return param;
    }

    @Test
    void modesExcludeEachOtherAndTakeTheLogOptions() {
        assertThrows(CommandLine.MutuallyExclusiveArgsException.class, () -> parse("--cli", "--play"));
        Parameter play = parse("--play", "42", "--debug");
        assertTrue(play.mode.play.play);
        assertEquals(42, play.mode.play.id);
        assertTrue(play.output.debug);
        Parameter cli = parse("-c", "-f");
        assertTrue(cli.mode.cli);
        assertNull(cli.mode.play);
        assertTrue(cli.output.file);
        // With no arguments the mode group stays null rather than becoming an empty group.
        assertNull(parse().mode);
    }
}
