package mivilor;

import Jeg.j;
import Jeg.o;

import java.awt.Rectangle;

/* This class represents an object that can dig in the canvas */
 public class Digger implements java.lang.Cloneable{

  public int type;               // object type (0..2)
  public  int depth;             // object depth
  public  int stance;            // object stance (0 and 2 are surface types)
  public int handle;             // digger handle (Jeg object handle for this object)

  public float posX;            // current X position in canvas
  public float posY;            // current Y position in canvas

  public int hotBoxX;            // X pos of box used for detecting collision
  public int hotBoxY;            // Y pos of box used for detecting collision
  public int hotBoxWidth;        // width of box used for detecting collsion
  public int hotBoxHeight;       // height of box used for detecting collision

  public int hitX;               // X offset of hit box
  public int hitY;               // Y offset of hit box
  public int hitWidth;           // X size of hit box
  public int hitHeight;          // Y size of hit box

  public boolean isDigging;      // TRUE if object is digging
  public boolean isMoving;       // TRUE is object is moving
  public boolean isFalling;      // TRUE if object is falling
  public int imageId;            // image # used in the sprite name
  public int animSpeed;          // animation speed for this character

  public  int frameA;            // anim frame A
  public  int frameB;            // anim frame B
  public  int frameC;            // anim frame C
  public  int frameD;            // anim frame D
  public  int frameE;            // anim frame E
  public  int frameF;            // anim frame F
  public  int frameG;            // anim frame G

  public  int sideA;
  public  int sideB;
  public  int sideC;

  public int energy;             // energy level
  public int reserved;           // unused

  public int timer;

  public j image;
  public o canvas = null;

    //---------------------------------------------------------------------------
	public Digger () {

	}

  /**
   * The fields must be set before the canvas calls. The name "b" + imageId (imageId 4 gives "b4")
   * and the rounded position go into the install, and initHotBox needs the returned handle plus
   * type and stance.
   */
  public Digger (
        o c,           // ComCanvas to use for display of object
        int x,                           // initial X position for object (in canvas coordinates)
        int y,                           // initial Y position for object (in canvas coordinates)
        int t,                           // type of object (0..2)
        int d,                           // depth of object
        int s,                           // stance of object
        j image,               // image tileset (list)
        int imageId,           // image # used in the sprite name
        int animSpeed          // animation speed for this character
  ) {

    canvas = c;                       // record the Jeg ComCanvas

    //--- Initialize object params

    posX = x;                         // X position in canvas
    posY = y;                         // Y position in canvas
    type = t;                         // type of object
    depth = d;                        // depth of object
    stance = s;                       // stance of object
    this.image = image;
    this.imageId = imageId;
    this.animSpeed = animSpeed;
    isDigging = false;                // object is digging
    isMoving = false;                 // object is moving
    isFalling = false;               // object is falling

    //--- Initialize object animations
    frameA = -1;
    frameB = -1;
    frameC = -1;
    frameD = -1;
    frameE = -1;
    frameF = -1;
    frameG = -1;

    sideA = -1;
    sideB = -1;
    sideC = -1;

    timer = -1;

    //--- Install digger into Jeg as an object

		handle = canvas.a( "b" + this.imageId, this.image, Math.round(posX), Math.round(posY), 50000 );

    //--- Setup digger as a valid hit-target
    // determine hot box
    initHotBox();

    //--- Setup digger hit box
    // determine hit box
    initHitBox();

  }

  //---------------------------------------------------------------------------
  // updatePosition() -- move the digger to new current position
   public void updatePosition() {

		// This rounds instead of truncating, so posX 12.5 gives 13 where Sprite would give 12. The
		// second value is 50000 plus the rounded Y, so posY 30.4 gives 50030.
		canvas.a( handle, Math.round(posX), Math.round(posY) );
		canvas.f( handle, 50000 + Math.round(posY) );
    // The hot box is rebuilt on every move, so a stance changed since the last call takes effect
    // here. It reads type and stance, not the position.
    initHotBox();
  }

    //---------------------------------------------------------------------------
  // release() -- release this digger from Jeg Object Manager

   public void release() {

		canvas.d( handle );
    handle = -1; // just incase
  }

  //---------------------------------------------------------------------------
  // initHotBox() -- initialize the hot box for this digger

   private void initHotBox() {

    // Type 0 on the surface gives x -4, y -5, width 14 and height 14, spanning -4 to 10 on X. Type
    // 1 gets the same box whatever the stance.
    switch ( type ) {
      case 0:
          if (this.isSurfaceType()) {
              // surface type digger
              hotBoxX = -3 - 1;    // set hit-box
              hotBoxY = -4 - 1;
              hotBoxWidth = 11 + 3;
              hotBoxHeight = 14;
          } else {
              // underground type digger
              hotBoxX = -6 - 1;    // set hit-box
              hotBoxY = -3 - 1;
              hotBoxWidth = 11 + 3;
              hotBoxHeight = 16;
          }
          break;

      case 1:
          if (this.isSurfaceType()) {
              // surface type digger
              hotBoxX = -5 - 1;    // set hot box
              hotBoxY = -5 - 1;
              hotBoxWidth = 12;
              hotBoxHeight = 12;
          } else {
              // underground type digger
              hotBoxX = -5 - 1;    // set hot box
              hotBoxY = -5 - 1;
              hotBoxWidth = 12;
              hotBoxHeight = 12;
          }
          break;

      case 2:
          if (this.isSurfaceType()) {
              // surface type digger
              hotBoxX = -5 - 1;    // set hot box
              hotBoxY = -2 - 1;
              hotBoxWidth = 12;
              hotBoxHeight = 12;
          } else {
              // underground type digger
              hotBoxX = -5 - 1;    // set hot box
              hotBoxY = -2 - 1;
              hotBoxWidth = 12;
              hotBoxHeight = 15 + 1;
          }
          break;

      // An unknown type is reported but not rejected. The box fields keep their previous values (0
      // on the first call) and are still passed on below.
      default:
          canvas.m("unknown type="+type+" in digbloke.InitHotBox()");
          break;
    }

    // This passes the box together with the handle, so it must only run once the handle is
    // assigned.
    canvas.a(handle, new Rectangle(hotBoxX, hotBoxY, hotBoxWidth, hotBoxHeight) );// set hit/hot-box
  }

    //---------------------------------------------------------------------------
  // initHitBox() -- initialize the hit box for this digger

   private void initHitBox() {

    // This only fills the hit fields and passes nothing to the canvas. Type 2 gives x -8, y -9,
    // width 16 and height 20.
    switch ( type ) {
      case 0:
          hitX = -8;    // set hit-box
          hitY = -4 - 4;
          hitWidth = 14;
          hitHeight = 14;
          break;

      case 1:
          hitX = -5 - 3;    // set hit box
          hitY = -5 - 3;
          hitWidth = 11 + 3 + 2;
          hitHeight = 11 + 3 + 2;
          break;

      case 2:
          hitX = -5 - 3;    // set hit box
          hitY = -3 - 6;
          hitWidth = 11 + 3 + 2;
          hitHeight = 20;
          break;

      // An unknown type leaves the hit fields unchanged.
      default:
          canvas.m("unknown type="+type+" in digbloke.InitHotBox()");
          break;
    }
   }

  //---------------------------------------------------------------------------
  //isSurfaceType() - returns TRUE if this is a "surface" type digger, FALSE otherwise

   public boolean isSurfaceType() {

      // Stances 0 and 2 count as surface. Every other value, including negatives, counts as
      // underground.
      return
          (stance == 0 || stance == 2);// is surface type?
  }

  //---------------------------------------------------------------------------
  // getHotBox() - return the HotBox coordinates for this digger
   public int[] getHotBox() {

    // A new array is made on each call, ordered x, y, width, height. Changing it does not alter
    // this digger.
    int[] ret = new int[4];

    ret[0] = hotBoxX;
    ret[1] = hotBoxY;
    ret[2] = hotBoxWidth;
    ret[3] = hotBoxHeight;

    return ret;
  }

   /**
    * This is a shallow copy. The clone shares canvas and image references with this digger and
    * holds the same handle value.
    */
   public Object clone() throws CloneNotSupportedException {
    return super.clone();

  }

}
