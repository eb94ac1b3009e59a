package utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class ShellExecution {

    /**
     * Runs the line through the shell and returns its standard output, whatever its exit code.
     */
    public static String runMacCommand(String command) throws IOException {
        return run(command, false);
    }

    /**
     * Runs the line through the shell and returns its standard output; a non-zero exit is an IOException.
     */
    public static String runMacCommandThrows(String command) throws IOException {
        return run(command, true);
    }

    private static String run(String command, boolean failOnExitCode) throws IOException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        try {
            int exitCode = process.waitFor();
            if (failOnExitCode && exitCode != 0) {
                throw new IOException("Command failed with exit code " + exitCode + ": " + command);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running: " + command, e);
        }
        return output;
    }
}
