/*
 * Stand-in for the Jeg engine's applet base class (the engine is not in the project and no
 * registry serves it): an applet that runs the game on its own thread and holds its console.
 */
package Jeg;

import java.applet.Applet;

public abstract class JegConsoleApplet extends Applet implements Runnable {
   public JegConsole console;
}
