// Stand-in for the phone: starts the app under Robolectric and reads the commands that a user's fingers would give.
package stubs.device;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubs.graph.GraphServer;
import stubs.portal.PortalServer;

/**
 * Usage: Device [--portal [PORT]] [--graph [ADDR]] [COMMAND ...] [FILE]. Carries out the COMMANDs given as
 * arguments, then those of FILE, or of standard input when there is no file (see {@link Phone}
 * for the commands). --portal starts the portal stand-in in the same process on 127.0.0.1
 * (port 80 unless given; TLS on 443 with the key that stubs/device/run names). --graph starts the Graph stand-in on ADDR (127.0.0.1) port 443, speaking
 * TLS with the key of the trust store that stubs/device/run sets up.
 */
public final class Device {
    private Device() {}

    public static void main(String[] args) throws Exception {
        String root = System.getProperty("device.root", ".");
        StringBuilder commands = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--portal")) {
                int port = i + 1 < args.length && args[i + 1].matches("\\d+") ? Integer.parseInt(args[++i]) : 80;
                PortalServer portal = PortalServer.start(port, new File(root, "stubs/portal/content"));
                String secure = portal.getSecureBaseUrl();
                System.out.println("portal stand-in: " + portal.getPortalUrl() + (secure.startsWith("https:") ? " (TLS: " + secure + ")" : ""));
            } else if (args[i].equals("--graph")) {
                String address = i + 1 < args.length && args[i + 1].matches("[\\d.]+") ? args[++i] : "127.0.0.1";
                GraphServer.start(new InetSocketAddress(address, 443), new File(root, "stubs/graph/mailboxes.json"),
                        new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
                System.out.println("graph stand-in: https://graph.microsoft.com/v1.0 on " + address);
            } else if (new File(args[i]).isFile()) {
                System.setProperty("device.commands", args[i]);
            } else {
                commands.append(args[i]).append('\n');
            }
        }
        System.setProperty("device.start", commands.toString());
        System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
