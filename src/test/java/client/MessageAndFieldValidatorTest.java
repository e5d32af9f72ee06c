/*
 * Tests Message's in-memory log and console output, and FieldValidator's checks. The first test
 * fills the log past its limit, writes it to ERROR_LOG under a temporary program folder, and
 * captures System.out to see which print methods reach the console. The second test checks that
 * each validator returns the message for the first rule that fails, or empty when all rules pass.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Job 19: the message log (queue, console, play lines) and the field checks' order. */
class MessageAndFieldValidatorTest {

    @Test
    void messagesQueueUntilWrittenOutAndGoToTheConsoleWhenAsked() throws Exception {
        Path folder = Files.createTempDirectory("program");
        ProgramPath.setProgramPath(folder.toString());
        Message.Launcher_Version = "1.0.0";
        for (int i = 0; i < 1005; i++) Message.printInfo("line %d", i);
        assertEquals(1000, Message.queue.size());
        assertTrue(Message.queue.peek().endsWith("line 5" + System.lineSeparator()));

        Message.outputMessage();
        // outputMessage writes a report file in the ERROR_LOG folder of the program path; its
        // header gives the Java and launcher versions before the queued lines.
        Path report = Files.list(folder.resolve("ERROR_LOG")).findFirst().orElseThrow();
        String text = Files.readString(report);
        assertTrue(text.startsWith("Java VERSION: "));
        assertTrue(text.contains("Launcher VERSION: 1.0.0") && text.contains("line 1004"));

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // With enable_play set, printPlay prints to the console with the prefix "$$$>"; with
            // enable_cli set, printCLI prints its text as it is.
            Message.enable_play = true;
            Message.printPlay("%d", 7);
            Message.enable_cli = true;
            Message.printCLI("menu");
        } finally {
            // Restored in finally, so a failing call still leaves System.out and the flags as the
            // other tests expect.
            System.setOut(stdout);
            Message.enable_play = Message.enable_cli = false;
        }
        assertEquals("$$$>7" + System.lineSeparator() + "menu" + System.lineSeparator(), out.toString());
        // With the flags off, printPlay only queues the line, and without the prefix.
        Message.printPlay("8");
        assertEquals("8" + System.lineSeparator(), Message.queue.toArray()[Message.queue.size() - 1]);
    }

    @Test
    void fieldChecksReportTheFirstFailureInOrder() throws Exception {
        // The checks run in this order: blank text, then not a number ("-3" counts as one), then
        // zero, then above Integer.MAX_VALUE (2147483648 is one past 2147483647).
        assertEquals(Optional.of("empty"), FieldValidator.requirePositiveIntField(" ", "empty", "nan", "zero", "big"));
        assertEquals(Optional.of("nan"), FieldValidator.requirePositiveIntField("-3", "empty", "nan", "zero", "big"));
        assertEquals(Optional.of("zero"), FieldValidator.requirePositiveIntField("0", "empty", "nan", "zero", "big"));
        assertEquals(Optional.of("big"), FieldValidator.requirePositiveIntField("2147483648", "empty", "nan", "zero", "big"));
        // The unsigned check accepts 0; the optional check accepts empty text but not a single
        // space.
        assertEquals(Optional.empty(), FieldValidator.requireUnsignedIntField("0", "empty", "nan", "big"));
        assertEquals(Optional.empty(), FieldValidator.requireOptionalUnsignedInt("", "nan", "big"));
        assertEquals(Optional.of("nan"), FieldValidator.requireOptionalUnsignedInt(" ", "nan", "big"));

        Path dir = Files.createTempDirectory("program");
        Path file = Files.writeString(dir.resolve("player.sh"), "#!/bin/sh\n");
        // A folder is refused as invalid; a plain file fails only the permission check until it is
        // made executable.
        assertEquals(Optional.of("invalid"), FieldValidator.requireExecutableFile(dir.toString(), "empty", "invalid", "permission"));
        assertEquals(Optional.of("permission"), FieldValidator.requireExecutableFile(file.toString(), "empty", "invalid", "permission"));
        assertTrue(file.toFile().setExecutable(true));
        assertEquals(Optional.empty(), FieldValidator.requireExecutableFile(file.toString(), "empty", "invalid", "permission"));
        assertEquals(Optional.empty(), FieldValidator.requireReadableFile(file.toString(), "empty", "invalid", "unreadable"));
    }
}
