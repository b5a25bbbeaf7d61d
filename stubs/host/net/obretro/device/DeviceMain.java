package net.obretro.device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on the TV device stand-in and reads remote-control keys on standard
 * input (up, down, left, right, enter, back, search, text WORDS, account NAME (the
 * account picker's next answer), wait SECONDS, boot, locale TAG,
 * notification N, suggest WORDS (the TV's global search, its suggestions numbered), suggestion N
 * (opens one), network on|off, quit), printing the screen after each. Robolectric, the host, runs it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceMain {

    /**
     * The start's options, handed to the test through a system property (Robolectric loads the test
     * class anew): --promo-box starts as the promo vendor's box.
     */
    public static void main(String[] args) {
        System.setProperty("device.options", Arrays.toString(args));
        Result result = JUnitCore.runClasses(DeviceMain.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = System.getProperty("device.options", "").contains("--promo-box")
                ? Device.startAsPromoBox() : Device.start();
        System.out.print(device.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] command = line.trim().split(" ", 2);
            try {
                if (command[0].equals("text")) {
                    device.text(command.length > 1 ? command[1] : "");
                } else if (command[0].equals("account")) {
                    device.pickAccount(command[1]);
                } else if (command[0].equals("boot")) {
                    device.boot().waitFor(6000);
                } else if (command[0].equals("network")) {
                    device.network(command[1].equals("on"));
                } else if (command[0].equals("locale")) {
                    device.locale(command[1]);
                } else if (command[0].equals("notification")) {
                    device.openNotification(Integer.parseInt(command[1]) - 1);
                } else if (command[0].equals("suggest")) {
                    List<String> suggestions = device.suggest(command.length > 1 ? command[1] : "");
                    for (int i = 0; i < suggestions.size(); i++) {
                        System.out.println((i + 1) + ". " + suggestions.get(i));
                    }
                } else if (command[0].equals("suggestion")) {
                    device.openSuggestion(Integer.parseInt(command[1]) - 1);
                } else if (command[0].equals("wait")) {
                    device.waitFor((long) (Double.parseDouble(command[1]) * 1000));
                } else if (!command[0].isEmpty()) {
                    device.key(command[0]);
                }
            } catch (IllegalArgumentException e) {
                System.out.println("? " + e.getMessage());
            }
            System.out.print(device.screen());
        }
    }
}
