/*
 * A car on a closed track of game's trackPoints, projected to screen and drawn as a scaled sprite.
 * placeOnTrack sets its segment, height, heading and world position; project, which needs game
 * set, turns that position into screenX, screenY and a depth scale and hands the car to the game's
 * segment list; drawScaled then picks an LOD from a detail value. collideWith tests two nearby
 * cars, splits their overlap by mass and calls bounce on both, while tick, onProjected and bounce
 * are overridable hooks.
 */
import javax.microedition.lcdui.Graphics;

public class RaceCar2 {
    public static RaceGame game;
    public AnimSprite sprite;
    public int worldX;
    public int worldY;
    public int height;        // fixed-point*1024
    public int heading;
    public int size;
    public int offset;        // lateral offset from centerline (fixed*1024)
    public int trackIndex;
    public int distanceToNext;
    public int mass = 0;
    public int scale;         // fixed-point projection depth
    public int screenX;
    public int screenY;
    public boolean running = true;

    public RaceCar2(AnimSprite p_sprite) {
        if (p_sprite != null) {
            sprite = new AnimSprite(p_sprite);
            // Collision length in fixed-point world units, derived from the sprite width
            size = ((p_sprite.getWidth() * 36) << 10) / 179 * 2 / 3;
        }
        reset();
    }

    public void reset() {
        if (sprite == null) {
            return;
        }
        sprite.setSequence(0, 1);
        running = true;
    }

    public void tick() {
    }

    public final void project() {
        // Only cars within ten segments ahead of the first drawn segment are projected
        if (!(trackIndex + (game.trackPoints.length - 1 - game.firstSegment) < 10
                || (trackIndex < game.firstSegment + 10 && trackIndex >= game.firstSegment))) {
            // The first test covers the window wrapping past the track end: e.g. with
            // trackPoints.length 101, firstSegment 95 and trackIndex 3, 3 + 5 = 8 is under 10.
            // Cars outside keep their previous screen position.
            return;
        }

        int relX = worldX - game.cameraX;
        int relZ = game.cameraZ - worldY;
        // Rotates the camera-relative position by cameraAngle, the shift by 10 dropping the
        // fixed-point factor of the products; projX is the sideways offset and scale the depth.
        int projX = (relX * RaceGame.cosDegrees(game.cameraAngle)
                - relZ * RaceGame.sinDegrees(game.cameraAngle)) >> 10;

        if (this != game.player) {
            scale = (relX * RaceGame.sinDegrees(game.cameraAngle)
                    + relZ * RaceGame.cosDegrees(game.cameraAngle)) >> 10;
        } else {
            // The player is always drawn at a fixed depth of 36864, 36 times 1024, wherever it is.
            scale = 36864;
        }

        // Clamp minimum projection depth to prevent division by near-zero
        if (scale < 1024) {
            scale = 1024;
        }

        int dh = game.targetHeight - height;
        // Perspective divide: e.g. projX 1024 at depth 2048 puts the car 179*1024/2048 = 89 pixels
        // right of centre.
        screenX = RaceGame.screenHalfWidth + 179 * projX / scale;
        screenY = RaceGame.horizonY + 179 * dh / scale;

        // Segment position relative to firstSegment, wrapped over the track, moved one back and
        // floored at 0.
        int idx = trackIndex - game.firstSegment;
        if (idx < 0) {
            idx += game.trackPoints.length - 1;
        }
        idx--;
        if (idx < 0) {
            idx = 0;
        }
        game.addSegmentItem(this, idx);

        onProjected();
    }

    public void onProjected() {
    }

    /**
     * lateral is in world units: offset stores it times 1024, and the world position is the track
     * point moved by lateral times the heading's cosine and sine, with no shift.
     */
    public void placeOnTrack(int segIdx, int lateral) {
        trackIndex = segIdx;
        offset = lateral << 10;
        height = game.segmentHeights[trackIndex] << 10;

        int prev = prevIndex(trackIndex);
        heading = RaceGame.angleBetween(
                game.trackPoints[prev][0], game.trackPoints[prev][1],
                game.trackPoints[trackIndex][0], game.trackPoints[trackIndex][1]);

        worldX = game.trackPoints[trackIndex][0] + lateral * RaceGame.cosDegrees(heading);
        worldY = game.trackPoints[trackIndex][1] + lateral * RaceGame.sinDegrees(heading);
    }

    /**
     * Wraps 0 back to length-2, so the last track point is never returned; nextIndex wraps
     * length-2 forward to 0 the same way.
     */
    public static int prevIndex(int idx) {
        int prev = idx - 1;
        if (prev < 0) {
            prev = game.trackPoints.length - 2;
        }
        return prev;
    }

    public static int nextIndex(int idx) {
        int next = idx + 1;
        if (next >= game.trackPoints.length - 1) {
            next = 0;
        }
        return next;
    }

    /**
     * Draws the unscaled frame with its bottom centre at the projected point plus the offset.
     */
    public void drawSprite(Graphics g, int offX, int offY) {
        if (sprite == null) {
            return;
        }
        int frameW = sprite.getWidth();
        int frameH = sprite.getHeight();
        int centerX = screenX + offX;
        int centerY = screenY + offY;
        int x = centerX - (frameW >> 1);
        int y = centerY - frameH;
        sprite.draw(g, x, y);
    }

    /**
     * Draws the current frame at the LOD picked by detail, anchored at its bottom centre, so the
     * car stands on its projected point.
     */
    public final void drawScaled(Graphics g, int offX, int offY, int detail) {
        if (sprite == null) {
            return;
        }
        ImageSheet frame = sprite.frames[sprite.getCurrentFrame()];
        frame.selectFrame(detail);
        frame.drawAligned(g, screenX + offX, screenY + offY, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final boolean collideWith(RaceCar2 other) {
        int indexDiff = Math.abs(trackIndex - other.trackIndex);
        // Cars more than one segment apart are skipped, unless the difference is length-2 or more,
        // which means neighbours across the wrap.
        if (indexDiff > 1 && indexDiff < game.trackPoints.length - 2) {
            return false;
        }

        // Front point of each car along its heading
        int myFront = worldX + ((size * RaceGame.sinDegrees(heading)) >> 10);
        int myRear = worldY - ((size * RaceGame.cosDegrees(heading)) >> 10);
        int theirFront = other.worldX + ((other.size * RaceGame.sinDegrees(other.heading)) >> 10);
        int theirRear = other.worldY - ((other.size * RaceGame.cosDegrees(other.heading)) >> 10);

        // Angle from this car's front point to the other car's
        int contactAngle = RaceGame.angleBetween(myFront, myRear, theirFront, theirRear);
        int gap;

        // Near 90 or 270 degrees the x difference is divided by the sine, elsewhere the y
        // difference by the cosine, so the divisor stays well away from zero.
        if ((contactAngle >= 45 && contactAngle < 135)
                || (contactAngle >= 225 && contactAngle < 315)) {
            gap = ((theirFront - myFront) << 10) / RaceGame.sinDegrees(contactAngle);
        } else {
            gap = ((myRear - theirRear) << 10) / RaceGame.cosDegrees(contactAngle);
        }

        // Zero or negative means the front points are closer than the two half sizes together.
        int penetration = gap - ((size >> 1) + (other.size >> 1));
        if (penetration <= 0) {
            // Collision point at midpoint
            int cx = myFront + (((gap / 2) * RaceGame.sinDegrees(contactAngle)) >> 10);
            int cy = myRear - (((gap / 2) * RaceGame.cosDegrees(contactAngle)) >> 10);

            // Penetration vector
            int dx = (penetration * RaceGame.sinDegrees(contactAngle)) >> 10;
            int dy = (-penetration * RaceGame.cosDegrees(contactAngle)) >> 10;

            // Resolve based on relative masses
            int impulseDx1 = dx * other.mass / (mass + other.mass);
            int impulseDy1 = dy * other.mass / (mass + other.mass);

            bounce(cx, cy, impulseDx1, impulseDy1);
            other.bounce(cx, cy, -(dx - impulseDx1), -(dy - impulseDy1));
            return true;
        }
        return false;
    }

    /**
     * Ignores the contact point and push: plays sequence 1 once and clears running.
     */
    public void bounce(int cx, int cy, int dx, int dy) {
        sprite.setSequence(1, 1);
        running = false;
    }
}
