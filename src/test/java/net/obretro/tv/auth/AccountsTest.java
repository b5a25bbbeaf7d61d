/*
 * Drives sign-in and sign-out through a Device that presses keys and types text, then checks the
 * screen text, the current activity and UserSession. Each test starts with
 * ApiServer.start().reset() and a fresh Device.start() on the main screen. tearDown clears
 * UserSession so that a signed-in user does not carry into the next test. openSignIn walks the
 * settings row to its Sign in entry, and signIn builds on it by choosing the first option and
 * typing the e-mail and then the password. Each test then branches off with its own key presses.
 */
package net.obretro.tv.auth;

import android.os.Parcelable;

import net.obretro.api.DataType;
import net.obretro.api.RequestCallback;
import net.obretro.api.RequestManager;
import net.obretro.device.Device;
import net.obretro.server.ApiServer;
import net.obretro.tv.UserSession;
import net.obretro.tv.activities.MainActivity;
import net.obretro.tv.activities.SignOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Accounts through the device: sign in from the settings row with e-mail, registration or Google,
 * a refused password, and signing out, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Shared by the tests and helpers, and replaced in setUp before every test.
     */
    private Device device;
    /**
     * Set only from the onError callback in the sign-out test, so it stays null if that request
     * succeeds or has not answered yet.
     */
    private String error;

    @Before
    public void setUp() {
        ApiServer.start().reset();
        device = Device.start();
    }

    @After
    public void tearDown() {
        // UserSession is static, so without this reset a sign-in from one test would still be
        // present in the next.
        UserSession.setUser(null);
    }

    @Test
    public void emailSignInReloadsTheMainScreenWithTheUsersRows() {
        signIn("demo@obretro.net", "demo123");
        assertTrue(device.current() instanceof MainActivity);
        assertTrue(device.screen(), device.shows("> demo@obretro.net"));
        // Moves up at most 20 times until a Bought row is on screen. The bound stops a missing row
        // from looping forever, and the assertion below then prints the screen.
        for (int i = 0; i < 20 && !device.shows("Bought"); i++) {
            device.key("up");
        }
        assertTrue(device.screen(), device.shows("Bought") && device.shows("Star Courier"));
    }

    @Test
    public void emptyFieldShowsItsErrorAndAWrongPasswordTheServersMessage() {
        // Enter picks the first option, e-mail, and the empty text submits that field blank.
        openSignIn().key("enter").text("");
        assertTrue(device.screen(), device.shows("! Enter your e-mail"));

        // The e-mail is typed again on the same form, followed by a wrong password, which the
        // server refuses with a Try again choice.
        device.text("demo@obretro.net").text("wrong1");
        assertTrue(device.screen(), device.shows("Wrong password") && device.shows("Try again"));
        device.key("enter");
        assertTrue(device.screen(), device.shows("> demo@obretro.net"));
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void registrationSignsTheNewUserIn() {
        // Down and enter choose the second option, registration. The three-character password is
        // refused with the length message, so only the password is typed again below.
        openSignIn().key("down").key("enter").text("new.viewer@obretro.net").text("abc");
        assertTrue(device.screen(), device.shows("! At least 6 characters"));

        device.text("secret1");
        assertTrue(device.current() instanceof MainActivity);
        assertTrue(device.screen(), device.shows("new.viewer@obretro.net"));
    }

    @Test
    public void googleAccountFromThePickerSignsInWithItsToken() {
        // The account is picked before anything is chosen. Down twice and enter then select the
        // third option, Google sign-in, which signs in with that picked account.
        openSignIn().pickAccount("tv.viewer@gmail.com").key("down").key("down").key("enter");
        assertTrue(device.current() instanceof MainActivity);
        assertEquals("tv.viewer@gmail.com", UserSession.getUser().getEmail());
        assertTrue(device.screen(), device.shows("tv.viewer@gmail.com"));
    }

    @Test
    public void signOutAsksThenEndsTheServerSession() {
        signIn("demo@obretro.net", "demo123");
        // After sign-in the settings entry reads the e-mail. Moving down to it and pressing enter
        // opens the sign-out confirmation.
        for (int i = 0; i < 20 && !device.screen().contains("> demo@obretro.net"); i++) {
            device.key("down");
        }
        device.key("enter");
        assertTrue(device.current() instanceof SignOutActivity);
        assertTrue(device.screen(), device.shows("Sign out of your account?"));

        // The main screen rebuilds its rows with their entrance transition.
        device.key("enter").waitFor(1000);
        assertTrue(device.screen(), device.current() instanceof MainActivity && device.shows("> Sign in"));
        // A new user request after sign-out must fail with the server's message, which shows that
        // the server-side session ended and not only the local one.
        RequestManager.create(RuntimeEnvironment.getApplication(), new RequestCallback() {
            @Override
            public void onReceive(DataType dataType, Parcelable data) {
            }

            @Override
            public void onError(DataType dataType, int errorCode, String errorText) {
                error = errorText;
            }
        }).getUser();
        // Lets the request's callback run before error is read.
        device.settle();
        assertEquals("Sign in first", error);
    }

    /**
     * Returns the device so callers can chain keys. Right, then down at most 20 times, reaches the
     * Sign in entry, and enter must open AuthActivity.
     */
    private Device openSignIn() {
        device.key("right");
        for (int i = 0; i < 20 && !device.screen().contains("> Sign in"); i++) {
            device.key("down");
        }
        device.key("enter");
        assertTrue(device.current() instanceof AuthActivity);
        return device;
    }

    private void signIn(String email, String password) {
        openSignIn().key("enter").text(email).text(password);
    }
}
