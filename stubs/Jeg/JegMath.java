/*
 * Stand-in for the Jeg engine's maths helpers.
 */
package Jeg;

import java.util.Random;

public class JegMath {
   private static final Random random = new Random();

   /** A whole number from lo to hi, both included. */
   public static int random( int lo, int hi ) {
      if( hi <= lo ) return lo;
      return lo + random.nextInt( hi - lo + 1 );
   }

   public static float clamp( float v, float lo, float hi ) { return Math.max( lo, Math.min( hi, v ) ); }

   public static int clampInt( int v, int lo, int hi ) { return Math.max( lo, Math.min( hi, v ) ); }

   public static float sinDeg( float degrees ) { return (float)Math.sin( Math.toRadians( degrees ) ); }

   /** Degrees clockwise from up (0 up, 90 right, 180 down, 270 left), with y growing down. */
   public static float angle( float sx, float sy, float ex, float ey ) {
      double degrees = Math.toDegrees( Math.atan2( ex - sx, sy - ey ) );
      return (float)( degrees < 0 ? degrees + 360 : degrees );
   }
}
