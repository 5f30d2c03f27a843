/*
 * Stand-in for the Jeg engine's animation: either a list of frame images, or a line of text in a
 * bitmap font, one character a frame, whose characters the game can move up and down (charY).
 */
package Jeg;

public class JegAnim {
   public int length;
   public int[] charY;

   String[] frames;
   JegConsole.Font font;
   String text;
   int[] charX;
   private int x, y;
   private boolean centred;

   JegAnim( String[] frames ) {
      this.frames = frames;
      length = frames.length;
   }

   JegAnim( JegConsole.Font font, String text, int x, int y, boolean centred ) {
      this.font = font;
      this.centred = centred;
      setText( text );
      setPosition( x, y );
   }

   public void setNumber( long n ) { setText( Long.toString( n ) ); }

   /** Lays the characters out again, centred on x or from it, each at height y. */
   public void setPosition( int x, int y ) {
      this.x = x;
      this.y = y;
      int left = centred ? x - ( length * font.width ) / 2 : x;
      for( int i = 0; i < length; i++ ) {
         charX[i] = left + i * font.width + font.width / 2;
         charY[i] = y;
      }
   }

   private void setText( String text ) {
      this.text = text;
      length = text.length();
      charX = new int[length];
      charY = new int[length];
      if( font != null ) setPosition( x, y );
   }
}
