// Stand-in for the phone: the Robolectric host in which Device runs the app and its commands.
package stubs.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: Device runs it. It carries out the commands of the property device.start, then those
 * of the file that device.commands names, or of standard input; "quit" ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Session {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("device.commands");
        boolean typed = file == null && System.console() != null;
        Phone phone = new Phone(System.out);
        for (String line : System.getProperty("device.start", "").split("\n")) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            phone.run(line);
        }
        try (BufferedReader in = file == null ? new BufferedReader(new InputStreamReader(System.in))
                : Files.newBufferedReader(Paths.get(file))) {
            String line;
            while (true) {
                if (typed) System.out.print("> ");
                System.out.flush();
                if ((line = in.readLine()) == null || line.trim().equals("quit")) break;
                if (line.isBlank() || line.startsWith("#")) continue;
                if (!typed) System.out.println("> " + line);
                phone.run(line);
            }
        }
    }
}
