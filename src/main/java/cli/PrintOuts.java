/*
 * Prints the notice to standard output that a device is connected for remote debugging.
 */
package cli;

public class PrintOuts {

    public static void printConnectionSuccessMessage(String udid) {
        System.out.println("Device " + udid + " is connected for remote debugging. Press Ctrl-C to stop.");
    }
}
