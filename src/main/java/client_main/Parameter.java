package client_main;

import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command line options: either the console mode or the play mode (with an optional room id), and
 * the log outputs, which go with either.
 */
class Parameter {
    @ArgGroup(exclusive = true, multiplicity = "0..1")
    Mode mode;

    @ArgGroup(exclusive = false, multiplicity = "0..1")
    Output output;

    static class Mode {
        @Option(names = {"-c", "--cli"}, required = true, description = "Console mode")
        boolean cli;

        @ArgGroup(exclusive = false, multiplicity = "1")
        Play play;
    }

    static class Play {
        @Option(names = {"-p", "--play"}, required = true, description = "Start the session at once")
        boolean play;

        @Parameters(index = "0", arity = "0..1", paramLabel = "ROOMID", description = "The room to enter")
        Integer id;
    }

    static class Output {
        @Option(names = {"-d", "--debug"}, description = "Debug log to stderr")
        boolean debug;

        @Option(names = {"-f", "--file"}, description = "Log to a file in the program folder")
        boolean file;
    }
}
