/*
 * Stand-in for the browser that shows the game's page, which can't be had here: it loads the page
 * from the web server, reads its applet tag and params (NAME=VALUE arguments add params, as a page
 * would), and runs the applet in a window of the tag's size, with the page's address as document
 * base and the page's folder as code base. init and start run when it opens, stop and destroy when
 * the window closes. The applet context's showDocument says which address it was asked to show.
 */
package standin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
   private static final Pattern APPLET = Pattern.compile( "<applet\\b([^>]*)>", Pattern.CASE_INSENSITIVE );
   private static final Pattern PARAM = Pattern.compile( "<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE );
   private static final Pattern ATTRIBUTE = Pattern.compile( "(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))" );

   public final Applet applet;
   public volatile URL shown;
   private final URL page, codeBase;
   private final Map<String, String> params = new HashMap<String, String>();
   private final Frame frame;

   /** Usage: AppletViewer [page address] [NAME=VALUE ...]. */
   public static void main( String[] args ) throws Exception {
      String page = "http://localhost:" + WebServer.DEFAULT_PORT + "/smiliegames/mivilor/digmain.html";
      int first = 0;
      if( args.length > 0 && !args[0].contains( "=" ) ) page = args[first++];
      Map<String, String> extra = new HashMap<String, String>();
      for( int i = first; i < args.length; i++ ) {
         String[] pair = args[i].split( "=", 2 );
         extra.put( pair[0], pair.length > 1 ? pair[1] : "" );
      }
      AppletViewer viewer = new AppletViewer( new URL( page ), extra );
      viewer.frame.addWindowListener( new WindowAdapter() {
         public void windowClosed( WindowEvent e ) { System.exit( 0 ); }
      } );
   }

   public AppletViewer( URL page, Map<String, String> extraParams ) throws Exception {
      this.page = page;
      String html;
      try( InputStream in = page.openStream() ) {
         html = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
      }
      Matcher tag = APPLET.matcher( html );
      if( !tag.find() ) throw new IllegalArgumentException( "no applet tag in " + page );
      Map<String, String> attributes = attributes( tag.group( 1 ) );
      Matcher param = PARAM.matcher( html.substring( tag.end() ) );
      while( param.find() ) {
         Map<String, String> pair = attributes( param.group( 1 ) );
         if( pair.containsKey( "name" ) ) params.put( pair.get( "name" ).toUpperCase(), pair.getOrDefault( "value", "" ) );
      }
      for( Map.Entry<String, String> entry : extraParams.entrySet() ) params.put( entry.getKey().toUpperCase(), entry.getValue() );
      codeBase = new URL( page, attributes.getOrDefault( "codebase", "./" ) );
      String code = attributes.get( "code" ).replaceAll( "\\.class$", "" );
      applet = (Applet)Class.forName( code ).getDeclaredConstructor().newInstance();
      applet.setStub( this );
      applet.setSize( Integer.parseInt( attributes.get( "width" ) ), Integer.parseInt( attributes.get( "height" ) ) );
      applet.setPreferredSize( applet.getSize() );
      frame = new Frame( page.toString() );
      frame.add( applet );
      frame.pack();
      frame.setResizable( false );
      frame.addWindowListener( new WindowAdapter() {
         public void windowClosing( WindowEvent e ) { close(); }
      } );
      frame.setVisible( true );
      applet.init();
      applet.start();
      applet.requestFocus();
   }

   private static Map<String, String> attributes( String text ) {
      Map<String, String> result = new HashMap<String, String>();
      Matcher m = ATTRIBUTE.matcher( text );
      while( m.find() ) {
         String value = m.group( 2 ) != null ? m.group( 2 ) : m.group( 3 ) != null ? m.group( 3 ) : m.group( 4 );
         result.put( m.group( 1 ).toLowerCase(), value );
      }
      return result;
   }

   /** stop and destroy, then the window goes. */
   public void close() {
      applet.stop();
      applet.destroy();
      frame.dispose();
   }

   // AppletStub
   public boolean isActive() { return true; }
   public URL getDocumentBase() { return page; }
   public URL getCodeBase() { return codeBase; }
   public String getParameter( String name ) { return params.get( name.toUpperCase() ); }
   public AppletContext getAppletContext() { return this; }
   public void appletResize( int width, int height ) { }

   // AppletContext
   public AudioClip getAudioClip( URL url ) { return Applet.newAudioClip( url ); }
   public Image getImage( URL url ) { return Toolkit.getDefaultToolkit().getImage( url ); }
   /**
    * Always null, even for a name the tag gives, where a browser looks applets up by name.
    */
   public Applet getApplet( String name ) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.enumeration( Collections.singletonList( applet ) ); }
   /**
    * A browser would show this address; here it is only kept in shown and printed.
    */
   public void showDocument( URL url ) {
      shown = url;
      System.out.println( "showDocument: " + url );
   }
   /**
    * The target frame or window is ignored.
    */
   public void showDocument( URL url, String target ) { showDocument( url ); }
   /**
    * Status text is dropped instead of being shown by the browser.
    */
   public void showStatus( String status ) { }
   /**
    * Streams are not kept, so getStream gives null for any key, where an applet context returns
    * the stream stored under it.
    */
   public void setStream( String key, InputStream stream ) { }
   public InputStream getStream( String key ) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
