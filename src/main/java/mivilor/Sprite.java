package mivilor;

import Jeg.j;
import Jeg.o;

import java.awt.Rectangle;

/**
 * A canvas image at a float position. The constructor registers it once and keeps the returned
 * handle, which every later call uses.
 */
public class Sprite{

  public int handle;								// handle to sprite object

  public float posX;								// position of sprite
  public float posY;

  public int width;								// size of sprite
  public int height;
  public int baseHeight;

  public int hitX;									// sprite hit box
  public int hitY;
  public int hitWidth;
  public int hitHeight;

  public o canvas = null;					// Jeg canvas

	public int imageIndex;						// sprite image index
  public int lastFrame;							// last sprite frame

	public j image;									// image list for sprite

	public boolean isHidden;						// is sprite hidden?
	public boolean isBlinking;					// is sprite blinking?
	public boolean isSelected;					// is sprite selected?

  public Sprite () {
  }

   //---------------------------------------------------------------------------
// constructor -- called once when sprite is created

  public Sprite(
    o c,							// Jeg ComCanvas
    float sx, float sy,								// sprite starting position
    int w, int h,						// sprite size
		int i,									// sprite image index
		j image						// image list for sprite
	) {

    canvas = c;

    posX = sx;
    posY = sy;

    width = w;
    height = h;
    baseHeight = height;

		imageIndex = i;								// sprite's image index
		this.image = image;

		// The hit box spans -10 to +10 on each axis, a 20 by 20 square.
		hitX = -10;
		hitY = -10;
		hitWidth = 20;
		hitHeight = 20;

    lastFrame = -1;								// sprite's last animation frame

    isHidden = false;								// is sprite hidden?
		isBlinking = false;						// is sprite blinking
		isSelected = false;						// is sprite selected?

    //--- install sprite
		
		handle = canvas.a("r" + imageIndex, image, (int)posX, (int)posY, 50000 );

    //--- setup sprite as a valid hit-target

    canvas.a(handle, new Rectangle(hitX, hitY, hitWidth, hitHeight) );

    //--- turn on sprite

		canvas.j( handle );

  }

    //---------------------------------------------------------------------------
  // updatePosition() -- move sprite to new position
   public void updatePosition() {

		// The int cast truncates, so posX 12.9 gives 12. The second value grows with posY, so posY
		// 30 gives 50030.
		canvas.a(handle, (int)posX, (int)posY );
		canvas.f(handle, 50000 + (int)posY );
  }

    //---------------------------------------------------------------------------
  // release() -- remove sprite from the canvas
   public void release() {

		canvas.d( handle );
    // -1 marks the sprite as released. It is set only after the old handle has been passed on.
    handle = -1;
  }

}
