package mivilor;

import Jeg.JegAnim;
import Jeg.JegConsole;

import java.awt.Rectangle;

/**
 * A canvas image at a float position. The constructor registers it once and keeps the returned
 * sprite id, which every later call uses.
 */
public class Sprite{

  public int spriteId;								// handle to sprite object

  public float x;								// position of sprite
  public float y;

  public int col;								// cell of sprite
  public int row;
  public int startRow;

  public int boundsX;									// sprite hit box
  public int boundsY;
  public int boundsWidth;
  public int boundsHeight;

  public JegConsole canvas = null;					// Jeg canvas

	public int id;						// rock number
  public int lastFrame;							// last sprite frame

	public JegAnim image;									// image list for sprite

	public boolean shaking;						// is the rock shaking?
	public boolean falling;					// is the rock falling?
	public boolean bouncing;					// is the rock bouncing on landing?

  public Sprite () {
  }

   //---------------------------------------------------------------------------
// constructor -- called once when sprite is created

  public Sprite(
    JegConsole c,							// JegConsole
    float sx, float sy,								// sprite starting position
    int col, int row,						// cell of sprite
		int id,									// rock number
		JegAnim image						// image list for sprite
	) {

    canvas = c;

    x = sx;
    y = sy;

    this.col = col;
    this.row = row;
    startRow = row;

		this.id = id;								// rock number
		this.image = image;

		// The hit box spans -10 to +10 on each axis, a 20 by 20 square.
		boundsX = -10;
		boundsY = -10;
		boundsWidth = 20;
		boundsHeight = 20;

    lastFrame = -1;								// sprite's last animation frame

    shaking = false;								// is the rock shaking?
		falling = false;						// is the rock falling?
		bouncing = false;						// is the rock bouncing?

    //--- install sprite
		
		spriteId = canvas.addSprite( "r" + id, image, (int)x, (int)y, 50000 );

    //--- setup sprite as a valid hit-target

    canvas.setCollisionBox( spriteId, new Rectangle(boundsX, boundsY, boundsWidth, boundsHeight) );

    //--- turn on sprite

		canvas.playAnim( spriteId );

  }

    //---------------------------------------------------------------------------
  // update() -- move sprite to new position
   public void update() {

		// The int cast truncates, so x 12.9 gives 12. The second value grows with y, so y
		// 30 gives 50030.
		canvas.moveSprite( spriteId, (int)x, (int)y );
		canvas.setSpriteLayer( spriteId, 50000 + (int)y );
  }

    //---------------------------------------------------------------------------
  // remove() -- remove sprite from the canvas
   public void remove() {

		canvas.removeSprite( spriteId );
    // -1 marks the sprite as released. It is set only after the old spriteId has been passed on.
    spriteId = -1;
  }

}
