/*
 * Track pickups and homing weapons, drawn from sprite sheets loaded out of two pack files. The
 * constructor picks a random variant from 1 to 5; spawn also handles variants 10 and 11, which
 * must be set before it is called. spawn binds the sheet for the variant, so loadResources has to
 * run first. update steers variant 10 toward an enemy pod or the player and moves it forward, then
 * uses GameObject.update to project it and picks a size frame from 0 to 5. draw renders only
 * within a window ahead of the player.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Pickup extends GameObject {
	static Random rng;
	public static FontRenderer pickupSheetA;
	public static FontRenderer pickupSheetB;
	public static FontRenderer pickupSheetC;
	public static FontRenderer pickupSheetD;
	public static FontRenderer pickupSheetE;
	public static FontRenderer weaponSheetSeven;
	public static FontRenderer[] weaponSheets;
	public static short spawnCount;
	public int animFrame;
	public int speedDelta;
	public byte mirror;
	FontRenderer current;
	FontRenderer[] weapons;
	boolean targetLeft;
	boolean targetRight;
	int targetIndex;

	static {
		Pickup.rng = new Random();
		Pickup.weaponSheets = new FontRenderer[6];
		Pickup.spawnCount = 0;
	}

	/**
	 * Loads both packs once, guarded by pickupSheetA. Each pack is released after its sprites are
	 * wrapped and adds one to GameView.progressDone. Sprite indices run in reverse: sheet A is
	 * sprite 5 and sheet E is sprite 1.
	 */
	public static final void loadResources() {
		try {
			if (Pickup.pickupSheetA == null) {
				System.out.println("/Pickups.pak");
				Stage.pakLoader.load("/Pickups.pak", true);
				Pickup.pickupSheetA = new FontRenderer(Stage.pakLoader.getSprite(5));
				Pickup.pickupSheetB = new FontRenderer(Stage.pakLoader.getSprite(4));
				Pickup.pickupSheetC = new FontRenderer(Stage.pakLoader.getSprite(3));
				Pickup.pickupSheetD = new FontRenderer(Stage.pakLoader.getSprite(2));
				Pickup.pickupSheetE = new FontRenderer(Stage.pakLoader.getSprite(1));
				Stage.pakLoader.release();
				GameView.progressDone++;
				System.out.println("/Weapons.pak");
				Stage.pakLoader.load("/Weapons.pak", true);
				Pickup.weaponSheets[0] = new FontRenderer(Stage.pakLoader.getSprite(1));
				Pickup.weaponSheets[1] = new FontRenderer(Stage.pakLoader.getSprite(2));
				Pickup.weaponSheets[2] = new FontRenderer(Stage.pakLoader.getSprite(3));
				Pickup.weaponSheets[3] = new FontRenderer(Stage.pakLoader.getSprite(4));
				Pickup.weaponSheets[4] = new FontRenderer(Stage.pakLoader.getSprite(5));
				Pickup.weaponSheets[5] = new FontRenderer(Stage.pakLoader.getSprite(6));
				Pickup.weaponSheetSeven = new FontRenderer(Stage.pakLoader.getSprite(7));
				Stage.pakLoader.release();
				GameView.progressDone++;
			}
		} catch (IOException ex) {
		}
	}

	public Pickup() {
		this.animFrame = 0;
		this.speedDelta = 0;
		this.mirror = 0;
		this.targetLeft = false;
		this.targetRight = false;
		this.targetIndex = 0;
		super.kind = 0;
		// nextInt() % 5 lies in -4..4, so abs plus one gives 1..5; for example -3 becomes 4.
		super.variant = Math.abs(Pickup.rng.nextInt() % 5) + 1;
	}

	public final void spawn(final int baseY, final int baseZ, final int worldX) {
		super.spawn(baseY, baseZ, worldX);
		switch (this.variant) {
		case 1: {
			this.current = Pickup.pickupSheetE;
			break;
		}
		case 2: {
			this.current = Pickup.pickupSheetD;
			break;
		}
		case 3: {
			this.current = Pickup.pickupSheetC;
			break;
		}
		case 4: {
			this.current = Pickup.pickupSheetB;
			break;
		}
		case 5: {
			this.current = Pickup.pickupSheetA;
			break;
		}
		case 10: {
			this.weapons = Pickup.weaponSheets;
			// A variant 10 weapon starts with lifetime 350, which each update lowers by one.
			super.lifetime = 350;
			super.passes = PodPlayer.lapCount;
			break;
		}
		case 11: {
			this.current = Pickup.weaponSheetSeven;
			super.passes = PodPlayer.lapCount;
			break;
		}
		}
		// mirror alternates 0, 1, 0 over successive spawns of any variant, so plain pickups
		// spawned one after another face opposite ways.
		this.mirror = (byte) (Pickup.spawnCount % 2);
		Pickup.spawnCount++;
	}

	public final void update() {
		if (!super.active) {
			return;
		}
		if (super.variant == 10) {
			// Targets are chosen again only on every third frame.
			if (Stage.frame_count % 3 == 0) {
				// There is no break, so the last non-null enemy pod ahead of this object wins.
				for (int i = 0; i < Stage.enemyPods.length; ++i) {
					if (Stage.enemyPods[i] != null) {
						if (super.worldX < Stage.enemyPods[i].worldX) {
							this.targetLeft = true;
							this.targetIndex = i;
						}
					}
				}
				// Switches to the player when this weapon is behind the scan position and the
				// player is nearer than the actor at targetIndex. For example, worldX 100, scanPos
				// 300 and a target at 600 give 200 < 500.
				if (super.worldX < PodPlayer.scanPos
						&& PodPlayer.scanPos - super.worldX < Stage.actors[this.targetIndex].worldX
								- super.worldX) {
					this.targetRight = true;
					this.targetLeft = false;
				}
			}
			// steer towards the chosen target
			if (this.targetLeft) {
				// Each update moves baseY by one 32nd of the gap to the target, so the gap shrinks
				// by the same fraction each time. animFrame rises from 0 to 2 as that step grows
				// past 500 and then 1000.
				PodPlayer.wasHitByRocket = false;
				this.speedDelta = super.baseY
						- Stage.enemyPods[this.targetIndex].baseY;
				super.baseY -= this.speedDelta >> 5;
				if (Math.abs(this.speedDelta >> 5) < 500) {
					this.animFrame = 0;
				} else if (Math.abs(this.speedDelta >> 5) < 1000) {
					this.animFrame = 1;
				} else if (Math.abs(this.speedDelta >> 5) > 1000) {
					this.animFrame = 2;
				}
			} else if (this.targetRight) {
				PodPlayer.wasHitByRocket = true;
				this.speedDelta = super.baseY - PodPlayer.sideMove;
				super.baseY -= this.speedDelta >> 5;
				if (Math.abs(this.speedDelta >> 5) < 500) {
					this.animFrame = 0;
				} else if (Math.abs(this.speedDelta >> 5) < 1000) {
					this.animFrame = 1;
				} else if (Math.abs(this.speedDelta >> 5) > 1000) {
					this.animFrame = 2;
				}
			} else {
				PodPlayer.wasHitByRocket = false;
			}
			// Moves forward 11264 units per update, whatever the target.
			super.worldX += 11264;
			super.lifetime--;
		} else if (super.kind == 11) {
			super.worldX -= 0;
		} else {
			super.worldX -= 0;
		}
		super.update();
		// frame = 6 - scale*6/1024, clamped to 0..5. Scale 512 gives 3; scale 0 gives 6, clamped
		// to 5; scale 2048 gives -6, clamped to 0.
		super.frame = (byte) (6 - (super.scale * 6 >> 10));
		if (super.frame < 0) {
			super.frame = 0;
		}
		if (super.frame >= 5 + 1) {
			super.frame = (byte) 5;
		}
	}

	/**
	 * Only objects within 240*5120 ahead of scanPos are drawn. Items 1 to 5 are also drawn once
	 * passes exceeds the lap. Sprites are anchored bottom-centre and clipped at clipY, and skipped
	 * if their top lies below it.
	 */
	public final void draw(final Graphics graphics) {
		if (super.variant == 10 || super.variant == 11) {
			if (super.variant == 10
					&& super.worldX > PodPlayer.scanPos
					&& super.worldX < PodPlayer.scanPos + 240 * 5120
					&& this.weapons[0] != null) {
				// The weapon sheet is chosen by size frame and the glyph by animFrame+1. The
				// sprite is flipped when speedDelta > 0, that is, when baseY lies above the
				// target's.
				final int top = super.screenZ
						- this.weapons[super.frame].source.frameSize[3];
				if (top > super.clipY) {
					return;
				}
				// The clip keeps the full width but cuts off every row from clipY down.
				graphics.setClip(0, 0, GameView.screenWidth, super.clipY);
				this.weapons[super.frame]
						.drawGlyphs(
								graphics,
								super.screenX
										- this.weapons[super.frame].source.frameSize[2]
										/ 2, top, 1 + this.animFrame,
								this.speedDelta > 0);
			} else if (super.variant == 11
					&& super.worldX > PodPlayer.scanPos
					&& super.worldX < PodPlayer.scanPos + 240 * 5120
					&& this.current != null) {
				final int top = super.screenZ
						- this.current.source.frameSize[3];
				if (top > super.clipY) {
					return;
				}
				graphics.setClip(0, 0, GameView.screenWidth, super.clipY);
				this.current.drawGlyphs(graphics, super.screenX
						- this.current.source.frameSize[2] / 2, top,
						super.frame + 1, false);
			}
		} else if (super.worldX > PodPlayer.scanPos
				&& super.worldX < PodPlayer.scanPos + 240 * 5120
				|| super.passes > PodPlayer.lapCount) {
			final int top = super.screenZ
					- this.current.getFrameHeight(1);
			if (top > super.clipY) {
				return;
			}
			graphics.setClip(0, 0, GameView.screenWidth, super.clipY);
			this.current.drawGlyphs(graphics, super.screenX
					- this.current.source.frameSize[2] / 2, top,
					super.frame + 1, this.mirror == 1);
		}
	}
}
