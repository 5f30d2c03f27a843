/*
 * Runs a tunnel-digging arcade game as an applet: the player digs through a 14 by 16 grid of
 * 24-pixel cells, fires a growing cable that shocks enemies, and loosens rocks that fall on them,
 * while dragons breathe fireballs and enemies turn into ghosts that drift through soil. run()
 * drives a status state machine on its own thread through loading, title, play, death, level end
 * and high-score states, and each play frame fans out from handleInput to player, enemy, rock and
 * bonus updates. All state is shared through fields: four cut arrays and two cut flags record how
 * far each cell is dug, blokes and rocks hold the live actors, and single sprite id fields such as
 * cableSpriteId and fireballSpriteId, with -1 meaning absent, allow one cable and one fireball at
 * a time. buildLevel must run before play so the grids, enemy list and player exist.
 */
package mivilor;

import Jeg.JegAnim;
import Jeg.JegConsole;
import Jeg.JegConsoleApplet;
import Jeg.JegHiScores;
import Jeg.JegList;
import Jeg.JegMath;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Applet whose run method holds the game's whole life: console comes from JegConsoleApplet and
 * stays null until run creates it, which is why paint and every event handler test it before
 * forwarding.
 */
public class digmain extends JegConsoleApplet {
   /**
    * Fill colour for the name-entry backdrop that showHiBg builds as an image of hiBgWidth by
    * hiBgHeight pixels.
    */
   private Color brownColor = new Color(112,47,0);
   /**
    * Sprite id of that backdrop, -1 while none is shown; showHiBg returns early when it is set and
    * hideHiBg when it is not, so a second call of either does nothing.
    */
   private int        hiBgSpriteId      = -1;
   private int        hiBgGraphicId     = -1;
   private int        hiBgWidth         = 250;
   private int        hiBgHeight        = 110;
   /**
    * All-time table; its entry 0 is the best score, which loadHiScores and STATUS_CHECKHI copy
    * into hiScore for the HUD.
    */
   private JegHiScores      hiScores          = null;
   /**
    * Daily table with its own seed and rollover setting from setupHiScores; a score that misses
    * the all-time table can still enter here.
    */
   private JegHiScores      todayHiScores     = null;
   private final String  emptyString = "";
   /**
    * Set from the DEVMODE parameter; turns on the debug console, extra logging and the d, l, n, q
    * and i keys read in handleInput.
    */
   private boolean    devMode        = false;
   private boolean    webServe       = false;
   private boolean    cheatMode      = false;
   private boolean    testZone       = false;
   /**
    * From SKIPGAME: a new game is built and then sent straight to STATUS_GAME_OVER with the player
    * and enemies frozen, which leads directly to the high-score check.
    */
   private boolean    skipGame       = false;
   /**
    * Score override applied in STATUS_CHECKHI: -1 means none, a value of 0 or more replaces the
    * score, and -69, set for the parameter value BEST, makes the score one more than the current
    * all-time best.
    */
   private long       forceScore     = -1;
   private String     serverName     = null;        // highscore server name
   private String     dataPath       = emptyString; // path to highscore data
   private String     perlPath       = emptyString; // relative path to highscore perl
   private String     rolloverPath   = emptyString; // relative path to highscore table rollover perl
   private String     fileStub       = emptyString; // safe part of the filename for each game
   private String     legalBases     = emptyString; // valid URLs for legal document
   /**
    * Background sound that setLoadingSound(true) starts at each level build, after each lost life
    * and at game over.
    */
   private String     loadingSoundName  = "loading.au";
   /**
    * Name offered when name entry starts; it is overwritten with what the player typed, so the
    * next entry in the same session starts from the last name.
    */
   private String     playerName = "PLAYER";
   /**
    * Public and static; passed to the console as its title and shown in getAppletInfo.
    */
   public static String appName = "Sam Spade";

   /**
    * Non-null while the loop thread exists; start only creates one when this is null, so a second
    * start call does not launch a second game loop.
    */
   private Thread gameThread = null;

   // digs
   private final int  DIG_PLAYER    =  0;
   /**
    * Digger type codes. createBloke makes even-numbered enemies dragons and odd-numbered ones
    * pirates; the player's DIG_PLAYER picks playerSpeed in moveBlokeDir and the player rows of
    * shootOffset and cableEdgeOffset.
    */
   private final int  DIG_DRAGON    =  1;
   private final int  DIG_PIRATE    =  2;

   // status
   private final int  STATUS_INIT           =  0;
   /**
    * States of the loop in run. Each case sets the next state before breaking, except
    * STATUS_PLAYING, which spins until an update or debug key sets STATUS_DIED or
    * STATUS_LEVEL_COMPLETE.
    */
   private final int  STATUS_NEWGAME        =  1;
   private final int  STATUS_PLAYING        =  2;
   private final int  STATUS_DIED           =  3;
   private final int  STATUS_LOST_LIFE      =  4;
   private final int  STATUS_GAME_OVER      =  5;
   private final int  STATUS_LEVEL_COMPLETE =  6;
   private final int  STATUS_CHECKHI        =  7;
   /**
    * Changed by run and also in the middle of a frame by updateBlokeAI, fireballHitsPlayer,
    * updateRocks and debug keys; handleInput and updateBlokes test it again after each step so
    * nothing further runs in a frame once death or level end is set.
    */
   private int   status;

   // system vars
   private float  playerSpeed;
   /**
    * Pixels per frame for enemies; buildLevel sets it from the level and increaseDifficulty raises
    * it when one enemy remains.
    */
   private float  enemySpeed;
   /**
    * Per-axis step a ghost takes when moving diagonally, 0.6 of enemySpeed, so a diagonal frame
    * covers about 0.85 times the straight distance (0.6 times the square root of 2).
    */
   private float  ghostDiagonalSpeed;
   /**
    * Pixels per frame that a falling rock moves, and with it any player or enemy it carries.
    */
   private float  fallSpeed;
   private boolean initialised = false;
   private boolean loaded      = false;
   private boolean paused      = false;
   /**
    * True when the level ended with no enemies left, false when the last one escaped off the left
    * edge; selects WELL DONE! or NEARLY / GOT HIM! in STATUS_LEVEL_COMPLETE.
    */
   private boolean wellDone    = false;
   /**
    * True while space is held, kept by keyDown and keyUp. The electric shock in updateEnemyElectro
    * needs the key held, whereas keyHit on space serves presses for firing and the title screen.
    */
   private boolean spaceDown   = false;
   /**
    * Per-cell flags indexed [col][row], set once a cell is dug fully across (horizontalCut) or
    * fully top to bottom (verticalCut); the first setting of each during play scores 10 points.
    */
   private boolean  [][] horizontalCut        = null;
   private boolean  [][] verticalCut          = null;
   private long          score;
   /**
    * Top score shown on the HUD; starts at 10000 but loadHiScores replaces it with the all-time
    * table's best, and addScore raises it whenever the current score passes it.
    */
   private long          hiScore              = 10000;
   private int           screenWidth;
   private int           screenHeight;
   /**
    * Sprite id of the enemy last found touching the player in updateBlokeAI.
    */
   private int           hitEntityId          = -999;
   /**
    * Also where the title screen's table cycle starts, so after a save the table just entered is
    * the first one shown.
    */
   private int           hiScoreResult        = 0; // 0=none, 1=alltime, 2=today
   /**
    * Phase in degrees of the title wobble, stepped by 10 and wrapped at 360 in wobbleSprite.
    */
   private int           wobbleAngle          = 0;
   /**
    * Sprite ids in this group use -1 for none; the removal helpers test for that, and
    * resetSpriteIds returns them all to -1 when a level is built.
    */
   private int           bgSpriteId           = -1;
   private int           cableSpriteId        = -1;
   /**
    * Also acts as a lock: only one fireball may exist, so updateEnemies lets a dragon start a shot
    * only while this is below 0, and startDragonShot sets it to a placeholder before the real
    * sprite is added at shot step 40.
    */
   private int           fireballSpriteId     = -1;
   private int           bonusSpriteId        = -1;
   private int           spareSpriteId        = -1;
   private int           prepBgImageId        = -1; // the id of the off-screen bg
   /**
    * Image named "bg" shown behind the playfield; drawGroundCut stamps tunnels into it during
    * play, while level setup composes the bgPrep image and copies that in.
    */
   private int           bgImageId            = -1;
   /**
    * Image id of ground_cutter.gif, the stamp used to erase soil from the background.
    */
   private int           groundCutterId       = -1;
   /**
    * Player position limits, set in STATUS_INIT: 12 and 36 are the centres of column 0 and row 1,
    * so a player clamped at the left or top edge still sits on a cell centre line.
    */
   private int           playfieldTop, playfieldLeft, playfieldRight, playfieldBottom;
   /**
    * Starting ghostCountdown, in frames, for enemies made in createBloke; set by setDifficulty and
    * zeroed by increaseDifficulty.
    */
   private int           spawnDelayFrames;
   /**
    * Frames a ghost must wait after turning back before it may become a ghost again, given to it
    * by releaseGhost.
    */
   private int           respawnDelay;
   /**
    * An enemy whose countdown has run out becomes a ghost on a frame when JegMath.random(1,
    * dropChance) returns 1.
    */
   private int           dropChance;
   /**
    * Count of enemies currently ghosts; turnGhost refuses a third, releaseGhost lowers it and
    * setDifficulty resets it to 0.
    */
   private int           activeGhosts;
   /**
    * Frames a ghost stays one before blokeInHome lets it settle back into a tunnel.
    */
   private int           ghostLifetime;
   /**
    * Enemies per level, which is also the number of home tunnels buildHomes cuts; buildLevel sets
    * it from the level.
    */
   private int           homeCount;
   private int           lives;
   private int           level;
   /**
    * Score above which the next extra life is given; starts at 25000 and rises by 10000 per life
    * earned.
    */
   private int           extraLifeScore;
   /**
    * Kind of bonus on screen, 0 to 4, chosen in spawnBonus and mapped to points in processBonus;
    * -1 once removed.
    */
   private int           bonusType;
   /**
    * Frames left before the bonus disappears, counted down in processBonus.
    */
   private int           bonusTimer;
   /**
    * HUD column centres for the score, high score and lives texts.
    */
   private int           hiScoreX, scoreX, livesX;
   /**
    * Dig extents in pixels per cell. cutLowerY is how far down the cell is dug from its top and
    * cutUpperY how far up from its bottom; cutRightX is how far right it is dug from its left and
    * cutLeftX how far left from its right. Soil is left between each pair, so row 8 (192 to 215)
    * starts with cutLowerY 192 and cutUpperY 215, and cutVertical swaps them to 215 and 192.
    */
   private int [][] cutLowerY;  // col, row
   private int [][] cutLeftX;
   private int [][] cutUpperY;
   private int [][] cutRightX;

   // sprites
   private Digger       player          = null;
   private JegAnim       pausedLabel;
   private JegAnim       pressSpaceLabel;
   private JegAnim       toPlayLabel;
   private JegAnim       getReadyLabel;
   private JegAnim       gameOverLabel;
   private JegAnim       wellDoneLabel;
   private JegAnim       nearlyLabel;
   private JegAnim       gotHimLabel;
   private JegAnim       savingScoreLabel;
   private JegAnim       checkingLabel;
   private JegAnim       highScoresLabel;
   private JegAnim       allTimeHighsLabel;
   private JegAnim       todayHighsLabel;
   private JegAnim       scoreLabel;
   private JegAnim       hiScoreLabel;
   private JegAnim       livesLabel;
   private JegAnim       scoreValue;
   private JegAnim       hiScoreValue;
   private JegAnim       livesValue;
   private JegAnim       pirateGhostSprite;
   private JegAnim       pirateElectroSprite;
   private JegAnim       pirateRecoverSprite;
   private JegAnim       pirateSquashedSprite;
   private JegAnim       dragonGhostSprite;
   private JegAnim       dragonElectroSprite;
   private JegAnim       dragonRecoverSprite;
   private JegAnim       dragonSquashedSprite;
   private JegAnim       rockSprite;
   private JegAnim       rockShakeSprite;
   private JegAnim       rockSquashSprite;
   private JegAnim       puffSprite;
   private JegAnim       dollarSprite;
   private JegAnim       treasure1Sprite;
   private JegAnim       treasure2Sprite;
   private JegAnim       treasure3Sprite;
   private JegAnim       treasure4Sprite;
   private JegAnim[]     playerWalkFrames;
   private JegAnim[]     playerStillFrames;
   private JegAnim[]     playerShootFrames;
   private JegAnim[]     playerDieFrames;
   private JegAnim[]     cableFrames;
   private JegAnim[]     cableElectroFrames;
   private JegAnim[]     pirateWalkFrames;
   private JegAnim[]     dragonWalkFrames;
   private JegAnim[]     dragonShootFrames;
   private JegAnim[]     fireFrames;
   /**
    * Live enemies as Digger objects, rebuilt by buildLevel; walked with reset and next by most
    * update methods, and shrunk by removeBloke as enemies die or escape.
    */
   private JegList      blokes          = null;
   /**
    * Rocks as Sprite objects, rebuilt by buildRocks and removed one by one as they land.
    */
   private JegList rocks           = null;

   // -----------------------------------------------
   public String getAppletInfo() {
      // Plain text info block; the console's own info is appended only once run has created the
      // console.
      return  "Applet  : " + appName + "\r\n" +
             "Author  : Alex Example\r\n" +
             "Contact : info@studio.example / www.studio.example\r\n" +
             "Copyright (C) 2002 :) Example Studio Inc. All Rights Reserved\r\n\r\n" +
             (console==null?emptyString:console.getInfo());
   }

   /**
    * Empty because all setup happens on the game thread in run, after start launches it.
    */
   public void init() { }

   public void destroy() { }

   /**
    * Repaints are handed to the console, which redraws its current frame.
    */
   public void paint( Graphics g ) {
      if( console != null ) console.redraw();
   }

   /**
    * Left empty, so repaint requests that go through update draw nothing here; the console draws
    * its frames itself.
    */
   public void update( Graphics g ) { }

   public void start()
   {
      // Only one loop thread at a time; run is its body.
      if( gameThread == null ) {
         gameThread = new Thread(this);
         gameThread.start();
      }
   }

   public void stop()
   {
      if( gameThread != null )
      {
         // Ends the loop thread and forgets it so a later start can make a new one; the console is
         // shut down after.
         gameThread.stop();
         gameThread = null;
      }

      if( console != null ) console.shutdown();
   }

   /**
    * Body of the game thread: creates the console, reads parameters, then loops forever on status,
    * each case doing one stage of the game and choosing the next. Inner loops in these stages call
    * console.nextFrame each pass while they wait for keys, name entry or the end of a life.
    */
   public void run()
   {
      Digger bloke = new Digger();
      Sprite  rock  = new Sprite();

      // Everything after needs the console, including readParams, which reads applet parameters
      // through it.
      console = JegConsole.create( this, 500, 40, 16, appName, 50, gameThread );

      readParams();

      console.setLogLevel( 1 );
      console.setErrorLogLevel( 10 );
      console.setSoundEnabled( true );
      if( devMode ) console.showDebugConsole();
      console.setCursorVisible( false );
      // P and space are registered as single-shot keys, read through keyHit for pause, firing and
      // the title screen.
      console.setSingleShotKeys( "P ", true );

      status = STATUS_INIT;

      // main loop
      while( true ) {
         switch( status ) {
            case STATUS_INIT:
               // Runs once: lays out the HUD and playfield from the console size, loads every
               // asset, builds sprites and images, and loads the high-score tables.
               screenWidth  = console.getWidth();
               screenHeight = console.getHeight();

               scoreX       = 50;
               // Score 50 pixels from the left, high score at the centre, lives 50 pixels from the
               // right.
               hiScoreX     = (screenWidth/2);
               livesX       = (screenWidth - 50);

               playfieldTop    = 36;
               playfieldBottom = (screenHeight - 12);
               playfieldRight  = (screenWidth - 12);
               playfieldLeft   = 12;

               console.setLinkImage( "smilielink.gif" );
               console.setLoadingScreen( true );
               console.setLoadingBar( true );

               console.setLoadingImage( "loading.jpg", 245, 280 );
               // Centres the 245 by 280 loading image: 123 and 140 are about half its width and
               // height, and the extra 35 raises it.
               console.showLoadingImage( true, (screenWidth/2)-123, (screenHeight/2)-140-35 );
               console.loadImages( "loading.jpg,bg_01.jpg,bg_02.jpg,ddman_squashed.gif" );
               console.loadImages( "ground_cutter.gif,pirate_ghost.gif,dragon_ghost.gif" );
               console.loadImages( "font1.gif,font2.gif,flower_small.gif,flower_big.gif" );

               // Frame strips cut into frames of the given width and height; createSprites refers
               // to the frames by index.
               console.loadFrames( "cablesright.gif", 88,16 );
               console.loadFrames( "cablesright_electro.gif", 88,16 );
               console.loadFrames( "cablesup.gif", 16,88 );
               console.loadFrames( "cablesup_electro.gif", 16,88 );
               console.loadFrames( "ddman_die.gif", 32,32 );
               console.loadFrames( "ddman_shoot.gif", 32,32 );
               console.loadFrames( "ddman_walk.gif", 32,32 );
               console.loadFrames( "dragon_electro.gif", 34,44 );
               console.loadFrames( "dragon_shoot.gif", 34,44 );
               console.loadFrames( "dragon_walk.gif", 34,44 );
               console.loadFrames( "dragon_squashed.gif", 34,44 );
               console.loadFrames( "dragon_fireright.gif", 110,28 );
               console.loadFrames( "dragon_fireup.gif", 28,110 );
               console.loadFrames( "pirate_electro.gif", 28,32 );
               console.loadFrames( "pirate_walk.gif", 28,32 );
               console.loadFrames( "pirate_squashed.gif", 28,32 );
               console.loadFrames( "puff.gif", 32,32 );
               console.loadFrames( "rock.gif", 28,28 );
               console.loadFrames( "sdollar.gif", 24,24 );
               console.loadFrames( "treasure_01.gif", 32,32 );
               console.loadFrames( "treasure_02.gif", 24,24 );
               console.loadFrames( "treasure_03.gif", 24,24 );
               console.loadFrames( "treasure_04.gif", 24,24 );

               console.loadSounds( "kill.au,dig.au,dragon.au,electric.au,eol.au,gameover.au,ghost.au,die.au,rock.au,shoot.au,loading.au,bonus.au" );
               // Blocks until all queued images and sounds are in, since the fonts, flips and
               // sprites below use them.
               console.waitForLoading();

               console.setProgress( console.progressOf(24) );
               // Each character of the string maps in order to a glyph in the font image; both
               // fonts share the set, so labels can use only these characters.
               console.loadFont( "font1.gif", "ch", "ABCDEFGHIJKLMNOPQRSTUVWXYZ:.0123456789$>< ?!'" );
               console.loadFont( "font2.gif", "ch2", "ABCDEFGHIJKLMNOPQRSTUVWXYZ:.0123456789$>< ?!'" );

               // Must run after loading and before createSprites, which asks for the mirrored f_
               // frames by name.
               flipCableImages();
               flipFireImages();

               createSprites();
               // Two full-screen images: bg is shown during play and dug into live, bgPrep is
               // where each level's background is composed before being copied into bg.
               bgImageId    = console.createImage( "bg", screenWidth, screenHeight );
               prepBgImageId = console.createImage( "bgPrep", screenWidth, screenHeight );
               groundCutterId = console.getImageId( "ground_cutter.gif" );

               console.setProgress( console.progressOf(25) );

               // The tables must exist before loadHiScores fills them.
               setupHiScores();
               loadHiScores();

               console.resetTimer();
               console.checkDocumentBase( "digmain.java", legalBases );
               console.resetTimer();

               status = STATUS_NEWGAME;

               break;
            // Title screen: shows PRESS SPACE / TO PLAY over the loading image and cycles between
            // it and the two high-score tables until space is hit, then starts a game.
            case STATUS_NEWGAME: {
               console.setLoadingBar( false );
               console.setLoadingScreen( true );
               console.fillRect( "bg", Color.black, 0,0,screenWidth,screenHeight );
               console.drawImageCentered( "bg", "loading.jpg", (screenHeight/2)-140-35 );
               console.showText( "ps", pressSpaceLabel, 100000 );
               console.showText( "tp", toPlayLabel, 100000 );
               // display highscores and wait for space press
                  int showPhase = hiScoreResult;
                  // Phases 0 (title), 1 (all-time) and 2 (today) rotate every 350 console.time
                  // units; starting from hiScoreResult shows a just-entered table first.
                  long showPhaseDelay = 350;
                  long showPhaseTime = console.time;
                  boolean resetSignalTable = true;
                  console.setAutoUpdate( true );
                  while( ! console.keyHit(" ") ) {
                     if( console.time > showPhaseTime ) {
                        showPhase++;
                        resetSignalTable = true;
                     }

                     // Applies a phase once when it changes; the frames in between only wobble the
                     // labels.
                     if( resetSignalTable ) {
                        resetSignalTable = false;
                        // Wraps after today's table back to the title: a start of 2 moves on to 3,
                        // which becomes 0.
                        if( showPhase > 2 ) showPhase = 0;
                        switch( showPhase ) {
                           case 0: // press space
                              console.hideHiScores();
                              console.removeSprites( "hs" );
                              console.setBackground( "bg" );
                              break;
                           case 1: // all-time highs
                              console.showText( "hs", allTimeHighsLabel, 100000 );
                              // Pins every character of the heading to y 10, overriding the y
                              // given in createSprites.
                              for( int a=0; a < allTimeHighsLabel.length; a++ ) allTimeHighsLabel.charY[a] = 10;
                              console.setBackgroundColor( Color.black );
                              console.showHiScores( hiScores, 0 );
                              break;
                           case 2: // today's highs
                              console.removeSprites( "hs" );
                              console.showText( "hs", todayHighsLabel, 100000 );
                              for( int a=0; a < todayHighsLabel.length; a++ ) todayHighsLabel.charY[a] = 10;
                              console.showHiScores( todayHiScores, 0 );
                              break;
                           default: console.log("unknown showPhase="+showPhase); break;
                        }
                        // The next phase change comes 350 units after this one was shown.
                        showPhaseTime = console.time + showPhaseDelay;
                     }

                     // Only on new frames, so the wave advances once per drawn frame however often
                     // the loop spins.
                     if( console.isNewFrame() ) {
                        // Both labels read the same wobbleAngle and only the second call advances
                        // it, so they wave in step and the angle moves 10 degrees per frame.
                        wobbleSprite( pressSpaceLabel, (screenHeight/2)+110, false );
                        wobbleSprite( toPlayLabel, (screenHeight/2)+148, true );
                     }

                     console.nextFrame();
                  }
               // Space was hit: the title overlays go and a fresh game is set up.
               console.setLoadingScreen( false );
               console.hideHiScores();
               // start a new game
               resetGame();
               // resetGame must come first because buildLevel reads level for the background,
               // homes, speeds and rocks.
               buildLevel();
               console.hideLoadingScreen();
               console.clearTexts();
               console.clearSprites();
               console.setCursorVisible( false );
               drawLabels();
               // SKIPGAME path: the built level is frozen and the game goes straight to game over
               // and the high-score check.
               if( skipGame ) {
                  console.stopAnim( player.spriteId );
                  hideBlokes();
                  status = STATUS_GAME_OVER;
               } else {
                  status = STATUS_PLAYING;
               }
               } break;
            case STATUS_PLAYING:
               // Runs whole frames until an update or debug key changes status; while paused,
               // input is skipped but frames still run so P can unpause.
               while( status == STATUS_PLAYING ) {
                  if( ! console.paused ) {
                     handleInput(false);
                  }
                  console.nextFrame();
                  if( console.keyHit("P") ) {
                     // togglePause returns the new paused state, and the PAUSED label is shown or
                     // removed to match.
                     if( console.togglePause() ) {
                        console.setAutoUpdate(true);
                        console.showText( "paused", pausedLabel, 100000 );
                     } else {
                        console.removeSprites( "paused" );
                     }
                  }
               }
               break;
            case STATUS_DIED:
               // Death sequence: freezes enemies, clears smoke and any cable, plays the death
               // sound, then tears down the player and moving objects before taking a life.
               hideBlokes();
               removeSmoke();
               // shotStep above -1 means a cable is out; this retracts it.
               if( player.shotStep > -1 ) retractCable();
               console.stopSounds();
               console.playSound( "die.au" );
               // crushingRockId below 0 means the player was not crushed by a rock, so the falling
               // death plays. A crushed player is already shown squashed and just waits.
               if( player.crushingRockId < 0 ) {
                  playPlayerDeath();
               } else {
                  // A crushed player is held in view for 100 frames instead of the falling
                  // animation.
                  console.waitFrames( 100 );
               }
               // removePlayer nulls player, so STATUS_LOST_LIFE must spawn a new one. removeRocks
               // drops only rocks that are shaking, falling or landing; sitting rocks and dug
               // tunnels stay for the next life.
               removePlayer();
               removeRocks();
               removeFireball();
               removeCable();
               removeBonus();
               // Lives reaching 0 ends the game; otherwise play resumes on the same level.
               addLives( -1 );
               if( lives > 0 ) {
                  status = STATUS_LOST_LIFE;
               } else {
                  status = STATUS_GAME_OVER;
               }
               break;
            case STATUS_LOST_LIFE:
               // Restores the spawn, respawn and drop rates and zeroes activeGhosts; enemySpeed
               // keeps any rise from increaseDifficulty, since only buildLevel sets it.
               setDifficulty();
               // reset all bloke positions
               resetBlokes();
               spawnPlayer( 0,0 ); // always started in the same place
               // The player restarts at 180, 204, the centre of column 7, row 8, inside the tunnel
               // that buildHomes cuts across row 8.
               placePlayerAtStart();
               // Everything is frozen behind GET READY! for 200 frames, then animations resume.
               console.stopAnim( player.spriteId );
               hideBlokes();
               console.showText( "gr", getReadyLabel, 100000 );
               console.waitFrames( 200 );
               console.removeSprites( "gr" );
               console.playAnim( player.spriteId );
               showBlokes();
               setLoadingSound( true );
               status = STATUS_PLAYING;
               break;
            case STATUS_GAME_OVER:
               // Game over: plays the sound and shows the label for 400 frames, then hands over to
               // the high-score check.
               console.stopSounds();
               console.playSound( "gameover.au" );
               console.showText( "go", gameOverLabel, 100000 );
               console.waitFrames( 400 );
               console.removeSprites( "go" );
               setLoadingSound( true );
               status = STATUS_CHECKHI;
               break;
            case STATUS_LEVEL_COMPLETE:
               // Level end: shows the result for 300 frames, advances the level and rebuilds it
               // with a fresh player, rocks and enemies.
               console.stopSounds();
               console.playSound( "eol.au" );
               console.stopAnim( player.spriteId );
               if( wellDone ) {
                  console.showText( "wd1", wellDoneLabel, 100000 );
               } else {
                  console.showText( "wd1", nearlyLabel, 100000 );
                  console.showText( "wd2", gotHimLabel, 100000 );
               }
               console.waitFrames( 300 );
               console.removeSprites("wd1");
               if( ! wellDone ) console.removeSprites("wd2");
               // The level goes up before buildLevel reads it. The player is removed because
               // buildLevel spawns a new one and spawnPlayer logs an error if one still exists;
               // clearRocks drops every rock since buildRocks makes a new set.
               advanceLevel(1);
               removePlayer();
               clearRocks();
               removeBonus();
               buildLevel();
               hideBlokes();
               console.stopAnim( player.spriteId );
               console.showText( "gr", getReadyLabel, 100000 );
               console.waitFrames( 200 );
               console.removeSprites("gr");
               showBlokes();
               console.playAnim( player.spriteId );
               setLoadingSound( true );
               status = STATUS_PLAYING;
               break;
            // Reloads the tables, decides which one the score qualifies for, asks for a name once,
            // saves, and returns to the title.
            case STATUS_CHECKHI: {
               // check score against highscores
               // open up dialog to set name
               console.showText( "l1", checkingLabel, 100000 );
               console.showText( "l2", highScoresLabel, 100000 );
               // Forces a frame so CHECKING HIGH SCORES appears before the blocking reload.
               refreshScreen();
               // Reloads before checking so qualification is against the newest saved tables.
               loadHiScores();
               console.removeSprites("l1");
               console.removeSprites("l2");
               // -1 means no override, so any forced score of 0 or more replaces the score; -69
               // from BEST fails that test and reaches the next branch, which sets one more than
               // the all-time best.
               if( forceScore > -1 ) {
                  score = forceScore;
               } else if( forceScore == -69 ) {
                  score = hiScores.getScore(0) + 1;
               }
               JegHiScores whichTable = null;
               hiScoreResult = 0;
               // A score may qualify for both tables; the all-time one then takes the name entry.
               boolean saveHiScore = hiScores.qualifies( score );
               boolean saveTodayHiScore = todayHiScores.qualifies( score );

               if( saveHiScore ) whichTable = hiScores;
               else if( saveTodayHiScore ) whichTable = todayHiScores;

               if( saveHiScore || saveTodayHiScore ) {
                  // get the name and save the highscores
                  showHiBg();
                  whichTable.name = playerName;
                  // Name entry runs in the console; the loop below only steps frames until it
                  // finishes, and the typed name is then read back from the table.
                  console.enterName( whichTable );
                  while( console.enteringName ) console.nextFrame();
                  playerName = whichTable.name;
                  hideHiBg();
                  console.setLoadingScreen( true );
                  // save the highscore values

                  console.showText( "sh", savingScoreLabel, 100000 );
                  refreshScreen();
                  // The all-time table is saved only if the score qualified for it; today's table
                  // is saved whenever either did, and insert decides where the entry lands.
                  if( saveHiScore ) saveHiScore();
                  saveTodayHiScore();
                  console.removeSprites( "sh" );
                  // store result for display
                  hiScoreResult = saveHiScore ? 1 : 2;
               }

               // The HUD high score follows the all-time table after any save.
               hiScore = hiScores.getScore(0);
               // Enemies and rocks are removed so the title screen starts clean and the next
               // buildLevel starts fresh.
               clearBlokes();
               clearRocks();
               console.flushImages();
               status = STATUS_NEWGAME;
               } break;
         }
      }
   } // run()

   // -----------------------------------------------------------
   // default applet event handling

   public synchronized boolean keyDown( Event evt, int key )
   {
      // Keys go to the console for keyHit and isKeyDown; key 32, space, is also tracked in
      // spaceDown for the held-key shock.
      if(console!=null) console.onKeyDown( key );

      if( key == 32 ) spaceDown = true;

      return( true );
   }

   public synchronized boolean keyUp( Event evt, int key )
   {
      // Mirror of keyDown, clearing spaceDown when space is released.
      if(console!=null) console.onKeyUp( key );

      if( key == 32 ) spaceDown = false;

      return( true );
   }

   /**
    * Consumed without forwarding; the console is told of clicks only on mouse up.
    */
   public boolean mouseDown( Event evt, int x, int y )
   {
      return( true );
   }

   public boolean mouseUp( Event evt, int x, int y )
   {
      if(console!=null) console.onMouseUp( x, y );
      return( true );
   }

   /**
    * Drags are passed on as plain moves.
    */
   public boolean mouseDrag( Event evt, int x, int y )
   {
      if(console!=null) console.onMouseMove( x, y );
      return( true );
   }

   public boolean mouseMove( Event evt, int x, int y )
   {
      if(console!=null) console.onMouseMove( x, y );
      return( true );
   }

   /**
    * Entering the applet reports the position as a move.
    */
   public boolean mouseEnter( Event evt, int x, int y )
   {
      if(console!=null) console.onMouseMove( x, y );
      return( true );
   }

   public boolean mouseExit( Event evt, int x, int y )
   {
      if(console!=null) console.onMouseExit();
      return( true );
   }

   /**
    * Builds every text label and animation once at start-up. Labels use font ch2 for large
    * messages and ch for the HUD; animations list frame indices into the strips loaded in
    * STATUS_INIT.
    */
   private void createSprites()
  {
    pressSpaceLabel = console.createText( "ch2","PRESS SPACE",(screenWidth/2),(screenHeight/2)+100,true );
    toPlayLabel = console.createText( "ch2","TO PLAY",(screenWidth/2),(screenHeight/2)+160,true );
    pausedLabel = console.createText( "ch2","PAUSED",(screenWidth/2),(screenHeight/2),true );
    getReadyLabel = console.createText( "ch2","GET READY!",(screenWidth/2),(screenHeight/2),true );
    gameOverLabel = console.createText( "ch2","GAME OVER",(screenWidth/2),(screenHeight/2),true );
    wellDoneLabel = console.createText( "ch2","WELL DONE!",(screenWidth/2),(screenHeight/2),true );
    nearlyLabel = console.createText( "ch2","NEARLY",(screenWidth/2),(screenHeight/2)-20,true
     );
    gotHimLabel = console.createText("ch2","GOT HIM!",(screenWidth/2),(screenHeight/2)+20,true);
    savingScoreLabel = console.createText( "ch2","SAVING SCORE",(screenWidth/2),(screenHeight/2),true );
    checkingLabel = console.createText("ch2","CHECKING",(screenWidth/2),(screenHeight/2)-20,true);
    highScoresLabel = console.createText("ch2","HIGH SCORES",(screenWidth/2),(screenHeight/2)+20,true);
    // The y values of these two headings are overridden on the title screen, which pins their
    // characters to y 10.
    allTimeHighsLabel = console.createText("ch2","ALLTIME HIGHS",(screenWidth/2),30,true);
    todayHighsLabel = console.createText("ch2","TODAY'S HIGHS",(screenWidth/2),(screenHeight/2),true);
    scoreLabel = console.createText("ch","SCORE",scoreX,11,true);
    hiScoreLabel = console.createText("ch","HISCORE",hiScoreX,11,true);
    livesLabel = console.createText("ch","LIVES",livesX,11,true);
    scoreValue = console.createText("ch","0",scoreX,28,true);
    hiScoreValue = console.createText("ch","0",hiScoreX,28,true);
    livesValue = console.createText("ch","0",livesX,28,true);
    // Bonus animations, one per bonusType 0 to 4 as chosen in spawnBonus.
    dollarSprite = console.createAnim("sdollar.gif","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15");
    treasure1Sprite = console.createAnim("treasure_01.gif","0,1,2");
    treasure2Sprite = console.createAnim("treasure_02.gif","0,1,2,3,4,5,6,7");
    treasure3Sprite = console.createAnim("treasure_03.gif","0,1,2,3,4,5,6,7");
    treasure4Sprite = console.createAnim("treasure_04.gif","0,1,2,3,4,5,6,7");
    // Per-facing player frames, indexed 0 up, 1 right, 2 down, 3 left to match facing; each walk
    // row holds 8 frames, and each sequence starts at the row's fourth frame and wraps around.
    playerWalkFrames = new JegAnim[4];
    playerWalkFrames[0] = console.createAnim("ddman_walk.gif","3,4,5,6,7,0,1,2");
    playerWalkFrames[1] = console.createAnim("ddman_walk.gif","10,11,12,13,14,15,8,9");
    playerWalkFrames[2] = console.createAnim("ddman_walk.gif","18,19,20,21,22,23,16,17");
    playerWalkFrames[3] = console.createAnim("ddman_walk.gif","26,27,28,29,30,31,24,25");
    playerStillFrames = new JegAnim[4];
    // Still poses are single frames taken from the walk rows.
    playerStillFrames[0] = console.createAnim("ddman_walk.gif","4");
    playerStillFrames[1] = console.createAnim("ddman_walk.gif","11");
    playerStillFrames[2] = console.createAnim("ddman_walk.gif","19");
    playerStillFrames[3] = console.createAnim("ddman_walk.gif","27");

    playerShootFrames = new JegAnim[4];
    playerShootFrames[0] = console.createAnim("ddman_shoot.gif","0");
    playerShootFrames[1] = console.createAnim("ddman_shoot.gif","1");
    playerShootFrames[2] = console.createAnim("ddman_shoot.gif","2");
    playerShootFrames[3] = console.createAnim("ddman_shoot.gif","3");

    playerDieFrames = new JegAnim[4];
    // Death spins use frames 8 to 15 for up and down and 0 to 7 for right and left.
    playerDieFrames[0] = console.createAnim("ddman_die.gif","8,9,10,11,12,13,14,15");
    playerDieFrames[1] = console.createAnim("ddman_die.gif","0,1,2,3,4,5,6,7");
    playerDieFrames[2] = console.createAnim("ddman_die.gif","8,9,10,11,12,13,14,15");
    playerDieFrames[3] = console.createAnim("ddman_die.gif","0,1,2,3,4,5,6,7");
    // Indices match facing: 0 up and 1 right use the loaded strips, 2 and 3 use the vertically and
    // horizontally mirrored f_ copies for down and left. Frame k shows the cable at shot step k.
    cableFrames = new JegAnim[4];
    cableFrames[0] = console.createAnim("cablesup.gif","0,1,2,3,4,5,6,7");
    cableFrames[1] = console.createAnim("cablesright.gif","0,1,2,3,4,5,6,7");
    cableFrames[2] = console.createAnim("f_cablesup.gif","0,1,2,3,4,5,6,7");
    cableFrames[3] = console.createAnim("f_cablesright.gif","0,1,2,3,4,5,6,7");
    cableElectroFrames = new JegAnim[4];
    cableElectroFrames[0] = console.createAnim("cablesup_electro.gif","0,1,2,3,4,5,6,7");
    cableElectroFrames[1] = console.createAnim("cablesright_electro.gif","0,1,2,3,4,5,6,7");
    cableElectroFrames[2] = console.createAnim("f_cablesup_electro.gif","0,1,2,3,4,5,6,7");
    cableElectroFrames[3] = console.createAnim("f_cablesright_electro.gif","0,1,2,3,4,5,6,7");
    // Same layout as the cables with 19 frames each; frame shotStep minus 40 is shown, so steps 40
    // to 58 cover them.
    fireFrames = new JegAnim[4];
    fireFrames[0] = console.createAnim("dragon_fireup.gif","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18");
    fireFrames[1] = console.createAnim("dragon_fireright.gif","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18");
    fireFrames[2] = console.createAnim("f_dragon_fireup.gif","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18");
    fireFrames[3] = console.createAnim("f_dragon_fireright.gif","0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18");
    pirateWalkFrames = new JegAnim[4];
    pirateWalkFrames[0] = console.createAnim("pirate_walk.gif","0,1,2,3,4,5,6,7");
    pirateWalkFrames[1] = console.createAnim("pirate_walk.gif","8,9,10,11,12,13,14,15");
    pirateWalkFrames[2] = console.createAnim("pirate_walk.gif","16,17,18,19,20,21,22,23");
    pirateWalkFrames[3] = console.createAnim("pirate_walk.gif","24,25,26,27,28,29,30,31");
    // Shock sequence of 27 entries shown at index electroPhase; updateEnemyElectro kills the enemy
    // once the phase passes 27. The recover sequence is walked as the phase counts back down.
    pirateElectroSprite = console.createAnim("pirate_electro.gif","0,1,0,1,0,1,0,1,0,1,0,2,0,3,0,4,0,5,0,6,0,7,0,8,0,9,0");
    pirateRecoverSprite = console.createAnim("pirate_electro.gif","8,8,8,8,7,7,7,7,6,6,6,6,5,5,5,4,4,4,3,3,3,2,2,2,1,1,1");
    pirateGhostSprite = console.createAnim("pirate_ghost.gif","null");
    pirateSquashedSprite = console.createAnim("pirate_squashed.gif","0,1,2,3" );
    dragonWalkFrames = new JegAnim[4];
    dragonWalkFrames[0] = console.createAnim("dragon_walk.gif","0,1,2,3,4,5,6,7");
    dragonWalkFrames[1] = console.createAnim("dragon_walk.gif","8,9,10,11,12,13,14,15");
    dragonWalkFrames[2] = console.createAnim("dragon_walk.gif","16,17,18,19,20,21,22,23");
    dragonWalkFrames[3] = console.createAnim("dragon_walk.gif","24,25,26,27,28,29,30,31");
    dragonShootFrames = new JegAnim[4];
    dragonShootFrames[0] = console.createAnim("dragon_shoot.gif","0");
    dragonShootFrames[1] = console.createAnim("dragon_shoot.gif","1");
    dragonShootFrames[2] = console.createAnim("dragon_shoot.gif","2");
    dragonShootFrames[3] = console.createAnim("dragon_shoot.gif","3");
    dragonElectroSprite = console.createAnim("dragon_electro.gif","0,1,0,1,0,1,0,1,0,1,0,2,0,3,0,4,0,5,0,6,0,7,0,8,0,9,0");
    dragonRecoverSprite = console.createAnim("dragon_electro.gif","8,8,8,8,7,7,7,7,6,6,6,6,5,5,5,4,4,4,3,3,3,2,2,2,1,1,1");
    dragonGhostSprite = console.createAnim("dragon_ghost.gif","null");
    dragonSquashedSprite = console.createAnim("dragon_squashed.gif","0,1,2,3" );
    rockSprite = console.createAnim("rock.gif","0");
    // Rock states: still, shaking before it falls, and the squash played when it lands.
    rockShakeSprite = console.createAnim("rock.gif","0,1,0,2,0,3,0,4,0,3,0,2,0,1,0,4,0,3");
    rockSquashSprite = console.createAnim("rock.gif","5,5,5,6,6,6,7,7,7");
    puffSprite = console.createAnim("puff.gif","0,1,2,3,4,5,6,7" );
  }

  private void resetGame()
  {
    // New-game values; extraLifeScore 25000 is the first extra-life threshold.
    lives = 3;
    score = 0;
    level=1;
    extraLifeScore=25000;
    playerSpeed = 0.85f;
    fallSpeed = 2.0f;
  }

  /**
   * One play frame: player first, then enemies, rocks and the bonus, each skipped once an earlier
   * step has left STATUS_PLAYING. Debug keys follow in dev mode.
   */
  private void handleInput( boolean addScore )
  {
    updatePlayers();
    if( status==STATUS_PLAYING ) updateBlokes();
    if( status==STATUS_PLAYING ) updateRocks();
    if( status==STATUS_PLAYING ) processBonus();

    if( devMode ) {
      // Debug keys: d dies, l adds a life, n ends the level, q logs sprite ids, i labels each
      // enemy.
      if( console.keyHit("d") ) { status=STATUS_DIED; }
      if( console.keyHit("l") ) addLives(1);
      if( console.keyHit("n") ) status=STATUS_LEVEL_COMPLETE;
      if( console.keyHit("q") ) logState(false);
      if( console.keyHit("i") ) testSprites();
    }
  }

  /**
   * Gives each character of a label its own y on a sine wave 8 pixels either side, offset 10
   * degrees per character; at angle 0, character 0 sits at y (sine of 180 is 0) and character 9 at
   * y minus 8 (sine of 270 is -1).
   */
  private void wobbleSprite( JegAnim theSprite, int y, boolean advance )
  {
    for( int b=0; b < theSprite.length; b++ ) {
      theSprite.charY[b] = y + (int)(8.0f*JegMath.sinDeg(((wobbleAngle+180)+(b*10))));
    }
    
    if( advance ) wobbleAngle = (wobbleAngle + 10) % 360;
  }

  // mirrored copies of the cable frames
  private void flipCableImages()
  {
    // Frame images are named by strip file plus frame index; each of the 8 cable frames gets an f_
    // twin, right-facing strips flipped left to right and upward ones top to bottom.
    for( int a=0; a < 8; a++ ) {
      console.flipHorizontal("f_cablesright.gif"+a,"cablesright.gif"+a);
      console.flipHorizontal("f_cablesright_electro.gif"+a,"cablesright_electro.gif"+a);
      console.flipVertical("f_cablesup.gif"+a,"cablesup.gif"+a);
      console.flipVertical("f_cablesup_electro.gif"+a,"cablesup_electro.gif"+a);
    }
  }

  // mirrored copies of the dragon fire frames
  private void flipFireImages()
  {
    // All 19 fire frames, matching the 0 to 18 lists in createSprites.
    for( int a=0; a < 19; a++ ) {
      console.flipHorizontal("f_dragon_fireright.gif"+a,"dragon_fireright.gif"+a);
      console.flipVertical("f_dragon_fireup.gif"+a,"dragon_fireup.gif"+a);
    }
  }

  /**
   * Builds a level in an order each step relies on: background composed in bgPrep, sprite ids and
   * cut grids reset, speeds and difficulty set, enemies created, homes cut and enemies placed,
   * rocks put on undug cells, then bgPrep copied to bg and the player spawned.
   */
  private void buildLevel()
  {
    String bgFileName = "bg_01.jpg";
    // Odd levels use bg_01, even levels bg_02.
    if( level % 2 == 0 ) bgFileName = "bg_02.jpg";

    setLoadingSound(true);
    console.setBackground( "NONE" );
    console.drawImage( "bgPrep", bgFileName, 0, 0 );
    drawFlowers( "bgPrep" );
    console.flushImages();
    System.gc();
    resetSpriteIds();
    // The grids must be fresh before buildHomes cuts tunnels into them and buildRocks checks them.
    resetCutGrids();

    // These counts must match the cases in buildHomes, which places one enemy per home: 4 on level
    // 1, 5 on levels 2 to 4 and 6, and 6 on level 5 and from 7 on.
    switch( level ) {
      case 1: homeCount=4; break;
      case 2: homeCount=5; break;
      case 3: homeCount=5; break;
      case 4: homeCount=5; break;
      case 5: homeCount=6; break;
      case 6: homeCount=5; break;
      default: homeCount=6; break;
    }

    switch( level ) {
      case 1:
      case 2:
        enemySpeed = 0.45f;
        break;
      case 3:
      case 4:
        enemySpeed = 0.55f;
        break;
      case 5:
      case 6:
        enemySpeed = 0.65f;
        break;
      case 7:
      case 8:
        enemySpeed = 0.75f;
        break;
      // level/100 is integer division and adds 0 below level 100, so levels 9 to 99 all start from
      // 0.84, which is then held in the 0.85 to 0.99 range.
      default: enemySpeed = JegMath.clamp(0.84f+(level/100), 0.85f, 0.99f); break;
    }
    ghostDiagonalSpeed = enemySpeed * 0.6f;

    // Must come before createBloke, which copies spawnDelayFrames into each enemy's
    // ghostCountdown.
    setDifficulty();

    blokes = null;
    blokes = new JegList(homeCount);
    for( int a=0; a < homeCount; a++ ) {
      createBloke( a );
    }
    wellDone=false;
    // Places the enemies just created, one per home, so it must follow the createBloke loop.
    buildHomes();
    buildRocks();

    // Homes are stamped into bgPrep, so the copy to bg comes after them; bg is then shown as a
    // sprite on layer 0.
    console.drawImage( "bg", "bgPrep", 0, 0 );
    bgSpriteId = console.addImageSprite( "bg", (screenWidth/2), (screenHeight/2),"bg", false, 0 );

    console.setSpriteLayer( bgSpriteId, 0 );
    drawLabels();
    spawnPlayer( 0,0 ); // always started in the same place
    placePlayerAtStart();
    console.setAutoUpdate( true );
  }

  /**
   * Creates the player Digger facing left (3) with the left walk frames; callers then move it with
   * placePlayerAtStart.
   */
  private void spawnPlayer( int x, int y )
  {
    if( player != null ) console.logError( "player not null!" );
    player = new Digger( console,
                           108, 108, // x, y
                           DIG_PLAYER, // digType
                           0,
                           3,   // facing
                           playerWalkFrames[3],
                           69,   // id
                           -1 );    // ghostCountdown
  }

  private void updatePlayers()
  {
    // The cable runs first, so a frame that fires or retracts is settled before movement reads
    // shotStep.
    updatePlayerFire();
    updatePlayerMove();
  }

  /**
   * Facing codes are 0 up, 1 right, 2 down, 3 left, so opposites differ by 2; any other value
   * gives -1.
   */
  private int oppositeFacing( int f )
  {
    int result = -1;
    switch( f ) {
      case 0: result = 2; break;
      case 1: result = 3; break;
      case 2: result = 0; break;
      case 3: result = 1; break;
    }
    return( result );
  }

  /**
   * Stores the animation on the Digger and applies it to its sprite; repeating animations play,
   * one-shot ones are held on their current frame.
   */
  private void setBlokeAnim( Digger bloke, JegAnim theSprite, boolean repeat, float timescale )
  {
    bloke.image = theSprite;
    console.setAnim( bloke.spriteId, theSprite, repeat );
    console.setAnimSpeed( bloke.spriteId, timescale );
    if( repeat ) console.playAnim( bloke.spriteId );
    else console.stopAnim( bloke.spriteId );
  }

  /**
   * Called only with the player here. Rows 0 and 1 are the open top strip: a request to go up
   * there is ignored unless already facing up, in which case the player turns left. The walk
   * animation follows the new facing.
   */
  private void turnBloke( Digger bloke, int direction )
  {
    // if we'd walk further upwards onto the top row, then
    // just walk left instead
    if( direction == 0 && toRow(player.y) < 2 ) {
      if( player.facing != 0 ) { // turning up, and wasn't walking up
        return;
      }
      direction = 3;
    }

    bloke.facing = direction;
    setBlokeAnim( bloke, playerWalkFrames[player.facing], true, 0.5f );
  }

  // --------------------
  // CELLS
  // --------------------

  private int toRow(float y)
  {
    // Rounds to the nearest pixel then divides by the 24-pixel cell size: y 47.4 gives row 1,
    // while y 47.6 rounds to 48 and gives row 2.
    return (Math.round(y)/24);
  }

  private int toCol( float x )
  {
  	return (Math.round(x)/24);
  }

  private boolean isAtCellCenter( float x, float y )
  {
    // Compares truncated coordinates with the centre, so x 180.9 counts as the centre of column 7
    // (180) but 179.9 does not.
    int theCol = toCol( x );
    int theRow = toRow( y );

    boolean result = false;

  	if( ((int)x) == cellCenterX(theCol) && ((int)y) == cellCenterY(theRow) ) result = true;

    return( result );
  }

  private int cellCenterX( int col )
  {
    // Column 7 gives 180.
    return( (col*24)+12 );
  }

  private int cellCenterY( int row )
  {
    return( (row*24)+12 );
  }

  private void drawGroundCut( Digger bloke )
  {
  	// Stamps the cutter with its corner 12 pixels up and left of the bloke's centre; rows 0 and 1,
  	// where y is below 48, are skipped.
  	int x = (int)bloke.x-12;
    int y = (int)bloke.y-12;

    if( y < 48 ) return; // don't draw at top row
  	console.stampImage( bgImageId, groundCutterId, x, y );
  }

  /**
   * Updates the dig extents of the cell under the player's leading edge. The extent on the entry
   * side follows the edge, and when it meets the dig from the other side the cell is marked fully
   * cut through cutVertical or cutHorizontal and the player's own cell is cleared with
   * updateCellClearance. Cells already fully cut in the digging axis are skipped.
   */
  private void updateCutGrids()
  {
    int xLeft = -1;
    int xRight = -1;
    int yUpper = -1;
    int yLower = -1;

    // Leading edge distance from the centre: 11 pixels up or left, 10 right or down.
    int cutOffset = 12;
    switch( player.facing ) {
      case 0: cutOffset -= 1; break;
      case 1: cutOffset -= 2; break;
      case 2: cutOffset -= 2; break;
      case 3: cutOffset -= 1; break;
      default: console.logError("unknown player.facing in UpdateCutGrids() [a]"); break;
    }

    switch( player.facing ) {
      case 0: // up
        // Up: with the player at y 215 in row 8 (192 to 215) the edge is at 204; with nothing dug
        // from below yet, the last branch lowers cutUpperY from 215 to 204.
        xLeft = (int)player.x;
        yUpper = ((int)player.y)-cutOffset;

    		if( yUpper < 0 ) return; // stop cutting at top

        int theCol = toCol( xLeft );
    		int theRow = toRow( yUpper );

        if( verticalCut[ theCol ][ theRow ] ) return;

        // The dig from below has met the dig from above, and the lower dig has started (cutUpperY
        // more than 2 pixels above the bottom), so the cell is opened top to bottom.
        if( yUpper <= cutLowerY[ theCol ][ theRow ] && cutUpperY[ theCol ][ theRow ] < (cellBottomEdge(theRow)-2) ) {
          cutVertical( theCol, theRow );
          updateCellClearance();
        } else if( yUpper < (cellTopEdge(theRow)+2) ) {
          if( cutUpperY[ theCol ][ theRow ] < (cellBottomEdge(theRow)-2) ) {
            cutUpperY[ theCol ][ theRow ] = yUpper;
          }
        } else {
          if( yUpper < cutUpperY[ theCol ][ theRow ] ) {
            cutUpperY[ theCol ][ theRow ] = yUpper;
          }
          // In a cell already dug across, reaching it opens the vertical extent to 2 pixels below
          // the top at once.
          if( yUpper <= (cellBottomEdge(theRow)-1) && horizontalCut[ theCol ][ theRow ] ) {
            cutUpperY[ theCol ][ theRow ] = (cellTopEdge(theRow)+2);
          }
        }
        break;
      case 1: // right
        // Right: the same rules mirrored, with cutRightX growing from the left edge and cutLeftX
        // as the dig from the right.
        xRight = ((int)player.x)+cutOffset;
        yUpper = (int)player.y;
        if( xRight >= screenWidth ) return;

        theCol = toCol( xRight );
        theRow = toRow( yUpper );
        if( horizontalCut[ theCol ][ theRow ] ) return;

        if( xRight >= cutLeftX[ theCol ][ theRow ] && cutRightX[ theCol ][ theRow ] > (cellLeftEdge(theCol)+2) ) {
          cutHorizontal( theCol, theRow );
          updateCellClearance();
        } else if( xRight > (cellRightEdge(theCol)-2) ) {
          if( cutRightX[ theCol ][ theRow ] > (cellLeftEdge(theCol)+2) ) {
            cutRightX[ theCol ][ theRow ] = xRight;
          }
        } else {
          if( xRight > cutRightX[ theCol ][ theRow ] ) {
            cutRightX[ theCol ][ theRow ] = xRight;
          }
          if( xRight >= (cellLeftEdge(theCol)+1) && verticalCut[ theCol ][ theRow ] ) {
            cutRightX[ theCol ][ theRow ] = (cellRightEdge(theCol)-2);
          }
        }
        break;
      case 2: // down
        xLeft = (int)player.x;
        // Down: mirror of up, growing cutLowerY from the top.
        yUpper = ((int)player.y)+cutOffset;
        if( yUpper >= screenHeight ) return;

        theCol = toCol( xLeft );
        theRow = toRow( yUpper );

        if( verticalCut[ theCol ][ theRow ] ) return;

        if( yUpper >= cutUpperY[ theCol ][ theRow ] && cutLowerY[ theCol ][ theRow ] > (cellTopEdge(theRow)+2) ) {
          cutVertical( theCol, theRow );
          updateCellClearance();
				} else if( yUpper > (cellBottomEdge(theRow)-2) ) {  // passed the "safe" amount and stop
          if( cutLowerY[ theCol ][ theRow ] > (cellTopEdge(theRow)+2) ) {
            cutLowerY[ theCol ][ theRow ] = yUpper;
          }
        } else {
          if( yUpper > cutLowerY[ theCol ][ theRow ] ) {
            cutLowerY[ theCol ][ theRow ] = yUpper;
          }
          if( yUpper >= (cellTopEdge(theRow)+1) && horizontalCut[ theCol ][ theRow ] ) {
            cutLowerY[ theCol ][ theRow ] = (cellBottomEdge(theRow)-2);
          }
        }
        break;
      case 3: // left
        // Left: mirror of right, lowering cutLeftX from the right edge.
        xLeft = ((int)player.x)-cutOffset;
        yUpper = (int)player.y;
        if( xLeft < 0 ) return;

        theCol = toCol( xLeft );
        theRow = toRow( yUpper );

        if( horizontalCut[ theCol ][ theRow ] ) return;

        if( xLeft <= cutRightX[ theCol ][ theRow ] && cutLeftX[ theCol ][ theRow ] < (cellRightEdge(theCol)-2) ) {
          cutHorizontal( theCol, theRow );
          updateCellClearance();
        } else if( xLeft < (cellLeftEdge(theCol)+2) ) {
          if( cutLeftX[ theCol ][ theRow ] < (cellRightEdge(theCol)-2) ) {
            cutLeftX[ theCol ][ theRow ] = xLeft;
          }
        } else {
          if( xLeft < cutLeftX[ theCol ][ theRow ] ) {
            cutLeftX[ theCol ][ theRow ] = xLeft;
          }
          if( xLeft <= (cellRightEdge(theCol)-1) && verticalCut[ theCol ][ theRow ] ) {
           cutLeftX[ theCol ][ theRow ] = (cellLeftEdge(theCol)+2);
          }
        }
        break;
      default: console.logError("unknown player.facing="+player.facing+" in UpdateCutGrids() [b]"); break;
    }
  }

  private int cellRightEdge( int col )
  {
    // Last pixel of the column: column 2 spans 48 to 71.
    return( (col*24)+24-1 );
  }

  private int cellTopEdge( int row )
  {
    return( (row*24) );
  }

  private int cellLeftEdge( int col )
  {
    return( (col*24) );
  }

  private int cellBottomEdge( int row )
  {
    // Last pixel of the row: row 8 spans 192 to 215.
    return( (row*24)+24-1 );
  }

  /**
   * Recreates the 14 by 16 cell grids with every cell solid: each extent starts at the edge it is
   * dug from, so the soil band between each pair fills the cell.
   */
  private void resetCutGrids()
  {
    cutLowerY = null;
    cutLeftX = null;
    cutUpperY = null;
    cutRightX = null;
    horizontalCut = null;
    verticalCut = null;

    cutLowerY = new int[14][16];
    cutLeftX = new int[14][16];
    cutUpperY = new int[14][16];
    cutRightX = new int[14][16];
    horizontalCut = new boolean[14][16];
    verticalCut = new boolean[14][16];

    for( int col=0; col < 14; col++ ) {
      for( int row=0; row < 16; row++ ) {
        cutLowerY[ col ][ row ] = cellTopEdge(row);
        cutLeftX[ col ][ row ] = cellRightEdge(col);
        cutUpperY[ col ][ row ] = cellBottomEdge(row);
        cutRightX[ col ][ row ] = cellLeftEdge(col);
        horizontalCut[ col ][ row ] = false;
        verticalCut[ col ][ row ] = false;
      }
    }

    // CUT THE EASY WAYS ACROSS IT
    for( int col=0; col < 14; col++ ) {
      for( int row=0; row < 2; row++ ) {
        // Rows 0 and 1 are opened in both axes as the open surface; this runs during level setup,
        // when status is not STATUS_PLAYING, so no points are given.
        cutVertical( col, row );
        cutHorizontal( col, row );
      }
    }
  }

  /**
   * Moves the player one step. A carried player only falls and a crushed one stays. Otherwise a
   * held arrow makes the player dig: reversal is immediate, other turns wait for a cell centre,
   * rocks stop movement, and each step stamps the tunnel and updates the grids.
   */
  private void updatePlayerMove()
  {
    // carryingRockId holds the id of a falling rock carrying the player, which falls with it.
    // crushingRockId holds the id of the rock that crushed the player, and the player stays put.
    if( player.carryingRockId > -1 ) {
      // Riding a falling rock: moves down with it and ignores input.
      player.y += fallSpeed;
      player.update();
      return;
    }

    // A crushed player stays frozen until updateRocks ends the life.
    if( player.crushingRockId > -1 ) return;

    int inputDirection = readDirection();

    // Digging needs an arrow held and no cable out, so the player stands still while firing.
    if( inputDirection >= 0 && player.shotStep <= -1 ) player.isDigging = true;
    else player.isDigging = false;

    if( ! player.isDigging ) {
      // Standing still stops the dig sound and shows the still pose unless the cable animation is
      // showing.
      console.stopSound("dig.au");
      // play the default "dig" animation
      if( player.shotStep < 0 ) setBlokeAnim( player, playerStillFrames[player.facing], true, 1.0f );
    } else {
      if( player.shotStep > -1 ) retractCable();

      setBlokeAnim( player, playerWalkFrames[player.facing], true, 0.5f );

      // Reversal is allowed anywhere; a right-angle turn only exactly at a cell centre and when
      // canPlayerMove finds no rock in the next cell.
      if( inputDirection != player.facing ) {
        if( inputDirection == oppositeFacing(player.facing) ) {
          turnBloke( player, inputDirection );
        } else if( isAtCellCenter( player.x, player.y ) ) {
          if( canPlayerMove( inputDirection ) ) {
            turnBloke( player, inputDirection );

            // Pushes the extents of the player's cell so the grid does not stop the player on the
            // next step.
            updateCellClearance();
          }
        }
      }

      // A rock ahead holds the player at the centre of its current cell.
      if( isRockBlocking(player) ) {
        snapBloke( player );
        player.update();
      } else {
        // if we'd walk further upwards onto the top row, then
        // just walk left instead
        if( inputDirection == 0 )
        if( toRow(player.y) < 2 ) {
          if( player.facing != 0 ) { // turning up, and wasn't walking up
            return;
          }
          if( isAtCellCenter( player.x, player.y ) ) turnBloke( player, 3 );
        }

        // move in facing direction
        switch( player.facing ) {
          // Steps playerSpeed pixels in the facing direction; the clamp below keeps the centre
          // inside the playfield.
          case 0: player.y -= playerSpeed; break;
          case 1: player.x += playerSpeed; break;
          case 2: player.y += playerSpeed; break;
          case 3: player.x -= playerSpeed; break;
        }
        // must stay on screen even after moving
        player.x = JegMath.clamp( player.x, playfieldLeft, playfieldRight );
        player.y = JegMath.clamp( player.y, playfieldTop, playfieldBottom );

  	    // The image is cut before the grid update so both reflect the new position.
  	    drawGroundCut( player );
        updateCutGrids();

        // The dig sound plays only below the open top strip.
        if( toRow(player.y) > 1 ) console.loopSound( "dig.au", true );
        player.update();
      }
    }
  }

  /**
   * One direction per frame, checked in the order left, right, up, down, so when two arrows are
   * held the earlier one wins.
   */
  private int readDirection()
  {
    int direction = -1;
    if( console.isKeyDown(Event.LEFT) ) {
      direction = 3;
    } else

    if( console.isKeyDown(Event.RIGHT) ) {
      direction = 1;
    } else

    if( console.isKeyDown(Event.UP) ) {
      direction = 0;
    } else

    if( console.isKeyDown(Event.DOWN) ) {
      direction = 2;
    }

    return( direction );
  }

  /**
   * Cuts each level's enemy homes into bgPrep and the grids, then places one enemy in each. A
   * fixed tunnel across row 8 from column 6 to 8, where the player starts, is cut first. Home
   * layouts come from per-level tables of orientation, fixed row or column, and cell range.
   */
  private void buildHomes()
  {
    boolean horizontaler=true;
    int fixed = 8;
    int startCell = 6;
    int endCell = 8;
    // The starting values describe that fixed tunnel: row 8, cells 6 to 8.
    int fixedPos = (fixed*24);
    int startPos = (startCell*24)-1;
    int endPos = (endCell*24)-1;

    // Stamps at every x from 143 to 191 along y 192, the top of row 8.
    for( int a=startPos; a <= endPos; a++ ) {
      console.stampImage( prepBgImageId, groundCutterId, a, fixedPos );
    }
    // cut out the fence extensions
    for( int a=startCell; a <= endCell; a++ ) {
      cutHorizontal( a, fixed );
    }

    // Homes take enemies from the list in order, so the list must already hold homeCount enemies.
    blokes.reset();
    for( int cLoop=0; cLoop < homeCount; cLoop++ ) {
      int levelGen = level;
      // Past level 9 the layouts cycle through 7, 8 and 9: level 10 uses 7, 11 uses 8, 12 uses 9,
      // and 13 uses 7 again.
      if( levelGen > 9 ) levelGen = 7 + ((levelGen-10)%3);

      switch( levelGen ) {
        case 1:
          switch( cLoop ) {
            case 0: // home A (0 vertical, 4:8)
              horizontaler=false;
              fixed = 1;
              startCell = 4;
              endCell = 8;
              break;
            case 1: // home B (1 horizontal, 9:12)
              horizontaler=true;
              fixed = 4;
              startCell = 9;
              endCell = 12;
              break;
            case 2: // home C (1 horizontal, 2:5)
              horizontaler=true;
              fixed = 12;
              startCell = 2;
              endCell = 5;
              break;
            case 3: // home D (0 vertical, 11:15)
              horizontaler=false;
              fixed = 9;
              startCell = 11;
              endCell = 15;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 2:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 10:12)
              horizontaler=true;
              fixed = 5;
              startCell = 10;
              endCell = 12;
              break;
            case 1: // home B (1 horizontal, 1:3)
              horizontaler=true;
              fixed = 8;
              startCell = 1;
              endCell = 3;
              break;
            case 2: // home C (0 vertical, 11:13)
              horizontaler=false;
              fixed = 1;
              startCell = 11;
              endCell = 13;
              break;
            case 3: // home D (1 horizontal, 6:8)
              horizontaler=true;
              fixed = 11;
              startCell = 6;
              endCell = 8;
              break;
            case 4: // home E (1 horizontal, 10:12)
              horizontaler=true;
              fixed = 13;
              startCell = 10;
              endCell = 12;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 3:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 7;
              startCell = 2;
              endCell = 4;
              break;
            case 1: // home B (0 vertical, 11:13)
              horizontaler=false;
              fixed = 5;
              startCell = 11;
              endCell = 13;
              break;
            case 2: // home C (1 horizontal, 8:10)
              horizontaler=true;
              fixed = 14;
              startCell = 8;
              endCell = 10;
              break;
            case 3: // home D (0 vertical, 5:7)
              horizontaler=false;
              fixed = 7;
              startCell = 5;
              endCell = 7;
              break;
            case 4: // home E (1 horizontal, 10:12)
              horizontaler=true;
              fixed = 4;
              startCell = 10;
              endCell = 12;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 4:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 3:5)
              horizontaler=true;
              fixed = 5;
              startCell = 3;
              endCell = 5;
              break;
            case 1: // home B (0 vertical, 5:7)
              horizontaler=false;
              fixed = 7;
              startCell = 5;
              endCell = 7;
              break;
            case 2: // home C (1 horizontal, 3:5)
              horizontaler=true;
              fixed = 12;
              startCell = 3;
              endCell = 5;
              break;
            case 3: // home D (1 horizontal, 7:9)
              horizontaler=true;
              fixed = 14;
              startCell = 7;
              endCell = 9;
              break;
            case 4: // home E (0 vertical, 9:11)
              horizontaler=false;
              fixed = 11;
              startCell = 9;
              endCell = 11;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 5:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 5;
              startCell = 2;
              endCell = 4;
              break;
            case 1: // home B (0 vertical, 5:7)
              horizontaler=false;
              fixed = 5;
              startCell = 5;
              endCell = 7;
              break;
            case 2: // home C (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 11;
              startCell = 2;
              endCell = 4;
              break;
            case 3: // home D (0 vertical, 4:6)
              horizontaler=false;
              fixed = 9;
              startCell = 4;
              endCell = 6;
              break;
            case 4: // home E (0 vertical, 8:10)
              horizontaler=false;
              fixed = 10;
              startCell = 8;
              endCell = 10;
              break;
            case 5: // home F (1 horizontal, 10:12)
              horizontaler=true;
              fixed = 12;
              startCell = 10;
              endCell = 12;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 6:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 3:5)
              horizontaler=true;
              fixed = 5;
              startCell = 3;
              endCell = 5;
              break;
            case 1: // home B (0 vertical, 7:9)
              horizontaler=false;
              fixed = 2;
              startCell = 7;
              endCell = 9;
              break;
            case 2: // home C (1 horizontal, 1:3)
              horizontaler=true;
              fixed = 11;
              startCell = 1;
              endCell = 3;
              break;
            case 3: // home D (1 horizontal, 5:7)
              horizontaler=true;
              fixed = 13;
              startCell = 5;
              endCell = 7;
              break;
            case 4: // home E (1 horizontal, 9:11)
              horizontaler=true;
              fixed = 10;
              startCell = 9;
              endCell = 11;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 7:
          switch( cLoop ) {
            case 0: // home A (0 vertical, 4:6)
              horizontaler=false;
              fixed = 5;
              startCell = 4;
              endCell = 6;
              break;
            case 1: // home B (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 11;
              startCell = 2;
              endCell = 4;
              break;
            case 2: // home C (0 vertical, 4:6)
              horizontaler=false;
              fixed = 5;
              startCell = 4;
              endCell = 6;
              break;
            case 3: // home D (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 11;
              startCell = 2;
              endCell = 4;
              break;
            case 4: // home E (1 horizontal, 8:10)
              horizontaler=true;
              fixed = 13;
              startCell = 8;
              endCell = 10;
              break;
             case 5: // home F (1 horizontal, 9:11)
              horizontaler=true;
              fixed = 5;
              startCell = 9;
              endCell = 11;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
    		  break;
        case 8:
          switch( cLoop ) {
            case 0: // home A (1 horizontal, 2:4)
              horizontaler=true;
              fixed = 5;
              startCell = 2;
              endCell = 4;
              break;
            case 1: // home B (0 vertical, 5:7)
              horizontaler=false;
              fixed = 5;
              startCell = 5;
              endCell = 7;
              break;
            case 2: // home C (0 vertical, 10:12)
              horizontaler=false;
              fixed = 2;
              startCell = 10;
              endCell = 12;
              break;
            case 3: // home D (1 horizontal, 4:6)
              horizontaler=true;
              fixed = 14;
              startCell = 4;
              endCell = 6;
              break;
            case 4: // home E (1 horizontal, 9:11)
              horizontaler=true;
              fixed = 12;
              startCell = 9;
              endCell = 11;
              break;
             case 5: // home F (1 horizontal, 9:11)
              horizontaler=true;
              fixed = 6;
              startCell = 9;
              endCell = 11;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        case 9:
          switch( cLoop ) {
            case 0: // home A (0 vertical, 5:7)
              horizontaler=false;
              fixed = 4;
              startCell = 5;
              endCell = 7;
              break;
            case 1: // home B (1 horizontal, 5:7)
              horizontaler=true;
              fixed = 11;
              startCell = 5;
              endCell = 7;
              break;
            case 2: // home C (1 horizontal, 1:3)
              horizontaler=true;
              fixed = 13;
              startCell = 1;
              endCell = 3;
              break;
            case 3: // home D (1 horizontal, 10:12)
              horizontaler=true;
              fixed = 13;
              startCell = 10;
              endCell = 12;
              break;
            case 4: // home E (0 vertical, 7:9)
              horizontaler=false;
              fixed = 11;
              startCell = 7;
              endCell = 9;
              break;
             case 5: // home F (1 horizontal, 8:10)
              horizontaler=true;
              fixed = 5;
              startCell = 8;
              endCell = 10;
              break;
            default:
              console.logError("mismatched levelGen! cLoop="+cLoop+" and level="+level+" in PrepHomes()");
              break;
          }
          break;
        default:
          console.logError("unknown level="+level+" in PrepHomes()");
          break;
      } // switch( level )

      // Horizontal home: stamps along the top of row fixed from one pixel before startCell to one
      // past endCell, then marks those cells cut across. Level 1 home B, row 4 cells 9 to 12,
      // stamps x 215 to 289 at y 96.
      if( horizontaler ) { // SIZE 3
        fixedPos = fixed*24;
        startPos = (startCell*24)-1;
        endPos = (endCell*24)+1;

        for( int a=startPos; a <= endPos; a++ ) {
          console.stampImage( prepBgImageId, groundCutterId, a, fixedPos );
        }
        // cut out the fence extensions
        for( int a=startCell; a <= endCell; a++ ) {
          cutHorizontal( a, fixed );
        }
      } else {
        // Vertical home: the same down the left edge of column fixed, marking the cells cut top to
        // bottom.
        fixedPos = fixed*24;
        startPos = (startCell*24)-1;
        endPos = (endCell*24)+1;

        for( int a=startPos; a <= endPos; a++ ) {
          console.stampImage( prepBgImageId, groundCutterId, fixedPos, a );
        }
        // cut out the fence extensions
        for( int a=startCell; a <= endCell; a++ ) {
          cutVertical( fixed, a );
        }
      }

      // The enemy starts at a random point along the home on its centre line: for level 1 home B,
      // x between 227 and 277 at y 108. Horizontal homes face it left, vertical ones down.
      Digger bloke = (Digger)blokes.next();
      int bx, by;

      if( horizontaler ) {
        bx = JegMath.random( (startPos+12), (endPos-12) );
        by = (fixed*24)+12;
        bloke.facing = 3;
      } else {
        bx = (fixed*24)+12;
        by = JegMath.random( (startPos+12), (endPos-12) );
        bloke.facing = 2;
      }

      setBlokeWalkAnim( bloke );
      // The home position and facing are what resetBlokes returns the enemy to after the player
      // loses a life.
      bloke.homeX = bx;
      bloke.homeY = by;
      bloke.homeFacing = bloke.facing;
      bloke.x = bx;
      bloke.y = by;
      bloke.update();
    } // 0..homeCount
  }

  /**
   * Opens the cell left to right; only the first cut of a cell during play scores 10.
   */
  private void cutHorizontal( int col, int row )
  {
    if( ! horizontalCut[ col ][ row ] ) if( status == STATUS_PLAYING ) addScore( 10 );
    cutLeftX[ col ][ row ] = cellLeftEdge(col);
    cutRightX[ col ][ row ] = cellRightEdge(col);
    horizontalCut[ col ][ row ] = true;
  }

  /**
   * Vertical counterpart, opening the cell top to bottom.
   */
  private void cutVertical( int col, int row )
  {
    if( ! verticalCut[ col ][ row ] ) if( status == STATUS_PLAYING ) addScore( 10 );
    cutUpperY[ col ][ row ] = cellTopEdge(row);
    cutLowerY[ col ][ row ] = cellBottomEdge(row);
    verticalCut[ col ][ row ] = true;
  }
 
  private int cableEdgeOffset( int diggerType, int steps )
  {
    // Length in pixels of a cable or fireball at a given step, which sets both hitboxes and the
    // tunnel scan. Player steps run -1 to 7, so step 3 gives 48. Dragon steps are shotStep values 39
    // to 58, mapped by subtracting 40. Pirates and unknown steps give 0.
    int edge = 0;

    switch( diggerType ) {
      case DIG_PLAYER:
        switch( steps ) {
          case -1: edge = 0; break;
          case  0: edge = 18; break;
          case  1: edge = 28; break;
          case  2: edge = 38; break;
          case  3: edge = 48; break;
          case  4: edge = 59; break;
          case  5: edge = 68; break;
          case  6: edge = 78; break;
          case  7: edge = 88; break;
          default: console.logError("unknown shootPhase="+steps+" in CablesGetEdge()"); break;
        }
        break;
      case DIG_DRAGON:
        switch( steps-40 ) {
          case -1: edge = 0; break;
          case  0: edge = 13; break;
          case  1: edge = 26; break;
          case  2: edge = 51; break;
          case  3: edge = 64; break;
          case  4: edge = 74; break;
          case  5: edge = 91; break;
          case  6:
          case  7:
          case  8:
          case  9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18: edge = 103; break;
          default: console.logError("unknown shootPhase="+steps+" in CablesGetEdge()"); break;
        }
        break;
      case DIG_PIRATE:
        break;
      default: console.logError("unknown blokeType="+diggerType+" in CablesGetEdge()"); break;
    }

    return( edge );
  }

  /**
   * Per-frame cable logic, run only while the player is free and not holding a shocked enemy,
   * since updateEnemyElectro drives the cable then. An existing cable is tested against soil and
   * enemies, grown and redrawn; otherwise space fires a new one.
   */
  private void updatePlayerFire()
  {
    if( player.carryingRockId > -1 ) return;
    if( player.crushingRockId > -1 ) return;
    if( player.heldEnemyId > -1 ) return;

    if( player.shotStep > -1 ) {
      cableTunnelHit( player );
      // Tested again because a tunnel hit retracts the cable.
      if( player.shotStep > -1 ) cableHitsEnemies( player );
    }

    if( player.shotStep > -1 ) {
      // increase the cable length
      if( player.shotDelay < 0 ) {
        // The cable grows one step every 3 frames, as shotDelay counts 1, 0, -1. Past step 7 it
        // retracts, about 24 frames after firing.
        player.shotStep++;
        if( player.shotStep > 7 ) {
          retractCable();
        } else {
          player.shotDelay = 1;
        }
      } else {
        player.shotDelay--;
      }
    } else {
      // A new cable needs a space press while none is out.
      if( console.keyHit(" ") ) firePlayerShot();
    }

    if( player.shotStep < 0 ) return;

    // draw the cable
    float x = 10.0f;
    float y = 10.0f;
    // Places the cable sprite's centre 44 pixels beyond the muzzle, half the 88-pixel cable frame,
    // so its near end starts at the muzzle. Facing right at x 180: 180 + 7 + 44 = 231.
    switch( player.facing ) {
      case 0: // up
        x = player.x-2;
        y = player.y+shootOffset(player)-44;
        break;
      case 1: // right
        y = player.y-2;
        x = player.x+shootOffset(player)+44;
        break;
      case 2: // down
        x = player.x-2;
        y = player.y+shootOffset(player)+44;
        break;
      case 3: // left
        y = player.y-2;
        x = player.x+shootOffset(player)-44;
        break;
      default: console.logError("unknown player.facing="+player.facing+" in PlayerFire() -- a" ); break;
    }

    // Re-selects the frame for the current step each frame.
    showCable();
    console.moveSprite( cableSpriteId, (int)x, (int)y );
  }

  /**
   * Removes the cable sprite if there is one and marks it absent.
   */
  private void removeCable()
  {
    if( cableSpriteId > -1 ) console.removeSprite( cableSpriteId );
    cableSpriteId = -1;
  }

  private void showCable()
  {
    JegAnim cableFrame = cableFrames[player.facing];
    console.setAnim( cableSpriteId, cableFrame, false );
    // The frame index equals shotStep, so the drawn length matches the step used by the hit tests.
    console.setAnimFrame( cableSpriteId, cableFrame, player.shotStep );
    console.stopAnim( cableSpriteId );
  }

  /**
   * Same frame from the electrified strip; updateEnemyElectro alternates this with showCable to
   * flicker during a shock.
   */
  private void showCableElectro()
  {
    console.setAnim( cableSpriteId, cableElectroFrames[player.facing], false );
    console.setAnimFrame( cableSpriteId, cableElectroFrames[player.facing], player.shotStep );
    console.stopAnim( cableSpriteId );
  }

  /**
   * Walks every pixel from the bloke's centre to the tip of its cable or fireball along the facing
   * axis; a pixel inside a cell's soil band, or off the grid, counts as hitting soil. A player's
   * cable is then retracted and a dragon's fireball stopped.
   */
  private void cableTunnelHit( Digger bloke )
  {
    if( bloke.shotStep < 0 ) return;
    if( bloke.heldEnemyId > -1 ) return;

    int tip = -1, startVert = -1;
    int startHori = -1;

    boolean collision = false;

    // return we hit anything
    switch( bloke.facing ) {
      case 0: // up
        startVert = (int)bloke.y;
        // Tip of an upward shot: a player at y 204 on step 3 reaches 204 - 7 - 48 = 149.
        tip = ((int)bloke.y)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep);

        int colNo = toCol( (int)bloke.x );
        for( int cLoop=startVert; cLoop >= tip; cLoop-- ) {
          int rowNo = toRow( cLoop );
          if( rowNo < 0 ) { // no stupid array out of bounds errors!
            collision = true;
            break;
          // moving ok, so see if we've hit a cut
          } else if( cLoop < cutUpperY[colNo][rowNo] && cLoop >= cutLowerY[colNo][rowNo] ) {
            collision = true;
            break;
          }
        }
        break;
      case 1: // right
        startHori = (int)bloke.x;
        tip = ((int)bloke.x)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep);

        int rowNo = toRow( (int)bloke.y );
        for( int cLoop=startHori; cLoop <= tip; cLoop++ ) {
          colNo = toCol( cLoop );

          // Column 13 is the last one; going past it counts as a hit.
          if( colNo > 13 ) {
            collision = true;
            break;
          } else

          // moving ok, so see if we've hit a cut
          if( cLoop > cutRightX[colNo][rowNo] && cLoop <= cutLeftX[colNo][rowNo] ) {
            collision = true;
            break;
          }
        }
        break;
      case 2: // down
        startVert = (int)bloke.y;
        tip = ((int)bloke.y)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep);

        colNo = toCol( (int)bloke.x );
        for( int cLoop=startVert; cLoop <= tip; cLoop++ ) {
          rowNo = toRow( cLoop );
          // Row 15 is the last row; going past it counts as a hit.
          if( rowNo >= 16 ) {
            collision = true;
            break;
          }

          // moving ok, so see if we've hit a cut
          if( cLoop > cutLowerY[colNo][rowNo] && cLoop <= cutUpperY[colNo][rowNo] ) {
            collision = true;
            break;
          }
        }
        break;
      case 3: // left
        startHori = ((int)bloke.x);
        tip = ((int)bloke.x)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep);

        rowNo = toRow( (int)bloke.y );
        for( int cLoop=startHori; cLoop >= tip; cLoop-- ) {
          colNo = toCol( cLoop );
          if( colNo < 0 ) {
            collision = true;
            break;
          } else

          // moving ok, so see if we've hit a cut
          if( cLoop < cutLeftX[colNo][rowNo] && cLoop >= cutRightX[colNo][rowNo] ) {
            collision = true;
            break;
          }
        }
        break;
      default: console.logError("unknown bloke.facing="+bloke.facing+" in CableDoTunnelCollision()"); break;
    } // switch

    if( collision ) {
      if( bloke.type == DIG_PLAYER ) retractCable();
      else if( bloke.type == DIG_DRAGON ) stopDragonFire( bloke );
    }
  }

  /**
   * Retracts the cable and clears the firing and holding state. Losing a life is decided by status
   * elsewhere.
   */
  private void retractCable()
  {
    removeCable();
    console.setAnim( player.spriteId,playerWalkFrames[player.facing], true );
    player.shotStep = -1;
    player.shotDelay = -1;
    player.heldEnemyId = -1;
    console.stopSound( "shoot.au" );
  }

  /**
   * Starts a cable at step 0 with a delay of 1, so it first grows after two more frames; the
   * sprite goes on layer 50010.
   */
  private void firePlayerShot()
  {
    player.shotStep = 0;
    player.shotDelay = 1;
    console.setAnim( player.spriteId, playerShootFrames[player.facing], false );

    int layer = 50010;
    cableSpriteId = console.addSprite( "c", cableFrames[player.facing], 0, 0, layer );
    setCableHitbox();
    console.setAnimFrame( cableSpriteId, cableFrames[player.facing], player.shotStep );
    console.stopAnim( cableSpriteId );
    console.playSound( "shoot.au" );
  }

  /**
   * Box starting 44 pixels behind the sprite centre, at its near end, as long as the current
   * step's reach. It is set only in firePlayerShot, at step 0, so it is 18 pixels long; enemy hits
   * come from the scan in cableHitsEnemies.
   */
  private void setCableHitbox()
  {
    int startx = -44;
    int starty = -8;
    int width = cableEdgeOffset(player.type, player.shotStep);
    int height = 16;

    console.setCollisionBox( cableSpriteId, new Rectangle( startx, starty, width, height ) );
  }

  /**
   * For each facing, one extent of the player's cell is moved to within 2 pixels of an edge:
   * facing up in row 8 (192 to 215) cutLowerY becomes at least 213, and facing right in column 7
   * (168 to 191) cutLeftX becomes at most 170.
   */
  private void updateCellClearance()
  {
  	// update the player's *new* cell by ensuring the cut edges don't stop
    // the player on next movement
    int col = -1;
    int row = -1;
  	col = toCol(player.x);
    row = toRow(player.y);

    switch( player.facing ) {
      case 0: // up
        int yLower = cellBottomEdge(row) - 2;
        if( cutLowerY[col][row] < yLower ) cutLowerY[col][row] = yLower;
        break;
      case 1: // right
        int xRight = cellLeftEdge(col) + 2;
        if( cutLeftX[col][row] > xRight ) cutLeftX[col][row] = xRight;
        break;
      case 2: // down
        int yUpper = cellTopEdge(row) + 2;
        if( cutUpperY[col][row] > yUpper ) cutUpperY[col][row] = yUpper;
        break;
      case 3: // left
        int xLeft = cellRightEdge(col) - 2;
        if( cutRightX[col][row] < xLeft ) cutRightX[col][row] = xLeft;
        break;
      default:
        console.logError("unknown player.facing="+player.facing+" in UpdateCellClearance()");
        break;
    }
  }

  /**
   * Turns the bloke to the direction and moves it one step at the player or enemy speed.
   */
  private void moveBlokeDir( Digger bloke, int direction )
  {
    bloke.facing = direction;
    switch( bloke.facing ) {
      case 0: bloke.y -= bloke.type==DIG_PLAYER?playerSpeed:enemySpeed; break;
      case 1: bloke.x += bloke.type==DIG_PLAYER?playerSpeed:enemySpeed; break;
      case 2: bloke.y += bloke.type==DIG_PLAYER?playerSpeed:enemySpeed; break;
      case 3: bloke.x -= bloke.type==DIG_PLAYER?playerSpeed:enemySpeed; break;
    }
  }

  /**
   * Tests a move on a clone so the real enemy is untouched. Enemies may not push into soil, enter
   * a rock's cell or leave the playfield, except that the last enemy may cross the left edge in
   * the top two rows to escape.
   */
  private boolean canBlokeMove( Digger bloke, int direction )
  {
    Digger copy = null;

    try {
      copy = (Digger)bloke.clone();
    } catch( Exception e ) {
      console.logError("digbloke.clone() generated " + e.toString() + " in BlokeQueryMoveOK()");
      return( false );
    }

    copy.id += 1000;

    moveBlokeDir( copy, direction );

    boolean result = true;

    if( copy.type != DIG_PLAYER )
    if( blokeHitsTunnel(copy) ) result = false;

    if( isRockAt( copy ) ) result = false;

    // check playing area boundaries
    else if( (int)copy.y < playfieldTop ) result = false;
    else if( (int)copy.y > playfieldBottom ) result = false;
    else if( (int)copy.x < playfieldLeft ) {
      // Left edge: blocked while more than one enemy remains, and for the last one below row 1.
      if( blokes.size() > 1 ) result = false;
      else if( toRow(copy.y) > 1 ) result = false;
    }
    else if( (int)copy.x > playfieldRight ) result = false;

    copy = null;

    return( result );
  }

  /**
   * Checks one leading point for up and down, and every pixel from the centre to the leading side
   * for right, using the dig offsets stored on the Digger; a point strictly inside a cell's soil
   * band, or off the grid, counts as soil.
   */
  private boolean blokeHitsTunnel( Digger bloke )
  {
    int theColA= -1;
    int rowA   = -1;
    float pointCheck = -1.0f;
    float pointCheckB = -1.0f;
    boolean result = false;

    switch( bloke.facing ) {
      case 0: // up
        pointCheck = bloke.y + bloke.digY;
        theColA = toCol( bloke.x );
        rowA = toRow( pointCheck );

        if( rowA < 0 ) {
          result = true;
        } else if( pointCheck < cutUpperY[theColA][rowA] && pointCheck > cutLowerY[theColA][rowA] ) {
          result = true;
        }
        break;
      case 1: // right
        pointCheck = bloke.x;
        pointCheckB = bloke.x + bloke.digX + bloke.digWidth;

        for( float x=pointCheck; x <= pointCheckB; x += 1.0f ) {
          int theColB = toCol( x );
          rowA = toRow( bloke.y );

          if( theColB >= 14 ) {
            result = true;
          } else if( x > cutRightX[theColB][rowA] && x < cutLeftX[theColB][rowA] ) {
            result = true;
          }

          if( result ) break;
        }
        break;

      case 2: // down
        pointCheck = bloke.y + bloke.digY + bloke.digHeight;

        theColA = toCol( bloke.x );
        rowA = toRow( pointCheck );

        if( rowA >= 16 ) {
          result = true;
        } else if( pointCheck > cutLowerY[theColA][rowA] && pointCheck < cutUpperY[theColA][rowA] ) {
          result = true;
        }
        break;
      case 3: // left
        pointCheck = bloke.x + bloke.digX;

        theColA = toCol( pointCheck );
        rowA = toCol( bloke.y );

        if( theColA < 0 ) {
          result = true;
        } else if( pointCheck < cutLeftX[theColA][rowA] && pointCheck > cutRightX[theColA][rowA] ) {
          result = true;
        }
        break;
      default: console.logError("unknown bloke.facing="+bloke.facing+" in BlokeCheckCollideTunnel()"); break;
    }

    return( result );
  }

  private void removePlayer()
  {
    // Retracts first so the cable sprite and hold state go with the player.
    retractCable();
    player.remove();
    player = null;
  }

  private void hideBlokes()
  {
    // Freezes every enemy animation; showBlokes resumes them.
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      console.stopAnim( bloke.spriteId );
    }
  }
 
  private void showBlokes()
  {
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      console.playAnim( bloke.spriteId );
    }

  }

  /**
   * Takes an enemy out of play for good. The player's cable is retracted first because it may be
   * holding this enemy, and its own fireball, if it is firing, is removed.
   */
  private void removeBloke( Digger bloke )
  {
    if( player != null ) {
      retractCable();
    }

    if( bloke.shotStep > -1 ) stopDragonFire(bloke);

    bloke.remove();
    blokes.remove(bloke);
    bloke = null;

    // Dropping to one enemy speeds up the survivor and makes it turn ghost far more often.
    if( blokes.size() == 1 ) increaseDifficulty();
  }

  /**
   * Removes every enemy through removeBloke, then drops the list so buildLevel makes a new one.
   */
  private void clearBlokes()
  {
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      removeBloke( (Digger)blokes.next() );
    }

    blokes = null;
  }

  /**
   * Hop and fall: speed starts at -3 and each frame moves by its square with its sign, so the
   * first frame lifts 9 pixels. Speed rises 0.15 per frame, so the player rises for 20 frames,
   * then falls at up to about 3.8 pixels a frame until 32 pixels below the screen.
   */
  private void playPlayerDeath()
  {
    console.setAnim( player.spriteId, playerDieFrames[player.facing], true );
    console.setAnimSpeed( player.spriteId, 0.4f );

    float yVel = -3.0f;
    float dropLimit = screenHeight+32;

    while( player.y < dropLimit ) {
      console.nextFrame();
      float drop = yVel * yVel;
      if( yVel < 0 ) drop = -drop;
      player.y += drop;
      player.update();

      if( yVel < 1.85f ) yVel += 0.15f;
    }
  }

  private void advanceLevel( int numberLevels )
  {
    level += numberLevels;
  }

  private void placePlayerAtStart()
  {
    // 180, 204 is the centre of column 7, row 8, inside the tunnel cut first in buildHomes.
    player.x = 180;
    player.y = 204;
    player.update();
  }

  /**
   * Creates enemy number n off screen at -100, -100; buildHomes later gives it a home, position
   * and facing. Even numbers make dragons, odd numbers pirates.
   */
  private void createBloke( int number )
  {
    int xa = -100;
    int ya = -100;
    int digtype = (number%2)==1?DIG_PIRATE:DIG_DRAGON;
    int depth = 0;
    int facing = (number%2)==1?3:1;
    int spawnDelay = spawnDelayFrames;
    JegAnim image = digtype==DIG_PIRATE?pirateWalkFrames[facing]:dragonWalkFrames[facing];

    Digger bloke = new Digger( console,
                           xa,ya,
                           digtype, // digType
                           depth,
                           facing,   // facing
                           image,
                           number,   // id
                           spawnDelay );    // ghostCountdown
    blokes.add(bloke);
  }

  /**
   * Enemy frame: AI and movement, then shots and the shock state, then the ghost sound. An empty
   * list afterwards ends the level as a full clear.
   */
  private void updateBlokes()
  {
    updateBlokeAI();
    if( status == STATUS_PLAYING ) updateEnemies();
    if( status == STATUS_PLAYING ) updateEnemyElectro();
    setBlokeDangerSound();

    if( status == STATUS_PLAYING && blokes.size() == 0 ) {
      wellDone=true;
      status=STATUS_LEVEL_COMPLETE;
    }
  }

  /**
   * Moves each enemy for one frame. Touching the player kills it unless the enemy is shocked or
   * either is riding a rock. The last enemy passing x -12 ends the level. Enemies on a rock fall
   * with it; free ones count down to turning ghost, and either drift as ghosts or walk the
   * tunnels, choosing exits at cell centres.
   */
  private void updateBlokeAI()
  {
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();

      if( console.spritesCollide( player.spriteId, bloke.spriteId ) ) {
        hitEntityId = bloke.spriteId;
        // A shocked or recovering enemy, with electroPhase 0 or more, is harmless.
        if( bloke.electroPhase < 0 ) {
          if( bloke.carryingRockId < 0 && player.carryingRockId < 0 ) {
             if( bloke.isGhost ) releaseGhost( bloke );
             status=STATUS_DIED;
             return;
          }
        }
      }

      // The escape ends the level as NEARLY rather than WELL DONE!, and the loop stops after the
      // removal.
      if( bloke.isEscaping && bloke.x <= -12 ) {
        // Remove the escaped enemy
        removeBloke( bloke );
        // level won...
        wellDone=false;
        status=STATUS_LEVEL_COMPLETE;
        break;
      }

      if( bloke.crushingRockId > -1 ) {
        // a crushed enemy stays put until its rock's landing ends and squashRockEnemies removes it
      } else if( bloke.carryingRockId > -1 ) {
        bloke.y += fallSpeed;
        bloke.update();
      } else if( bloke.electroPhase < 0 && bloke.shotStep < 0 ) {
        // Only enemies neither shocked nor firing count down or move.
        bloke.ghostCountdown--;

        if( ! bloke.isGhost )
        if( bloke.ghostCountdown < 0 ) {
          if( bloke.shotStep < 0 ) {
            if( JegMath.random(1,dropChance) == 1 ) {
              // With several enemies any of them may turn; the last one only below the top strip.
              if( blokes.size() > 1 ) {
                turnGhost(bloke);
              } else if( toRow(bloke.y) > 1 ) {
                turnGhost(bloke);
              }
            }
          }
        }

        if( bloke.isGhost ) {
          moveGhost(bloke);
          bloke.update();
          // ghostTimer counts down from ghostLifetime; blokeInHome needs it below 0 before a ghost
          // may settle.
          if( bloke.ghostTimer > -1 ) bloke.ghostTimer--;
          // A ghost settles at a cell centre of a fully cut cell; it is snapped to the exact
          // centre and becomes a walker again.
          if( blokeInHome(bloke) ) {
            snapBloke( bloke );
            releaseGhost( bloke );
          }
        }

        if( ! bloke.isGhost ) {
          boolean blokeMoved = false;

          // Routes are chosen only at cell centres; between them an enemy keeps going.
          if( isAtCellCenter( bloke.x, bloke.y ) ) {
            float[] theTarget = blokeTarget( bloke );
  	        float theTargetX = theTarget[0];
            float theTargetY = theTarget[1];
            int [] possibleExits = cellExits( toCol(bloke.x), toRow(bloke.y) );
            // The target and the cell's open exits feed chooseBlokeExit, and the choice is still
            // checked with canBlokeMove.
            int exitChoice = chooseBlokeExit( bloke, theTargetX, theTargetY, possibleExits );

            if( exitChoice > -1 ) {
              if( canBlokeMove( bloke, exitChoice ) ) {
                moveBlokeDir( bloke, exitChoice );
                blokeMoved = true;
              }
            }
          }

          // No exit was taken: keep going, or reverse when the way ahead is blocked.
          if( ! blokeMoved ) {
            if( canBlokeMove( bloke, bloke.facing ) ) {
              moveBlokeDir( bloke, bloke.facing );
            } else { // can't move normally, so try the opposite
              moveBlokeDir( bloke, oppositeFacing(bloke.facing) );
            }
          }

          bloke.update();
          setBlokeWalkAnim( bloke );
        }
      }
    }
  }

  /**
   * Pirate frames unless the enemy is a dragon; the frame set follows facing at 0.35 speed.
   */
  private void setBlokeWalkAnim( Digger bloke )
  {
    JegAnim[] walkFrame = pirateWalkFrames;
    if( bloke.type == DIG_DRAGON ) walkFrame = dragonWalkFrames;
    setBlokeAnim( bloke, walkFrame[bloke.facing], true, 0.35f );
    console.playAnim( bloke.spriteId );
    walkFrame = null;
  }

  /**
   * Scans every pixel along the cable. The first enemy found is shocked, with electroState 1 and
   * phase 0. The player's heldEnemyId records its id, which stops the cable growing. Only one enemy
   * can be held.
   */
  private void cableHitsEnemies( Digger player )
  {
    // abort if shooting not present or if shooting phase digger moving
    if( player.shotStep < 0 ) return;
    if( player.heldEnemyId > -1 ) return;

    // cables are vectors straight out from player
    int alongStart = -1, alongEnd = -1, across = -1;
    switch( player.facing ) {
      case 0: // up
        // For up and down, alongStart to alongEnd is a y range and across holds x. For left and
        // right they hold an x range and y.
        alongEnd = (int)player.y;
        alongStart = ((int)player.y)+shootOffset(player)-cableEdgeOffset(player.type, player.shotStep);
        across = (int)player.x;
        break;
      case 1: // right
        alongStart = (int)player.x;
        alongEnd = ((int)player.x)+shootOffset(player)+cableEdgeOffset(player.type,player.shotStep);
        across = (int)player.y;
        break;
      case 2: // down
        alongStart = (int)player.y;
        alongEnd = ((int)player.y)+shootOffset(player)+cableEdgeOffset(player.type, player.shotStep);
        across = (int)player.x;
        break;
      case 3: // left
        alongEnd = (int)player.x;
        alongStart = ((int)player.x)+shootOffset(player)-cableEdgeOffset(player.type, player.shotStep);
        across = (int)player.y;
        break;
      default: console.logError("unknown player.facing="+player.facing+" in CableDoEnemyCollison()"); break;
    }

    boolean collision=false;

    // Tests each enemy's bounds box, placed at its position, against every pixel of the cable from
    // start to tip; the first enemy hit is held and the scan ends.
    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      int[] bounds = bloke.getBounds();
      Rectangle blokeRect = new Rectangle( bounds[0]+(int)bloke.x, bounds[1]+(int)bloke.y, bounds[2], bounds[3] );
      for( int cLoop=alongStart; cLoop < alongEnd; cLoop++ ) {
        if( player.facing == 0 || player.facing == 2 ) {
          if( blokeRect.inside( across, cLoop ) ) collision=true;
        } else {
          if( blokeRect.inside( cLoop, across ) ) collision=true;
        }
        
        if( collision ) break;
      }

      // Holds the enemy: state 1 with phase raised from -1 to 0 starts the shock, any fireball it
      // had is stopped, and the cable shows electric frames.
      if( collision ) {
        bloke.electroState = 1;
        bloke.electroPhase++;
        bloke.electroDelay=-1;
        player.heldEnemyId = bloke.id;

        if( bloke.shotStep > -1 ) stopDragonFire(bloke);

        setElectroAnim( bloke );
        showCableElectro();
        return;
      }
    }
  }

  /**
   * Runs the shock for each enemy not on a rock. In state 1, while the player holds this enemy and
   * space stays down, the phase rises one step every 3 frames; passing 27, about 80 frames in,
   * kills it for points. Letting go or losing the hold switches to state 2, where the phase falls
   * one step every 10 frames until the enemy returns to state 0.
   */
  private void updateEnemyElectro()
  {
    Digger bloke = null;

    blokes.reset();
    while( blokes.hasNext() ) {
      bloke = (Digger)blokes.next();
      if( bloke.carryingRockId > -1 ) continue;
      if( bloke.crushingRockId > -1 ) continue;

      if( bloke.electroState == 1 ) { // light em up
        if( bloke.electroDelay > -1 ) {
          bloke.electroDelay--;
        } else if( player.heldEnemyId == bloke.id ) {
          if( spaceDown ) {
            console.playSound( "electric.au" );
            bloke.electroPhase++;
            if( bloke.electroPhase > 27 ) { // if bloke.electroPhase > longest sprite
              console.playSound( "kill.au" );
              // Points depend on whether console.time is even: 400 or 800 for a dragon, 300 or 600
              // for a pirate.
              if( bloke.type == DIG_DRAGON ) addScore( console.time % 2 == 0?400:800 );
              else addScore( console.time % 2 == 0?300:600 );
              spawnSmoke( bloke );
              removeBloke( bloke );
              retractCable();
            } else {
              setElectroAnim( bloke );
              // The cable alternates between electric and plain frames on even and odd phases.
              if( bloke.electroPhase % 2 == 0 ) showCableElectro();
              else showCable();
              bloke.electroDelay = 1;
            }
          } else { // space isn't pressed
            // Releasing space drops the hold and lets the enemy recover from its current phase.
            retractCable();
            bloke.electroState = 2; // recoverPhase
          }
        } else {
          // No longer held, for example after the cable retracted, so recovery begins.
          bloke.electroState = 2; // recoverPhase
        }
      }

      if( bloke.electroState == 2 ) {
        if( bloke.electroDelay > -1 ) {
          bloke.electroDelay--;
        } else {

          bloke.electroPhase--;
          // Recovered: back to the ghost image or walk frames, with electroPhase -1 and state 0 so
          // it moves and harms again.
          if( bloke.electroPhase < 0 ) {
            if( bloke.isGhost ) {
              setGhostSprite( bloke );
            } else {
              setBlokeWalkAnim( bloke );
            }
            bloke.electroState = 0;
          } else {
            setRecoverAnim( bloke );
            bloke.electroDelay = 8;
          }
        }
      }
    }
  }

  /**
   * Shows entry electroPhase of the type's shock sequence, held still so updateEnemyElectro
   * controls it.
   */
  private void setElectroAnim( Digger bloke )
  {
    JegAnim electroSprite = null;

    switch( bloke.type ) {
      case DIG_PIRATE:
        electroSprite = pirateElectroSprite;
        break;
      case DIG_DRAGON:
        electroSprite = dragonElectroSprite;
        break;
      default: console.logError("unknown enemy.type="+bloke.type+" in EnemySetElectroAnim()"); break;
    }

    bloke.image=electroSprite;
    console.setAnim( bloke.spriteId, bloke.image, false );
    console.setAnimFrame( bloke.spriteId, bloke.image, bloke.electroPhase );
    console.stopAnim( bloke.spriteId );
    electroSprite = null;
  }

  /**
   * Shows entry electroPhase of the recover sequence, which holds frame 8 at index 0 and frame 1
   * at index 26, so the frame climbs toward 8 as the phase counts down.
   */
  private void setRecoverAnim( Digger bloke )
  {
    JegAnim recoverSprite = null;

    switch( bloke.type ) {
      case DIG_PIRATE:
        recoverSprite = pirateRecoverSprite;
        break;
      case DIG_DRAGON:
        recoverSprite = dragonRecoverSprite;
        break;
      default: console.logError("unknown enemy.type="+bloke.type+" in EnemySetRecoverAnim()"); break;
    }

    bloke.image=recoverSprite;
    console.setAnim( bloke.spriteId, bloke.image, false );
    console.setAnimFrame( bloke.spriteId, bloke.image,  bloke.electroPhase );
    console.stopAnim( bloke.spriteId );
    recoverSprite = null;
  }

  /**
   * Puts every enemy back in its home with all shot, shock, ghost, rock and escape state cleared,
   * as used after the player loses a life.
   */
  private void resetBlokes()
  {
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      stopDragonFire( bloke );
      bloke.electroState = 0;
      bloke.isDigging = false;
      bloke.shotStep = -1;
      bloke.shotDelay = -1;
      bloke.electroPhase = -1;
      bloke.electroDelay = -1;
      bloke.heldEnemyId = -1;
      bloke.carryingRockId = -1;
      bloke.crushingRockId = -1;
      bloke.isGhost = false;
      bloke.isEscaping = false;

      bloke.x = bloke.homeX;
      bloke.y = bloke.homeY;
      bloke.facing = bloke.homeFacing;
      bloke.update();
      setBlokeWalkAnim( bloke );
    }
  }

  /**
   * Picks the open exit whose neighbouring point is nearest, by squared distance, to the target,
   * skipping the way back. Exits are tried up, right, down, left and a tie keeps the earlier one;
   * -1 means none. At (180, 204) facing right, target (108, 108), exits up and left: left is the
   * way back, so up wins with 72 squared plus 72 squared.
   */
  private int chooseBlokeExit( Digger bloke, float targetX, float targetY, int [] possibleExits )
  {
    int theCol, theRow;
    int checkExit = -1;

    int checkCellCenterX = -1;
    int checkCellCenterY = -1;

    int exitFacing = -1;
    int bestX, bestY;
    bestX = bestY = -1;
    float xLen, yLen;
    float bestDist = Float.MAX_VALUE;
    float checkDist = -1.0f;
    for( int i=0; i < 4; i++ ) {
      theCol = toCol( bloke.x );
      theRow = toRow( bloke.y );
   
      checkExit = possibleExits[i];
      switch( checkExit ) {
        case 0: // top exit
          theRow--;
          checkCellCenterX = (int)bloke.x;
          checkCellCenterY = cellCenterY(theRow);
          break;
        case 1: // right exit
          theCol++;
          checkCellCenterX = cellCenterX(theCol);
          checkCellCenterY = (int)bloke.y;
          break;
        case 2: // bottom exit
          theRow++;
          checkCellCenterX = (int)bloke.x;
          checkCellCenterY = cellCenterY(theRow);
          break;
        case 3: // left exit
          theCol--;
          checkCellCenterX = cellCenterX(theCol);
          checkCellCenterY = (int)bloke.y;
          break;
      }

      // ignore exit we came from
      if( possibleExits[i] > -1 )
      if( i != oppositeFacing( bloke.facing ) ) {
        // FIND IF THIS ROUTE TAKES US CLOSEST TO THE TARGET
        xLen = Math.abs( checkCellCenterX - targetX );
        yLen = Math.abs( checkCellCenterY - targetY );
        checkDist = (xLen * xLen) + (yLen * yLen);

        if( checkDist < bestDist ) {
          bestDist = checkDist;
          exitFacing = i;
        }
      }
    }

    return( exitFacing );
  }

  /**
   * Enemies chase the player; the last one left heads for (36, 36), the centre of column 1, row 1,
   * and once in that cell its target moves to x -24 and it is marked escaping.
   */
  private float[] blokeTarget( Digger bloke )
  {
    float theTargetX = (36);
    float theTargetY = (36);

    if( blokes.size() == 1 ) {
      if( bloke.isEscaping ) {
        theTargetX = -24;
      } else if( toCol(bloke.x) == toCol(theTargetX) && toRow(bloke.y) == toRow(theTargetY) ) {
        // last bloke reached the top-left cell, so it heads off screen
        theTargetX = -24;
        bloke.isEscaping = true;
      }
    } else {
      theTargetX=player.x;
      theTargetY=player.y;
    }

    float[] result =  { theTargetX, theTargetY };
    return( result );
  }

  /**
   * An exit needs this cell dug past its centre toward that side and the neighbour dug past its
   * centre from the facing side: up needs cutLowerY here below the centre and cutUpperY in the row
   * above over its centre. Missing exits are -1, others their facing code, so the result is
   * indexed by direction.
   */
  private int[] cellExits( int theCol, int theRow )
  {
    int exitUp = -1;
    int exitRight = -1;
    int exitDown = -1;
    int exitLeft = -1;

    // UP CHECK
    if( cutLowerY[theCol][theRow] > cellCenterY(theRow) )
    if( theRow-1 >= 0 )
    if( cutUpperY[theCol][theRow-1] < cellCenterY(theRow-1) ) {
      exitUp = 0;
    }

    // RIGHT CHECK
    if( cutLeftX[theCol][theRow] < cellCenterX(theCol) )
    if( theCol+1 < 14 )
    if( cutRightX[theCol+1][theRow] > cellCenterX(theCol+1) ) {
      exitRight = 1;
    }

    // DOWN CHECK
    if( cutUpperY[theCol][theRow] < cellCenterY(theRow) )
    if( theRow+1 < 16 )
    if( cutLowerY[theCol][theRow+1] > cellCenterY(theRow+1) ) {
      exitDown = 2;
    }

    // LEFT CHECK
    if( cutRightX[theCol][theRow] > cellCenterX(theCol) )
    if( theCol-1 >= 0 )
    if( cutLeftX[theCol-1][theRow] < cellCenterX(theCol-1) ) {
      exitLeft = 3;
    }
    int[] result = { exitUp,exitRight,exitDown,exitLeft };

    return( result );
  }

  private void setGhostSprite( Digger bloke )
  {
    JegAnim phantomSprite = bloke.type==DIG_DRAGON?dragonGhostSprite:pirateGhostSprite;
    console.setAnim( bloke.spriteId, phantomSprite, false );
    console.stopAnim( bloke.spriteId );
    phantomSprite = null;
  }

  /**
   * Moves straight through soil toward the target: exactly 0, 90, 180 or 270 degrees gives a
   * straight step at enemySpeed, anything else a diagonal step of ghostDiagonalSpeed on both axes.
   * Facing changes only on those four exact angles.
   */
  private void moveGhost( Digger ghostBloke )
  {
    float[] theTarget = blokeTarget( ghostBloke );
    // get return value in range 0-360 (clockwise, 0 = up, 90 = right, etc)
    int angle = angleBetween(ghostBloke.x, ghostBloke.y, theTarget[0], theTarget[1] );
    if( angle==0 || angle==360 ) {
      ghostBloke.y -= enemySpeed;
    } else if( angle > 0 && angle < 90 ) { // top-right
      ghostBloke.x += ghostDiagonalSpeed;
      ghostBloke.y -= ghostDiagonalSpeed;
    } else if( angle==90 ) {
      ghostBloke.x += enemySpeed;
    } else if( angle > 90 && angle < 180 ) { // bottom-right
      ghostBloke.x += ghostDiagonalSpeed;
      ghostBloke.y += ghostDiagonalSpeed;
    } else if( angle==180 ) {
      ghostBloke.y += enemySpeed;
    } else if( angle > 180 && angle < 270 ) { // bottom-left
      ghostBloke.x -= ghostDiagonalSpeed;
      ghostBloke.y += ghostDiagonalSpeed;
    } else if( angle==270 ) {
      ghostBloke.x -= enemySpeed;
    } else if( angle > 270 && angle < 360 ) { // top-left
      ghostBloke.x -= ghostDiagonalSpeed;
      ghostBloke.y -= ghostDiagonalSpeed;
    } else {
      console.logError("unknown angle="+angle+" in GhostGetMove()");
    }

    switch( angle ) {
      case 0:
      case 360: ghostBloke.facing=0; break;
      case 90: ghostBloke.facing=1; break;
      case 180: ghostBloke.facing=2; break;
      case 270: ghostBloke.facing=3; break;
    }

    theTarget = null;
  }

  /**
   * Back to a walker, with respawnDelay frames before it may turn ghost again.
   */
  private void releaseGhost( Digger ghostBloke )
  {
    setBlokeWalkAnim( ghostBloke );
    activeGhosts--;
    ghostBloke.isGhost=false;
    ghostBloke.ghostCountdown=respawnDelay;
    ghostBloke.ghostCol = -1;
    ghostBloke.ghostRow = -1;
  }

  /**
   * At most two ghosts at once; the cell where it turned is recorded and ghostTimer starts at
   * ghostLifetime.
   */
  private void turnGhost( Digger ghostBloke )
  {
    if( activeGhosts >= 2 ) {
      return;
    }

    activeGhosts++;
    setGhostSprite( ghostBloke );
    ghostBloke.ghostCol = toCol( ghostBloke.x );
    ghostBloke.ghostRow = toRow( ghostBloke.y );
    ghostBloke.ghostTimer = ghostLifetime;
    ghostBloke.isGhost = true;
  }

  private int angleBetween( float sx, float sy, float ex, float ey )
  {
    float angle = JegMath.angle( sx, sy, ex, ey );
    return( (int)angle );
  }

  /**
   * Per-frame shots for enemies not shocked or on a rock: a live fireball is tested against soil,
   * then the player, and a free dragon may start a shot. shotStep counts through the wind-up and
   * then the fireball steps.
   */
  private void updateEnemies()
  {
    if( blokes == null ) return;

    blokes.reset();
    Digger bloke;
    while( blokes.hasNext() ) {
      bloke = (Digger)blokes.next();

      if( bloke.carryingRockId > -1 ) continue;
      if( bloke.crushingRockId > -1 ) continue;
      if( bloke.electroPhase > -1 ) continue;
      // shotStep 40 and above means a fireball exists, so tunnel and player hits are checked first.
      if( bloke.shotStep >= 40 ) {
        cableTunnelHit( bloke );
        if( bloke.shotStep >= 40 ) fireballHitsPlayer( bloke );
      }

      if( bloke.type != DIG_DRAGON ) continue;
      if( bloke.isGhost ) continue;

      // advance dragon fireball
      if( bloke.shotStep < 0 ) {
        // choose if can continue and if dragon can fire
        if( fireballSpriteId < 0 ) {
          // Odds per frame: a random bound between 1 and (21 - level) x 50, held in 300 to 1000,
          // then 1 in that bound. Level 1 gives odds between 1 in 300 and 1 in 1000; at level 15
          // the inner bound is at most 300, giving 1 in 300.
          if( JegMath.random(1,JegMath.clampInt(JegMath.random(1,((21-level)*50)),300,1000)) == 1 ) {
            startDragonShot( bloke );
          }
        }
      } else {
        // dragon fire pre-sequence
        if( bloke.shotDelay < 0 ) {
          // Wind-up steps 0 to 39 advance every frame, because shotDelay stays -1. At 40 the fireball
          // appears, and steps 41 to 58 then come every 3 frames.
          bloke.shotStep++;
          // Past step 58 the fireball ends.
          if( bloke.shotStep > 58 ) {
            stopDragonFire( bloke );
          } else if( bloke.shotStep == 40 ) {
            // start the fireball
            beginDragonFire( bloke );
          } else if( bloke.shotStep > 40 ) {
            console.setAnimFrame( fireballSpriteId, fireFrames[bloke.facing], bloke.shotStep-40 );
            console.stopAnim( fireballSpriteId );
            showFireball( bloke );
            bloke.shotDelay = 1; // shoot delay
          }
        // dragon fire sequence
        } else {
          bloke.shotDelay--;
        }
      }
    }
  }

  /**
   * Starts the wind-up at step 0 with a delay of 1; the fireball sprite itself is added later, at
   * step 40.
   */
  private void startDragonShot( Digger bloke )
  {
    // we must give fireball id a value to prevent two fire-balls on screen at once
    bloke.shotStep=0; // dragon step
    bloke.shotDelay=1; // shoot delay
    fireballSpriteId = 6969;

    console.setAnim( bloke.spriteId, dragonShootFrames[bloke.facing], false );
    console.stopAnim( bloke.spriteId );
  }

  /**
   * Adds the fireball sprite on layer 50010 at frame 0 and plays the dragon sound.
   */
  private void beginDragonFire( Digger bloke )
  {
  	bloke.shotDelay=1; // shoot delay
    console.setAnim(bloke.spriteId, dragonShootFrames[bloke.facing], false );
    console.stopAnim( bloke.spriteId );

    int layerNum = 50010;
    fireballSpriteId = console.addSprite( "fb", fireFrames[bloke.facing], 0, 0, layerNum );
    showFireball(bloke);
    console.setAnimFrame( fireballSpriteId, fireFrames[bloke.facing], bloke.shotStep-40 );
    console.stopAnim( fireballSpriteId );
    console.playSound( "dragon.au" );
  }

  /**
   * Removes the single fireball, restores walking frames and clears the shot state; resetBlokes
   * calls it for every enemy.
   */
  private void stopDragonFire( Digger bloke )
  {
    removeFireball();
    console.setAnim( bloke.spriteId, dragonWalkFrames[bloke.facing], true );
    bloke.shotStep = -1;
    bloke.shotDelay = -1;
    console.stopSound( "dragon.au" );
  }

  /**
   * Puts the fireball's centre 55 pixels beyond the mouth, half the 110-pixel fire frame, and
   * resizes its box for the current step.
   */
  private void showFireball( Digger bloke )
  {
    float x = 10.0f;
    float y = 10.0f;
    // set sprite XY based on bloke direction
    switch( bloke.facing ) {
      case 0: // up
        x = bloke.x;
        y = bloke.y+shootOffset(bloke)-55;
        break;
      case 1: // right
        y = bloke.y;
        x = bloke.x+shootOffset(bloke)+55;
        break;
      case 2: // down
        x = bloke.x;
        y = bloke.y+shootOffset(bloke)+55;
        break;
      case 3: // left
        y = bloke.y;
        x = bloke.x+shootOffset(bloke)-55;
        break;
      default: console.logError("unknown enemy.facing="+bloke.facing+" in EnemyStarthooting()"); break;
    }

    console.moveSprite( fireballSpriteId, (int)x, (int)y );
    setFireRect( bloke );
  }

  private void removeFireball()
  {
    if( fireballSpriteId > -1 ) console.removeSprite(fireballSpriteId);
    fireballSpriteId = -1;
  }

  /**
   * Box from the sprite's near end, as long as the step's reach: step 45 gives 91 pixels.
   */
  private void setFireRect( Digger bloke )
  {
    int startX = -55;
    int startY = -14;
    int width = cableEdgeOffset(bloke.type, bloke.shotStep);
    int height = 28;

    console.setCollisionBox( fireballSpriteId, new Rectangle( startX, startY, width, height ) );
  }
 
  /**
   * Tests only the part of the fireball added on this step against the player's bounds. At step 40
   * the previous step maps to -1 and a length of 0, so the first slice runs from the mouth to 13
   * pixels.
   */
  private void fireballHitsPlayer( Digger bloke )
  {
    if( bloke.shotStep < 0 ) return;

    // the newest slice of the fireball, from the previous step's end to the current end
    int alongStart = -1;
    int alongEnd = -1;
    int across = -1;

    switch( bloke.facing ) {
      case 0: // up
        alongEnd = ((int)bloke.y)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep-1);
        alongStart = ((int)bloke.y)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep);
        across = (int)bloke.x;
        break;
      case 1: // right
        alongStart = ((int)bloke.x)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep-1);
        alongEnd = ((int)bloke.x)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep);
        across = (int)bloke.y;
        break;
      case 2: // down
        alongStart = ((int)bloke.y)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep-1);
        alongEnd = ((int)bloke.y)+shootOffset(bloke)+cableEdgeOffset(bloke.type,bloke.shotStep);
        across = (int)bloke.x;
        break;
      case 3: // left
        alongEnd = ((int)bloke.x)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep-1);
        alongStart = ((int)bloke.x)+shootOffset(bloke)-cableEdgeOffset(bloke.type,bloke.shotStep);
        across = (int)bloke.y;
        break;
      default: console.logError("unknown enemy.facing="+bloke.facing+" in FireballDoPlayerCollison()"); break;
    }

    boolean collision = false;
    int[] bounds = player.getBounds();
    Rectangle playerRect = new Rectangle( bounds[0]+(int)player.x, bounds[1]+(int)player.y, bounds[2], bounds[3] );
    for( int cLoop=alongStart; cLoop < alongEnd; cLoop++ ) {
      if( bloke.facing == 0 || bloke.facing == 2 ) {
        if( playerRect.inside( across, cLoop ) ) collision=true;
      } else {
        if( playerRect.inside( cLoop, across ) ) collision=true;
      }

      if( collision ) break;
    }

    if( collision ) {
    	status=STATUS_DIED;
    }
  }

  /**
   * Places 1 to 3 rocks below level 3 and 4 to 6 from then on, each at a random cell in rows 4 to
   * 14 where that cell and the one below are undug; stopping at row 14 keeps row + 1 on the grid.
   */
  private void buildRocks()
  {
    int rockNum = 0;
    if( level < 3 ) rockNum = JegMath.random(1,3);
    else rockNum = JegMath.random(4,6);

    rocks = null;
    rocks = new JegList( rockNum );

    for( int a=0; a < rockNum; a++ ) {
      int col = -1, row = -1;
      boolean placingRock = false;

      while( ! placingRock ) {
        col = JegMath.random( 0,13 );
        row = JegMath.random( 4,14 );

        if( ! verticalCut[col][row]
        && ! horizontalCut[col][row]
        && ! verticalCut[col][row+1]
        && ! horizontalCut[col][row+1] ) {
          placingRock = true;
        }
      }

      // Rocks sit at their cell's centre.
      Sprite rock = new Sprite( console,
                              ((col*24)+12), ((row*24)+12), // x,y
                              col, row,
                              a, // id
                              rockSprite );
      rocks.add(rock);
      
      rock = null;
    }
  }

  private void removeRock( Sprite rock )
  {
    rock.remove();
    rocks.remove(rock);
    rock = null;
  }

  private void clearRocks()
  {
    if( rocks == null ) return;

    Sprite rock = null;
    rocks.reset();
    while( rocks.hasNext() ) {
      rock = (Sprite)rocks.next();
      removeRock( rock );
    }

    rock = null;
  }

  /**
   * Each rock sits until the cell below is dug and the player is not right under it, then shakes,
   * falls at fallSpeed, and on landing plays a squash, after which what it crushed is removed and
   * scored and the rock goes. A player it crushed dies then.
   */
  private void updateRocks()
  {
    if( rocks == null ) return;

    Sprite rock = null;

    rocks.reset();
    while( rocks.hasNext() ) {
      rock = (Sprite)rocks.next();
      if( rock.bouncing ) {
        // if bounce animation is finished, then destroy rock
        if( console.isAnimFinished( rock.spriteId ) ) {
          // Landing animation over: crushed enemies are removed and scored before the rock goes.
          squashRockEnemies( rock );
          removeRock( rock );
          if( player.crushingRockId == rock.id ) status = STATUS_DIED;
        }
      } else if( rock.falling ) {
        rock.y += fallSpeed;

        rock.col = toCol( rock.x );
        rock.row = toRow( rock.y );

        rock.update();

        // Picks up anything it touches on the way down.
        rockPressesBlokes( rock );

        // Landed: anything carried becomes crushed.
        if( rockBlocked( rock ) ) {
          rock.bouncing = true;
          rock.falling = false;
          rockSquashesBlokes( rock );
          playRockLand( rock );
        } // bounce check
      } else if( rock.shaking ) {
        if( console.isAnimFinished( rock.spriteId ) ) {
          rock.falling = true; // now falling!
          rock.shaking = false;
        }
      } else { // sitting
        // if the cell below has been dug, AND the player is NOT directly
        // below, then shake the rock
        int checkCol = rock.col;
        int checkRow = rock.row+1;

        // The cell below counts as undug while it is dug less than 2 pixels down from its top and
        // the digs from the left, right and bottom have not come within 2 pixels of the opposite
        // edge.
        if( cutLowerY[checkCol][checkRow] < (cellTopEdge(checkRow)+2)
        && cutLeftX[checkCol][checkRow] > (cellLeftEdge(checkCol)+2)
        && cutUpperY[checkCol][checkRow] > (cellTopEdge(checkRow)+2)
        && cutRightX[checkCol][checkRow] < (cellRightEdge(checkCol)-2) ) {
          continue; // nothing dug below
        }

        int playerCol = toCol( player.x );
        int playerRow = toRow( player.y );

        // A rock with the player right below it stays put.
        if( playerCol == rock.col ) {
          if( playerRow == rock.row+1 ) {
            continue; // player is directly below
          }
        }

        setRockShaking( rock );
        rock.shaking = true;
      }
    }

    rock = null;
  }

  /**
   * Anything the falling rock touches is carried down with it through carryingRockId. The player's
   * cable is retracted and the squashed image shown.
   */
  private void rockPressesBlokes( Sprite rock )
  {
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      if( console.spritesCollide( rock.spriteId, bloke.spriteId ) ) {
        // Snaps the body to the rock's y once; after that updateBlokeAI moves it down with the
        // rock.
        if( bloke.carryingRockId != rock.id ) {
          bloke.carryingRockId = rock.id;
          bloke.y = rock.y;

          JegAnim squashSprite = bloke.type==DIG_DRAGON?dragonSquashedSprite:pirateSquashedSprite;
          console.setAnim( bloke.spriteId, squashSprite, false );
          console.setAnimFrame( bloke.spriteId, squashSprite, 0 );
          console.stopAnim( bloke.spriteId );
        }
      }
    }

    // The player is held at the rock's height every frame while touching it.
    if( console.spritesCollide( rock.spriteId, player.spriteId ) ) {
      if( player.carryingRockId != rock.id ) {
        player.carryingRockId = rock.id;
      }
      retractCable();
      console.setSpriteImage( player.spriteId, "ddman_squashed.gif" );
      console.stopAnim( player.spriteId );
      player.y = rock.y;
    }
  }

  /**
   * Checks the bottom of the rock's box. Off the grid it lands; the row right below its starting
   * row is always fallen through; any later row stops it once the bottom passes that row's
   * dug-from-top extent. Starting in row 5, it passes row 6, and in an undug row 7 lands as soon
   * as its bottom reaches 168.
   */
  private boolean rockBlocked( Sprite rock )
  {
    float bottom = (rock.y + rock.boundsY + rock.boundsHeight); // bottom of the rock

    int nextRow = toRow( bottom );

    boolean result = false;
    if( nextRow >= 16 ) result=true; // off screen
    else if( nextRow != rock.startRow+1 ) {
      // there's a gap between the rock's Y and the next row, so check bounds
      if( bottom >= cutLowerY[rock.col][nextRow] ) {
        result = true; // stop between rows
      }
    }

    return( result );
  }

  private void playRockLand( Sprite rock )
  {
    console.setAnim( rock.spriteId, rockSquashSprite, false );
    console.setAnimSpeed( rock.spriteId, 0.25f );
    console.playAnim( rock.spriteId );
    console.playSound( "rock.au" );
  }

  private void setRockShaking( Sprite rock )
  {
    console.setAnim( rock.spriteId, rockShakeSprite, false );
    console.setAnimSpeed( rock.spriteId, 0.5f );
    console.playAnim( rock.spriteId );
  }

  /**
   * Removes the enemies crushed by this rock and scores by count: 1 gives 1000, 2 give 2500, up to
   * 15000 for 6.
   */
  private void squashRockEnemies( Sprite rock )
  {
    if( blokes == null ) return;

    int cSquashed = 0;
    int addScoreSquished = 0;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      if( bloke.crushingRockId == rock.id ) { // if squashed with same ID
        removeBloke( bloke );
        cSquashed++;
      }
    }

    switch( cSquashed ) {
      case 0: addScoreSquished = 0; break;
      case 1: addScoreSquished = 1000; break;
      case 2: addScoreSquished = 2500; break;
      case 3: addScoreSquished = 5000; break;
      case 4: addScoreSquished = 7500; break;
      case 5: addScoreSquished = 10000; break;
      case 6: addScoreSquished = 15000; break;
      default: console.logError("unknown cSquashed="+cSquashed+" in RockRemoveAllSquashees()"); break;
    }

    addScore( addScoreSquished );
  }

  private void rockSquashesBlokes( Sprite rock )
  {
    // Carried becomes crushed: crushingRockId takes the rock id and the body is set under the rock.
    // Enemy sprites remove themselves when the squash animation ends. The list entries are dropped
    // in squashRockEnemies.
    if( blokes == null ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      if( bloke.carryingRockId == rock.id ) {
        bloke.crushingRockId = rock.id;
        bloke.carryingRockId = -1;
        bloke.y = rock.y + rock.boundsY + rock.boundsHeight;

        JegAnim squashSprite = bloke.type==DIG_DRAGON?dragonSquashedSprite:pirateSquashedSprite;
        console.setAnim( bloke.spriteId, squashSprite, false );
        console.setAnimFrame( bloke.spriteId, squashSprite, 0 );
        console.setAnimSpeed( bloke.spriteId, 0.1f );
        console.playAnim( bloke.spriteId );
        console.removeWhenFinished( bloke.spriteId );
      }
    }

    // A crushed player stays under the rock; updateRocks sets STATUS_DIED when its landing
    // animation finishes.
    if( player.carryingRockId == rock.id ) {
      player.crushingRockId = rock.id;
      player.carryingRockId = -1;
      player.y = rock.y + rock.boundsY + rock.boundsHeight;
    }
  }

  /**
   * True when a rock sits in the cell of the bloke's centre.
   */
  private boolean isRockAt( Digger bloke )
  {
    if( rocks != null ) {
      int col = toCol( bloke.x );
      int row = toRow( bloke.y );

      Sprite rock = null;

      rocks.reset();
      while( rocks.hasNext() ) {
        rock = (Sprite)rocks.next();
        if( col == rock.col ) {
          if( row == rock.row ) {
            return( true );
          }
        }
      }
    }

    return( false );
  }

  /**
   * Probes a point on the facing side of the hitbox, shifted by one playerSpeed, and reports a
   * rock in that point's cell.
   */
  private boolean isRockBlocking( Digger player )
  {
    if( rocks != null ) {
      float x = player.x;
      float y = player.y;

      switch( player.facing ) {
        case 0: y = y + player.hitY - playerSpeed; break; // into bloke's head
        case 1: x = x + player.hitX + player.hitWidth - playerSpeed; break; // between bloke's right shoulder
        case 2: y = y + player.hitY + player.hitHeight - playerSpeed; break; // into bloke's feet
        case 3: x = x + player.hitX - playerSpeed; break; // between bloke's left shoulder
      }

      int col = toCol( x );
      int row = toRow( y );

      Sprite rock = null;

      rocks.reset();
      while( rocks.hasNext() ) {
        rock = (Sprite)rocks.next();
        if( col == rock.col ) {
          if( row == rock.row ) {
            return( true );
          }
        }
      }
    }

    return( false );
  }

  /**
   * On death, removes rocks that are shaking, falling or landing; sitting rocks stay for the next
   * life.
   */
  private void removeRocks()
  {
    if( rocks == null ) return;

    Sprite rock = null;
    rocks.reset();
    while( rocks.hasNext() ) {
      rock = (Sprite)rocks.next();
      if( rock.shaking || rock.falling || rock.bouncing ) {
        removeRock( rock );
      }
    }
    rock = null;
  }

  private void setLoadingSound( boolean loading )
  {
    if( loading ) console.setBackgroundSound( loadingSoundName );
    else console.setBackgroundSound( emptyString );
  }

  /**
   * Loops the ghost sound while any ghost is neither shocked nor recovering, and stops it
   * otherwise.
   */
  private void setBlokeDangerSound()
  {
    if( blokes == null ) return;

    boolean isFound = false;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      if( bloke.isGhost )
      if( bloke.electroState != 1 && bloke.electroState != 2 ) {
        isFound = true;
      }

      bloke = null;
      if( isFound ) break;
    }

    if( isFound ) console.loopSound( "ghost.au", true );
    else console.stopSound( "ghost.au" );
  }

  /**
   * Column 7, row 8 snaps to (180, 204).
   */
  private void snapBloke( Digger bloke )
  {
    int col = toCol( bloke.x );
    int row = toRow( bloke.y );
    bloke.x = (col*24)+12;
    bloke.y = (row*24)+12;
  }

  /**
   * Checks the next cell in the new direction for a rock. Targets in or past border rows 0 and 15,
   * or border columns 0 and 13, return true without that check.
   */
  private boolean canPlayerMove( int newFacing )
  {
    int col = toCol( player.x );
    int row = toRow( player.y );

    switch( newFacing ) {
      case 0: row--; break;
      case 1: col++; break;
      case 2: row++; break;
      case 3: col--; break;
    }

    boolean moveOK = true;

    if( row <= 0 || row >= 15 ) {
    } else if( col <= 0 || col >= 13 ) {
    } else if( rocks != null ) {
      Sprite rock = null;

      rocks.reset();
      while( rocks.hasNext() ) {
        rock = (Sprite)rocks.next();
        if( rock.col == col && rock.row == row ) {
          moveOK = false;
          break;
        }
      }
    }

    return( moveOK );
  }

  /**
   * Pixel offset of the cable or fireball origin from the centre along the facing axis, per type
   * and facing; other types log an error and give -1.
   */
  private int shootOffset( Digger d )
  {
    int offset = -1;
    switch( d.type ) {
      case DIG_PLAYER:
        switch( d.facing ) {
          case 0: offset = -7; break;
          case 1: offset = 7; break;
          case 2: offset = 10; break;
          case 3: offset = -11; break;
          default: console.logError("unknown bloke.facing="+d.facing+"in GetShootSourceOffset() -- a"); break;
        }
        break;
      case DIG_DRAGON:
        switch( d.facing ) {
          case 0: offset = -20; break;
          case 1: offset = 17; break;
          case 2: offset = 6; break;
          case 3: offset = -17; break;
          default: console.logError("unknown bloke.facing="+d.facing+"in GetShootSourceOffset() -- b"); break;
        }
        break;
      default: console.logError("unknown bloke.type="+d.type+" in GetShootSourceOffset()"); break;
    }
    return( offset );
  }

  /**
   * A ghost may settle only when all three hold: its centre is inside a small box at the cell
   * centre, ceil(enemySpeed x 4) pixels wide (2 at speed 0.45, 11 to 12 pixels past the cell
   * edge), the cell is fully cut in either axis, and ghostTimer is below 0.
   */
  private boolean blokeInHome( Digger bloke )
  {
    int col = toCol( bloke.x );
    int row = toRow( bloke.y );

    int width = (int)(Math.ceil(enemySpeed*4));
    int height = (int)(Math.ceil(enemySpeed*4));
    int boxX = ((col*24))+((24-width)/2);
    int boxY = ((row*24))+((24-height)/2);
    Rectangle rect = new Rectangle( boxX, boxY, width, height );

    int truthValue = 0;

    if( rect.inside( (int)bloke.x, (int)bloke.y ) ) truthValue++;
    if( verticalCut[col][row] || horizontalCut[col][row] ) truthValue++;
    if( bloke.ghostTimer < 0 ) truthValue++;

    if( truthValue < 3 ) {
      return( false );
    } else {
      return( true );
    }
  }

  /**
   * Level-based rates: spawn delay 50 x (31 - level) held in 400 to 1500 frames (1500 at level 1,
   * 400 from level 23), respawn 50 x (15 - level) held in 300 to 750 (700 at level 1, 300 from
   * level 9).
   */
  private void setDifficulty()
  {
    spawnDelayFrames = JegMath.clampInt( 50*(31-level), 400, 1500 );
    respawnDelay = JegMath.clampInt( 50*(15-level), 300, 750 );
    dropChance = 750;
    activeGhosts = 0;
    ghostLifetime = 100;
  }

  /**
   * Adds the six HUD texts and fills in the numbers.
   */
  private void drawLabels()
  {
    console.showText("scoreT",scoreLabel,1);
    console.showText("hiscoreT",hiScoreLabel,1);
    console.showText("livesT",livesLabel,1);
    console.showText("score",scoreValue,1);
    console.showText("hiscore",hiScoreValue,1);
    console.showText("lives",livesValue,1);
    drawScore();
    drawLives();
    drawHiScore();
  }

  /**
   * Adds points and gives one life when the score passes extraLifeScore, moving that 10000 higher:
   * 24990 plus 300 passes 25000, gives a life, and the next comes at 35000. One call gives at most
   * one life.
   */
  private void addScore( int addScore )
  {
    score += addScore;
    if( score > extraLifeScore ) {
      addLives(1);
      extraLifeScore += 10000;
      console.playSound("elife.au");
    }
    drawScore();
    if( score > hiScore ) {
      hiScore = score;
      drawHiScore();
    }
  }

  private void addLives( int addLives )
  {
    lives += addLives;
    drawLives();
  }

  private void drawScore()
  {
    scoreValue.setNumber( score );
    scoreValue.setPosition( scoreX, 28 );
  }

  private void drawLives()
  {
    livesValue.setNumber( lives );
    livesValue.setPosition( livesX, 28 );
  }

  private void drawHiScore()
  {
    hiScoreValue.setNumber( hiScore );
    hiScoreValue.setPosition( hiScoreX, 28 );
  }

  /**
   * Speeds enemies by 0.3 capped at 0.99 (0.45 becomes 0.75) and makes ghosting quick: no spawn
   * delay, 100-frame respawn, 1 in 50 chance per frame.
   */
  private void increaseDifficulty()
  {
    enemySpeed = JegMath.clamp(enemySpeed+0.3f, enemySpeed, 0.99f);
    spawnDelayFrames = 0;
    respawnDelay = 100;
    dropChance = 50;
  }

  /**
   * With a bonus out, touching it scores by type and removes it, and its timer removes it when it
   * runs out; with none out, a roll of 0 from 0 to 2000 spawns one.
   */
  private void processBonus()
  {
    if( bonusSpriteId > -1 ) {
      if( console.spritesCollide(bonusSpriteId, player.spriteId) ) {
        int addScore = 0;

        switch( bonusType ) {
          case 0: addScore = 1000; break;
          case 1: addScore = 1000; break;
          case 2: addScore = 750; break;
          case 3: addScore = 500; break;
          case 4: addScore = 400; break;
          default: console.logError("unknown bonusType="+bonusType+" in ProcessBonus()"); break;
        }

        addScore( addScore );
        removeBonus();
        console.playSound("bonus.au");
      }
      // remove bonus after timer has run out
      if( bonusTimer < 0 ) {
        removeBonus();
      } else {
        bonusTimer--;
      }
    } else {
      if( JegMath.random(0,2000) == 0 ) {
        spawnBonus();
      }
    }
  }

  /**
   * Rolls 0 to 99: below 35 type 4, 35 to 54 type 3, 55 to 74 type 2, 75 to 88 type 1, 89 and up
   * the dollar, type 0. The bonus appears near the screen centre with a 2 by 2 box, so the player
   * must reach its middle.
   */
  private void spawnBonus()
  {
    if( bonusSpriteId > -1 ) return;

    JegAnim bonus = null;
    int roll = JegMath.random( 0,99 );
    int layerNum = 49999;
    float scale=0.25f;
    Rectangle collisionBox = new Rectangle(-1,-1,2,2);

    if( roll < 35 ) { bonus = treasure4Sprite; bonusType=4; }
    else if( roll < 55 ) { bonus = treasure3Sprite; bonusType=3; }
    else if( roll < 75 ) { bonus = treasure2Sprite; bonusType=2; }
    else if( roll < 89 ) { bonus = treasure1Sprite; bonusType=1; }
    else { bonus = dollarSprite; bonusType=0; }

    bonusSpriteId = console.addSprite( "bonus", bonus, (screenWidth/2)+12, (screenHeight/2)+12, layerNum );
    console.setCollisionBox( bonusSpriteId, collisionBox );
    console.setAnimSpeed( bonusSpriteId, scale );

    // Lifetime 50 x (16 - level) held in 250 to 750 frames: 750 at level 1, 250 from level 11.
    bonusTimer = JegMath.clampInt( 16-level, 5, 15 );
    bonusTimer *= 50;
  }

  private void removeBonus()
  {
    if( bonusSpriteId < 0 ) return;

    console.removeSprite( bonusSpriteId );
    bonusSpriteId = -1;
    bonusType = -1;
    bonusTimer = -1;
  }

  private void spawnSmoke( Digger bloke )
  {
    int layerNum = 50000 + (int)bloke.y;
    int smokeSpriteId = console.addSprite( "smoke", puffSprite, (int)bloke.x, (int)bloke.y, layerNum );
    console.setAnim( smokeSpriteId, puffSprite, false );
    console.removeWhenFinished( smokeSpriteId );
    console.setAnimSpeed( smokeSpriteId, 0.5f );
  }

  private void removeSmoke()
  {
    for( int a=0; a < 40; a++ ) {
      console.removeSprites("smoke");
    }
  }

  /**
   * Forgets the per-level sprite ids so the guards treat them as absent for the new level.
   */
  private void resetSpriteIds()
  {
    bgSpriteId = -1;
    cableSpriteId = -1;
    fireballSpriteId = -1;
    bonusSpriteId = -1;
    spareSpriteId = -1;
  }

  private void logBlokes()
  {
    if( blokes == null ) return;
    if( blokes.size() <= 0 ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();
      console.logError("e"+bloke.id+".si="+bloke.spriteId);
    }
  }

  /**
   * Debug dump of sprite ids for the background, cable, fireball, bonus, player, rocks and
   * enemies, bound to the q key.
   */
  private void logState( boolean before )
  {
    console.logError("**** "+(before?"before":"after")+" \u00ed****");
    console.logError("siBg="+bgSpriteId);
    console.logError("siCable="+cableSpriteId);
    console.logError("siFireball="+fireballSpriteId);
    console.logError("siBonus="+bonusSpriteId);
    console.logError("p.si="+(player==null?"null":""+player.spriteId));
    logRocks();
    logBlokes();
  }

  private void logRocks()
  {
    if( rocks == null ) return;

    Sprite rock = null;

    rocks.reset();
    while( rocks.hasNext() ) {
      rock = (Sprite)rocks.next();
      console.logError("r"+rock.id+".si="+rock.spriteId);
    }

    rock = null;
  }

  /**
   * Debug: puts a tst label sprite at each enemy, replacing any earlier one, on layer 100000.
   */
  private void testSprites()
  {
    if( blokes == null ) return;
    if( blokes.size() <= 0 ) return;

    blokes.reset();
    while( blokes.hasNext() ) {
      Digger bloke = (Digger)blokes.next();

      int id = bloke.id;

      if( id > -1 ) {
        console.removeSprites("tst"+id);
        console.addLabelSprite( "tst"+id,(int)bloke.x, (int)bloke.y,"ch"+id,false );
        console.setLayer( "tst"+id,100000 );
      }
    }
  }

  /**
   * Creates the two 10-entry tables from seed strings of alternating scores and names, both
   * centred 25 pixels above the screen middle, and gives today's table its rollover script and
   * file list.
   */
  private void setupHiScores()
  {
    String hiSeed = "1000|AAA|900|BBB|800|CCC|700|DDD|600|EEE|500|FFF|400|GGG|300|HHH|200|III|100|JJJ";
    String loadHiPath = dataPath;
    String loadFileNameStub = loadHiPath + fileStub;

    hiScores = console.createHiScores( 10, true, 16, hiSeed );
    hiScores.setPosition( (screenWidth/2), (screenHeight/2)-25 );

    String today = "1000|today|900|BBB|800|CCC|700|DDD|600|EEE|500|FFF|400|GGG|300|HHH|200|III|100|JJJ";
    todayHiScores = console.createHiScores( 10, true, 16, today );
    todayHiScores.setPosition( (screenWidth/2), (screenHeight/2)-25 );

    String todayLoadFileNames = loadFileNameStub + "_today.hi," + loadFileNameStub + "_today.def";
    String todayRolloverPath = loadHiPath + "rollover_today.txt," + "24," + todayLoadFileNames;

    todayHiScores.setRollover( rolloverPath, todayRolloverPath );
  }

  /**
   * Inserts the score and name into the all-time table and saves it, with the returned index,
   * through the server script path.
   */
  private int saveHiScore()
  {
    String loadFileName = fileStub + ".hi";
    int nameIndex = hiScores.insert( score, playerName );

    console.log("Saving hiscores to : " + loadFileName);
    console.log("SERVER = " + serverName);
    console.log("HI_PERL_PATH = " + perlPath);
    console.log("HI_DATA_PATH + fileName = " + dataPath + loadFileName);

    hiScores.save( nameIndex, serverName, perlPath, dataPath+loadFileName );
    return( nameIndex );
  }

  private int saveTodayHiScore()
  {
    String loadFileName = fileStub + "_today.hi";
    int nameIndex = todayHiScores.insert( score, playerName );

    if( devMode ) {
      console.log("Saving hiscores to : " + loadFileName);
      console.log("SERVER = " + serverName);
      console.log("HI_PERL_PATH = " + perlPath);
      console.log("HI_DATA_PATH + fileName = " + dataPath + loadFileName);
    }

    todayHiScores.save( nameIndex, serverName, perlPath, dataPath+loadFileName );

    return( nameIndex );
  }

  /**
   * Loads both tables by file name and refreshes hiScore from the all-time best; failures are
   * logged, and the result is true only when both loaded.
   */
  private boolean loadHiScores()
  {
    String loadFileName = fileStub + ".hi";
    boolean gotAllTime = hiScores.load( loadFileName );
    if( devMode || ! gotAllTime ) console.log("Load     : " + loadFileName + " = " + gotAllTime);
    hiScore = hiScores.getScore(0);

    // load today's hiScores
    loadFileName = fileStub + "_today.hi";
    todayHiScores.setServer( serverName );
    boolean gotToday = todayHiScores.load( loadFileName );
    if( devMode || ! gotToday ) console.log("Load     : " + loadFileName + " = " + gotToday);

    return( gotToday && gotAllTime );
  }

  /**
   * Builds a filled brown image and shows it centred on layer 100000 during name entry.
   */
  private void showHiBg()
  {
    if( hiBgSpriteId > -1 ) return;

    hiBgGraphicId = console.createFilledImage("hi_i_bg_g",hiBgWidth,hiBgHeight,brownColor);
    JegAnim bgSprite = console.createAnim("hi_i_bg_g","null");
    hiBgSpriteId = console.addSprite("hi_i_bg_s",bgSprite,(screenWidth/2),(screenHeight/2),100000);
  }

  private void hideHiBg()
  {
    if( hiBgSpriteId < 0 ) return;
    
    console.removeSprite(hiBgSpriteId);
    hiBgSpriteId = -1;
    console.removeImage("hi_i_bg_g");
    hiBgGraphicId=-1;
  }

  /**
   * Reads the debug flags and FORCESCORE from applet parameters; BEST maps to -69, and a value
   * that fails to parse is logged and leaves -1. Server paths and the file stub are set here in
   * code.
   */
  private void readParams()
  {
    devMode = console.paramEquals("DEVMODE","1");
    console.setDebug(devMode);
    console.setShowFps( false );
    console.setShowSpriteCount( false );

    cheatMode = console.paramEquals("CHEATMODE","1");
    webServe = console.paramEquals("WEBSERVE","1");
    testZone = console.paramEquals("TESTZONE","1");
    skipGame = console.paramEquals("SKIPGAME","1");
    forceScore = -1;
    String forceScoreString = console.getParam("FORCESCORE");
    if( ! console.isEmpty(forceScoreString) ) {
      if( forceScoreString.equalsIgnoreCase("BEST") ) forceScore = -69;
      else {
        try {
          forceScore = Long.parseLong(forceScoreString);
        }
        catch( Exception e ) {
          console.log(e.toString());
        }
      }
    }
    serverName = null;
    perlPath = "/cgi-bin/jeghitable.pl";
    rolloverPath = "/cgi-bin/jeghitablerollover.pl";
    dataPath = "../htdocs/smiliegames/mivilor/";
    fileStub = "mivilor";
    legalBases = "192.168.0.163,e:/source/,studio.example,studio-web.example";

    if( devMode ) {
      console.log("DEVMODE="+devMode);
      console.log("CHEATMODE="+cheatMode);
      console.log("WEBSERVE="+webServe);
      console.log("TESTZONE="+testZone);
      console.log("SKIPGAME="+skipGame);
      console.log("FORCESCORE="+forceScore);
      console.log("SERVER="+serverName);
      console.log("HI_PERL_PATH="+perlPath);
      console.log("HI_ROLLOVER_PERL_PATH="+rolloverPath);
      console.log("HI_DATA_PATH="+dataPath);
      console.log("HI_DATA_FILESTUB="+fileStub);
      console.log("LEGAL_DOCUMENT_BASES="+legalBases);
    }
  }

  /**
   * Shows the level as flowers in the top right: level mod 50, one big flower per 5 and one small
   * per remaining level, drawn leftwards from screenWidth - 26. Level 12 gives 2 big and 2 small.
   */
  private void drawFlowers( String layer )
  {
    int largeFlowers = level % 50;
    int smallFlowers = largeFlowers % 5;
    largeFlowers /= 5;

    int flowerSize = 16;
    int x = screenWidth - flowerSize - 10;

    int cLoop = 0;
    for( cLoop=0; cLoop < largeFlowers; cLoop++ ) {
      console.drawImage( layer, "flower_big.gif", x, 20 );
      x -= flowerSize;
    }
    for( cLoop=0; cLoop < smallFlowers; cLoop++ ) {
      console.drawImage( layer, "flower_small.gif", x, flowerSize+10 );
      x -= flowerSize;
    }
  }

  // ================
  // == UTILITIES ===
  // ================================================================================

  private void refreshScreen()
  {
    // Draws one frame by hand with auto update off, so a label just shown appears before the
    // blocking work that follows.
    console.setAutoUpdate(false);
    console.nextFrame();
    console.setAutoUpdate(true);
  }

}
