/*
 * Plays level 1 from a fresh TestHost per test, forcing lives, score, bonus and the enemy list
 * through reflection. It then waits on the game's own status and on-screen groups. Tests pause
 * before changing fields the game thread reads and resume after, so the changes land between
 * frames. The tests cover losing lives to game over, the extra-life score thresholds, and the two
 * ways a level ends.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lives lost and won, game over, and levels won by killing all or ended by the last one's escape. */
class LivesAndLevelsTest {
   TestHost host;

   @BeforeEach
   void play() { host = new TestHost().start().play(); }

   @AfterEach
   void stop() { host.stop(); }

   @Test
   void aDeathCostsALifeAfterGetReadyAndTheLastEndsTheGame() {
      // Setting status to 3 makes the game handle a death directly, without any enemy reaching the
      // digger.
      host.set( "status", 3 );
      host.waitFor( "get ready", 10, () -> host.shows( "gr" ) );
      assertEquals( 2, host.lives() );
      host.waitFor( "play again", 10, () -> host.status() == 2 );
      host.pause();
      // With one life left, the next death ends the game instead of returning to play.
      host.set( "lives", 1 );
      host.resume();
      host.set( "status", 3 );
      host.waitFor( "game over", 10, () -> host.shows( "go" ) );
      host.waitFor( "title", 20, () -> host.status() == 1 );
   }

   @Test
   void anExtraLifeComesPast25000AndEvery10000After() {
      host.pause();
      host.set( "score", 24900L );
      // Clearing the placeholder that play() set lets spawnBonus place a real bonus, whose pay
      // lifts the score from 24900 past 25000.
      host.set( "bonusSpriteId", -1 );
      host.call( "spawnBonus" );
      host.resume();
      host.waitFor( "extra life", 5, () -> host.lives() == 4 );
      // After the first extra life the next threshold is 35000, 10000 further on.
      assertEquals( 35000, host.get( "extraLifeScore" ) );
      assertTrue( ( (Map<?, ?>)host.engine( "sounds" ) ).containsKey( "elife.au" ) );
   }

   @Test
   void killingAllIsWellDoneAndTheLastOnesEscapeIsNearlyEachBuildingTheNextLevel() {
      host.pause();
      for( Digger enemy : host.enemies() ) host.call( "removeBloke", enemy );
      java.util.List<Integer> levelOneRocks = new java.util.ArrayList<Integer>();
      // Rock sprite ids are kept so that the test can check afterwards that none of level 1's
      // rocks remain in the engine's sprite map.
      for( int i = 0; i < ( (Jeg.JegList)host.get( "rocks" ) ).size(); i++ ) levelOneRocks.add( host.rock( i ).spriteId );
      host.resume();
      host.waitFor( "well done", 5, () -> host.shows( "wd1" ) && !host.shows( "wd2" ) );
      host.waitFor( "level 2", 20, () -> host.status() == 2 && (Integer)host.get( "level" ) == 2 );
      for( int rock : levelOneRocks ) assertFalse( ( (Map<?, ?>)host.engine( "sprites" ) ).containsKey( rock ), "level 1's rock left" );
      assertEquals( 5, host.enemies().size() );
      BufferedImage background = ( (Map<String, BufferedImage>)host.engine( "images" ) ).get( "bg" );
      assertTrue( ( background.getRGB( 10, 380 ) >> 16 & 0xff ) < 135, "the other background, redder in bg_01" );
      assertEquals( 0xffff00, background.getRGB( 302, 34 ) & 0xffffff, "second flower" );

      host.pause();
      while( host.enemies().size() > 1 ) host.call( "removeBloke", host.enemies().get( 0 ) );
      Digger last = host.enemies().get( 0 );
      assertEquals( 0.75f, (Float)host.get( "enemySpeed" ), 0.001f, "the last one speeds up" );
      last.isEscaping = true;
      // The last enemy is put off the left edge while escaping, so its escape ends the level with
      // both well-done groups shown.
      last.x = -12;
      last.y = 36;
      host.resume();
      host.waitFor( "nearly", 5, () -> host.shows( "wd1" ) && host.shows( "wd2" ) );
      host.waitFor( "level 3", 20, () -> host.status() == 2 && (Integer)host.get( "level" ) == 3 );
      // Level 3 starts again at 0.55, not at the last enemy's raised speed.
      assertEquals( 0.55f, (Float)host.get( "enemySpeed" ), 0.001f );
   }
}
