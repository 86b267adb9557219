/**
 * Advances one car by one step per tick, for the player or for a car the game steers itself. tick
 * clears events and hitFlags, then runs updatePhysics (input from keysHeld or from decideSteer,
 * speed, slip and drift), advanceWaypoint (passing track points, laps, heading blend and ground
 * height), handleWalls (side offset and pushing back from the borders) and updateSpeed (vertical
 * motion); each step reads what the step before it wrote. The methods share the track fields of
 * RaceCar2 and RaceCar2.game. Positions, speeds and widths are fixed point with 10 fractional
 * bits, so every sine or cosine product is shifted right by 10.
 */
public class RaceCar extends RaceCar2 {

  // slip angle for each steering position (-2..2)
  public static byte[] steerTable = {
        -15, -5, 0, 5, 15
  };

  public int[] speedMult;       // speed curve of this car type
  public int dragCoeff;         // divisor of the speed-squared drag
  public int engineSpeed;       // acceleration per tick in fixed point
  public int maxSpeed;          // top speed in fixed point
  public int brakePower;        // deceleration added per tick while braking
  public int turnGrip;          // base grip used for the slip angle
  public int steerLock;         // turn rate applied while drifting
  public int maxSteer;          // maximum steer allowed

  public int curSpeed;          // current speed (0..maxSpeed)
  public int verticalSpeed;     // vertical velocity while airborne
  public int angle;             // current slip angle
  public int desiredAngle;      // desired steer angle
  public int wheelAngle;        // steering position, -2..2
  public int braking;           // deceleration from braking and walls
  public boolean drifting;      // car is sliding sideways
  public int turnRate;          // change of the desired angle per tick while drifting
  public AnimSprite sparks;
  /**
   * Half the sprite width scaled by 36/179, in fixed point; it sets the wall margins in
   * handleWalls and decideSteer.
   */
  public int radius;

  public int hitFlags;          // 1 for a light hit, 2 for a hard one
  public boolean airborne;      // car is above the ground

  public int laps = 0;          // laps counter
  public int rank;
  public int[] lapTimes;        // lap times go here
  public int raceTime;          // ticks of the current lap

  public int nextPoint;         // index of the next track point
  /**
   * Bearing of the segment before the current one, moved by 360 where needed so that bearing minus
   * lastBearing stays within -180..180.
   */
  public int lastBearing;
  public int bearing;
  public int groundHeight;      // height of the track under the car
  public int lastGroundHeight;
  /**
   * Track width at the car's position, blended between the two track points in handleWalls.
   */
  public int trackWidth;
  public int lastSlope;         // previous slope
  public int slope;
  public int lastHeight;
  /**
   * Bit flags for this tick: 1 and 2 for the left and right wall, 0x40 and 0x80 for a light and a
   * hard bounce, 0x800 for pulling away, 0x1000 for braking while moving.
   */
  public int events;
  public int lastSteer;         // steering bits chosen last tick
  public int lastOffset;        // offset seen last tick
  /**
   * Point passed to the last bounce call.
   */
  public int impactX;
  public int impactY;

  public RaceCar(AnimSprite sprite, int carId) {
    super(sprite);
    mass = 1;

    int topSpeed = CarTable.speedTable[carId];
    int power    = CarTable.powerTable[carId];
    int grip     = CarTable.gripTable[carId];
    speedMult    = CarTable.speedCurveTable[carId];

    // Worked example: topSpeed 200 and power 10 give maxSpeed 0x3000 = 12288, engineSpeed
    // 10*12288/200/10 = 61 and dragCoeff 12288*12288/61 >> 10 = 2417. At 12288 the drag in
    // updatePhysics is 12288*12288/2417 >> 10 = 61, equal to engineSpeed, so the car settles at
    // maxSpeed.
    maxSpeed    = topSpeed * 0x3000 / 200;
    engineSpeed = power * maxSpeed / topSpeed / 10;
    dragCoeff   = maxSpeed * maxSpeed / engineSpeed >> 10;
    brakePower  = 0x200 * grip / 10;
    turnGrip    = 10 * grip / 10 + 10;
    steerLock   = 8 * grip / 10 + 4;
    maxSteer    = 15 * grip / 10 + 45;

    if (sprite != null) {
        // A sprite of null leaves radius at zero.
        radius = (sprite.getWidth() * 36 << 10) / 179 / 2;
    }
  }

  public final void reset() {
    super.reset();
    // With no lap limit, lapTimes is not reallocated; advanceWaypoint writes into it only for laps
    // 1..lapLimit, so it is not written then.
    if (RaceCar2.game.lapLimit > 0) lapTimes = new int[RaceCar2.game.lapLimit];
    hitFlags      = 0;
    raceTime      = 0;
    laps          = 0;
    rank          = 1;
    curSpeed      = 0;
    verticalSpeed = 0;
    angle         = 0;
    desiredAngle  = 0;
    wheelAngle    = 0;
    braking       = 0;
    drifting      = false;
    turnRate      = 0;
    sparks        = null;
  }

  // returns steering bits: 4 and 8 pick the direction, 2 brakes
  public final int decideSteer() {

    int mask = 0;
    int level = 0;

    // updatePhysics calls this for the player only while the intro shows.
    if (this == RaceCar2.game.player) {
        level = 4;                 // the player's car always steers at the top level
    } else {
        // A car that ranks below the player or trails the player on the track gets a higher level.
        // Example: difficulty 2, rank 3 against the player's rank 1 and 8 points behind gives 2 +
        // 2 - (-8/4) = 6, clamped to 4.
        level = RaceGame.difficulty + (rank - RaceCar2.game.player.rank) - progressGap(this, RaceCar2.game.player) / 4;
        if (level < 0) level = 0;
        if (level >= 5) level = 4;
    }

    // Level 0 gives lookAhead 2, thresh 24, maxTilt 2 and maxTiltRight 0; level 4 gives 10, 4, 6
    // and 30, so better cars look further ahead and react to smaller heading errors.
    final int lookAhead     = 2 + (level * 8 >> 2);
    final int thresh        = 24 - (level * 20 >> 2);
    final int maxTilt       = 2 + level;
    final int maxTiltRight  = level * 30 >> 2;

    int minWidth = RaceCar2.game.segmentWidths[trackIndex];
    int idx = trackIndex;
    int nd0 = nextIndex(idx);
    int nd1 = nextIndex(nd0);
    int trackAngle = RaceGame.angleBetween(
        RaceCar2.game.trackPoints[trackIndex  ][0],
        RaceCar2.game.trackPoints[trackIndex  ][1],
        RaceCar2.game.trackPoints[nd0         ][0],
        RaceCar2.game.trackPoints[nd0         ][1]);
    boolean straight = true;

    // narrowest width along the straight part ahead
    for (int i = 0; i < lookAhead; i++) {
        int cIdx = idx;
        idx = nextIndex(idx);
        if (straight) {
            int angle = RaceGame.angleBetween(
                RaceCar2.game.trackPoints[cIdx][0],
                RaceCar2.game.trackPoints[cIdx][1],
                RaceCar2.game.trackPoints[idx ][0],
                RaceCar2.game.trackPoints[idx ][1]);
            int dif = angle - trackAngle;
            if (dif >= 180) dif -= 360;
            else if (dif <= -180) dif += 360;
            if (Math.abs(dif) > 0x4) straight = false;
            else {
                int ww = RaceCar2.game.segmentWidths[idx];
                if (ww < minWidth) minWidth = ww;
            }
        }
    }

    minWidth <<= 10;
    // Ranges from minus a quarter of the width at level 0 to plus a quarter at level 4; for width
    // 8 (8192) that is -2048 at level 0 and 2048 at level 4.
    int sideMargin = -((minWidth) >> 2) + ((minWidth >> 1) * level >> 2);

    // Direction from the car to the point lookAhead steps ahead, compared with the car's heading.
    int trackHeading = RaceGame.angleBetween(
        worldX,
        worldY,
        RaceCar2.game.trackPoints[idx][0],
        RaceCar2.game.trackPoints[idx][1]);
    int headingDelta = trackHeading - heading;
    if (headingDelta >= 180)  { headingDelta -= 360; }
    else if (headingDelta <= -180) { headingDelta += 360; }

    int turnAngle = RaceGame.angleBetween(
            RaceCar2.game.trackPoints[nd0][0], RaceCar2.game.trackPoints[nd0][1],
            RaceCar2.game.trackPoints[nd1][0], RaceCar2.game.trackPoints[nd1][1]);
    int trackDelta = turnAngle - trackAngle;
    if (trackDelta >= 180)  { trackDelta -= 360; }
    else if (trackDelta <= -180) { trackDelta += 360; }

    // While drifting, only bring desiredAngle back inside 15 degrees; bit 4 drives turnRate
    // negative and bit 8 positive in updatePhysics.
    if (drifting) {
        if (desiredAngle > 15) mask |= 4;
        else if (desiredAngle < -15) mask |= 8;
    } else
    if (offset > (minWidth >> 1) - radius * 2 / 3) {
        mask |= 4;
    } else if (offset < (-minWidth >> 1) + radius * 2 / 3) {
        mask |= 8;
    } else if (headingDelta > thresh) {
        int offsetDelta = offset - lastOffset;
        // Steer toward the target when the bend ahead turns 10 degrees or more, or the offset
        // moved 2 units in one tick; also brake when this car already steered that way last tick
        // and the offset keeps moving by maxTilt units or more.
        if (trackDelta >= 10 || offsetDelta <= -(2 << 10)) {
            mask |= 8;
            if (headingDelta > maxTiltRight || offset < -sideMargin) {
                if ((lastSteer & 8) != 0 && offsetDelta <= -(maxTilt << 10)) mask |= 2;
            }
        } else if (offset < (minWidth >> 1) - radius * 4 / 3) {
            mask |= 8;
        }
    } else if (headingDelta < -thresh) {
        int offsetDelta = offset - lastOffset;
        if (trackDelta <= -10 || offsetDelta >= (2 << 10)) {
            mask |= 4;
            if (headingDelta < -maxTiltRight || offset > sideMargin) {
                if ((lastSteer & 4) != 0 && offsetDelta >= maxTilt << 10) mask |= 2;
            }
        } else if (offset > (-minWidth >> 1) + radius * 4 / 3) {
            mask |= 4;
        }
    }

    // Kept for the next call, which measures offset change and repeated steering against them.
    lastSteer = mask;
    lastOffset = offset;
    return mask;
  }

  /**
   * Wraps a difference into the range near zero. Example: a 10, b 350 gives -340, which becomes
   * 20.
   */
  public static int angleDelta(int a, int b) {
    int dif = a - b;
    if      (dif >= 180)  dif -= 360;
    else if (dif <= -180) dif = 360 + dif;
    return dif;
  }

  /**
   * Positive when p1 is ahead. Each lap counts trackPoints.length - 1 points. Example with 20
   * points: p1 on lap 2 at index 3 against p2 on lap 1 at index 15 gives 3 + 19 - 15 = 7.
   */
  public static int progressGap(RaceCar p1, RaceCar p2) {
    if (p1.laps == p2.laps) {
        return p1.trackIndex - p2.trackIndex;
    } else {
        int a1, a2;
        if (p2.laps > p1.laps) {
            a1 = p1.trackIndex;
            a2 = p2.trackIndex + (p2.laps - p1.laps) * (RaceCar2.game.trackPoints.length - 1);
        } else {
            a1 = p1.trackIndex + (p1.laps - p2.laps) * (RaceCar2.game.trackPoints.length - 1);
            a2 = p2.trackIndex;
        }
        return a1 - a2;
    }
  }

  public final int gripLevel() {
    // Adds up to 40 at standstill, falling linearly to 0 at maxSpeed. Example: turnGrip 20 at half
    // speed gives 40, and wheelAngle 2 then yields a slip angle of 40.
    return ((maxSpeed - curSpeed) * 40) / maxSpeed + turnGrip;
  }

  public void updatePhysics() {

    int gamepadBits;

    if (this == RaceCar2.game.player && !RaceCar2.game.showIntro) {
        gamepadBits = GameState.keysHeld;
    } else {
        gamepadBits = decideSteer();
    }

    // ---- steering ---------------------------------------------------------
    if (!RaceCar2.game.heldAtStart && !airborne) {
        // Bits 0x400 and 0x100 can start a drift above speed 0x1400; bit 4 alone only turns the
        // wheel. decideSteer sets only bits 2, 4 and 8, so its cars start drifting only through
        // bounce.
        if ((gamepadBits & 4) != 0 || (gamepadBits & 0x400) != 0 || (gamepadBits & 0x100) != 0) {
            if (drifting) {
                if (turnRate > -steerLock) turnRate = -steerLock;
            } else if (curSpeed >= 0x1400 && (gamepadBits & 4) == 0) {
                turnRate   = -steerLock;
                drifting   = true;
            } else if (wheelAngle > -2) wheelAngle--;
        } else if ((gamepadBits & 8) != 0 || (gamepadBits & 0x800) != 0 || (gamepadBits & 0x200) != 0) {
            if (drifting) {
                if (turnRate < steerLock) turnRate = steerLock;
            } else if (curSpeed >= 0x1400 && (gamepadBits & 8) == 0) {
                turnRate   = steerLock;
                drifting   = true;
            } else if (wheelAngle < 2) wheelAngle++;
        } else {
            // With no steering input a drift eases turnRate by 2 per tick toward plus or minus 2,
            // not to zero.
            if (drifting) {
                if (turnRate > 2) {
                    turnRate -= 2;
                    if (turnRate < 2) turnRate = 2;
                } else if (turnRate < -2) {
                    turnRate += 2;
                    if (turnRate > -2) turnRate = -2;
                }
            } else {
                if (wheelAngle > 0) wheelAngle--;
                else if (wheelAngle < 0) wheelAngle++;
            }
        }

        // ---- translate "wheel angle" into actual angle ----------------------
        if (!drifting) {
            angle = gripLevel() * wheelAngle / 2;
            // steerTable is indexed from its middle, so wheelAngle -2..2 maps to entries 0..4.
            desiredAngle = steerTable[(steerTable.length >> 1) + wheelAngle];
        }
    }

    //--- drag force is proportional to the square of speed
    int drag = curSpeed * curSpeed / dragCoeff >> 10;

    // ---- drive power applied -------------------------------------------
    int oldCurSpeed = curSpeed;
    // Brake input adds to braking, which handleWalls clears each tick; while braking no engine
    // force is added.
    if (RaceCar2.game.heldAtStart || ((gamepadBits & 2) != 0)) {
        // Braking also holds the car while the start is held.
        if (oldCurSpeed > 0) events |= 0x1000;
        braking += brakePower;
    } else {
        // The engine force shrinks with the cosine of the steer angle.
        curSpeed += engineSpeed * RaceGame.cosDegrees(Math.abs(desiredAngle)) >> 10;
    }

    // ---- update current speed and position ------------------------------
    curSpeed += -drag - braking;
    // Speed never goes negative, so braking and walls cannot push the car backwards.
    if (curSpeed < 0) curSpeed = 0;
    if (oldCurSpeed == 0 && curSpeed > 0) events |= 0x800;

    if (curSpeed > 0) {
        // The car moves along the heading that advanceWaypoint blends through the bend, plus slip.
        int moveAngle = heading + angle;
        // At heading 0 the car moves toward negative y.
        int dy = -curSpeed * RaceGame.cosDegrees(moveAngle) >> 10;
        int dx = curSpeed * RaceGame.sinDegrees(moveAngle) >> 10;
        worldY += dy;
        worldX += dx;
    }

    //--- correct angles -------------------------------------------------
    if (drifting && !airborne) {
        // A drift ends once both angles are within 15 degrees and turnRate is below steerLock, or
        // once speed falls below 0x1400.
        if ((Math.abs(desiredAngle) <= 15 && Math.abs(angle) <= 15 &&
             Math.abs(turnRate) < steerLock)  || curSpeed < 0x1400) {
            // drifting stops here
            drifting = false;
            angle = desiredAngle;
        } else {                                // keep on drift
            desiredAngle += turnRate;
            if (desiredAngle > maxSteer) desiredAngle = maxSteer;
            else if (desiredAngle < -maxSteer) desiredAngle = -maxSteer;
            // The slip angle follows desiredAngle by 4 per tick at speed 0x1400, less toward
            // maxSpeed but at least 1, plus 4 per 120 degrees of gap. Example: maxSpeed 12288 and
            // speed 8704 give 4 - 2 = 2; a gap of 60 adds 2, so step is 4.
            int step = 4 - 4 * (curSpeed - 0x1400) / (maxSpeed - 0x1400);
            if (step == 0) step = 1;
            step += 4 * Math.abs(desiredAngle - angle) / 120;
            if (desiredAngle > angle) {
                angle += step;
            } else if (desiredAngle < angle) {
                angle -= step;
            }
        }
    }
  }

  public final void handleWalls() {
    // Wall hits below add to braking, and updatePhysics applies it on the next tick.
    braking = 0;
    // Length of the segment measured along the heading, in the same units as along; it is the
    // divisor for both blends below.
    int span = RaceCar2.game.trackPoints[nextPoint][0] * RaceGame.sinDegrees(heading) - RaceCar2.game.trackPoints[nextPoint][1] * RaceGame.cosDegrees(heading) - (RaceCar2.game.trackPoints[trackIndex][0] * RaceGame.sinDegrees(heading) - RaceCar2.game.trackPoints[trackIndex][1] * RaceGame.cosDegrees(heading)) >> 10;
    // Distance from the car to nextPoint along the heading; span minus along is how far the car
    // has come along the segment.
    int along = projectOnHeading(RaceCar2.game.trackPoints[nextPoint][0], RaceCar2.game.trackPoints[nextPoint][1], heading);
    // Side distances from the car to nextPoint and to the current point, across the heading.
    int distF = -(((RaceCar2.game.trackPoints[nextPoint][0] - worldX) * RaceGame.cosDegrees(heading) - (worldY - RaceCar2.game.trackPoints[nextPoint][1]) * RaceGame.sinDegrees(heading))) >> 10;
    int distB = -(((RaceCar2.game.trackPoints[trackIndex][0] - worldX) * RaceGame.cosDegrees(heading) - (worldY - RaceCar2.game.trackPoints[trackIndex][1]) * RaceGame.sinDegrees(heading))) >> 10;
    // Blends the two side distances by progress. Example: span 1000 and along 250 weight distF by
    // 0.75.
    offset = distB + (distF - distB) * (span - along) / span;
    trackWidth = RaceCar2.game.segmentWidths[trackIndex] << 10;
    int nextWidth = RaceCar2.game.segmentWidths[nextPoint] << 10;
    int halfWidth = 0;
    if (trackWidth == nextWidth) halfWidth = trackWidth >> 1;
    else {
        // At along equal to span this gives the current width, at along 0 the next one.
        trackWidth = (trackWidth - nextWidth) * along / span + nextWidth;
        halfWidth  = trackWidth >> 1;
    }

    int halfThickness = radius >> 1;
    int leftBorder   = -halfWidth, rightBorder  = halfWidth;
    int leftSideLimit  = offset - halfThickness, rightSideLimit = offset + halfThickness;


    if (leftSideLimit < -halfWidth) {
        // bounce and assign events
        if (leftSideLimit < leftBorder) {
            // Moves the car across the heading so that its left edge lands on the border, leaving
            // offset at leftBorder + halfThickness.
            int bounceDist = -(offset + (-leftBorder - halfThickness));
            worldX = (bounceDist * RaceGame.cosDegrees(heading) >> 10) + worldX;
            worldY += bounceDist * RaceGame.sinDegrees(heading) >> 10;
            // A hard hit needs the overlap, scaled by the speed fraction, to reach one unit: 0x800
            // of overlap at half of top speed is exactly 0x400.
            if ((leftBorder - leftSideLimit) * curSpeed / maxSpeed >= 0x400) {
                hitFlags |= 2;
            } else {
                hitFlags |= 1;
            }
        }

        if (curSpeed != 0 && !airborne) {
            events |= 1;
            drifting = false;
            // A wall slows the car by up to 0x200 per tick at top speed and ends any drift.
            braking += 0x200 * curSpeed / maxSpeed;
        }
    }

    if (rightSideLimit > halfWidth) {
        // bounce and assign events
        if (rightSideLimit > rightBorder) {
            // Mirror of the left side: the right edge ends on the right border.
            int bounceDist = -(offset - (rightBorder - halfThickness));
            worldX = (bounceDist * RaceGame.cosDegrees(heading) >> 10) + worldX;
            worldY += bounceDist * RaceGame.sinDegrees(heading) >> 10;
            if ((rightSideLimit - rightBorder) * curSpeed / maxSpeed >= 0x400) {
                hitFlags |= 2;
            } else {
                hitFlags |= 1;
            }
        }

        if (curSpeed != 0 && !airborne) {
            events |= 2;
            drifting = false;
            braking += 0x200 * curSpeed / maxSpeed;
        }
    }
  }

  public final void advanceWaypoint() {
    // passing track points -------------------------------------------
    distanceToNext = projectOnHeading(RaceCar2.game.trackPoints[nextPoint][0], RaceCar2.game.trackPoints[nextPoint][1], bearing);
    // The loop can pass several points in one tick; distanceToNext becomes positive once the car
    // is before nextPoint.
    while (distanceToNext <= 0) {
        trackIndex = nextPoint;
        // Reaching point 0 ends a lap; the first crossing only moves laps from 0 to 1, and tick
        // counts raceTime only once laps is above 0.
        if (trackIndex == 0) {
            if (laps >= 1 && laps <= RaceCar2.game.lapLimit) {
                lapTimes[laps - 1] = raceTime;
            }
            raceTime  = 0;
            laps++;
        }
        nextPoint = nextIndex(trackIndex);
        lastBearing = bearing;
        bearing = RaceGame.angleBetween(RaceCar2.game.trackPoints[trackIndex][0], RaceCar2.game.trackPoints[trackIndex][1], RaceCar2.game.trackPoints[nextPoint][0], RaceCar2.game.trackPoints[nextPoint][1]);
        // Unwrapping lastBearing makes the blend below turn the short way round.
        if (bearing - lastBearing >= 180) lastBearing += 360;
        else if (bearing - lastBearing <= -180) lastBearing -= 360;
        // The heading restarts at the old bearing and is blended toward the new one below.
        heading     = lastBearing;
        lastSlope   = slope;
        short fromHeight = RaceCar2.game.segmentHeights[trackIndex];
        short toHeight   = RaceCar2.game.segmentHeights[nextPoint];
        // A flat segment gets 90; other segments take the angle of the height change over a run of
        // 32.
        slope      = (fromHeight == toHeight) ? 90 : RaceGame.angleBetween(0, toHeight, 32, fromHeight);

        // on the ground and the slope angle grows: set the vertical speed
        if (height <= groundHeight && slope > lastSlope) {
            // Sets the vertical speed to half the forward speed scaled by the cosine of the
            // previous slope.
            verticalSpeed = curSpeed * RaceGame.cosDegrees(lastSlope) >> 10 >> 1;
        }

        distanceToNext = projectOnHeading(RaceCar2.game.trackPoints[nextPoint][0], RaceCar2.game.trackPoints[nextPoint][1], bearing);
    }

    //--- blend the heading through the bend --------------------------------
    int dx = RaceCar2.game.trackPoints[nextPoint][0] - worldX;
    int dy = worldY - RaceCar2.game.trackPoints[nextPoint][1];
    // Side distance of the car from nextPoint, across the bearing.
    int intrusion = (dx * RaceGame.cosDegrees(bearing) - dy * RaceGame.sinDegrees(bearing)) >> 10;
    int normAngle = bearing - lastBearing;
    int cosTurn = RaceGame.cosDegrees(normAngle);
    // Keeps a 90-degree turn from dividing by zero.
    if (cosTurn == 0) cosTurn = 1;
    // The blend spans 0x8000 before the point, lengthened or shortened by the car's side distance
    // times the tangent of the turn.
    int blendLength = 0x8000 + intrusion * RaceGame.sinDegrees(normAngle) / cosTurn;
    // Clamping keeps the blend fraction in 0..1, so the heading never turns back past lastBearing.
    if (distanceToNext > blendLength) {
        distanceToNext = blendLength;
    }
    // Heading runs from lastBearing to bearing as distanceToNext falls from blendLength to 0.
    heading = lastBearing + normAngle * (blendLength - distanceToNext) / blendLength;

    //--- ground height between the two points ------------------------------
    lastGroundHeight = groundHeight;
    int startHeight = RaceCar2.game.segmentHeights[trackIndex] << 10;
    int endHeight = RaceCar2.game.segmentHeights[nextPoint] << 10;

    if (startHeight != endHeight) {
        // Same fraction as the heading blend. Example: heights 0 and 4 (4096) with half the blend
        // left give 2048.
        groundHeight = (endHeight - startHeight) * (blendLength - distanceToNext) / blendLength + startHeight;
        return ;
    }

    // no ramp
    groundHeight = startHeight;
  }

  public final void updateSpeed() {
    lastHeight = height;

    // gravity: a strong pull while resting on the ground, a light one otherwise
    if (verticalSpeed == 0 && lastHeight == lastGroundHeight) {
        // A car resting on the ground gets a strong downward pull, so it stays on the track over
        // crests.
        verticalSpeed -= 0x1000;
    } else {
        verticalSpeed -= 0x100;
    }

    height += verticalSpeed;

    if (height <= groundHeight) {
        height = groundHeight;
        // On the ground only a downward speed is dropped, so a launch from advanceWaypoint
        // survives the clamp.
        if (verticalSpeed <= 0) verticalSpeed = 0;
        airborne = false;
        return;
    }

    // airborne
    desiredAngle = 0;
    airborne = true;
  }

  public final void tick() {
    events = 0;
    hitFlags = 0;
    // Lap time runs only after the first crossing of point 0 and not while the start is held.
    if (!RaceCar2.game.heldAtStart && laps > 0) raceTime++;
    updatePhysics();
    // advanceWaypoint measures to nextPoint, so it is set from the current point first.
    nextPoint = nextIndex(trackIndex);
    advanceWaypoint();
    handleWalls();
    updateSpeed();
  }

  /**
   * Moves the car, then lets advanceWaypoint find its segment, heading and ground before it is put
   * on the ground.
   */
  public final void placeAt(int x, int y) {
    worldX = x;
    worldY = y;
    nextPoint = nextIndex(trackIndex);
    advanceWaypoint();
    height = groundHeight;
  }

  /**
   * Distance of a point ahead of the car along an angle. Example: at angle 0, sine 0 and cosine
   * 1024 reduce this to worldY - y, so a point 100 units toward negative y returns 100.
   */
  public final int projectOnHeading(int x, int y, int ang) {
    return ((x - worldX) * RaceGame.sinDegrees(ang) + (worldY - y) * RaceGame.cosDegrees(ang)) >> 10;
  }

  public final void placeOnTrack(int position, int trackside) {
    super.placeOnTrack(position, trackside);

    // The height from RaceCar2 becomes the ground height, so the first updateSpeed starts on the
    // ground.
    groundHeight = height;
    int prev = prevIndex(trackIndex);
    int next     = nextIndex(trackIndex);
    bearing = RaceGame.angleBetween(RaceCar2.game.trackPoints[trackIndex][0], RaceCar2.game.trackPoints[trackIndex][1], RaceCar2.game.trackPoints[next][0], RaceCar2.game.trackPoints[next][1]);
    // lastBearing comes from the heading set by RaceCar2, unwrapped like in advanceWaypoint.
    lastBearing = heading;
    if (bearing - lastBearing >= 180) lastBearing += 360;
    else if (bearing - lastBearing <= -180) lastBearing -= 360;
    heading = lastBearing;
    slope = RaceCar2.game.segmentHeights[position] == RaceCar2.game.segmentHeights[next] ? 90 :
            RaceGame.angleBetween(0, RaceCar2.game.segmentHeights[next], 32, RaceCar2.game.segmentHeights[position]);
    // lastSlope is taken from the segment behind, so advanceWaypoint's launch test compares
    // against the right slope.
    lastSlope = RaceCar2.game.segmentHeights[prev] == RaceCar2.game.segmentHeights[position] ? 90 :
            RaceGame.angleBetween(0, RaceCar2.game.segmentHeights[position], 32, RaceCar2.game.segmentHeights[prev]);
  }

  public final void bounce(int orgx, int orgy, int offx, int offy) {
    impactX = orgx;
    impactY = orgy;

    // A push of zero counts as a hard hit but leaves position and motion unchanged.
    if (offx == 0 && offy == 0) {
        events |= 0x80;
        hitFlags |= 2;
        return ;
    }

    // Size is measured as the sum of absolute parts: 0x400 or more is a hard hit.
    if (Math.abs(offx) + Math.abs(offy) >= 0x400) {
        events |= 0x80;
        hitFlags |= 2;
    } else {
        events |= 0x40;
        hitFlags |= 1;
    }

    worldX += offx;
    worldY += offy;
    // Adds the push to the velocity; the direction of the sum becomes the new slip angle and its
    // length the new speed.
    int dx = (curSpeed * RaceGame.sinDegrees(heading + angle)) >> 10;
    int dy = -curSpeed * RaceGame.cosDegrees(heading + angle) >> 10;
    int dx2 = dx + offx;
    int dy2 = dy + offy;
    angle = RaceGame.angleBetween(0, 0, dx2, dy2) - heading;
    if (angle >= 180)  angle -= 360;
    else if (angle <= -180) angle += 360;
    curSpeed  = RaceGame.fixedSqrt((dx2 * dx2 + dy2 * dy2) >> 10);
    // Any new slip angle different from desiredAngle starts a drift; turnRate 4 or -4 moves
    // desiredAngle toward angle, unless a turnRate is already set.
    if (desiredAngle == angle) return ;
    drifting     = true;

    if (turnRate != 0) return ;

    if (angle > desiredAngle) turnRate = 4;
    else if (angle < desiredAngle) turnRate = -4;
  }

}
