/*
 * Holds a track object's world position and turns it into screen coordinates each frame. spawn
 * activates it at a track coordinate. update wraps it past the track end and projects it to
 * screenX, screenZ, scale and a clip row, which subclasses read when they draw after calling it.
 * countAhead ranks it against kind-50 actors.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
	public byte kind;
	public int variant;
	public boolean active;
	public boolean firedByPlayer;
	public int baseY;
	public int baseZ;
	public int worldX;
	public int screenX;
	public int screenZ;
	public int scale;
	public int hitCount;
	public int lifetime;
	public int passes;
	public boolean wrapped;
	public int hitPoints;
	public byte frame;
	public short clipY;

	public GameObject() {
		this.firedByPlayer = false;
		this.hitCount = 0;
		this.lifetime = 0;
		this.passes = 1;
		this.wrapped = false;
		this.active = false;
	}

	public void spawn(final int baseY, final int baseZ, final int worldX) {
		this.baseY = baseY;
		this.baseZ = baseZ;
		this.worldX = worldX;
		this.frame = 0;
		this.active = true;
	}

	public void update() {
		if (!this.active) {
			return;
		}
		// objects past the end of the track wrap around and count a pass
		if (this.worldX > Stage.trackLength
				&& (this.kind == 50 || (this.kind == 0 && this.variant == 10))) {
			// An object already flagged as wrapped drops one track length and stays flagged while
			// it is still beyond the end, so it loses one length per update.
			if (this.wrapped) {
				this.wrapped = false;
				this.worldX -= Stage.trackLength;
				if (this.worldX > Stage.trackLength) {
					this.wrapped = true;
				}
				++this.passes;
			} else if (this.worldX > PodPlayer.scanPos + 260 * 5120) {
				this.worldX -= Stage.trackLength;
				++this.passes;
			}
		}
		this.screenX = (short) (GameView.screenWidth / 2);
		this.screenZ = (short) (GameView.screenHeight - 80);
		final int depth = this.worldX - Stage.lastTrackPosition;
		this.scale = depth / 128;
		final int roadY = Stage.trackY(this.worldX);
		final int curveOffset = FixedMath.multiply(this.scale, Stage.trackCurve);
		final int horizon = 22528;
		final int horizonY = horizon + (depth - 5120) / 20;
		final int groundY = roadY - Stage.sc - curveOffset * 32;
		final int height = horizonY - groundY;
		final int projectedZ = 128 * FixedMath.divide(height - this.baseZ, depth);
		int unusedOffset = 0;
		// scale is reused: first depth/128 for the curve term, then 131072/depth for the
		// horizontal projection, then two thirds of that for drawing.
		this.scale = FixedMath.divide(131072, depth);
		final int slopeOffset = FixedMath.multiply(depth - 16384 * 2, Stage.trackX / 32);
		final int roadX = Stage.trackX(this.worldX) - slopeOffset - Stage.trackStartX;
		final int projectedX = FixedMath.multiply(Stage.scrollOffset + roadX - this.baseY,
				this.scale);
		this.screenX -= projectedX >> 10;
		this.screenZ += projectedZ >> 10;
		this.scale = this.scale * 2 / 3;
		this.clipY = 80;
		// Keeps the smallest sideY, capped at 80, over the leading side entries whose sideX is at
		// most depth, then turns it into a screen row.
		int side = 0;
		while (side < Stage.sideCount) {
			if (depth < Stage.sideX[side]) {
				break;
			}
			final byte sideLimit = Stage.sideY[side];
			if (sideLimit < this.clipY) {
				this.clipY = (byte) sideLimit;
			}
			++side;
		}
		this.clipY = (short) (GameView.screenHeight - 80 + this.clipY);
	}

	public void draw(final Graphics graphics) {
	}

	/**
	 * Starts at 1 and adds one if this object's lap-adjusted position (worldX plus passes track
	 * lengths) is below the player's plus 34000. It adds one more for each kind-50 actor at
	 * another worldX that is further along.
	 */
	public final int countAhead() {
		int n = 1;
		if (this.worldX + this.passes * Stage.trackLength < PodPlayer.scanPos
				+ 34000 + PodPlayer.lapCount * Stage.trackLength) {
			++n;
		}
		for (int i = 0; i < Stage.actors.length; ++i) {
			if (Stage.actors[i] != null
					&& Stage.actors[i].worldX != this.worldX
					&& Stage.actors[i].kind == 50
					&& Stage.actors[i].worldX + Stage.actors[i].passes
							* Stage.trackLength > this.worldX + this.passes
							* Stage.trackLength) {
				++n;
			}
		}
		return n;
	}
}
