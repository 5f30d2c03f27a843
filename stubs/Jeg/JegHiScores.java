/*
 * Stand-in for the Jeg engine's high-score table: a table of scores and names, highest first,
 * seeded from "score|name|score|name|...", read from the studio's web server, rolled over and
 * saved there through its scripts in cgi-bin.
 */
package Jeg;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class JegHiScores {
   /** The name being entered. */
   public String name = "";

   final int nameLength;
   int x, y;
   private final Applet applet;
   private final JegConsole console;
   private final long[] scores;
   private final String[] names;
   private String server;
   private String rolloverScript, rolloverSpec;

   JegHiScores( Applet applet, JegConsole console, int size, boolean highFirst, int nameLength, String seed ) {
      this.applet = applet;
      this.console = console;
      this.nameLength = nameLength;
      scores = new long[size];
      names = new String[size];
      java.util.Arrays.fill( names, "" );
      parse( seed );
   }

   /** Fills the table from "score|name|..."; false, and the table as it was, if that fails. */
   private boolean parse( String table ) {
      String[] fields = table.trim().split( "\\|" );
      if( fields.length < 2 ) return false;
      long[] newScores = new long[scores.length];
      String[] newNames = new String[names.length];
      java.util.Arrays.fill( newNames, "" );
      try {
         for( int i = 0; i < scores.length && 2 * i + 1 < fields.length; i++ ) {
            newScores[i] = Long.parseLong( fields[2 * i].trim() );
            newNames[i] = fields[2 * i + 1];
         }
      } catch( NumberFormatException e ) {
         return false;
      }
      System.arraycopy( newScores, 0, scores, 0, scores.length );
      System.arraycopy( newNames, 0, names, 0, names.length );
      return true;
   }

   int size() { return scores.length; }

   public long getScore( int index ) { return scores[index]; }

   String getName( int index ) { return names[index]; }

   public boolean qualifies( long score ) { return score > scores[scores.length - 1]; }

   /** Puts the score in its place, moving lower entries down; returns the slot, or -1. */
   public int insert( long score, String entryName ) {
      if( !qualifies( score ) ) return -1;
      int slot = 0;
      while( scores[slot] >= score ) slot++;
      System.arraycopy( scores, slot, scores, slot + 1, scores.length - slot - 1 );
      System.arraycopy( names, slot, names, slot + 1, names.length - slot - 1 );
      scores[slot] = score;
      names[slot] = entryName;
      return slot;
   }

   public void setPosition( int x, int y ) {
      this.x = x;
      this.y = y;
   }

   /** The host that serves the tables and scripts; null is the code base's host. */
   public void setServer( String host ) { server = host; }

   /** load first asks this script to roll the table over as the spec (file,hours,table,default) says. */
   public void setRollover( String perlPath, String spec ) {
      rolloverScript = perlPath;
      rolloverSpec = spec;
   }

   private URL address( String serverName, String path ) throws Exception {
      URL codeBase = applet.getCodeBase();
      if( serverName == null ) return new URL( codeBase, path );
      return new URL( new URL( codeBase.getProtocol() + "://" + serverName + codeBase.getPath() ), path );
   }

   private static String get( URL url ) throws Exception {
      URLConnection connection = url.openConnection();
      connection.setConnectTimeout( 5000 );
      connection.setReadTimeout( 5000 );
      int code = connection instanceof HttpURLConnection ? ( (HttpURLConnection)connection ).getResponseCode() : 200;
      if( code != 200 ) throw new Exception( url + " answered " + code );
      try( InputStream in = connection.getInputStream() ) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         in.transferTo( out );
         return out.toString( StandardCharsets.UTF_8 );
      }
   }

   private static String encode( String value ) { return URLEncoder.encode( value, StandardCharsets.UTF_8 ); }

   /** Reads the table from the server; false, with the table left as it was, if it can't. */
   public boolean load( String file ) {
      try {
         if( rolloverScript != null ) {
            String[] spec = rolloverSpec.split( "," );
            get( address( server, rolloverScript + "?rollover=" + encode( spec[0] ) + "&hours=" + encode( spec[1] )
                          + "&file=" + encode( spec[2] ) + "&default=" + encode( spec[3] ) ) );
         }
         return parse( get( address( server, file ) ) );
      } catch( Exception e ) {
         console.logError( "hiscores load: " + e );
         return false;
      }
   }

   /** Sends the slot's score and name to the save script, which writes it into dataFile. */
   public boolean save( int slot, String serverName, String perlPath, String dataFile ) {
      if( slot < 0 ) return false;
      try {
         get( address( serverName, perlPath + "?file=" + encode( dataFile ) + "&slot=" + slot
                       + "&score=" + scores[slot] + "&name=" + encode( names[slot] ) ) );
         return true;
      } catch( Exception e ) {
         console.logError( "hiscores save: " + e );
         return false;
      }
   }
}
