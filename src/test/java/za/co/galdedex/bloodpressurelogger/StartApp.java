package za.co.galdedex.bloodpressurelogger;

import org.junit.Test;

/**
 * The start, not a test (its name keeps it out of the test run): mvn test -Dtest=StartApp starts
 * the app from its launcher, signs in on the sign-in stand-in and prints the main screen's texts.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = launchAndSignIn().get();
        System.out.println("Main screen: " + visibleTexts(main.getWindow().getDecorView()));
    }
}
