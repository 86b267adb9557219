/*
 * Turns the player car's steering into sprite frames and screen effects for a car drawn from a
 * frame-tagged sprite. updatePhysics picks the frame whose tagged threshold the desired steer
 * reaches and copies that frame's tag into offsets. onProjected reads wheel, edge and rear points
 * from those offsets to spawn smoke, dust, sparks and landing particles through RaceCar2.game, and
 * it sets yOffset for jolts and landing bounces. drawSprite adds the shadow and skid marks, then
 * passes yOffset on to RaceCar's drawing. Both per-frame methods return at once for any car other
 * than the player.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret extends RaceCar
{
    /**
     * These are the current frame's tag bytes. Bytes 0 and 1 inset the left and right edges, 2-3
     * and 4-5 give the left and right wheel x and y, and 6-7 give a rear point, where byte 6 equal
     * to -1 means there is none. Byte 8 is the steer threshold. The array holds nine zeros until a
     * tagged frame is chosen.
     */
    public byte[] offsets = new byte[9];
    /**
     * Holds -1 while a jolt may be rolled. It is 0 on the frame after a jolt, and that frame
     * resets it to -1 instead of rolling, so two jolts can't fall on consecutive frames.
     */
    public int joltState = -1;
    /**
     * Vertical pixel nudge added when drawing. It is reset to 0 at the start of each player
     * onProjected call, then set by a jolt or by the bounce pattern.
     */
    public int yOffset;
    /**
     * Holds one threshold per sprite frame, taken from byte 8 of that frame's tag; frames without
     * a tag keep 0. Frames below the middle index serve negative steer angles and frames above it
     * serve positive ones.
     */
    public byte[] steerThresholds;
    
    public Turret(final AnimSprite sp, final int carId) {
        super(sp, carId);
        this.steerThresholds = new byte[sp.getFrameCount()];
        for (int i = 0; i < this.steerThresholds.length; ++i) {
            final byte[] frameTag;
            if ((frameTag = sp.getFrameTag(i)) != null) {
                this.steerThresholds[i] = frameTag[8];
            }
        }
        // Starts on the middle frame, the same one updatePhysics falls back to; with 9 frames that
        // is frame 4.
        sp.setFrame(this.steerThresholds.length >> 1);
    }
    
    public final int getMaxSpeed() {
        return maxSpeed;
    }
    
    public final void updatePhysics() {
        super.updatePhysics();
        if (this != RaceCar2.game.player) {
            return;
        }
        // The left frames are scanned from index 0 inward and the right frames from the last index
        // inward, so the outermost frame whose threshold the angle reaches wins; no match keeps
        // the middle frame. Example with thresholds -40, -20, 0, 20, 40: an angle of -25 fails -40
        // and passes -20, giving frame 1. An angle of 45 gives frame 4, and 10 stays on frame 2.
        final int center = this.steerThresholds.length >> 1;
        int frame = center;
        if (this.desiredAngle < 0) {
            for (int i = 0; i < center; ++i) {
                if (this.desiredAngle <= this.steerThresholds[i]) {
                    frame = i;
                    break;
                }
            }
        }
        else if (this.desiredAngle > 0) {
            for (int j = this.steerThresholds.length - 1; j > center; --j) {
                if (this.desiredAngle >= this.steerThresholds[j]) {
                    frame = j;
                    break;
                }
            }
        }
        sprite.setFrame(frame);
        // offsets must be refreshed together with the frame, because onProjected and drawSprite
        // read wheel and rear positions from the current frame's tag; a frame with no tag keeps
        // the offsets there are.
        final byte[] tag = sprite.getFrameTag(frame);
        if (tag != null) {
            this.offsets = tag;
        }
    }
    
    public final void startAtSpeed() {
        // Starts the car 1024 below its top speed, in curSpeed's own units.
        curSpeed = maxSpeed - 1024;
    }
    
    public final void onProjected() {
        if (this != RaceCar2.game.player) {
            return;
        }
        this.yOffset = 0;
        // 10-bit fixed-point scale of this car relative to the player
        final int scaleRatio = (RaceCar2.game.player.scale << 10) / scale;
        final int scaledWidth = sprite.getWidth() * scaleRatio >> 10;
        final int scaledHeight = sprite.getHeight() * scaleRatio >> 10;
        // The sprite is anchored at its bottom centre (screenX, screenY). Left and top are found
        // by going half the scaled width left and the full scaled height up, and each tag offset
        // is scaled before it is added.
        final int left = screenX - (scaledWidth >> 1);
        final int top = screenY - scaledHeight;
        final int leftEdgeX = left + (this.offsets[0] * scaleRatio >> 10);
        final int rightEdgeX = screenX + (scaledWidth >> 1) - (this.offsets[1] * scaleRatio >> 10);
        final int leftWheelX = left + (this.offsets[2] * scaleRatio >> 10);
        final int leftWheelY = top + (this.offsets[3] * scaleRatio >> 10);
        final int rightWheelX = left + (this.offsets[4] * scaleRatio >> 10);
        final int rightWheelY = top + (this.offsets[5] * scaleRatio >> 10);
        // The left side shows either an edge burst (bit 0x1) or wheel smoke (bit 0x4), never both,
        // and 0x1 takes precedence. The right side follows the same rule with bits 0x2 and 0x8.
        if ((this.events & 0x1) != 0x0) {
            final AnimSprite effect = new AnimSprite(leftEdgeX, screenY - (scaledHeight >> 2), 3, 0, scaledHeight >> 1);
            effect.paused = true;
            RaceCar2.game.addEffect(effect);
        }
        else if ((this.events & 0x4) != 0x0) {
            final AnimSprite effect = new AnimSprite(RaceCar2.game.bonfireSmoke);
            effect.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.HCENTER | Graphics.BOTTOM);
            effect.velocityX = -1 - GameState.randomInt(3);
            effect.velocityY = -1 - GameState.randomInt(3);
            effect.paused = true;
            RaceCar2.game.addEffect(effect);
        }
        if ((this.events & 0x2) != 0x0) {
            final AnimSprite effect = new AnimSprite(rightEdgeX, screenY - (scaledHeight >> 2), 3, 1, scaledHeight >> 1);
            effect.paused = true;
            RaceCar2.game.addEffect(effect);
        }
        else if ((this.events & 0x8) != 0x0) {
            final AnimSprite effect = new AnimSprite(RaceCar2.game.bonfireSmoke);
            effect.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.HCENTER | Graphics.BOTTOM);
            effect.velocityX = 1 + GameState.randomInt(3);
            effect.velocityY = -1 - GameState.randomInt(3);
            effect.paused = true;
            RaceCar2.game.addEffect(effect);
        }
        // Bit 0x80 takes precedence over 0x40; the two bits differ only in which effect sprite is
        // built.
        if ((this.events & 0x80) != 0x0 || (this.events & 0x40) != 0x0) {
            // rotate the impact point into camera space and project it onto the screen
            final int relX = this.impactX - RaceCar2.game.cameraX;
            final int relZ = RaceCar2.game.cameraZ - this.impactY;
            // Sine and cosine are 10-bit fixed point, hence the shift by 10 after each rotation.
            final int rotatedX = relX * RaceGame.cosDegrees(RaceCar2.game.cameraAngle) - relZ * RaceGame.sinDegrees(RaceCar2.game.cameraAngle) >> 10;
            final int depth = relX * RaceGame.sinDegrees(RaceCar2.game.cameraAngle) + relZ * RaceGame.cosDegrees(RaceCar2.game.cameraAngle) >> 10;
            // The perspective divide multiplies by the focal factor 179 over depth and then
            // offsets by the screen centre, so depth must be non-zero.
            final int projX = rotatedX * 179 / depth + RaceGame.screenHalfWidth;
            final int projY = (RaceCar2.game.targetHeight - this.height) * 179 / depth + RaceGame.horizonY;
            AnimSprite effect;
            if ((this.events & 0x80) != 0x0) {
                effect = new AnimSprite(projX, projY, 9, 2, 2);
            }
            else {
                effect = new AnimSprite(projX, projY, 4, 2, 2);
            }
            effect.paused = true;
            RaceCar2.game.addEffect(effect);
        }
        if (this.drifting) {
            // Up to three smoke puffs (left wheel, right wheel, rear) are spawned, each on its own
            // roll. Read the same way as the jolt comment, each roll has a 3 in 4 chance. Each
            // puff's horizontal drift is nudged against the steering: an angle above 10 subtracts
            // 1 and an angle below -10 adds 1.
            if (GameState.randomBits(2) != 0) {
                final AnimSprite smoke = new AnimSprite(RaceCar2.game.bonfireSmoke);
                smoke.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.HCENTER | Graphics.BOTTOM);
                smoke.velocityX = GameState.randomBits(2);
                if (this.angle > 10) {
                    --smoke.velocityX;
                }
                else if (this.angle < -10) {
                    ++smoke.velocityX;
                }
                smoke.velocityY = GameState.randomInt(2) + 3;
                smoke.paused = true;
                RaceCar2.game.addEffect(smoke);
            }
            if (GameState.randomBits(2) != 0) {
                final AnimSprite smoke = new AnimSprite(RaceCar2.game.bonfireSmoke);
                smoke.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.HCENTER | Graphics.BOTTOM);
                smoke.velocityX = GameState.randomBits(2);
                if (this.angle > 10) {
                    --smoke.velocityX;
                }
                else if (this.angle < -10) {
                    ++smoke.velocityX;
                }
                smoke.velocityY = GameState.randomInt(2) + 3;
                smoke.paused = true;
                RaceCar2.game.addEffect(smoke);
            }
            // The rear puff also needs a rear point, and offsets[6] of -1 marks a frame that has
            // none.
            if (GameState.randomBits(2) != 0 && this.offsets[6] != -1) {
                final int rearX = screenX - (scaledWidth >> 1) + (this.offsets[6] * scaleRatio >> 10);
                final int rearY = screenY - scaledHeight + (this.offsets[7] * scaleRatio >> 10);
                final AnimSprite smoke = new AnimSprite(RaceCar2.game.bonfireSmoke);
                smoke.setAnchoredPosition(rearX, rearY, Graphics.HCENTER | Graphics.BOTTOM);
                smoke.velocityX = GameState.randomBits(2);
                if (this.angle > 10) {
                    --smoke.velocityX;
                }
                else if (this.angle < -10) {
                    ++smoke.velocityX;
                }
                smoke.velocityY = GameState.randomInt(2) + 3;
                smoke.paused = true;
                RaceCar2.game.addEffect(smoke);
            }
            if (this == RaceCar2.game.player) {
                // The sparks sprite is created once and then reused. Full left steer shows
                // sequence 0 just left of the left wheel and full right steer shows sequence 1
                // just right of the right wheel; setSequence is called only when the side changes.
                // Below full steer the sparks are hidden.
                if (this.sparks == null) {
                    this.sparks = new AnimSprite(RaceCar2.game.sparksEffect);
                    RaceCar2.game.addEffect(this.sparks);
                    this.sparks.setSequence(0, 0);
                }
                if (this.desiredAngle <= -this.maxSteer) {
                    this.sparks.visible = true;
                    if (this.sparks.sequenceIndex != 0) {
                        this.sparks.setSequence(0, 0);
                    }
                    this.sparks.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.RIGHT | Graphics.BOTTOM);
                }
                else if (this.desiredAngle >= this.maxSteer) {
                    this.sparks.visible = true;
                    if (this.sparks.sequenceIndex != 1) {
                        this.sparks.setSequence(1, 0);
                    }
                    this.sparks.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.LEFT | Graphics.BOTTOM);
                }
                else {
                    this.sparks.visible = false;
                }
            }
        }
        else if (this.sparks != null) {
            RaceCar2.game.removeEffect(this.sparks);
            this.sparks = null;
        }
        // Bit 0x800 spawns a pair of dust clouds. The left cloud is anchored by its right edge at
        // the left wheel and the right cloud by its left edge at the right wheel, so they spread
        // outward.
        if ((this.events & 0x800) != 0x0 && this == RaceCar2.game.player) {
            final AnimSprite leftDust = new AnimSprite(RaceCar2.game.smokeEffect);
            leftDust.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.RIGHT | Graphics.BOTTOM);
            leftDust.paused = true;
            leftDust.setSequence(0, 1);
            RaceCar2.game.addEffect(leftDust);
            final AnimSprite rightDust = new AnimSprite(RaceCar2.game.smokeEffect);
            rightDust.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.LEFT | Graphics.BOTTOM);
            rightDust.paused = true;
            rightDust.setSequence(1, 1);
            RaceCar2.game.addEffect(rightDust);
        }
        // Bit 0x1000 puffs smoke from both wheels. The left drift is randomBits(2) - 1 and the
        // right is randomBits(2) + 1, which biases the two puffs apart.
        if ((this.events & 0x1000) != 0x0) {
            final AnimSprite leftSmoke = new AnimSprite(RaceCar2.game.bonfireSmoke);
            leftSmoke.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.HCENTER | Graphics.BOTTOM);
            leftSmoke.velocityX = GameState.randomBits(2) - 1;
            leftSmoke.velocityY = GameState.randomInt(2) + 3;
            leftSmoke.paused = true;
            RaceCar2.game.addEffect(leftSmoke);
            final AnimSprite rightSmoke = new AnimSprite(RaceCar2.game.bonfireSmoke);
            rightSmoke.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.HCENTER | Graphics.BOTTOM);
            rightSmoke.velocityX = GameState.randomBits(2) + 1;
            rightSmoke.velocityY = GameState.randomInt(2) + 3;
            rightSmoke.paused = true;
            RaceCar2.game.addEffect(rightSmoke);
        }
        // Coming down onto the ground after being off it acts as a landing. It spawns particles
        // and dust and restarts the bounce pattern from index 0.
        if (this.lastHeight != this.lastGroundHeight && this.height == this.groundHeight) {
            // The particles start at the midpoint between the wheels: two at midX - 3 and two at
            // midX + 3.
            final int midX = (rightWheelX - leftWheelX) / 2 + leftWheelX;
            for (int k = 0; k < 4; ++k) {
                AnimSprite particle;
                if (k < 2) {
                    particle = new AnimSprite(midX - 3, screenY, 3, 0, 2);
                }
                else {
                    particle = new AnimSprite(midX + 3, screenY, 3, 1, 2);
                }
                particle.paused = true;
                RaceCar2.game.addEffect(particle);
            }
            if (this == RaceCar2.game.player) {
                final AnimSprite leftDust = new AnimSprite(RaceCar2.game.smokeEffect);
                leftDust.setAnchoredPosition(leftWheelX, leftWheelY, Graphics.RIGHT | Graphics.BOTTOM);
                leftDust.paused = true;
                leftDust.setSequence(0, 1);
                RaceCar2.game.addEffect(leftDust);
                final AnimSprite rightDust = new AnimSprite(RaceCar2.game.smokeEffect);
                rightDust.setAnchoredPosition(rightWheelX, rightWheelY, Graphics.LEFT | Graphics.BOTTOM);
                rightDust.paused = true;
                rightDust.setSequence(1, 1);
                RaceCar2.game.addEffect(rightDust);
            }
            this.bounceIndex = 0;
        }
        else if (this.height <= this.groundHeight && this == RaceCar2.game.player && this.curSpeed > 0) {
            if (this.joltState == -1) {
                // Wider steer gives fewer random bits and so more frequent jolts. Example: steer
                // 60 gives 11-10=1 bit, a 1 in 2 chance; steer 0 gives 11 bits. joltState makes a
                // jolt last a single frame.
                if (GameState.randomBits(11 - Math.abs(this.desiredAngle) * 10 / 60) == 0) {
                    this.yOffset = 1;
                    this.joltState = 0;
                }
            }
            else {
                this.joltState = -1;
            }
        }
        // This runs after the jolt logic, so during a bounce the pattern value replaces any jolt.
        // Trace: a landing sets the index to 0, so the same call gives yOffset 2. The next call
        // gives -1, and the call after that finds the index at -1 and leaves yOffset at its reset
        // value of 0.
        if (this.bounceIndex >= 0) {
            this.yOffset = Turret.bouncePattern[this.bounceIndex];
            if (++this.bounceIndex >= Turret.bouncePattern.length) {
                this.bounceIndex = -1;
            }
        }
    }
    
    public final void drawSprite(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this == RaceCar2.game.player) {
            // The shadow is drawn only while the sprite shows its middle frame.
            if (sprite.frameIndex == sprite.getFrameCount() >> 1) {
                final int shadowX = screenX + offsetX;
                // The shadow lies below the car by its height above the ground, scaled by the focal
                // factor 179 over scale.
                final int shadowY = screenY + offsetY + (this.height - this.groundHeight) * 179 / scale;
                RaceCar2.game.carShadow.drawFrame(graphics, shadowX, shadowY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // Skid marks appear only while drifting at full steer. They use unscaled offsets,
            // which matches onProjected because the player's scale ratio there is 1:1.
            if (this.drifting && (this.desiredAngle >= this.maxSteer || this.desiredAngle <= -this.maxSteer)) {
                final int width = sprite.getWidth();
                final int height = sprite.getHeight();
                final int left = screenX - (width >> 1);
                final int top = screenY - height;
                final int leftWheelX = left + this.offsets[2];
                final int leftWheelY = top + this.offsets[3];
                final int rightWheelX = left + this.offsets[4];
                final int rightWheelY = top + this.offsets[5];
                final int rearX = screenX - (width >> 1) + this.offsets[6];
                final int rearY = screenY - height + this.offsets[7];
                // skid marks from each wheel down to the ground line
                graphics.setColor(4473924);
                // Each mark is a trapezoid from a 3-pixel span at the wheel down to
                // RaceGame.groundY, widening and shifting away from the steer. Example: at full
                // right steer the left wheel's mark runs from x-3..x at the wheel to x-14..x-8 at
                // the ground. Full left steer mirrors this.
                if (this.desiredAngle >= this.maxSteer) {
                    GameCanvas.fillTrapezoidH(graphics, leftWheelX - 3, leftWheelX, leftWheelY, leftWheelX - 14, leftWheelX - 8, RaceGame.groundY);
                    GameCanvas.fillTrapezoidH(graphics, rightWheelX - 3, rightWheelX, rightWheelY, rightWheelX - 8, rightWheelX - 2, RaceGame.groundY);
                    if (this.offsets[6] != -1) {
                        GameCanvas.fillTrapezoidH(graphics, rearX - 3, rearX, rearY, rearX - 4, rearX + 2, RaceGame.groundY);
                    }
                }
                else if (this.desiredAngle <= -this.maxSteer) {
                    GameCanvas.fillTrapezoidH(graphics, leftWheelX, leftWheelX + 3, leftWheelY, leftWheelX + 2, leftWheelX + 8, RaceGame.groundY);
                    GameCanvas.fillTrapezoidH(graphics, rightWheelX, rightWheelX + 3, rightWheelY, rightWheelX + 8, rightWheelX + 14, RaceGame.groundY);
                    if (this.offsets[6] != -1) {
                        GameCanvas.fillTrapezoidH(graphics, rearX, rearX + 3, rearY, rearX - 2, rearX + 4, RaceGame.groundY);
                    }
                }
            }
        }
        // yOffset shifts the car down 1 pixel on a jolt, and down 2 then up 1 on a landing bounce.
        super.drawSprite(graphics, offsetX, offsetY + this.yOffset);
    }
    
    /**
     * These are y offsets applied after a landing, one entry per onProjected call.
     */
    public static final byte[] bouncePattern = { 2, -1 };
    
    /**
     * Index into bouncePattern for the next frame, or -1 when no bounce is running.
     */
    public byte bounceIndex = -1;
}
