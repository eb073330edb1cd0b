import static org.junit.Assert.assertNull;

import org.junit.Test;

// Runs in a JVM of its own (surefire reuseForks false): quitting ends the MIDlet
public class QuitTest {
	@Test
	public void rightSoftKeyOnPauseScreenEndsMidlet() {
		Phone.play();
		Phone.screen.keyPressed(Screen.leftSoftKey);
		Phone.screen.keyPressed(Screen.rightSoftKey);
		// Ending the MIDlet clears GameMain.screen and stops the screen's thread.
		Phone.waitFor(() -> GameMain.screen == null);
		assertNull(GameMain.screen);
		assertNull(Phone.screen.thread);
	}
}
