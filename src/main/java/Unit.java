/**
 * Tracks one game unit's stats, position, facing and action points on the board shared through the
 * GameCanvas instance. setKind copies the per-kind values from the static tables, indexed by kind
 * 0 to 12, into the per-unit current fields and restores full hp and points. Each action check
 * compares movePoints with readyThresholdCurrent or maxMovePointsCurrent. attack, heal and capture
 * drop movePoints to 0, and endAction refills them. Motion and turning are spread over repeated
 * calls: setTarget then updateMovement for pixel motion, and startTurn then updateTurn for turning
 * one direction step at a time.
 */
public final class Unit {

   /**
    * Like the other per-kind tables, this holds 13 entries and is indexed by kind, not by
    * unitClass.
    */
   public static final int[] maxMovePoints;
   public static final int[] sightRange = new int[]{5, 5, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3};
   /**
    * Mirrors direction after setDirection, but reset sets it to 8, outside the 0 to 7 direction
    * range.
    */
   public int facing;
   public GameCanvas map = GameCanvas.getInstance();
   public int direction;
   public int hp;
   /**
    * 0 to 4, derived from kind in setKind. Several kinds share a class, for example kinds 2, 3 and
    * 4 are all class 1.
    */
   public int unitClass;
   public boolean ready;
   public int movePoints;
   public int maxMovePointsCurrent;
   public int imageBase;
   public int kind;
   public int sight;
   public int attackPowerCurrent;
   public int attackRangeCurrent;
   public int readyThresholdCurrent;
   public int maxHpCurrent;
   public int terrainSkillCurrent;
   /**
    * Three values taken from directionDefense. defenseAgainst returns entry 0, 1 or 2.
    */
   public int[] damageTable;
   public int stepX;
   public int stepY;
   public int targetX;
   public int targetY;
   public boolean moving;
   // Walk-cycle pacing: drawBoard advances the walk frame only while this is 0.
   public int animStep;
   public boolean turning;
   public int cellX;
   public int cellY;
   public int pixelX;
   public int pixelY;
   public byte team;
   public int turnStep;
   public int turnTimer;
   public int targetDirection;
   public boolean dead;
   public static final int[] maxHp;
   public static final int[] attackPower;
   public static final int[] attackRange;
   public static final int[] readyThreshold;
   public static final int[][] directionDefense;
   public static final int[] terrainSkill;
   public int id;
   /**
    * Unit steps for the eight directions, indexed 0 to 7 counterclockwise from east in screen
    * coordinates where y grows downward.
    */
   public static final int[][] DIRECTIONS = new int[][]{{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};


   static {
      maxMovePoints = new int[]{30, 30, 68, 68, 58, 54, 52, 62, 56, 24, 24, 68, 76};
      attackPower = new int[]{15, 15, 60, 70, 55, 95, 130, 108, 121, 200, 180, 0, 0};
      maxHp = new int[]{100, 100, 250, 250, 200, 400, 400, 300, 350, 200, 200, 200, 200};
      attackRange = new int[]{3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1};
      readyThreshold = new int[]{10, 10, 18, 18, 18, 20, 20, 25, 20, 14, 14, 20, 30};
      directionDefense = new int[][]{{0, 0, 0}, {0, 0, 0}, {27, 18, 10}, {36, 31, 7}, {35, 15, 7}, {37, 27, 35}, {33, 26, 32}, {37, 16, 19}, {56, 25, 27}, {15, 0, 0}, {15, 0, 0}, {10, 5, 5}, {10, 5, 5}};
      terrainSkill = new int[]{80, 80, 5, 7, 8, 12, 13, 9, 11, 6, 6, -5, -5};
   }

   // Picks the front, side or rear entry of the damage table from the attacker's direction.
   private int defenseAgainst(Unit attacker) {
      // The test compares 32 times the squared cosine of the angle between the unit's facing and
      // the bearing to the attacker with 16. Facing 0 with the attacker at bearing 0 gives 32, so
      // entry 0. Bearing 1 gives 32/2 = 16, so entry 1. Bearing 4 gives 32 with a negative dot, so
      // entry 2. Diagonals therefore count as side hits.
      int toAttacker = this.directionTo(attacker);
      byte index = 0;
      int dot = DIRECTIONS[toAttacker][0] * DIRECTIONS[this.direction][0] + DIRECTIONS[toAttacker][1] * DIRECTIONS[this.direction][1];
      int lengthA = DIRECTIONS[toAttacker][0] * DIRECTIONS[toAttacker][0] + DIRECTIONS[toAttacker][1] * DIRECTIONS[toAttacker][1];
      int lengthB = DIRECTIONS[this.direction][0] * DIRECTIONS[this.direction][0] + DIRECTIONS[this.direction][1] * DIRECTIONS[this.direction][1];
      int dotSquared = dot * dot;
      int scaled = dotSquared << 5;
      lengthA = scaled / lengthA;
      lengthB = lengthA / lengthB;
      if (lengthB <= 16) {
         index = 1;
      } else if (dot < 0) {
         index = 2;
      }

      return this.damageTable[index];
   }

   /**
    * Buckets the slope dx*10/dy into five sectors, then adds 4 for the lower half. A horizontal
    * offset uses dx*100 so it lands in an end sector. Trace: dx=5, dy=0 gives slope 500, sector 4,
    * plus 4 is 8, wrapped to 0, east. dx=0, dy=-5 gives slope 0, sector 2, north. Identical points
    * give 6.
    */
   public static int directionIndex(int fromX, int fromY, int toX, int toY) {
      toX -= fromX;
      toY -= fromY;
      int slope;
      if (toY != 0) {
         slope = toX * 10 / toY;
      } else {
         slope = toX * 10 * 10;
      }

      int result;
      if (slope < -23) {
         result = 0;
      } else if (slope < -4) {
         result = 1;
      } else if (slope < 4) {
         result = 2;
      } else if (slope < 23) {
         result = 3;
      } else {
         result = 4;
      }

      if (toY >= 0) {
         result += 4;
      }

      if (result > 7) {
         result = 0;
      }

      return result;
   }

   private int directionTo(Unit other) {
      return directionIndex(this.pixelX, this.pixelY, other.pixelX, other.pixelY);
   }

   /**
    * Range is Euclidean on cells, so range 3 reaches (2,2) because 8 <= 9. Class 4 never reports a
    * target in range.
    */
   public final boolean inRange(int col, int row) {
      if (this.unitClass == 4) {
         return false;
      } else {
         return this.distanceSquared(col, row) <= this.attackRangeCurrent * this.attackRangeCurrent;
      }
   }

   public final boolean hasAdjacentItem() {
      return this.canClearItemAt(this.cellX - 1, this.cellY) || this.canClearItemAt(this.cellX + 1, this.cellY) || this.canClearItemAt(this.cellX, this.cellY - 1) || this.canClearItemAt(this.cellX, this.cellY + 1);
   }

   public final boolean canClearItemAt(int col, int row) {
      // Clearing, laying and capturing all need movePoints to reach maxMovePointsCurrent. Only
      // orthogonal neighbours qualify.
      if (this.movePoints < this.maxMovePointsCurrent) {
         return false;
      } else if (this.distanceSquared(col, row) != 1) {
         return false;
      } else {
         Tile board = this.map.boards[this.team];
         if (board.hasItemAt(col, row)) {
            return true;
         } else {
            return board.getPartner().hasKnownItemAt(col, row, this.team);
         }
      }
   }

   private boolean canAttackAt(int col, int row) {
      return this.inRange(col, row) && this.movePoints >= this.readyThresholdCurrent;
   }

   public final boolean canAttack(Unit target) {
      return this.canAttackAt(target.cellX, target.cellY);
   }

   public final boolean hasAdjacentAlly() {
      return this.canRepairAt(this.cellX + 1, this.cellY) || this.canRepairAt(this.cellX - 1, this.cellY) || this.canRepairAt(this.cellX, this.cellY + 1) || this.canRepairAt(this.cellX, this.cellY - 1);
   }

   /**
    * Only class 4 repairs. It needs readyThresholdCurrent points and an orthogonal neighbour on
    * the same team below its maxHpCurrent. Empty cells return false.
    */
   public final boolean canRepairAt(int col, int row) {
      if (this.unitClass != 4) {
         return false;
      } else if (this.movePoints < this.readyThresholdCurrent) {
         return false;
      } else if (this.distanceSquared(col, row) != 1) {
         return false;
      } else {
         Unit other = this.map.unitAt(col, row);
         if (other != null && other.hp != other.maxHpCurrent && other.team == this.team) {
            return true;
         } else {
            return false;
         }
      }
   }

   public final boolean hasAdjacentFreeCell() {
      return this.canLayItemAt(this.cellX - 1, this.cellY) || this.canLayItemAt(this.cellX + 1, this.cellY) || this.canLayItemAt(this.cellX, this.cellY - 1) || this.canLayItemAt(this.cellX, this.cellY + 1);
   }

   public final boolean canLayItemAt(int col, int row) {
      if (this.unitClass != 4) {
         return false;
      } else if (this.movePoints < this.maxMovePointsCurrent) {
         return false;
      } else if (this.distanceSquared(col, row) != 1) {
         return false;
      } else {
         int cost = this.map.getCostAt(col, row);
         return cost != 1000 && cost != 100;
      }
   }

   public final boolean hasAdjacentCapturable() {
      return this.isCapturable(this.cellX - 1, this.cellY) || this.isCapturable(this.cellX + 1, this.cellY) || this.isCapturable(this.cellX, this.cellY - 1) || this.isCapturable(this.cellX, this.cellY + 1);
   }

   /**
    * Uses the same terrain code 5 test as capture, plus the adjacency, class and full-points
    * rules.
    */
   public final boolean isCapturable(int col, int row) {
      if (this.unitClass != 4) {
         return false;
      } else if (this.distanceSquared(col, row) != 1) {
         return false;
      } else if (this.movePoints < this.maxMovePointsCurrent) {
         return false;
      } else {
         return this.map.getTerrainCode(col, row) == 5;
      }
   }

   /**
    * The result of computeDamage may be negative, so the floor of 10 guarantees every hit hurts.
    * hp is clamped to 0 and dead is set. The attacker's points drop to 0, so it cannot act again
    * until endAction.
    */
   public final int attack(Unit target) {
      int damage;
      if ((damage = this.computeDamage(target)) < 10) {
         damage = 10;
      }

      target.hp -= damage;
      if (target.hp <= 0) {
         target.hp = 0;
         target.dead = true;
      }

      this.movePoints = 0;
      return damage;
   }

   public final int computeDamage(Unit target) {
      // Base damage is 3/4 of power plus a random extra of up to 1/4, less a random amount tied to
      // how far movePoints falls short of readyThreshold. With power 60 and full points, that is 45
      // plus up to 15.
      int damage = (this.attackPowerCurrent >> 1) + (this.attackPowerCurrent >> 2) + GameCanvas.randomInt(this.attackPowerCurrent >> 2) - GameCanvas.randomInt(this.readyThresholdCurrent - this.movePoints);
      if (this.unitClass < 4) {
         // Multiplication binds before the shift, so this adds power*level/8. For example, power
         // 60 at level 2 adds 15.
         damage += this.attackPowerCurrent * this.map.boards[this.team].upgradeLevel[this.unitClass] >> 3;
      }

      int defense = target.defenseAgainst(this);
      // Class 0 skips the defense reduction entirely. Within distance squared 2, any adjacent cell
      // including diagonals, its damage is multiplied by four instead.
      if (this.unitClass == 0) {
         if (this.distanceSquared(target.cellX, target.cellY) <= 2) {
            damage <<= 2;
         }
      } else {
         damage = damage - ((defense >> 1) + (defense >> 2) + GameCanvas.randomInt(defense >> 2));
      }

      // Class 3 adds up to half its power against class 2. It is halved at distance squared 4 or
      // less and halved again against class 1, so a close shot at class 1 does a quarter.
      if (this.unitClass == 3) {
         if (target.unitClass == 2) {
            damage += GameCanvas.randomInt(this.attackPowerCurrent >> 1);
         }

         if (this.distanceSquared(target.cellX, target.cellY) <= 4) {
            damage >>= 1;
         }

         if (target.unitClass == 1) {
            damage >>= 1;
         }
      }

      if (target.unitClass == 0) {
         switch(this.unitClass) {
         case 2:
         case 3:
            damage >>= 2;
         }
      }

      if (this.unitClass == 2) {
         switch(target.unitClass) {
         case 3:
            damage >>= 2;
         }
      }

      return damage;
   }

   public final int heal(Unit target) {
      // The shift applies after the addition, so this is (40 + random) / 2. A random value of 6
      // gives 23. hp is then clamped to maxHpCurrent.
      int amount = 40 + GameCanvas.randomInt(this.movePoints - this.readyThresholdCurrent) >> 1;
      target.hp += amount;
      this.movePoints = 0;
      if (target.hp > target.maxHpCurrent) {
         target.hp = target.maxHpCurrent;
      }

      return amount;
   }

   public final void reset() {
      this.hp = 0;
      this.facing = 8;
      this.dead = true;
      this.ready = false;
   }

   public final int distanceSquared(int col, int row) {
      return (this.cellX - col) * (this.cellX - col) + (this.cellY - row) * (this.cellY - row);
   }

   /**
    * Moves 6 pixels per call along each axis with a nonzero step. Starting at 0 with a target of
    * 10, the first call reaches 6 and the second reaches 12. Because the sign then flips, the unit
    * snaps to 10. On diagonals, whichever axis passes its target first snaps both axes.
    */
   public final void updateMovement() {
      if (this.moving) {
         this.animStep = (this.animStep + 1) % 3;
         int signX = sign(this.targetX - this.pixelX);
         int signY = sign(this.targetY - this.pixelY);
         this.pixelX += this.stepX * 6;
         this.pixelY += this.stepY * 6;
         // Snap to the target once the step overshoots it.
         if (sign(this.targetX - this.pixelX) != signX || sign(this.targetY - this.pixelY) != signY) {
            this.setPosition(this.targetX, this.targetY);
            this.moving = false;
         }
      }

   }

   /**
    * Cell coordinates are always recomputed from pixels, so call this rather than writing pixelX
    * or pixelY alone.
    */
   public final void setPosition(int x, int y) {
      this.pixelX = x;
      this.pixelY = y;
      this.cellX = this.map.pixelToCol(this.pixelX);
      this.cellY = this.map.rowOf(this.pixelY);
   }

   public final void endAction() {
      if (!this.dead) {
         // Dead units keep their movePoints. Living ones restart at maxMovePointsCurrent, so they can
         // move at once but may still need to wait to attack.
         this.movePoints = this.maxMovePointsCurrent;
      }

      this.ready = true;
   }

   /**
    * Checks only the terrain code. Adjacency, class and point rules are enforced by isCapturable,
    * so callers should test that first.
    */
   public final void capture(int col, int row) {
      if (this.map.getTerrainCode(col, row) == 5) {
         this.movePoints = 0;
         this.map.revertTileRegion(col, row);
      }

   }

   /**
    * setKind runs last and calls endAction, so a freshly placed unit starts ready with full points
    * and full hp.
    */
   public final void init(int col, int row, int kind, int direction, byte team, byte id) {
      this.cellX = col;
      this.cellY = row;
      this.id = id;
      this.team = team;
      this.setDirection(direction);
      this.pixelX = this.map.colToPixel(col);
      this.pixelY = this.map.rowToPixel(row);
      this.setKind(kind);
   }

   /**
    * Resets hp, movement and turning flags in addition to the stats, so calling this on a damaged
    * unit fully restores it.
    */
   public final void setKind(int kind) {
      this.kind = kind;
      switch(this.kind) {
      case 0:
      case 1:
         this.unitClass = 0;
         this.imageBase = 140;
         break;
      case 2:
      case 3:
         this.unitClass = 1;
         this.imageBase = 169;
         break;
      case 4:
         this.unitClass = 1;
         this.imageBase = 122;
         break;
      case 5:
      case 6:
         this.unitClass = 2;
         this.imageBase = 158;
         break;
      case 7:
      case 8:
         this.unitClass = 2;
         this.imageBase = 111;
         break;
      case 9:
      case 10:
         this.unitClass = 3;
         this.imageBase = 90;
         break;
      case 11:
         this.unitClass = 4;
         this.imageBase = 131;
         break;
      case 12:
         this.unitClass = 4;
         this.imageBase = 131;
      }

      this.maxMovePointsCurrent = maxMovePoints[kind];
      this.sight = sightRange[kind];
      this.attackPowerCurrent = attackPower[kind];
      this.attackRangeCurrent = attackRange[kind];
      this.damageTable = directionDefense[kind];
      this.terrainSkillCurrent = terrainSkill[kind];
      this.hp = this.maxHpCurrent = maxHp[kind];
      this.readyThresholdCurrent = readyThreshold[kind];
      this.dead = false;
      this.moving = false;
      this.turning = false;
      this.endAction();
   }

   public final void faceToward(int fromX, int fromY, int toX, int toY) {
      this.setDirection(directionIndex(fromX, fromY, toX, toY));
   }

   /**
    * turnTimer starts at 1 and must fall below 0, so the direction advances one step every second
    * call. setDirection wraps across 0 and 7.
    */
   public final void updateTurn() {
      if (this.turning && --this.turnTimer < 0) {
         this.setDirection(this.direction + this.turnStep);
         this.turnTimer = 1;
         if (this.direction == this.targetDirection) {
            this.turning = false;
         }
      }

   }

   /**
    * Only wraps a single step past either end, 8 to 0 and -1 to 7. That is enough for updateTurn,
    * which changes direction by one at a time.
    */
   public final void setDirection(int direction) {
      this.direction = direction;
      if (this.direction >= 8) {
         this.direction = 0;
      }

      if (this.direction < 0) {
         this.direction = 7;
      }

      this.facing = this.direction;
   }

   private static int sign(int value) {
      return value < 0?-1:(value > 0?1:0);
   }

   /**
    * When the target equals the current position, no field changes, so an earlier movement is left
    * as it was.
    */
   public final void setTarget(int x, int y) {
      this.stepX = sign(x - this.pixelX);
      this.stepY = sign(y - this.pixelY);
      if (this.stepX != 0 || this.stepY != 0) {
         this.targetX = x;
         this.targetY = y;
         this.moving = true;
      }

   }

   /**
    * Picks the shorter rotation. Going from 1 to 7 gives a difference of 6, which is reversed to
    * step -1, so the path is 1, 0, 7, taking two steps instead of six. A difference of exactly 4
    * also reverses, which is equally short.
    */
   public final void startTurn(int newDirection) {
      int difference;
      if ((difference = newDirection - this.direction) != 0) {
         this.turnTimer = 1;
         this.turnStep = sign(difference);
         // Turn the shorter way round.
         if (Math.abs(difference) >= 4) {
            this.turnStep = -this.turnStep;
         }

         this.targetDirection = newDirection;
         this.turning = true;
      }

   }
}
