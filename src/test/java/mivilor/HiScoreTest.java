/*
 * Runs the game against a local HTTP server that serves a temporary copy of the site folder, so
 * high-score tables can be written, read back and edited on disk between steps. Each test builds a
 * Server and points a TestHost at its mivilor folder with the listed page as document base. It
 * stops both at the end, which deletes the copy. The tests cover saving a qualifying score, the
 * daily table's reset by an old rollover file, a load that fails with the server stopped, and the
 * FORCESCORE parameter.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import Jeg.JegHiScores;

/** High scores on the studio's server stand-in, behind the lock at the listed address. */
class HiScoreTest {

   /**
    * Reads a table file straight from the server's copy as text, so assertions see what the game
    * wrote rather than what it holds in memory.
    */
   static String table( TestHost.Server server, String name ) throws Exception {
      return new String( Files.readAllBytes( server.file( name ).toPath() ) );
   }

   @Test
   void aQualifyingScoreIsNamedAndSavedIntoBothTablesAndReadBack() throws Exception {
      TestHost.Server server = new TestHost.Server();
      TestHost host = new TestHost( TestHost.LISTED_PAGE, server.url( "/smiliegames/mivilor/" ) )
         .param( "SKIPGAME", "1" ).param( "FORCESCORE", "BEST" ).start();
      host.waitFor( "title", 30, () -> host.status() == 1 && host.frames() > 2 );
      host.press( ' ' );
      host.waitFor( "name entry", 20, () -> host.applet.console.enteringName );
      JegHiScores allTime = (JegHiScores)host.get( "hiScores" );
      // Six backspaces clear the preset initials, then 'zedx' types four letters and the final
      // backspace removes the x. Newline submits, and the checks below expect ZED in upper case.
      for( char key : "\b\b\b\b\b\bzedx\b\n".toCharArray() ) host.press( key );
      host.waitFor( "title", 10, () -> host.status() == 1 );
      assertEquals( 1001, allTime.getScore( 0 ) );
      assertEquals( "ZED", allTime.name );
      // The new 1001 entry must come above the 1000 seed entry; the table text is the failure
      // message, to show what was written.
      assertTrue( table( server, "mivilor.hi" ).startsWith( "1001|ZED|1000|AAA|" ), table( server, "mivilor.hi" ) );
      assertTrue( table( server, "mivilor_today.hi" ).startsWith( "1001|ZED|1000|today|900|BBB|" ) );
      // Twenty fields split on '|' means the table still holds ten score-and-name pairs after the
      // insert.
      assertEquals( 20, table( server, "mivilor.hi" ).split( "\\|" ).length );
      assertTrue( host.engine( "shownHiScores" ) == allTime, "the table entered first" );
      host.stop();

      // A second game on the same server reads the saved table at start, so hiScore comes from the
      // file just written.
      TestHost again = new TestHost( TestHost.LISTED_PAGE, server.url( "/smiliegames/mivilor/" ) ).start();
      again.waitFor( "title", 30, () -> again.status() == 1 );
      assertEquals( 1001L, again.get( "hiScore" ), "read back from the server" );
      again.stop();
      server.stop();
   }

   @Test
   void anOldRolloverFileResetsTodaysTableAndAFreshOneKeepsIt() throws Exception {
      TestHost.Server server = new TestHost.Server();
      Files.write( server.file( "mivilor_today.hi" ).toPath(), "9000|OLD|8000|OLD".getBytes() );
      Files.write( server.file( "rollover_today.txt" ).toPath(), "0\n".getBytes() );
      // Backdating the rollover file by 25 hours makes it more than a day old, which the test
      // expects to reset today's table.
      server.file( "rollover_today.txt" ).setLastModified( System.currentTimeMillis() - 25 * 3600 * 1000L );
      TestHost host = new TestHost( TestHost.LISTED_PAGE, server.url( "/smiliegames/mivilor/" ) ).start();
      host.waitFor( "title", 30, () -> host.status() == 1 );
      assertEquals( 1000, ( (JegHiScores)host.get( "todayHiScores" ) ).getScore( 0 ) );
      // After the reset, the today table on disk reads the same as its default file.
      assertEquals( table( server, "mivilor_today.def" ), table( server, "mivilor_today.hi" ) );

      // With the rollover file now fresh, a changed today table is taken as it stands on the next
      // loadHiScores call.
      Files.write( server.file( "mivilor_today.hi" ).toPath(), "9000|NEW|8000|NEW".getBytes() );
      host.call( "loadHiScores" );
      assertEquals( 9000, ( (JegHiScores)host.get( "todayHiScores" ) ).getScore( 0 ) );
      host.stop();
      server.stop();
   }

   @Test
   void withTheServerDownLoadAnswersFalseAndTheTablesStay() throws Exception {
      TestHost.Server server = new TestHost.Server();
      TestHost host = new TestHost( TestHost.LISTED_PAGE, server.url( "/smiliegames/mivilor/" ) ).start();
      host.waitFor( "title", 30, () -> host.status() == 1 );
      JegHiScores today = (JegHiScores)host.get( "todayHiScores" );
      // An entry made only in memory must survive the failed load, showing that the load leaves
      // the tables as they were.
      today.insert( 950, "KEPT" );
      server.stop();
      assertFalse( (Boolean)host.call( "loadHiScores" ) );
      assertEquals( 1000, ( (JegHiScores)host.get( "hiScores" ) ).getScore( 0 ), "the seed" );
      assertEquals( 950, today.getScore( 1 ) );
      host.stop();
   }

   @Test
   void aForceScoreThatIsNoNumberIsOnlyLoggedAndANumberIsTheFinalScore() {
      TestHost host = new TestHost().param( "FORCESCORE", "lots" ).start();
      host.waitFor( "title", 30, () -> host.status() == 1 );
      // A FORCESCORE that does not parse leaves forceScore at -1.
      assertEquals( -1L, host.get( "forceScore" ) );
      host.stop();

      TestHost skip = new TestHost().param( "SKIPGAME", "1" ).param( "FORCESCORE", "50" ).start();
      skip.waitFor( "title", 30, () -> skip.status() == 1 && skip.frames() > 2 );
      skip.press( ' ' );
      skip.waitFor( "game over", 10, () -> skip.status() == 5 );
      skip.waitFor( "title again", 20, () -> skip.status() == 1 );
      assertEquals( 50L, skip.score() );
      assertEquals( 0, skip.get( "hiScoreResult" ), "50 is below every entry" );
      skip.stop();
   }
}
