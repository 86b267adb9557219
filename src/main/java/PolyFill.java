/*
 * Fills a polygon on screen with horizontal fillRect spans, clipped to the screen size. fillStrip
 * first turns each non-horizontal side that reaches the screen's rows into an edge in the shared
 * static table, then walks scanlines from the top vertex to the bottom one, admitting edges when
 * their start row is reached and retiring them at their end row. Active edges are paired by x and
 * the span between each pair is filled, so overlapping parts follow the even-odd rule.
 */
import javax.microedition.lcdui.Graphics;

public final class PolyFill {
    private static final int clipW = GameCanvas.screenWidth;
    private static final int clipH = GameCanvas.screenHeight;
    /**
     * Edge table for scanline fill. Each entry: [startY, endY, currentX, dxPerScanline]
     */
    private static int[][] edges = new int[4][4];

    /**
     * Reads len vertices from xs and ys starting at the offsets, closing the polygon from the last
     * vertex back to the first.
     */
    public static void fillStrip(Graphics g, int[] xs, int xOff, int[] ys, int yOff, int len) {
        int prevX = xs[xOff + len - 1];
        int prevY = ys[yOff + len - 1];
        int minY = prevY, maxY = prevY;
        int edgeCount = 0;

        // Pass 1: extract edges
        for (int i = 0; i < len; i++) {
            int curX = xs[xOff + i];
            int curY = ys[yOff + i];
            int eyMin, eyMax, exStart, exEnd;

            if (curY > prevY) {
                eyMin = prevY;
                eyMax = curY;
                exStart = prevX;
                exEnd = curX;
                if (curY > maxY) {
                    maxY = curY;
                }
            } else if (curY < prevY) {
                eyMin = curY;
                eyMax = prevY;
                exStart = curX;
                exEnd = prevX;
                if (curY < minY) {
                    minY = curY;
                }
            } else {
                prevX = curX;
                prevY = curY;
                continue;
            }

            if (eyMax <= 0 || eyMin >= clipH) {
                prevX = curX;
                prevY = curY;
                continue;
            }

            // x is 16.16 fixed point; e.g. a side from (10,0) to (20,10) gives step 655360/10 =
            // 65536, one pixel per row.
            int xFixed = exStart << 16;
            int dx = (exEnd - exStart) << 16;
            int dy = eyMax - eyMin;
            int step = dx / dy;

            // Clip top
            if (eyMin < 0) {
                int clipTop = -eyMin;
                xFixed += step * clipTop;
                eyMin = 0;
            }

            edges[edgeCount][0] = eyMin;
            edges[edgeCount][1] = eyMax;
            edges[edgeCount][2] = xFixed;
            edges[edgeCount][3] = step;
            edgeCount++;

            prevX = curX;
            prevY = curY;
        }

        // Sort by start Y
        for (int i = 0; i < edgeCount; i++) {
            for (int j = i + 1; j < edgeCount; j++) {
                if (edges[i][0] > edges[j][0]) {
                    int[] tmp = edges[i];
                    edges[i] = edges[j];
                    edges[j] = tmp;
                }
            }
        }


        // Clip Y range
        if (minY < 0) {
            minY = 0;
        }
        if (maxY > clipH) {
            maxY = clipH;
        }

        // Pass 2: scanline loop
        int edgesUsed = 0, edgesMoved = 0;
        for (int y = minY; y < maxY; y++) {
            // Edges are sorted by start row, so those before edgesMoved have begun; rows are
            // half-open, so a vertex shared by two edges counts once.
            while (edgesMoved < edgeCount && edges[edgesMoved][0] <= y) {
                edgesMoved++;
            }

            // Swap dead edges to front
            for (int i = edgesUsed; i < edgesMoved; i++) {
                if (edges[i][1] <= y) {
                    edges[i] = edges[edgesUsed];
                    edges[edgesUsed] = new int[4];
                    edgesUsed++;
                }
            }

            // Sort active edges by x
            for (int i = edgesUsed; i + 1 < edgesMoved; i += 2) {
                for (int j = i + 1; j < edgesMoved; j++) {
                    if (edges[i][2] > edges[j][2]) {
                        int[] t = edges[i];
                        edges[i] = edges[j];
                        edges[j] = t;
                    }
                }
                for (int j = i + 2; j < edgesMoved; j++) {
                    if (edges[i + 1][2] > edges[j][2]) {
                        int[] t = edges[i + 1];
                        edges[i + 1] = edges[j];
                        edges[j] = t;
                    }
                }

                int left = edges[i][2] >> 16;
                int right = edges[i + 1][2] >> 16;
                if (left < clipW && right > 0) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > clipW) {
                        right = clipW;
                    }
                    g.fillRect(left, y, right - left, 1);
                }
            }

            // Advance x
            for (int i = edgesUsed; i < edgesMoved; i++) {
                edges[i][2] += edges[i][3];
            }
        }
    }
}
