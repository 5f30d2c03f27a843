/*
 * Stand-in for the Jeg engine's console, which is not in the project and which no registry
 * serves. It holds only the members that the game calls and does their work with AWT and the
 * applet API: a 50 frames a second loop that draws the background, the sprites and texts by layer
 * and the high-score table into an off-screen image and onto the applet; images, frame strips and
 * bitmap fonts loaded from the code base; keys; AudioClips; the loading screen and the site lock.
 */
package Jeg;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class JegConsole {
   /** The studio's site, which a click on the link image asks the browser to show. */
   static final String STUDIO_SITE = "http://www.studio.example/";

   public volatile long time;
   public volatile boolean paused;
   public volatile boolean enteringName;

   static class Font {
      BufferedImage image;
      String chars;
      int width, height;
   }

   private static class Item {
      int id, layer;
      String group;
      float x, y;
      JegAnim anim;
      float frame, speed = 1;
      boolean repeat = true, playing = true, finished, removeWhenFinished;
      String image;           // shown instead of the anim's frame
      String label;           // a plain AWT text label
      JegAnim text;           // a text put up by showText
      Rectangle box;
   }

   private final Applet applet;
   private final String name;
   private final long frameMillis;
   private final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
   private final Map<String, Integer> imageIds = new HashMap<String, Integer>();
   private final ArrayList<String> imageNames = new ArrayList<String>();
   private final Map<String, Font> fonts = new HashMap<String, Font>();
   private final List<Item> items = new CopyOnWriteArrayList<Item>();
   private final Map<Integer, Item> sprites = new ConcurrentHashMap<Integer, Item>();
   private int nextId;
   private final Set<Integer> keysDown = Collections.synchronizedSet( new HashSet<Integer>() );
   private final Set<Integer> keyHits = Collections.synchronizedSet( new HashSet<Integer>() );
   private final Set<Integer> singleShotKeys = new HashSet<Integer>();
   private final Map<String, AudioClip> sounds = new HashMap<String, AudioClip>();
   private final Set<String> loopingSounds = new HashSet<String>();
   private String backgroundSound = "";
   private boolean soundEnabled = true;
   private String background;
   private Color backgroundColor;
   private boolean autoUpdate = true;
   private long lastAskedTime = -1;
   private long frameStart;
   private volatile BufferedImage screen;
   private JegHiScores shownHiScores;
   private JegHiScores nameTable;
   private boolean loadingScreen, loadingBar, loadingImageShown;
   private String loadingImage;
   private int loadingX, loadingY, progress;
   private String linkImage;
   private volatile Rectangle linkArea;
   private boolean debug;
   private Frame debugFrame;
   private TextArea debugText;

   private JegConsole( Applet applet, String name, int framesPerSecond ) {
      this.applet = applet;
      this.name = name;
      frameMillis = 1000 / framesPerSecond;
   }

   /** A console bound to the applet, drawing framesPerSecond frames a second. */
   public static JegConsole create( Applet applet, int maxSprites, int maxTexts, int maxLayers,
                                    String name, int framesPerSecond, Thread thread ) {
      return new JegConsole( applet, name, framesPerSecond );
   }

   public String getInfo() {
      return "Console : Jeg engine stand-in, " + name + ", " + sprites.size() + " sprites\r\n";
   }

   public int getWidth() { return applet.getSize().width; }

   public int getHeight() { return applet.getSize().height; }

   // ---------------------------------------------------------------- parameters and log

   public String getParam( String key ) { return applet.getParameter( key ); }

   public boolean paramEquals( String key, String value ) { return value.equals( getParam( key ) ); }

   public boolean isEmpty( String s ) { return s == null || s.length() == 0; }

   public void setLogLevel( int level ) { }

   public void setErrorLogLevel( int level ) { }

   public void setDebug( boolean on ) { debug = on; }

   public void setShowFps( boolean on ) { }

   public void setShowSpriteCount( boolean on ) { }

   public void log( String text ) {
      System.out.println( text );
      toDebugConsole( text );
   }

   public void logError( String text ) {
      System.err.println( text );
      toDebugConsole( text );
   }

   private void toDebugConsole( String text ) {
      if( debugText != null ) debugText.append( text + "\n" );
   }

   /** A window that lists the log. */
   public void showDebugConsole() {
      if( debugFrame != null ) return;
      debugFrame = new Frame( name + " debug console" );
      debugText = new TextArea( 20, 60 );
      debugText.setEditable( false );
      debugFrame.add( debugText );
      debugFrame.pack();
      debugFrame.addWindowListener( new WindowAdapter() {
         public void windowClosing( WindowEvent e ) { debugFrame.setVisible( false ); }
      } );
      debugFrame.setVisible( true );
   }

   /** Stops the sounds and closes what the console opened. */
   public void shutdown() {
      stopSounds();
      if( debugFrame != null ) debugFrame.dispose();
      debugFrame = null;
      debugText = null;
   }

   // ---------------------------------------------------------------- frames

   public void resetTimer() {
      time = 0;
      lastAskedTime = -1;
   }

   public void setAutoUpdate( boolean on ) { autoUpdate = on; }

   /** True when time has moved on since it was last asked. */
   public boolean isNewFrame() {
      if( time == lastAskedTime ) return false;
      lastAskedTime = time;
      return true;
   }

   public boolean togglePause() {
      paused = !paused;
      return paused;
   }

   public void waitFrames( int frames ) {
      for( int i = 0; i < frames; i++ ) nextFrame();
   }

   /**
    * Advances the animations, draws the frame and, with auto update on, waits out the rest of the
    * frame. While paused only the drawing is done.
    */
   public void nextFrame() {
      if( !paused ) {
         advanceAnimations();
         time++;
      }
      render();
      if( autoUpdate ) {
         long wait = frameStart + frameMillis - System.currentTimeMillis();
         if( wait > 0 ) {
            try { Thread.sleep( wait ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); }
         }
      }
      frameStart = System.currentTimeMillis();
   }

   private void advanceAnimations() {
      for( Item item : items ) {
         if( item.anim == null || item.anim.frames == null || !item.playing || item.finished ) continue;
         item.frame += item.speed;
         if( item.frame < item.anim.length ) continue;
         if( item.repeat ) {
            item.frame %= item.anim.length;
         } else {
            item.frame = item.anim.length - 1;
            item.finished = true;
            if( item.removeWhenFinished ) removeSprite( item.id );
         }
      }
   }

   /** Paints the last frame drawn. */
   public void redraw() {
      BufferedImage frame = screen;
      Graphics g = applet.getGraphics();
      if( frame == null || g == null ) return;
      g.drawImage( frame, 0, 0, null );
      g.dispose();
   }

   private void show( BufferedImage frame ) {
      screen = frame;
      redraw();
   }

   private void render() {
      BufferedImage frame = newScreen();
      Graphics2D g = frame.createGraphics();
      if( backgroundColor != null ) {
         g.setColor( backgroundColor );
         g.fillRect( 0, 0, frame.getWidth(), frame.getHeight() );
      } else if( background != null && images.containsKey( background ) ) {
         g.drawImage( images.get( background ), 0, 0, null );
      }
      ArrayList<Item> sorted = new ArrayList<Item>( items );
      Collections.sort( sorted, ( a, b ) -> a.layer != b.layer ? Integer.compare( a.layer, b.layer ) : Integer.compare( a.id, b.id ) );
      for( Item item : sorted ) draw( g, item );
      if( shownHiScores != null ) drawHiScores( g, shownHiScores );
      if( enteringName && nameTable != null ) {
         drawString( g, "ENTER YOUR NAME", getWidth() / 2, getHeight() / 2 - 20 );
         drawString( g, nameTable.name + "<", getWidth() / 2, getHeight() / 2 + 10 );
      }
      g.dispose();
      show( frame );
   }

   private BufferedImage newScreen() {
      return new BufferedImage( Math.max( getWidth(), 1 ), Math.max( getHeight(), 1 ), BufferedImage.TYPE_INT_RGB );
   }

   private void draw( Graphics2D g, Item item ) {
      if( item.text != null ) {
         drawText( g, item.text );
      } else if( item.label != null ) {
         g.setColor( Color.white );
         g.drawString( item.label, (int)item.x, (int)item.y );
      } else {
         BufferedImage image = imageOf( item );
         if( image != null ) g.drawImage( image, (int)item.x - image.getWidth() / 2, (int)item.y - image.getHeight() / 2, null );
      }
   }

   /** The image a sprite shows: the one set on it, else its anim's current frame. */
   private BufferedImage imageOf( Item item ) {
      if( item.image != null ) return images.get( item.image );
      if( item.anim == null || item.anim.length == 0 ) return null;
      return images.get( item.anim.frames[Math.min( (int)item.frame, item.anim.length - 1 )] );
   }

   /** Draws each character of a text centred on its place; one the font lacks is a space. */
   private void drawText( Graphics2D g, JegAnim text ) {
      Font font = text.font;
      String characters = text.text;
      int[] xs = text.charX, ys = text.charY;     // the game may set a new number meanwhile
      for( int i = 0; i < Math.min( characters.length(), Math.min( xs.length, ys.length ) ); i++ ) {
         int index = font.chars.indexOf( Character.toUpperCase( characters.charAt( i ) ) );
         if( index < 0 ) continue;
         int left = xs[i] - font.width / 2;
         int top = ys[i] - font.height / 2;
         g.drawImage( font.image, left, top, left + font.width, top + font.height,
                      index * font.width, 0, ( index + 1 ) * font.width, font.height, null );
      }
   }

   private void drawString( Graphics2D g, String text, int x, int y ) {
      Font font = fonts.get( "ch" );
      if( font != null ) drawText( g, new JegAnim( font, text, x, y, true ) );
   }

   private void drawHiScores( Graphics2D g, JegHiScores table ) {
      for( int i = 0; i < table.size(); i++ ) {
         String rank = ( i < 9 ? " " : "" ) + ( i + 1 );
         String score = String.format( "%7d", table.getScore( i ) );
         String entry = String.format( "%-" + table.nameLength + "s", table.getName( i ) );
         drawString( g, rank + score + " " + entry, table.x, table.y - 90 + i * 20 );
      }
   }

   /** Drops what was drawn, so the next frame is drawn afresh; no sprite is removed. */
   public void clearSprites() {
      screen = null;
   }

   // ---------------------------------------------------------------- images

   private URL url( String file ) throws java.net.MalformedURLException {
      return new URL( applet.getCodeBase(), file );
   }

   private BufferedImage read( String file ) {
      try {
         BufferedImage image = ImageIO.read( url( file ) );
         if( image != null ) return image;
      } catch( Exception e ) { }
      logError( "can't load " + file );
      return null;
   }

   private int register( String imageName, BufferedImage image ) {
      images.put( imageName, image );
      Integer id = imageIds.get( imageName );
      if( id == null ) {
         id = imageNames.size();
         imageNames.add( imageName );
         imageIds.put( imageName, id );
      }
      return id;
   }

   private void loadImage( String file ) {
      BufferedImage image = read( file );
      if( image != null ) register( file, image );
   }

   private void loaded() {
      progress = Math.min( progressOf( 23 ), progress + 2 );
      if( loadingScreen ) drawLoadingScreen();
   }

   public void loadImages( String names ) {
      for( String file : names.split( "," ) ) {
         loadImage( file );
         loaded();
      }
   }

   /** Loads a strip and cuts it into frames file0, file1, ... left to right, then top to bottom. */
   public void loadFrames( String file, int width, int height ) {
      BufferedImage strip = read( file );
      if( strip != null ) {
         int columns = strip.getWidth() / width;
         int rows = strip.getHeight() / height;
         for( int row = 0; row < rows; row++ ) {
            for( int column = 0; column < columns; column++ ) {
               BufferedImage frame = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
               frame.createGraphics().drawImage( strip.getSubimage( column * width, row * height, width, height ), 0, 0, null );
               register( file + ( row * columns + column ), frame );
            }
         }
      }
      loaded();
   }

   /** Every file is loaded by the time its load call returns. */
   public void waitForLoading() { }

   public int createImage( String imageName, int width, int height ) {
      return register( imageName, new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB ) );
   }

   public int createFilledImage( String imageName, int width, int height, Color colour ) {
      int id = createImage( imageName, width, height );
      fillRect( imageName, colour, 0, 0, width, height );
      return id;
   }

   public int getImageId( String imageName ) {
      Integer id = imageIds.get( imageName );
      return id == null ? -1 : id;
   }

   public void removeImage( String imageName ) { images.remove( imageName ); }

   /** Releases cached image data; nothing visible changes. */
   public void flushImages() {
      for( BufferedImage image : images.values() ) image.flush();
   }

   public void fillRect( String imageName, Color colour, int x, int y, int width, int height ) {
      BufferedImage image = images.get( imageName );
      if( image == null ) return;
      Graphics2D g = image.createGraphics();
      g.setColor( colour );
      g.fillRect( x, y, width, height );
      g.dispose();
   }

   private void paste( BufferedImage target, BufferedImage source, int x, int y ) {
      if( target == null || source == null ) return;
      Graphics2D g = target.createGraphics();
      g.drawImage( source, x, y, null );
      g.dispose();
   }

   /** Draws source into target with its top left at x, y. */
   public void drawImage( String target, String source, int x, int y ) {
      paste( images.get( target ), images.get( source ), x, y );
   }

   /** Draws source into target, centred across, with its top at y. */
   public void drawImageCentered( String target, String source, int y ) {
      BufferedImage image = images.get( target ), from = images.get( source );
      if( image != null && from != null ) paste( image, from, ( image.getWidth() - from.getWidth() ) / 2, y );
   }

   public void stampImage( int targetId, int sourceId, int x, int y ) {
      if( targetId < 0 || sourceId < 0 ) return;
      paste( images.get( imageNames.get( targetId ) ), images.get( imageNames.get( sourceId ) ), x, y );
   }

   public void flipHorizontal( String newName, String source ) { flip( newName, source, true ); }

   public void flipVertical( String newName, String source ) { flip( newName, source, false ); }

   private void flip( String newName, String source, boolean horizontal ) {
      BufferedImage from = images.get( source );
      if( from == null ) return;
      BufferedImage image = new BufferedImage( from.getWidth(), from.getHeight(), BufferedImage.TYPE_INT_ARGB );
      Graphics2D g = image.createGraphics();
      AffineTransform flip = horizontal ? new AffineTransform( -1, 0, 0, 1, from.getWidth(), 0 )
                                        : new AffineTransform( 1, 0, 0, -1, 0, from.getHeight() );
      g.drawImage( from, flip, null );
      g.dispose();
      register( newName, image );
   }

   /** The frames image+n for each n listed, or the one whole image for "null". */
   public JegAnim createAnim( String image, String frameList ) {
      if( frameList.equals( "null" ) ) return new JegAnim( new String[] { image } );
      String[] numbers = frameList.split( "," );
      String[] frames = new String[numbers.length];
      for( int i = 0; i < numbers.length; i++ ) frames[i] = image + numbers[i].trim();
      return new JegAnim( frames );
   }

   public void setBackground( String imageName ) {
      background = imageName.equals( "NONE" ) ? null : imageName;
      backgroundColor = null;
   }

   public void setBackgroundColor( Color colour ) { backgroundColor = colour; }

   // ---------------------------------------------------------------- sprites

   private Item add( String group, int layer ) {
      Item item = new Item();
      item.id = nextId++;
      item.group = group;
      item.layer = layer;
      items.add( item );
      sprites.put( item.id, item );
      return item;
   }

   private Item sprite( int id ) { return sprites.get( id ); }

   public int addSprite( String group, JegAnim anim, int x, int y, int layer ) {
      Item item = add( group, layer );
      item.anim = anim;
      item.x = x;
      item.y = y;
      return item.id;
   }

   public int addImageSprite( String group, int x, int y, String image, boolean flag, int layer ) {
      Item item = add( group, layer );
      item.image = image;
      item.x = x;
      item.y = y;
      return item.id;
   }

   /** A plain AWT text label. */
   public int addLabelSprite( String group, int x, int y, String text, boolean flag ) {
      Item item = add( group, 0 );
      item.label = text;
      item.x = x;
      item.y = y;
      return item.id;
   }

   public void moveSprite( int id, int x, int y ) {
      Item item = sprite( id );
      if( item == null ) return;
      item.x = x;
      item.y = y;
   }

   public void setSpriteLayer( int id, int layer ) {
      Item item = sprite( id );
      if( item != null ) item.layer = layer;
   }

   public void setLayer( String group, int layer ) {
      for( Item item : items ) if( item.group.equals( group ) ) item.layer = layer;
   }

   public void removeSprite( int id ) {
      Item item = sprites.remove( id );
      if( item != null ) items.remove( item );
   }

   /** Removes the sprites and texts of a group. */
   public void removeSprites( String group ) {
      for( Item item : items ) if( item.group.equals( group ) ) removeSprite( item.id );
   }

   /** Setting the anim a sprite already has keeps its frame. */
   public void setAnim( int id, JegAnim anim, boolean repeat ) {
      Item item = sprite( id );
      if( item == null ) return;
      if( item.anim != anim ) {
         item.anim = anim;
         item.image = null;
         item.frame = 0;
         item.finished = false;
      }
      item.repeat = repeat;
   }

   public void setAnimFrame( int id, JegAnim anim, int frame ) {
      Item item = sprite( id );
      if( item == null ) return;
      setAnim( id, anim, item.repeat );
      item.frame = Math.max( 0, Math.min( frame, anim.length - 1 ) );
   }

   public void setAnimSpeed( int id, float speed ) {
      Item item = sprite( id );
      if( item != null ) item.speed = speed;
   }

   public void playAnim( int id ) {
      Item item = sprite( id );
      if( item != null ) item.playing = true;
   }

   public void stopAnim( int id ) {
      Item item = sprite( id );
      if( item != null ) item.playing = false;
   }

   public boolean isAnimFinished( int id ) {
      Item item = sprite( id );
      return item != null && item.finished;
   }

   public void removeWhenFinished( int id ) {
      Item item = sprite( id );
      if( item != null ) item.removeWhenFinished = true;
   }

   public void setSpriteImage( int id, String image ) {
      Item item = sprite( id );
      if( item != null ) item.image = image;
   }

   public void setCollisionBox( int id, Rectangle box ) {
      Item item = sprite( id );
      if( item != null ) item.box = new Rectangle( box );
   }

   private Rectangle bounds( Item item ) {
      Rectangle box = item.box;
      if( box == null ) {
         BufferedImage image = imageOf( item );
         if( image == null ) return null;
         box = new Rectangle( -image.getWidth() / 2, -image.getHeight() / 2, image.getWidth(), image.getHeight() );
      }
      return new Rectangle( (int)item.x + box.x, (int)item.y + box.y, box.width, box.height );
   }

   /** True when both sprites exist and their boxes intersect. */
   public boolean spritesCollide( int a, int b ) {
      Item first = sprite( a ), second = sprite( b );
      if( first == null || second == null ) return false;
      Rectangle one = bounds( first ), two = bounds( second );
      return one != null && two != null && one.intersects( two );
   }

   // ---------------------------------------------------------------- text

   /** The image holds one equal cell per character of chars, left to right. */
   public void loadFont( String image, String fontName, String chars ) {
      BufferedImage strip = images.get( image );
      if( strip == null ) return;
      Font font = new Font();
      font.image = strip;
      font.chars = chars;
      font.width = strip.getWidth() / chars.length();
      font.height = strip.getHeight();
      fonts.put( fontName, font );
   }

   public JegAnim createText( String fontName, String text, int x, int y, boolean centred ) {
      return new JegAnim( fonts.get( fontName ), text, x, y, centred );
   }

   public void showText( String group, JegAnim text, int layer ) {
      add( group, layer ).text = text;
   }

   /** Takes down every text that showText put up. */
   public void clearTexts() {
      for( Item item : items ) if( item.text != null ) removeSprite( item.id );
   }

   // ---------------------------------------------------------------- loading screen and lock

   public void setLoadingScreen( boolean on ) { loadingScreen = on; }

   public void setLoadingBar( boolean on ) { loadingBar = on; }

   public void setLoadingImage( String imageName, int width, int height ) {
      loadingImage = imageName;
      if( !images.containsKey( imageName ) ) loadImage( imageName );
   }

   public void showLoadingImage( boolean on, int x, int y ) {
      loadingImageShown = on;
      loadingX = x;
      loadingY = y;
   }

   /** Progress in percent; 25 steps fill the bar. */
   public int progressOf( int steps ) { return steps * 100 / 25; }

   public void setProgress( int percent ) {
      progress = percent;
      if( loadingScreen ) drawLoadingScreen();
   }

   public void hideLoadingScreen() { loadingScreen = false; }

   private void drawLoadingScreen() {
      BufferedImage frame = newScreen();
      Graphics2D g = frame.createGraphics();
      BufferedImage image = loadingImage == null ? null : images.get( loadingImage );
      if( loadingImageShown && image != null ) g.drawImage( image, loadingX, loadingY, null );
      if( loadingBar ) {
         int width = getWidth() - 80, top = getHeight() - 40;
         g.setColor( Color.gray );
         g.drawRect( 40, top, width, 10 );
         g.setColor( Color.yellow );
         g.fillRect( 41, top + 1, ( width - 1 ) * progress / 100, 9 );
      }
      g.dispose();
      show( frame );
   }

   /** The studio's link image; it is in no load list, so it is loaded here. */
   public void setLinkImage( String imageName ) {
      linkImage = imageName;
      loadImage( imageName );
   }

   /**
    * The site lock: returns only when the page's address contains one of the comma-separated
    * bases. Otherwise it names the caller and the address in the log, shows the link image alone
    * and never returns.
    */
   public void checkDocumentBase( String caller, String bases ) {
      String documentBase = String.valueOf( applet.getDocumentBase() );
      for( String base : bases.split( "," ) ) {
         if( base.length() > 0 && documentBase.contains( base ) ) return;
      }
      logError( caller + ": " + documentBase + " is not a legal document base" );
      stopSounds();
      BufferedImage link = images.get( linkImage );
      while( true ) {
         BufferedImage frame = newScreen();
         if( link != null ) {
            Rectangle area = new Rectangle( ( frame.getWidth() - link.getWidth() ) / 2, ( frame.getHeight() - link.getHeight() ) / 2, link.getWidth(), link.getHeight() );
            frame.createGraphics().drawImage( link, area.x, area.y, null );
            linkArea = area;
         }
         show( frame );
         try { Thread.sleep( 100 ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); }
      }
   }

   // ---------------------------------------------------------------- input

   /** Letters match either case; other codes (the arrows among them) stay as they are. */
   private static int keyCode( int key ) { return key >= 'A' && key <= 'Z' ? key + 32 : key; }

   public void onKeyDown( int key ) {
      if( enteringName ) {
         editName( key );
         return;
      }
      int code = keyCode( key );
      if( keysDown.add( code ) && singleShotKeys.contains( code ) ) keyHits.add( code );
   }

   public void onKeyUp( int key ) { keysDown.remove( keyCode( key ) ); }

   public boolean isKeyDown( int key ) { return keysDown.contains( keyCode( key ) ); }

   /** Keys set single shot report one hit a press; other keys report hits while held. */
   public boolean keyHit( String key ) {
      int code = keyCode( key.charAt( 0 ) );
      if( singleShotKeys.contains( code ) ) return keyHits.remove( code );
      return keysDown.contains( code );
   }

   public void setSingleShotKeys( String keys, boolean on ) {
      for( char key : keys.toCharArray() ) {
         if( on ) singleShotKeys.add( keyCode( key ) );
         else singleShotKeys.remove( keyCode( key ) );
      }
   }

   public void onMouseMove( int x, int y ) { }

   public void onMouseExit() { }

   /** A click on the link image asks the browser to show the studio's site. */
   public void onMouseUp( int x, int y ) {
      Rectangle area = linkArea;
      if( area == null || !area.contains( x, y ) ) return;
      try {
         applet.getAppletContext().showDocument( new URL( STUDIO_SITE ) );
      } catch( Exception e ) {
         logError( e.toString() );
      }
   }

   public void setCursorVisible( boolean visible ) {
      Cursor cursor = Cursor.getDefaultCursor();
      if( !visible ) cursor = Toolkit.getDefaultToolkit().createCustomCursor( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ), new Point(), "none" );
      applet.setCursor( cursor );
   }

   // ---------------------------------------------------------------- high scores

   public JegHiScores createHiScores( int size, boolean highFirst, int nameLength, String seed ) {
      return new JegHiScores( applet, this, size, highFirst, nameLength, seed );
   }

   public void showHiScores( JegHiScores table, int first ) { shownHiScores = table; }

   public void hideHiScores() { shownHiScores = null; }

   /** Keys typed until Enter edit the table's name instead of playing. */
   public void enterName( JegHiScores table ) {
      nameTable = table;
      enteringName = true;
   }

   private void editName( int key ) {
      String name = nameTable.name;
      Font font = fonts.get( "ch" );
      char c = Character.toUpperCase( (char)key );
      if( key == 10 || key == 13 ) {
         enteringName = false;
      } else if( key == 8 || key == 127 ) {
         if( name.length() > 0 ) nameTable.name = name.substring( 0, name.length() - 1 );
      } else if( name.length() < nameTable.nameLength && font != null && font.chars.indexOf( c ) >= 0 ) {
         nameTable.name = name + c;
      }
   }

   // ---------------------------------------------------------------- sound

   public void setSoundEnabled( boolean on ) {
      soundEnabled = on;
      if( !on ) stopSounds();
   }

   public void loadSounds( String names ) {
      for( String file : names.split( "," ) ) {
         sound( file );
         loaded();
      }
   }

   /** The clip, loaded on first use. */
   private AudioClip sound( String file ) {
      AudioClip clip = sounds.get( file );
      if( clip == null ) {
         try {
            clip = applet.getAudioClip( url( file ) );
         } catch( Exception e ) { }
         if( clip == null ) logError( "can't load " + file );
         else sounds.put( file, clip );
      }
      return clip;
   }

   public void playSound( String file ) {
      AudioClip clip = sound( file );
      if( soundEnabled && clip != null ) clip.play();
   }

   /** Loops the clip; one already looping is not restarted. */
   public void loopSound( String file, boolean on ) {
      if( !on ) {
         stopSound( file );
         return;
      }
      AudioClip clip = sound( file );
      if( !soundEnabled || clip == null || loopingSounds.contains( file ) ) return;
      clip.loop();
      loopingSounds.add( file );
   }

   public void stopSound( String file ) {
      AudioClip clip = sounds.get( file );
      if( clip != null ) clip.stop();
      loopingSounds.remove( file );
   }

   public void stopSounds() {
      for( AudioClip clip : sounds.values() ) clip.stop();
      loopingSounds.clear();
      backgroundSound = "";
   }

   /** Loops the named clip in the background; "" stops it. */
   public void setBackgroundSound( String file ) {
      if( file.equals( backgroundSound ) ) return;
      if( backgroundSound.length() > 0 ) stopSound( backgroundSound );
      backgroundSound = file;
      if( file.length() > 0 ) loopSound( file, true );
   }
}
