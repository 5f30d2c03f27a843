package mivilor;

import Jeg.JegAnim;
import Jeg.JegConsole;

import java.awt.Rectangle;

/* This class represents an object that can dig in the canvas */
 public class Digger implements java.lang.Cloneable{

  public int type;               // object type (0..2)
  public  int depth;             // object depth
  public  int facing;            // object facing (0 and 2 are surface types)
  public int spriteId;             // digger handle (Jeg sprite id for this object)

  public float x;            // current X position in canvas
  public float y;            // current Y position in canvas

  public int digX;            // X pos of box used for detecting collision
  public int digY;            // Y pos of box used for detecting collision
  public int digWidth;        // width of box used for detecting collsion
  public int digHeight;       // height of box used for detecting collision

  public int hitX;               // X offset of hit box
  public int hitY;               // Y offset of hit box
  public int hitWidth;           // X size of hit box
  public int hitHeight;          // Y size of hit box

  public boolean isDigging;      // TRUE if object is digging
  public boolean isMoving;       // TRUE is object is moving
  public boolean isFalling;      // TRUE if object is falling
  public int id;            // image # used in the sprite name
  public int ghostCountdown;          // frames left before this character may turn ghost

  public  int shotStep;            // cable or fire step, -1 when not firing
  public  int shotDelay;            // frames until the next step
  public  int electroPhase;            // shock animation phase
  public  int electroDelay;            // frames until the next shock phase
  public  int heldEnemyId;            // id of the enemy the cable holds
  public  int carryingRockId;            // id of the falling rock carrying this digger
  public  int crushingRockId;            // id of the rock that crushed this digger

  public  int ghostCol;
  public  int ghostRow;
  public  int homeFacing;

  public int electroState;             // 0 none, 1 shocked, 2 recovering
  public int reserved;           // unused

  public int ghostTimer;

  public int homeX;              // home position and facing, restored after a lost life
  public int homeY;
  public boolean isGhost;        // TRUE while floating through earth
  public boolean isEscaping;     // TRUE once the last enemy heads off screen

  public JegAnim image;
  public JegConsole canvas = null;

    //---------------------------------------------------------------------------
	public Digger () {

	}

  /**
   * The fields must be set before the canvas calls. The name "b" + id (id 4 gives "b4")
   * and the rounded position go into the install, and initHotBox needs the returned spriteId plus
   * type and facing.
   */
  public Digger (
        JegConsole c,           // JegConsole to use for display of object
        int x,                           // initial X position for object (in canvas coordinates)
        int y,                           // initial Y position for object (in canvas coordinates)
        int t,                           // type of object (0..2)
        int d,                           // depth of object
        int s,                           // facing of object
        JegAnim image,               // image tileset (list)
        int id,           // image # used in the sprite name
        int ghostCountdown          // frames before this character may turn ghost
  ) {

    canvas = c;                       // record the JegConsole

    //--- Initialize object params

    this.x = x;                    // X position in canvas
    this.y = y;                         // Y position in canvas
    type = t;                         // type of object
    depth = d;                        // depth of object
    facing = s;                       // facing of object
    this.image = image;
    this.id = id;
    this.ghostCountdown = ghostCountdown;
    isDigging = false;                // object is digging
    isMoving = false;                 // object is moving
    isFalling = false;               // object is falling

    //--- Initialize object animations
    shotStep = -1;
    shotDelay = -1;
    electroPhase = -1;
    electroDelay = -1;
    heldEnemyId = -1;
    carryingRockId = -1;
    crushingRockId = -1;

    ghostCol = -1;
    ghostRow = -1;
    homeFacing = -1;

    ghostTimer = -1;

    //--- Install digger into Jeg as an object

		spriteId = canvas.addSprite( "b" + this.id, this.image, Math.round(x), Math.round(y), 50000 );

    //--- Setup digger as a valid hit-target
    // determine hot box
    initHotBox();

    //--- Setup digger hit box
    // determine hit box
    initHitBox();

  }

  //---------------------------------------------------------------------------
  // update() -- move the digger to new current position
   public void update() {

		// This rounds instead of truncating, so x 12.5 gives 13 where Sprite would give 12. The
		// second value is 50000 plus the rounded Y, so y 30.4 gives 50030.
		canvas.moveSprite( spriteId, Math.round(x), Math.round(y) );
		canvas.setSpriteLayer( spriteId, 50000 + Math.round(y) );
    // The hot box is rebuilt on every move, so a facing changed since the last call takes effect
    // here. It reads type and facing, not the position.
    initHotBox();
  }

    //---------------------------------------------------------------------------
  // remove() -- release this digger from Jeg Object Manager

   public void remove() {

		canvas.removeSprite( spriteId );
    spriteId = -1; // just incase
  }

  //---------------------------------------------------------------------------
  // initHotBox() -- initialize the hot box for this digger

   private void initHotBox() {

    // Type 0 on the surface gives x -4, y -5, width 14 and height 14, spanning -4 to 10 on X. Type
    // 1 gets the same box whatever the facing.
    switch ( type ) {
      case 0:
          if (this.isSurfaceType()) {
              // surface type digger
              digX = -3 - 1;    // set hit-box
              digY = -4 - 1;
              digWidth = 11 + 3;
              digHeight = 14;
          } else {
              // underground type digger
              digX = -6 - 1;    // set hit-box
              digY = -3 - 1;
              digWidth = 11 + 3;
              digHeight = 16;
          }
          break;

      case 1:
          if (this.isSurfaceType()) {
              // surface type digger
              digX = -5 - 1;    // set hot box
              digY = -5 - 1;
              digWidth = 12;
              digHeight = 12;
          } else {
              // underground type digger
              digX = -5 - 1;    // set hot box
              digY = -5 - 1;
              digWidth = 12;
              digHeight = 12;
          }
          break;

      case 2:
          if (this.isSurfaceType()) {
              // surface type digger
              digX = -5 - 1;    // set hot box
              digY = -2 - 1;
              digWidth = 12;
              digHeight = 12;
          } else {
              // underground type digger
              digX = -5 - 1;    // set hot box
              digY = -2 - 1;
              digWidth = 12;
              digHeight = 15 + 1;
          }
          break;

      // An unknown type is reported but not rejected. The box fields keep their previous values (0
      // on the first call) and are still passed on below.
      default:
          canvas.logError("unknown type="+type+" in digbloke.InitHotBox()");
          break;
    }

    // This passes the box together with the spriteId, so it must only run once the spriteId is
    // assigned.
    canvas.setCollisionBox( spriteId, new Rectangle(digX, digY, digWidth, digHeight) );// set hit/hot-box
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
          canvas.logError("unknown type="+type+" in digbloke.InitHotBox()");
          break;
    }
   }

  //---------------------------------------------------------------------------
  //isSurfaceType() - returns TRUE if this is a "surface" type digger, FALSE otherwise

   public boolean isSurfaceType() {

      // Facings 0 and 2 count as surface. Every other value, including negatives, counts as
      // underground.
      return
          (facing == 0 || facing == 2);// is surface type?
  }

  //---------------------------------------------------------------------------
  // getBounds() - return the HotBox coordinates for this digger
   public int[] getBounds() {

    // A new array is made on each call, ordered x, y, width, height. Changing it does not alter
    // this digger.
    int[] ret = new int[4];

    ret[0] = digX;
    ret[1] = digY;
    ret[2] = digWidth;
    ret[3] = digHeight;

    return ret;
  }

   /**
    * This is a shallow copy. The clone shares canvas and image references with this digger and
    * holds the same spriteId value.
    */
   public Object clone() throws CloneNotSupportedException {
    return super.clone();

  }

}
