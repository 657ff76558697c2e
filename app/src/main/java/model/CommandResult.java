/*
 * Returned by the ADB client's runShell; BoardSetup treats exitCode 0 as success and any other
 * value as failure.
 */
package model;

/** Output and exit status of one shell command on the board. */
public final class CommandResult {
    public final String output;
    public final int exitCode;

    public CommandResult(String output, int exitCode) {
        this.output = output;
        this.exitCode = exitCode;
    }
}
