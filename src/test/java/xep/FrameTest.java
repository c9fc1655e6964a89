package xep;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs Frame.Test, which lives in the main code, with the other tests.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses(Frame.Test.class)
public class FrameTest {
}
