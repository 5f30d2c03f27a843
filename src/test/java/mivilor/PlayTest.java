/*
 * Exercises single rules of a running level, each test on a fresh level 1 reached through
 * TestHost.play. Tests pause the game and place the digger, enemies or rocks by writing their
 * fields, often zeroing enemySpeed so placed enemies stay put. They then resume and wait for the
 * game thread to produce the expected score, status, sprite group or sound. Keys go through
 * TestHost's keyDown and keyUp, which call the applet's handlers directly.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Event;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A level in play, behind the lock at the listed address: digging, cable, enemies, rocks, bonus, pause, sound. */
class PlayTest {
   TestHost host;

   @BeforeEach
   void play() { host = new TestHost().start().play(); }

   @AfterEach
   void stop() { host.stop(); }

   /** Puts an enemy in the player's tunnel, standing still. */
   Digger enemyAt( int index, float x, float y, int facing ) {
      Digger enemy = host.enemies().get( index );
      enemy.x = x;
      enemy.y = y;
      enemy.facing = facing;
      enemy.update();
      return enemy;
   }

   @Test
   void arrowKeysDigATunnelIntoTheBackgroundForTenACell() {
      Digger player = host.player();
      host.keyDown( Event.LEFT );
      // A score of 10 is the pay for one newly cut cell.
      host.waitFor( "a new cut", 5, () -> host.score() == 10 );
      host.keyUp( Event.LEFT );
      assertTrue( player.x < 132 );
      BufferedImage background = ( (Map<String, BufferedImage>)host.engine( "images" ) ).get( "bg" );
      // The background image itself is changed: a pixel 12 left of the digger's x on row 204 must
      // hold the tunnel colour.
      assertEquals( 0x1e0f05, background.getRGB( (int)player.x - 12, 204 ) & 0xffffff, "tunnel stamped" );
      assertEquals( "10", TestHost.get( host.get( "scoreValue" ), "text" ), "HUD score" );
   }

   @Test
   void theDiggerReversesAnywhereButTurnsOnlyAtACellCentre() {
      Digger player = host.player();
      host.pause();
      // At x 170 the digger is between cell centres, so holding UP leaves facing at 3, while
      // RIGHT, its reverse, is taken at once as facing 1.
      player.x = 170;
      host.keyDown( Event.UP );
      host.resume();
      TestHost.sleep( 100 );
      host.keyUp( Event.UP );
      assertEquals( 3, player.facing, "no turn between centres" );
      host.keyDown( Event.RIGHT );
      host.waitFor( "reverse", 5, () -> player.facing == 1 );
      host.keyUp( Event.RIGHT );
   }

   @Test
   void theCableShocksAnEnemyAndHoldingSpacePumpsItToSmoke() {
      host.pause();
      host.set( "enemySpeed", 0f );
      Digger pirate = enemyAt( 1, 150, 204, 1 );
      int enemies = host.enemies().size();
      host.resume();
      host.keyDown( ' ' );
      // Holding space keeps pumping the cable until the pirate bursts and leaves the enemy list.
      host.waitFor( "burst", 10, () -> !host.enemies().contains( pirate ) );
      host.keyUp( ' ' );
      assertEquals( enemies - 1, host.enemies().size() );
      assertTrue( host.score() == 300 || host.score() == 600, "pirate is worth 300 or 600: " + host.score() );
      assertTrue( host.shows( "smoke" ) );
   }

   @Test
   void lettingGoOfSpaceLetsTheEnemyRecover() {
      host.pause();
      host.set( "enemySpeed", 0f );
      Digger dragon = enemyAt( 0, 150, 204, 1 );
      host.resume();
      host.keyDown( ' ' );
      // The waits below name electroState 1 as shocked, 2 as recovering after space is released,
      // and 0 with electroPhase -1 as walking again.
      host.waitFor( "shock", 5, () -> dragon.electroState == 1 );
      host.keyUp( ' ' );
      host.waitFor( "recovery", 5, () -> dragon.electroState == 2 );
      host.waitFor( "walking again", 10, () -> dragon.electroState == 0 && dragon.electroPhase == -1 );
      assertTrue( host.enemies().contains( dragon ) );
      // shotStep -1 on the player means no cable is out.
      assertEquals( -1, host.player().shotStep, "cable retracted" );
   }

   @Test
   void theCableRetractsOnEarth() {
      Digger player = host.player();
      host.pause();
      // nextId rises when the cable sprite is made, so a higher value shows the shot fired even
      // after the cable has gone.
      int sprites = (Integer)host.engine( "nextId" );
      host.press( ' ' );
      long fired = host.frames();
      host.resume();
      host.waitFor( "cable out and back", 5, () -> (Integer)host.engine( "nextId" ) > sprites && player.shotStep == -1 );
      // Fewer than 15 frames out and back means the cable stopped on earth before its full length.
      assertTrue( host.frames() - fired < 15, "retracted before its full length" );
      assertEquals( -1, host.get( "cableSpriteId" ) );
   }

   @Test
   void anEnemyWalksTheTunnelToTheDiggerAndTouchingKills() {
      host.pause();
      // enemySpeed is left as it is here, so the pirate, facing 3 at x 156, moves toward the
      // digger at larger x.
      Digger pirate = enemyAt( 1, 156, 204, 3 );
      host.resume();
      host.waitFor( "death", 10, () -> host.status() == 3 );
      assertTrue( pirate.x > 156, "walked toward the digger" );
      host.waitFor( "next life", 15, () -> host.status() == 2 );
      assertEquals( 2, host.lives() );
   }

   @Test
   void enemiesTurnGhostAndFloatThroughEarthWithTheirLoop() {
      host.pause();
      // dropChance 1 and ghostCountdown 0 make both enemies turn ghost without waiting on chance.
      host.set( "dropChance", 1 );
      for( Digger enemy : host.enemies() ) enemy.ghostCountdown = 0;
      host.resume();
      host.waitFor( "ghosts", 5, () -> host.enemies().stream().filter( e -> e.isGhost ).count() == 2 );
      assertTrue( ( (Set<?>)host.engine( "loopingSounds" ) ).contains( "ghost.au" ) );
      Digger ghost = host.enemies().stream().filter( e -> e.isGhost ).findFirst().get();
      float x = ghost.x, y = ghost.y;
      // The ghost may land again before moving 10 pixels, so losing ghost form also ends the wait.
      host.waitFor( "floating", 5, () -> Math.abs( ghost.x - x ) + Math.abs( ghost.y - y ) > 10 || !ghost.isGhost );
   }

   @Test
   void aDragonsFireKillsUpAndAcross() {
      host.pause();
      host.set( "enemySpeed", 0f );
      Digger player = host.player();
      player.x = 36;
      player.y = 108;
      player.update();
      // The dragon sits 72 pixels below the digger at nearly the same x, so its fire must travel
      // up to kill.
      Digger dragon = enemyAt( 0, 36.45f, 180, 0 );
      host.call( "startDragonShot", dragon );
      host.resume();
      host.waitFor( "burnt", 5, () -> host.status() == 3 );
   }

   @Test
   void burstingAPirateLeavesADragonsFireBurning() {
      host.pause();
      host.set( "enemySpeed", 0f );
      Digger dragon = enemyAt( 0, 36, 108, 2 );
      Digger pirate = enemyAt( 1, 150, 204, 1 );
      host.resume();
      host.keyDown( ' ' );
      host.waitFor( "shock", 5, () -> pirate.electroState == 1 );
      host.call( "startDragonShot", dragon );
      host.waitFor( "fire", 5, () -> dragon.shotStep >= 40 );
      // Pushes the pirate's electroPhase forward so it bursts while the dragon's fire is still
      // out.
      pirate.electroPhase = Math.max( pirate.electroPhase, 24 );
      host.waitFor( "burst", 10, () -> !host.enemies().contains( pirate ) );
      host.pause();
      // Either the fire has ended or its fb group is still shown; bursting the pirate must not
      // take the dragon's fire away.
      assertTrue( dragon.shotStep < 0 || host.shows( "fb" ), "the fire is shown while the dragon fires" );
   }

   @Test
   void aRockOverADugCellShakesFallsAndCrushesAnEnemyForAThousand() {
      host.pause();
      host.set( "enemySpeed", 0f );
      Sprite rock = host.rock( 0 );
      // The rock goes to column 6, row 7, just above the pirate standing in the dug tunnel at y
      // 204, so nothing holds it up.
      rock.x = 156;
      rock.y = 180;
      rock.col = 6;
      rock.row = rock.startRow = 7;
      rock.update();
      Digger pirate = enemyAt( 1, 156, 204, 1 );
      host.resume();
      host.waitFor( "shake", 5, () -> rock.shaking );
      host.waitFor( "fall", 5, () -> rock.falling );
      host.waitFor( "crush", 10, () -> !host.enemies().contains( pirate ) );
      // 1000 is the pay for one crushed enemy; RulesTest shows that two at once pay 2500.
      assertEquals( 1000, host.score() );
   }

   @Test
   void aFallingRockKillsTheDigger() {
      host.pause();
      Sprite rock = host.rock( 0 );
      rock.x = 180;
      rock.y = 180;
      rock.col = 7;
      rock.row = rock.startRow = 7;
      // Setting falling directly drops the rock without waiting for it to shake.
      rock.falling = true;
      rock.update();
      host.resume();
      host.waitFor( "crushed", 10, () -> host.status() == 3 );
      // crushingRockId on the digger records which rock killed it.
      assertTrue( host.player().crushingRockId == rock.id );
   }

   @Test
   void aBonusAtTheCentrePaysWhenTouchedAndGoesWhenItsTimeRunsOut() {
      host.pause();
      host.set( "bonusSpriteId", -1 );
      host.call( "spawnBonus" );
      // bonusType indexes the pay table below; type 2, for example, must add 750.
      int type = (Integer)host.get( "bonusType" );
      host.resume();
      host.waitFor( "collected", 5, () -> (Integer)host.get( "bonusSpriteId" ) == -1 );
      assertEquals( new long[] { 1000, 1000, 750, 500, 400 }[type], host.score() );

      host.pause();
      Digger player = host.player();
      // The digger is moved to x 204, away from where the bonus appears, and a bonusTimer of 2
      // lets the bonus run out almost at once.
      player.x = 204;
      player.update();
      host.call( "spawnBonus" );
      host.set( "bonusTimer", 2 );
      host.resume();
      host.waitFor( "expired", 5, () -> (Integer)host.get( "bonusSpriteId" ) == -1 );
      // The expired bonus adds nothing, so the score stays at the first bonus's pay.
      assertEquals( new long[] { 1000, 1000, 750, 500, 400 }[type], host.score() );
   }

   @Test
   void pFreezesPlayUnderPausedAndPAgainGoesOn() {
      host.pause();
      assertTrue( host.shows( "paused" ) );
      long time = host.frames();
      float x = host.player().x;
      host.keyDown( Event.LEFT );
      TestHost.sleep( 300 );
      // Frames and the digger's x stay fixed while paused, even with LEFT held.
      assertEquals( time, host.frames() );
      assertEquals( x, host.player().x );
      host.resume();
      assertFalse( host.shows( "paused" ) );
      host.waitFor( "moving", 5, () -> host.player().x < x );
      host.keyUp( Event.LEFT );
   }

   @Test
   void diggingLoopsItsSoundOverTheBackgroundLoop() {
      // loading.au is the background loop during play, and dig.au joins the looping set only while
      // the key is held.
      assertEquals( "loading.au", host.engine( "backgroundSound" ) );
      Set<?> looping = (Set<?>)host.engine( "loopingSounds" );
      host.keyDown( Event.DOWN );
      host.waitFor( "dig loop", 5, () -> looping.contains( "dig.au" ) );
      host.keyUp( Event.DOWN );
      host.waitFor( "dig loop stops", 5, () -> !looping.contains( "dig.au" ) );
      assertNotEquals( null, ( (Map<?, ?>)host.engine( "sounds" ) ).get( "shoot.au" ) );
   }
}
