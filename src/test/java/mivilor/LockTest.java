/*
 * Loads the game page through a local web server into an applet viewer at an address that is not
 * listed, then checks that the lock screen holds the game back. Space does not bring the title and
 * the console clock stays at zero, while a click on the link image makes the viewer show a link.
 * Closing the viewer must also stop the applet.
 */
package mivilor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Event;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import standin.AppletViewer;

/** The site lock, met as a player meets it: the page from the web server stand-in in the browser stand-in. */
class LockTest {

   @Test
   void fromAnUnlistedAddressTheLinkImageShowsAndTheGameGoesNoFurther() throws Exception {
      TestHost.Server server = new TestHost.Server();
      AppletViewer viewer = new AppletViewer( server.url( "/smiliegames/mivilor/digmain.html" ), new HashMap<String, String>() );
      digmain game = (digmain)viewer.applet;
      TestHost.waitFor( "lock", 30, () -> game.console != null && TestHost.get( game.console, "linkArea" ) != null );
      game.keyDown( new Event( game, Event.KEY_PRESS, null ), ' ' );
      TestHost.sleep( 500 );
      assertEquals( 0, TestHost.get( game, "status" ), "no title" );
      assertEquals( 0L, game.console.time, "no frames" );
      game.mouseUp( new Event( game, Event.MOUSE_UP, null ), 168, 192 );
      TestHost.waitFor( "link followed", 5, () -> viewer.shown != null );
      assertEquals( "http://www.studio.example/", viewer.shown.toString() );
      viewer.close();
      server.stop();
      // A null gameThread after close shows the viewer ran the applet's stop.
      assertNull( TestHost.get( game, "gameThread" ), "closing the window stopped the applet" );
   }
}
