/*
 * Holds a sprite in one of two modes. Mode 0 plays frames from an ImageSheet array through byte
 * sequences of frame numbers, and mode 1 animates a burst of line particles. loadFrames builds the
 * frames from a .sprite description plus a PNG, or from the PNG alone, and fills sequences and
 * frameTags on the sprite being built. Callers pick a sequence with setSequence, advance it with
 * nextFrame once per tick, and draw with paint or draw. nextFrame also moves the sprite by its
 * velocity and sets finished when a play-once sequence ends or every particle stops.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimSprite {
    public ImageSheet[] frames;
    /**
     * Each row lists frame numbers into frames; frameIndex is a position within the row chosen by
     * sequenceIndex, not a frame number.
     */
    public byte[][] sequences;
    public int frameIndex;
    public int sequenceIndex;
    /**
     * Repeat rule used by nextFrame: 0 loops forever, a value above 1 replays and counts down, and
     * 1 or less holds the last frame and sets finished.
     */
    public int repeats = 1;
    /**
     * 0 plays frame sequences; 1, set only by the particle constructor, makes nextFrame and paint
     * work on particlePos and particleVel instead.
     */
    public int mode;
    public int speed = 1;
    public boolean finished;
    public boolean paused;
    public int velocityX;
    public int velocityY;
    public int x;
    public int y;
    public boolean visible = true;
    /**
     * One row of tagLen bytes per frame, or null when the .sprite file gives no tags.
     */
    public byte[][] frameTags;  // Per-frame metadata tags

    // Particle mode
    public short[][] particlePos;
    /**
     * Per particle, x and y velocity; a particle counts as alive while either component is
     * nonzero.
     */
    public byte[][] particleVel;

    /**
     * transform is passed to each ImageSheet built from the PNG; a null frame array from
     * loadFrames, which stands for any load failure, becomes an Exception.
     */
    public AnimSprite(String name, int transform) throws Exception {
        this.frames = loadFrames(name, this, transform);
        if (this.frames != null) {
            this.mode = 0;
        } else {
            throw new Exception();
        }
    }

    public AnimSprite(String name) throws Exception {
        this.frames = loadFrames(name, this, 0);
        if (this.frames != null) {
            this.mode = 0;
        } else {
            throw new Exception();
        }
    }

    /**
     * Shares the frames, sequences and frameTags arrays with the source, so changes to their
     * contents show in both; frame position, repeats, velocity and finished start from defaults,
     * and particle data is not copied.
     */
    public AnimSprite(AnimSprite p_source) {
        this.mode = p_source.mode;
        this.speed = p_source.speed;
        this.frames = p_source.frames;
        this.sequences = p_source.sequences;
        this.paused = p_source.paused;
        this.x = p_source.x;
        this.y = p_source.y;
        this.visible = p_source.visible;
        this.frameTags = p_source.frameTags;
    }

    /**
     * Returns only the frames: with no sprite to fill, the sequence and tag parts of the .sprite
     * file are not read; null on failure.
     */
    public static ImageSheet[] load(String name) {
        return loadFrames(name, null, 0);
    }

    /**
     * Reads the .sprite entry as a stream of unsigned bytes: frame count, cell width and height,
     * then a cell index and transform flags per frame, then a sequence count with each sequence's
     * length and frame numbers, then a tag length and that many tag bytes per frame. Any exception
     * in the outer block makes it return null.
     */
    private static ImageSheet[] loadFrames(String name, AnimSprite spriteOut, int transform) {
        try {
            int rows = 0, cols = 0, cellW, cellH, total = 0;
            ImageSheet[] result;

            // Try loading .sprite file, fall back to single PNG
            InputStream in = null;
            try {
                in = ResourceLoader.openEntry(name + ".sprite");
            } catch (Exception ex) {
            }

            // No .sprite entry: the PNG alone becomes one frame, and the single sequence only
            // shows frame 0.
            if (in == null) {
                // Single sprite - whole image is one frame
                if (spriteOut != null) {
                    spriteOut.sequences = new byte[][]{{0}};
                }
                ImageSheet single = new ImageSheet(name + ".png", transform);
                return new ImageSheet[]{single};
            }

            // Header: frame count and cell size
            total = in.read();       // frame count
            cellW = in.read();       // cell width
            cellH = in.read();       // cell height
            result = new ImageSheet[total];
            ImageSheet[] cells = null;
            ImageSheet template = null;
            // The loop body runs once; break skips the per-file fallback when slicing the sheet
            // succeeds.
            do {
                try {
                    template = new ImageSheet(name + ".png", transform);

                    if (total == 1) {
                        // A single frame takes the whole image
                        if (cellW != template.width) {
                            cellW = template.width;
                        }
                        if (cellH != template.height) {
                            cellH = template.height;
                        }
                    }
                    // Cells are cut row-major; e.g. a 64x32 image with 16x16 cells gives cols 4,
                    // rows 2, and cell 5 starts at (16,16). Pixels past the last whole cell are
                    // dropped.
                    cols = template.width / cellW;
                    rows = template.height / cellH;
                    cells = new ImageSheet[cols * rows];
                    int idx = 0;
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            cells[idx] = new ImageSheet(template, c * cellW, r * cellH, cellW, cellH);
                            idx++;
                        }
                    }

                    break;
                } catch (Exception ex) {
                }

                // Fallback: load individual frame images
                try {
                    // Reached only when the sheet could not be loaded or sliced; frames then come
                    // from name_0.png, name_1.png and so on, one per counted frame.
                    cells = new ImageSheet[total];
                    for (int i = 0; i < total; i++) {
                        cells[i] = new ImageSheet(name + "_" + i + ".png", transform);
                    }
                } catch (Exception ex) {
                }
            } while (false);

            // Read frame definitions
            for (int frame = 0; frame < total; frame++) {
                int idx = in.read();
                int flg = in.read();
                // flg becomes the transform of the new sheet, so several frames can share one cell
                // drawn with different drawRegion transforms.
                result[frame] = new ImageSheet(cells[idx], flg);
            }

            // Read animation sequences
            if (spriteOut != null) {
                int nSeq = in.read();
                // read returns -1 at end of stream, so a file that ends here also takes the
                // default all-frames branch.
                if (nSeq > 0) {
                    spriteOut.sequences = new byte[nSeq][];
                    for (int s = 0; s < nSeq; s++) {
                        int len = in.read();
                        spriteOut.sequences[s] = new byte[len];
                        for (int k = 0; k < len; k++) {
                            spriteOut.sequences[s][k] = (byte) in.read();
                        }
                    }
                } else {
                    // No sequences defined - create one containing all frames in order
                    spriteOut.sequences = new byte[1][result.length];
                    for (byte b = 0; b < result.length; b++) {
                        spriteOut.sequences[0][b] = b;
                    }
                }

                // Read per-frame metadata tags
                int tagLen = in.read();
                // A zero or missing tag length leaves frameTags null, which getFrameTag then
                // reports as null.
                if (tagLen > 0) {
                    spriteOut.frameTags = new byte[total][tagLen];
                    for (int f = 0; f < total; f++) {
                        for (int k = 0; k < tagLen; k++) {
                            spriteOut.frameTags[f][k] = (byte) in.read();
                        }
                    }
                }
            }

            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public final int getFrameCount() {
        return this.frames.length;
    }

    public final int getCurrentFrame() {
        // Returns the frame number, an index into frames, at the current sequence position.
        return this.sequences[this.sequenceIndex][this.frameIndex];
    }

    public final byte[] getFrameTag(int frameIndex) {
        if (this.frameTags == null) {
            return null;
        }

        return this.frameTags[frameIndex];
    }

    public final int getWidth() {
        return this.frames[0].width;
    }

    public final int getHeight() {
        return this.frames[0].height;
    }

    /**
     * Treats (posX, posY) as the anchor point of the first frame's box and stores its top-left
     * corner; e.g. HCENTER|BOTTOM with a 20x30 frame at (100, 200) gives x 90, y 170.
     */
    public final void setAnchoredPosition(int posX, int posY, int anchor) {
        this.x = posX;
        this.y = posY;

        if ((anchor & Graphics.RIGHT) != 0) {
            this.x -= this.getWidth();
        } else if ((anchor & Graphics.HCENTER) != 0) {
            this.x -= this.getWidth() >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            this.y -= this.getHeight();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            this.y -= this.getHeight() >> 1;
        }
    }

    /**
     * An index past the end of the current sequence is ignored, but finished is still cleared.
     */
    public final void setFrame(int index) {
        if (index < this.sequences[this.sequenceIndex].length) {
            this.frameIndex = index;
        }

        this.finished = false;
    }

    /**
     * Neither argument is checked; see repeats for how repeatCount is used.
     */
    public final void setSequence(int index, int repeatCount) {
        this.frameIndex = 0;
        this.sequenceIndex = index;
        this.repeats = repeatCount;
        this.finished = false;
    }

    /**
     * In frame mode steps one position; past the end, e.g. with a 4-frame sequence and repeats 2,
     * position 3 wraps to 0 leaving repeats 1, and the next overrun holds position 3 and sets
     * finished. Later calls keep holding it.
     */
    public final void nextFrame() {
        if (this.mode == 1) {
            this.updateParticles();
        } else {
            this.frameIndex++;

            if (this.frameIndex >= this.sequences[this.sequenceIndex].length) {
                if (this.repeats > 1) {
                    this.frameIndex = 0;
                    this.repeats--;
                } else if (this.repeats == 0) {
                    this.frameIndex = 0;
                } else {
                    this.frameIndex = this.sequences[this.sequenceIndex].length - 1;
                    this.finished = true;
                }
            }


            // Velocity moves the sprite once per step, also while it holds a finished frame.
            this.x += this.velocityX;
            this.y += this.velocityY;
        }
    }

    /**
     * frameNum indexes frames directly, bypassing sequences, and anchor goes on to drawRegion.
     */
    public final void drawFrameAt(Graphics g, int frameNum, int offsetX, int offsetY, int anchor) {
        if (this.visible) {
            this.frames[frameNum].drawFrame(g, this.x + offsetX, this.y + offsetY, anchor);
        }
    }

    public final void draw(Graphics g, int offX, int offY) {
        if (this.visible) {
            this.frames[this.sequences[this.sequenceIndex][this.frameIndex]].draw(g, this.x + offX, this.y + offY);
        }
    }

    /**
     * Draws the same frame as draw with no offset; in particle mode it draws the particles
     * instead.
     */
    public final void paint(Graphics g) {
        if (this.visible) {
            if (this.mode == 1) {
                this.drawParticles(g);
            } else {
                this.frames[this.sequences[this.sequenceIndex][this.frameIndex]].draw(g, this.x, this.y);
            }
        }
    }

    /**
     * Builds a mode 1 burst of count particles near (originX, originY). Direction 0 subtracts
     * randomInt(6) from -3, 1 adds it to 3, 2 uses randomIndex(9) as it is, and any other value
     * leaves horizontal speed zero; vertical speed is the negated randomInt(6).
     */
    public AnimSprite(int originX, int originY, int count, int direction, int spread) {
        this.mode = 1;
        this.particlePos = new short[count][2];
        this.particleVel = new byte[count][2];

        for (int i = 0; i < count; i++) {
            if (direction == 0) {
                this.particleVel[i][0] = (byte) (-3 - GameState.randomInt(6));
            } else if (direction == 1) {
                this.particleVel[i][0] = (byte) (3 + GameState.randomInt(6));
            } else if (direction == 2) {
                this.particleVel[i][0] = (byte) (GameState.randomIndex(9));
            }

            this.particleVel[i][1] = (byte) (-GameState.randomInt(6));
            // Each particle starts one velocity step from the origin, with extra vertical jitter
            // of randomIndex(3) - 1 less randomInt(spread).
            this.particlePos[i][0] = (short) (originX + this.particleVel[i][0]);
            this.particlePos[i][1] = (short) (originY + this.particleVel[i][1] + (GameState.randomIndex(3) - 1 - GameState.randomInt(spread)));
        }
    }

    /**
     * Decays each velocity component by 1 toward zero, then moves the particle only if some speed
     * is left; e.g. velocity (2,-1) becomes (1,0) and moves one step, then (0,0) and stops.
     * finished ends true only when no particle moved.
     */
    private void updateParticles() {
        this.finished = true;

        for (int i = 0; i < this.particlePos.length; i++) {
            // Decay horizontal velocity toward zero
            if (this.particleVel[i][0] > 0) {
                this.particleVel[i][0]--;
            } else if (this.particleVel[i][0] < 0) {
                this.particleVel[i][0]++;
            }

            // Decay vertical velocity toward zero
            if (this.particleVel[i][1] > 0) {
                this.particleVel[i][1]--;
            } else if (this.particleVel[i][1] < 0) {
                this.particleVel[i][1]++;
            }

            // Particle still alive if it has any remaining velocity
            if (this.particleVel[i][0] != 0 || this.particleVel[i][1] != 0) {
                this.particlePos[i][0] += this.particleVel[i][0];
                this.particlePos[i][1] += this.particleVel[i][1];
                this.finished = false;
            }
        }
    }

    /**
     * Draws a two-line streak for each moving particle, from its position back one velocity step,
     * the second line a pixel lower in another colour; stopped particles are not drawn.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < this.particlePos.length; i++) {
            if (this.particleVel[i][0] != 0 || this.particleVel[i][1] != 0) {
                g.setColor(16777215);
                g.drawLine(this.particlePos[i][0], this.particlePos[i][1], this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1]);
                g.setColor(16764006);
                g.drawLine(this.particlePos[i][0], this.particlePos[i][1] + 1, this.particlePos[i][0] - this.particleVel[i][0], this.particlePos[i][1] - this.particleVel[i][1] + 1);
            }
        }
    }
}
