/*
 * Stand-in for the studio's web server, which can't be had here: it serves site/htdocs over HTTP on
 * this machine (localhost, port 8080 unless another is given) and runs the Perl scripts of
 * site/cgi-bin, which stands beside htdocs, as CGI scripts under /cgi-bin/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class WebServer {
   public static final int DEFAULT_PORT = 8080;

   /** Usage: WebServer [port [site folder]]. */
   public static void main( String[] args ) throws IOException {
      int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
      File site = new File( args.length > 1 ? args[1] : "site" );
      HttpServer server = start( site, port );
      System.out.println( "serving " + new File( site, "htdocs" ).getAbsolutePath() + " on http://localhost:" + server.getAddress().getPort() + "/" );
   }

   /** Serves the site folder on localhost at the port (0: any free one). */
   public static HttpServer start( File site, int port ) throws IOException {
      File root = site.getCanonicalFile();
      HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
      server.createContext( "/", exchange -> {
         try {
            String path = exchange.getRequestURI().getPath();
            if( path.startsWith( "/cgi-bin/" ) ) runScript( exchange, inside( new File( root, "cgi-bin" ), path.substring( 9 ) ) );
            else serveFile( exchange, inside( new File( root, "htdocs" ), path ) );
         } catch( Exception e ) {
            send( exchange, 500, "text/plain", e.toString().getBytes( StandardCharsets.UTF_8 ) );
         } finally {
            exchange.close();
         }
      } );
      server.start();
      return server;
   }

   /** The file at the path under the folder, or null when the path leads out of it. */
   private static File inside( File folder, String path ) throws IOException {
      File file = new File( folder, path ).getCanonicalFile();
      return file.toPath().startsWith( folder.getCanonicalFile().toPath() ) ? file : null;
   }

   private static void serveFile( HttpExchange exchange, File file ) throws IOException {
      if( file != null && file.isDirectory() ) file = new File( file, "index.html" );
      if( file == null || !file.isFile() ) {
         send( exchange, 404, "text/plain", "not found".getBytes( StandardCharsets.UTF_8 ) );
         return;
      }
      String type = Files.probeContentType( file.toPath() );
      send( exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes( file.toPath() ) );
   }

   /** Runs the script with perl as CGI, with the query string in its environment. */
   private static void runScript( HttpExchange exchange, File script ) throws Exception {
      if( script == null || !script.isFile() ) {
         send( exchange, 404, "text/plain", "not found".getBytes( StandardCharsets.UTF_8 ) );
         return;
      }
      ProcessBuilder builder = new ProcessBuilder( "perl", script.getName() ).directory( script.getParentFile() );
      String query = exchange.getRequestURI().getRawQuery();
      // Only these three CGI variables are set; a CGI server also gives SCRIPT_NAME, SERVER_NAME,
      // CONTENT_LENGTH and others.
      builder.environment().put( "QUERY_STRING", query == null ? "" : query );
      builder.environment().put( "REQUEST_METHOD", exchange.getRequestMethod() );
      builder.environment().put( "GATEWAY_INTERFACE", "CGI/1.1" );
      builder.redirectError( ProcessBuilder.Redirect.INHERIT );
      Process process = builder.start();
      // A POST body never reaches the script, since its input is closed unread.
      process.getOutputStream().close();
      byte[] output = process.getInputStream().readAllBytes();
      if( !process.waitFor( 10, TimeUnit.SECONDS ) ) process.destroy();
      String text = new String( output, StandardCharsets.ISO_8859_1 );
      // Headers must end with two bare newlines; output using CRLF line ends is sent whole as a
      // text/plain body with status 200.
      int split = text.indexOf( "\n\n" );
      String head = split < 0 ? "" : text.substring( 0, split );
      String body = split < 0 ? text : text.substring( split + 2 );
      int status = 200;
      String type = "text/plain";
      // Only Status and Content-type are kept; other header fields, such as Location, are dropped,
      // where a CGI server passes them on.
      for( String line : head.split( "\n" ) ) {
         String[] field = line.split( ":", 2 );
         if( field.length < 2 ) continue;
         if( field[0].trim().equalsIgnoreCase( "Status" ) ) status = Integer.parseInt( field[1].trim().split( " " )[0] );
         if( field[0].trim().equalsIgnoreCase( "Content-type" ) ) type = field[1].trim();
      }
      send( exchange, status, type, body.getBytes( StandardCharsets.ISO_8859_1 ) );
   }

   private static void send( HttpExchange exchange, int status, String type, byte[] body ) throws IOException {
      exchange.getResponseHeaders().set( "Content-Type", type );
      exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
      try( OutputStream out = exchange.getResponseBody() ) {
         out.write( body );
      }
   }
}
