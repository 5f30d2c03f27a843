/*
 * Hosts digmain as an applet in an AWT frame and acts as its stub and context. It hands out the
 * document base, code base and parameters, loads images and sounds from URLs, and records any
 * document the game asks to show. Tests build a host, add parameters with param, call start, and
 * call stop when done. The applet's and its console's private fields are read and written by name
 * through reflection, and private methods are called the same way, which is how tests steer the
 * game. Waits poll a condition every 10 ms against a deadline.
 */
package mivilor;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The gameplay tests' host: digmain in a window, its page at a listed legal address, the site
 * folder (or a server's copy of it) as code base, and access to digmain's own fields.
 */
class TestHost implements AppletStub, AppletContext {
   /**
    * Default document base; the high-score tests pair it with a server's code base.
    */
   static final String LISTED_PAGE = "http://studio.example/smiliegames/mivilor/digmain.html";
   /**
    * Default code base: the site folder on disk as a file URL, so no server is needed unless a
    * test writes tables.
    */
   static final URL SITE = url( new File( "site/htdocs/smiliegames/mivilor/" ).toURI().toString() );

   final digmain applet = new digmain();
   final Map<String, String> params = new HashMap<String, String>();
   final URL documentBase, codeBase;
   /**
    * Set by showDocument; volatile so a test thread polling it sees a write made on another
    * thread.
    */
   volatile URL shown;
   private Frame frame;

   TestHost() { this( LISTED_PAGE, SITE ); }

   TestHost( String documentBase, URL codeBase ) {
      this.documentBase = url( documentBase );
      this.codeBase = codeBase;
   }

   /**
    * Turns a malformed address into an unchecked exception, so field initialisers and constructors
    * can use it.
    */
   static URL url( String address ) {
      try { return new URL( address ); } catch( Exception e ) { throw new RuntimeException( e ); }
   }

   /** A copy of the site folder, served on a free port of this machine; tables written go to the copy. */
   static class Server {
      final File site;
      final com.sun.net.httpserver.HttpServer http;

      Server() throws Exception {
         // Copies the whole site folder into a new temp directory, so table writes land in the
         // copy; walk lists each directory before its contents, so directories exist before their
         // files are copied.
         site = java.nio.file.Files.createTempDirectory( "site" ).toFile();
         java.nio.file.Path from = new File( "site" ).toPath();
         try( java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk( from ) ) {
            for( java.nio.file.Path path : (Iterable<java.nio.file.Path>)files::iterator ) {
               java.nio.file.Path to = site.toPath().resolve( from.relativize( path ).toString() );
               if( java.nio.file.Files.isDirectory( path ) ) java.nio.file.Files.createDirectories( to );
               else java.nio.file.Files.copy( path, to );
            }
         }
         // Port 0 lets the system pick a free port, which url reads back from the server's
         // address.
         http = standin.WebServer.start( site, 0 );
      }

      URL url( String path ) { return TestHost.url( "http://localhost:" + http.getAddress().getPort() + path ); }

      /**
       * Tables sit beside the game's files in the served tree.
       */
      File file( String name ) { return new File( site, "htdocs/smiliegames/mivilor/" + name ); }

      void stop() throws Exception {
         http.stop( 0 );
         try( java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk( site.toPath() ) ) {
            // Reverse order deletes each file before its directory, since a directory must be
            // empty to be deleted.
            files.sorted( java.util.Comparator.reverseOrder() ).forEach( path -> path.toFile().delete() );
         }
      }
   }

   TestHost param( String key, String value ) {
      params.put( key, value );
      return this;
   }

   /**
    * Parameters must be added with param before this, since init and start run here.
    */
   TestHost start() {
      frame = new Frame( "test host" );
      applet.setStub( this );
      applet.setSize( 336, 384 );
      applet.setPreferredSize( applet.getSize() );
      frame.add( applet );
      frame.pack();
      frame.setVisible( true );
      // init then start, after the stub is set so the applet can reach its bases and parameters.
      applet.init();
      applet.start();
      return this;
   }

   void stop() {
      applet.stop();
      applet.destroy();
      frame.dispose();
   }

   /** Waits for the game to reach a state, failing after the given seconds. */
   static void waitFor( String what, double seconds, BooleanSupplier condition ) {
      // The deadline is fixed once, so a condition that turns true is seen within about 10 ms and
      // one that never does fails after the given seconds.
      long end = System.currentTimeMillis() + (long)( seconds * 1000 );
      while( !condition.getAsBoolean() ) {
         if( System.currentTimeMillis() > end ) throw new AssertionError( "timed out waiting for " + what );
         sleep( 10 );
      }
   }

   static void sleep( long millis ) {
      try { Thread.sleep( millis ); } catch( InterruptedException e ) { throw new RuntimeException( e ); }
   }

   void keyDown( int key ) { applet.keyDown( new Event( applet, Event.KEY_PRESS, null ), key ); }

   void keyUp( int key ) { applet.keyUp( new Event( applet, Event.KEY_RELEASE, null ), key ); }

   void press( int key ) {
      keyDown( key );
      // The 60 ms hold gives the game thread time to see the key down before it is released.
      sleep( 60 );
      keyUp( key );
   }

   /** Title screen to play: waits for the title, presses space, waits for play. */
   TestHost play() {
      waitFor( "title", 30, () -> status() == 1 && frames() > 5 );
      press( ' ' );
      waitFor( "play", 20, () -> status() == 2 );
      // No bonus by chance (one in 2000 a frame, at the digger's start): an unshown one that lasts.
      set( "bonusTimer", Integer.MAX_VALUE );
      set( "bonusSpriteId", Integer.MAX_VALUE );
      return this;
   }

   void pause() {
      press( 'p' );
      waitFor( "pause", 5, () -> applet.console.paused );
   }

   void resume() {
      press( 'p' );
      waitFor( "resume", 5, () -> !applet.console.paused );
   }

   /** True while a sprite or text of the group is up. */
   boolean shows( String group ) {
      // Scans the console's items list and compares each item's group field with equals.
      for( Object item : (java.util.List<?>)engine( "items" ) ) if( group.equals( get( item, "group" ) ) ) return true;
      return false;
   }

   /**
    * Reads a field of the game's console, looked up by name as get does.
    */
   Object engine( String name ) { return get( applet.console, name ); }

   java.util.List<Digger> enemies() {
      java.util.List<Digger> list = new java.util.ArrayList<Digger>();
      // Copies the JegList's items into a new list, so tests can loop over it while the game
      // removes enemies.
      Jeg.JegList blokes = (Jeg.JegList)get( "blokes" );
      for( Object o : (java.util.List<?>)get( blokes, "items" ) ) list.add( (Digger)o );
      return list;
   }

   Sprite rock( int index ) { return (Sprite)( (java.util.List<?>)get( get( "rocks" ), "items" ) ).get( index ); }

   long score() { return (Long)get( "score" ); }

   int lives() { return (Integer)get( "lives" ); }

   int status() { return (Integer)get( "status" ); }

   /**
    * Returns 0 before the console exists, so waits on frames can start before init has built it.
    */
   long frames() { return applet.console == null ? 0 : applet.console.time; }

   Digger player() { return (Digger)get( "player" ); }

   Object get( String name ) { return get( applet, name ); }

   void set( String name, Object value ) { set( applet, name, value ); }

   static Object get( Object target, String name ) {
      // Any reflection failure, an unknown name included, comes out as a RuntimeException.
      try { return field( target, name ).get( target ); } catch( Exception e ) { throw new RuntimeException( e ); }
   }

   static void set( Object target, String name, Object value ) {
      try { field( target, name ).set( target, value ); } catch( Exception e ) { throw new RuntimeException( e ); }
   }

   private static Field field( Object target, String name ) throws Exception {
      // Walks from the target's class up through its superclasses, so inherited private fields are
      // found; the first class that declares the name wins.
      for( Class<?> c = target.getClass(); c != null; c = c.getSuperclass() ) {
         try {
            Field f = c.getDeclaredField( name );
            f.setAccessible( true );
            return f;
         } catch( NoSuchFieldException e ) { }
      }
      throw new NoSuchFieldException( name );
   }

   /** Calls one of digmain's own methods on the game thread's objects, as the game does. */
   Object call( String name, Object... args ) {
      try {
         // Takes the first declared method with a matching name and argument count, without
         // comparing parameter types. The method runs on the calling test thread, so tests pause
         // the game around calls that change state.
         for( Method m : digmain.class.getDeclaredMethods() ) {
            if( m.getName().equals( name ) && m.getParameterCount() == args.length ) {
               m.setAccessible( true );
               // An exception thrown by the game's method arrives wrapped in an
               // InvocationTargetException inside the RuntimeException.
               return m.invoke( applet, args );
            }
         }
      } catch( Exception e ) { throw new RuntimeException( e ); }
      throw new RuntimeException( "no method " + name );
   }

   // AppletStub
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return documentBase; }
   public URL getCodeBase() { return codeBase; }
   /**
    * A parameter never set reads as null.
    */
   public String getParameter( String name ) { return params.get( name ); }
   public AppletContext getAppletContext() { return this; }
   public void appletResize( int width, int height ) { }

   // AppletContext
   public AudioClip getAudioClip( URL url ) { return Applet.newAudioClip( url ); }
   public Image getImage( URL url ) { return java.awt.Toolkit.getDefaultToolkit().getImage( url ); }
   public Applet getApplet( String name ) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.enumeration( Collections.singletonList( (Applet)applet ) ); }
   /**
    * Both forms only record the URL for tests to check; the target is ignored.
    */
   public void showDocument( URL url ) { shown = url; }
   public void showDocument( URL url, String target ) { shown = url; }
   public void showStatus( String status ) { }
   public void setStream( String key, InputStream stream ) { }
   public InputStream getStream( String key ) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
