/*
 * Plays one level with DEVMODE set to 1 and checks that the debug frame is visible at start. It
 * then presses each dev key in turn and waits on the game's own state after every press.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** DEVMODE=1: the debug console and the keys d, l, n, q and i. */
class DevModeTest {

   @Test
   void devKeysAddALifeLabelSpritesDieAndEndTheLevel() {
      TestHost host = new TestHost().param( "DEVMODE", "1" ).start().play();
      assertTrue( ( (java.awt.Frame)host.engine( "debugFrame" ) ).isVisible() );
      host.press( 'l' );
      host.waitFor( "extra lives", 5, () -> host.lives() > 3 );
      host.press( 'i' );
      host.waitFor( "labels", 5, () -> host.shows( "tst0" ) );
      host.press( 'q' );
      host.waitFor( "state logged", 5, () -> ( (java.awt.TextArea)host.engine( "debugText" ) ).getText().contains( "siBg=" ) );
      host.press( 'd' );
      host.waitFor( "death", 5, () -> host.status() == 3 );
      // The test waits for play to return after the death before pressing 'n', so that key is
      // tried on a running level.
      host.waitFor( "play again", 15, () -> host.status() == 2 );
      host.press( 'n' );
      host.waitFor( "level complete", 5, () -> host.status() == 6 );
      host.stop();
   }
}
