/*
 * Checks the applet from start to title and through a stop and restart, each test with its own
 * TestHost. The title test advances console.time by 350 at a time to step the title screen through
 * its pages instead of waiting in real time. The life-cycle test keeps references to the first
 * game thread and console to prove a restart builds new ones.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The applet's start, loading, title screen and life cycle, behind the lock at the listed address. */
class StartTest {

   @Test
   void everyFileLoadsBehindTheLoadingScreenThenTheTitleShows() {
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      // System.err is captured during loading so that any "can't load" message fails the test. It
      // is restored in finally even if the title never comes.
      System.setErr( new PrintStream( log, true ) );
      TestHost host = new TestHost();
      try {
         host.start().waitFor( "title", 30, () -> host.status() == 1 );
      } finally {
         System.setErr( err );
      }
      assertFalse( log.toString().contains( "can't load" ), log.toString() );
      assertEquals( 100, host.engine( "progress" ), "bar full" );
      Map<?, ?> images = (Map<?, ?>)host.engine( "images" );
      assertTrue( images.containsKey( "treasure_04.gif7" ) && images.containsKey( "f_dragon_fireup.gif18" ) );
      // Exactly 12 sounds are expected in the engine's sound map once loading is done.
      assertEquals( 12, ( (Map<?, ?>)host.engine( "sounds" ) ).size() );
      assertTrue( host.shows( "ps" ) && host.shows( "tp" ) );
      host.stop();
   }

   @Test
   void theTitleMovesOnToTheAllTimeThenTodaysTableThenBackAndSpaceStarts() {
      TestHost host = new TestHost().start();
      host.waitFor( "title", 30, () -> host.status() == 1 && host.frames() > 2 );
      assertNull( host.engine( "shownHiScores" ) );
      // Each jump of 350 frames moves the title to its next page: the all-time table, then
      // today's, then neither.
      host.applet.console.time += 350;
      host.waitFor( "all-time table", 5, () -> host.engine( "shownHiScores" ) == host.get( "hiScores" ) );
      host.applet.console.time += 350;
      host.waitFor( "today's table", 5, () -> host.engine( "shownHiScores" ) == host.get( "todayHiScores" ) );
      host.applet.console.time += 350;
      host.waitFor( "press space again", 5, () -> host.engine( "shownHiScores" ) == null );
      assertEquals( "bg", host.engine( "background" ) );
      host.press( ' ' );
      host.waitFor( "play", 20, () -> host.status() == 2 );
      host.stop();
   }

   @Test
   void stopEndsTheGameThreadAndConsoleAndStartRunsAFreshGame() {
      TestHost host = new TestHost().param( "DEVMODE", "1" ).start();
      host.waitFor( "title", 30, () -> host.status() == 1 );
      Thread first = (Thread)host.get( "gameThread" );
      java.awt.Frame debug = (java.awt.Frame)host.engine( "debugFrame" );
      assertTrue( debug.isVisible() );
      assertTrue( host.applet.getAppletInfo().contains( "Console : Jeg" ) );
      Jeg.JegConsole console = host.applet.console;
      // stop must end the game thread and close the debug frame. start afterwards must give a new
      // thread and a new console.
      host.applet.stop();
      host.waitFor( "thread ends", 5, () -> !first.isAlive() );
      assertFalse( debug.isDisplayable(), "debug console closed" );
      host.applet.start();
      assertNotSame( first, host.get( "gameThread" ) );
      host.waitFor( "fresh game", 30, () -> host.applet.console != console && host.status() == 1 );
      // play shows that the restarted game still reaches play.
      host.play();
      host.stop();
   }
}
