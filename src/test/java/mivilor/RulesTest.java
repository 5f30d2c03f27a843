/*
 * Calls digmain's rule methods by reflection on one level 1 that stays paused for the whole class,
 * so the game thread never moves the pieces between calls. Tests share that level, so a change
 * made in one, such as removed enemies or added score, is seen by any that run after it. The
 * checks cover tunnel exits, enemy exit choice, ghost landing and scoring.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules play rests on, checked on a level 1 held paused: tunnels, chasing, ghosts, scoring. */
class RulesTest {
   static TestHost host;

   @BeforeAll
   static void level() {
      host = new TestHost().start().play();
      host.pause();
   }

   @AfterAll
   static void stop() { host.stop(); }

   static Digger enemy( float x, float y, int facing ) {
      Digger enemy = host.enemies().get( 1 );
      enemy.x = x;
      enemy.y = y;
      enemy.facing = facing;
      return enemy;
   }

   @Test
   void aCellHasAnExitOnlyWhereItAndItsNeighbourAreDugPastTheirCentres() {
      // cellExits returns one entry per direction, either the direction number or -1. Cell 7,8 has
      // two exits, cell 8,8 has one and cell 7,10 has none.
      assertArrayEquals( new int[] { -1, 1, -1, 3 }, (int[])host.call( "cellExits", 7, 8 ) );
      assertArrayEquals( new int[] { -1, -1, -1, 3 }, (int[])host.call( "cellExits", 8, 8 ) );
      assertArrayEquals( new int[] { -1, -1, -1, -1 }, (int[])host.call( "cellExits", 7, 10 ) );
   }

   @Test
   void anEnemyTakesTheExitNearestItsTargetButNeverTurnsBack() {
      Digger walker = enemy( 180, 204, 1 );
      int[] all = { 0, 1, 2, 3 };
      // The walker faces 1, so 3 is its back. A target far below at y 300 picks exit 2, and a
      // target behind picks 0. With only exit 3 open the result is -1.
      assertEquals( 2, host.call( "chooseBlokeExit", walker, 180f, 300f, all ) );
      assertEquals( 0, host.call( "chooseBlokeExit", walker, 0f, 204f, all ), "behind it: ties go to the lower exit" );
      assertEquals( -1, host.call( "chooseBlokeExit", walker, 0f, 204f, new int[] { -1, -1, -1, 3 } ) );
   }

   @Test
   void aGhostLandsOnlyNearACentreOfADugCellOnceItsTimeIsUp() {
      Digger ghost = enemy( 180, 204, 1 );
      // While ghostTimer is positive the ghost stays up. At -1 it lands only at a dug cell's
      // centre, not at y 252 or at x 184.
      ghost.ghostTimer = 5;
      assertFalse( (Boolean)host.call( "blokeInHome", ghost ) );
      ghost.ghostTimer = -1;
      assertTrue( (Boolean)host.call( "blokeInHome", ghost ) );
      ghost.y = 252;
      assertFalse( (Boolean)host.call( "blokeInHome", ghost ), "undug cell" );
      ghost.y = 204;
      ghost.x = 184;
      assertFalse( (Boolean)host.call( "blokeInHome", ghost ), "off centre" );
   }

   @Test
   void crushingTwoAtOnceScores2500AndOneCallGivesOneLifeWhateverItCrosses() throws Exception {
      long score = host.score();
      Sprite rock = host.rock( 0 );
      List<Digger> enemies = host.enemies();
      // Marking both enemies as crushed by the same rock scores them together in one
      // squashRockEnemies call.
      enemies.get( 0 ).crushingRockId = rock.id;
      enemies.get( 1 ).crushingRockId = rock.id;
      host.call( "squashRockEnemies", rock );
      assertEquals( score + 2500, host.score() );
      assertEquals( enemies.size() - 2, host.enemies().size() );

      host.set( "score", 24000L );
      int lives = host.lives();
      // From 24000, adding 15000 crosses both 25000 and 35000, yet the one call grants one life
      // and sets the next threshold to 35000.
      host.call( "addScore", 15000 );
      assertEquals( lives + 1, host.lives() );
      assertEquals( 35000, host.get( "extraLifeScore" ) );
   }
}
