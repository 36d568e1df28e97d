/*
 * Simulates and draws the player's pod from static state shared with Stage, EnemyPod, GameView and
 * FontLayout. initRace must run first, since it calls loadImages, which creates podSprite[0] and
 * groundY, and update and draw read both. Each tick, update checks death and explosion, wraps
 * laps, runs detectManeuversRamming for collisions, and turns the key bits from
 * FontLayout.getSavedFlags into tilt and sideMove. It then derives speed and advances scanPos.
 * followRoad feeds outside lateral and speed input through sideMove and speedAdjustment, and draw
 * renders the pod and explosions from tilt and animFrames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Player pod state, all static. update is the per-tick update and draw draws the result.
 * Positions use 1024 per pixel, so sideMove >> 10 is the pixel offset.
 */
public final class PodPlayer {

    /**
     * draw uses this only to jitter explosion sprites.
     */
    static Random random = new Random();
    /**
     * Holds a single sprite, replaced by each loadImages call.
     */
    static FontRenderer podSprite[] = new FontRenderer[1];
    /**
     * animFrames[0] is the explosion frame. While dead, slots 1 to 3 advance with it from their
     * offsets, and update restores the 0, 1, 2, 1 pattern on respawn.
     */
    public static int animFrames[] = {0, 1, 2, 1};
    /**
     * Screen y that initRace copies into posY; loadImages sets it from the sprite height.
     */
    public static int groundY;
    public static int posY;
    /**
     * Row of EnemyPod.vehicleStats. Column 0 is the base speed, column 1 the steering percentage
     * and column 2 the starting hit points.
     */
    public static int vehicle = 2;
    /**
     * On a lap wrap, a place above 2 shows overlay 1 and any other place shows overlay 2.
     */
    public static int place = 1;
    public static int currentHitPoints = 100;
    /**
     * Recomputed on every tick outside the intro; only a positive value advances scanPos.
     */
    public static int speed = 0;
    /**
     * Absorbs one hit and is then cleared. A ram still changes reboundSpeed.
     */
    public static boolean shield = false;
    public static boolean autopilot = false;
    /**
     * Pickup waiting to be fired with key bit 256: 1 autopilot, 2 dropMine, 3 boost,
     * 4 shield, 5 fireRocket. 0 means none is held.
     */
    static int heldPickup = 2;
    static boolean MoveRight = false;
    static boolean MoveLeft = false;
    /**
     * Steering lean. Keys hold it within -8 to 8, and autopilot can push it to about ±12. Its
     * magnitude sets the sideways step and the sprite mode, and its sign sets the mirroring in
     * draw.
     */
    static int tilt = 0;
    /**
     * The boost pickup sets this to 200; each tick it counts down and overrides speed.
     */
    static int boostTicks = 0;
    /**
     * Added to speed; collisions push it up or down. update shrinks it to 8/10 of its value every
     * third frame.
     */
    static int reboundSpeed = 0;
    static int autopilotTime = 0;
    public static boolean exploding = false;
    public static boolean isDead = false;
    public static int sideMove;
    /**
     * Distance along the track. update subtracts Stage.trackLength when it passes the end of a
     * lap.
     */
    public static int scanPos;
    /**
     * Counts completed explosion cycles while dead; the pod respawns once it exceeds 4.
     */
    public static int deadTime = 0;
    static boolean wasHitByRocket = false;
    static boolean enemyNear = false;
    /**
     * Subtracted from speed. It grows at the track edges, while dead or exploding, and while key
     * bit 64 is held. It drains by 300 a tick only when no edge is touched.
     */
    private static int rebound = 0;
    public static int lapCount = 1;
    static boolean leanLeft = false;
    static boolean leanRight = false;
    /**
     * followRoad lowers this by its y argument. update adds it to speed only outside the range
     * -100 to 0.
     */
    static int speedAdjustment = 0;

    /**
     * Starts each race holding pickup 5, the rocket.
     */
    public static final void initRace() {
        vehicle = SaveData.profileValues[HudLabels.labelIndex][1];
        loadImages(vehicle);
        currentHitPoints = EnemyPod.vehicleStats[vehicle][2];
        sideMove = 0;
        posY = groundY;
        scanPos = 0;
        heldPickup = 5;
    }

    public static final void loadImages(int i) {
        try {
            // Vehicle index 0 loads /pod1.pak. Sprite 1 of that pack becomes podSprite[0], and the
            // pack is released once the sprite is taken.
            Stage.pakLoader.load("/pod" + (i + 1) + ".pak", true);
            podSprite[0] = new FontRenderer(Stage.pakLoader.getSprite(1));
            Stage.pakLoader.release();
            // If the load throws, these resets are skipped along with the sprite.
            GameView.stripesMoveIn = false;
            GameView.stripeFromColor = 0;
            GameView.stripeToColor = 0;
            boostTicks = 0;
            reboundSpeed = 0;
            rebound = 0;
            speed = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // This runs even if loading failed. It places the sprite's bottom 2 pixels above
        // screenHeight.
        groundY = GameView.screenHeight - podSprite[0].getHeight() - 2;
    }

    /**
     * Kind 50 actors bump the pod, changing tilt, reboundSpeed and hit points on both sides. Kind
     * 0 actors inside their window are consumed and removed. update calls this only outside the
     * intro and while the pod is alive.
     */
    public static final void detectManeuversRamming() {
        for (int i = 0; i < Stage.actors.length; i++) {
            if (Stage.actors[i] != null) {
                switch (Stage.actors[i].kind) {
                    case 50:
                        int hits1 = Stage.actors[i].baseY >> 2;
                        // Contact needs the pod's lateral point (sideMove plus a quarter of baseY)
                        // within 11264 of baseY. worldX must also lie between scanPos+19640 and
                        // scanPos+55480.
                        int lowestPoint = Stage.actors[i].baseY - 11264;
                        int highestPoint = Stage.actors[i].baseY + 11264;
                        int detectDienst1 = 20480;
                        int detectBehind1 = 15360;
                        int detectHinder1 = 35000;

                        // Example: baseY 8192 gives hits1 2048 and a window of -3072 to 19456, so
                        // sideMove from -5120 to 17408 is in contact. With scanPos 0, worldX must
                        // lie strictly between 19640 and 55480.
                        if (sideMove + hits1 <= highestPoint
                                && sideMove + hits1 >= lowestPoint
                                && scanPos + detectHinder1 + detectDienst1 > Stage.actors[i].worldX
                                && scanPos + detectHinder1 - detectBehind1 < Stage.actors[i].worldX) {
                            Stage.playEffect(7, scanPos);
                            // The pod leans away from the side it was hit on, and the other
                            // actor's hitCount moves the opposite way.
                            if (sideMove + hits1 > Stage.actors[i].baseY) {
                                tilt += 3;
                                Stage.actors[i].hitCount -= 3;
                            } else {
                                tilt -= 3;
                                Stage.actors[i].hitCount += 3;
                            }
                            // worldX at or behind scanPos+35000 means contact from behind,
                            // which speeds the pod up by 1024. Contact ahead slows it by 3072. A
                            // shield cancels the damage once but not the speed change.
                            if (scanPos + detectHinder1 >= Stage.actors[i].worldX) {
                                if (!shield) {
                                    reboundSpeed += 1024;
                                    currentHitPoints -= 8;
                                    Stage.actors[i].hitPoints -= 8;
                                } else {
                                    shield = false;
                                    reboundSpeed += 1024;
                                }
                            } else if (!shield) {
                                reboundSpeed -= 3072;
                                currentHitPoints -= 8;
                                Stage.actors[i].hitPoints -= 8;
                            } else {
                                reboundSpeed -= 3072;
                                shield = false;
                            }
                        }
                        break;
                    case 0:
                        int hits2 = Stage.actors[i].baseY >> 2;
                        int podHeight = 8192;
                        int itemHeight = 8192;
                        // Pickups and projectiles use a narrower lateral window of ±8192 around
                        // baseY. The longitudinal window runs from scanPos+16640 to scanPos+52480.
                        int leftEdge = Stage.actors[i].baseY - podHeight;
                        int rightEdge = Stage.actors[i].baseY + itemHeight;
                        int detectOffset = 32000;
                        int detectDienst = 20480;
                        int detectHinder = 15360;

                        if (sideMove + hits2 <= rightEdge
                                && sideMove + hits2 >= leftEdge
                                && scanPos + detectOffset + detectDienst > Stage.actors[i].worldX
                                && scanPos + detectOffset - detectHinder < Stage.actors[i].worldX) {
                            // Variants 1 to 5 hand over a pickup, replacing any one already held,
                            // and lower extraSpawns.
                            switch (Stage.actors[i].variant) {
                                case 1:
                                    Stage.extraSpawns--;
                                    Stage.playEffect(1, scanPos);
                                    heldPickup = 1;
                                    break;
                                case 2:
                                    Stage.extraSpawns--;
                                    Stage.playEffect(1, scanPos);
                                    heldPickup = 2;
                                    break;
                                case 5:
                                    Stage.extraSpawns--;
                                    Stage.playEffect(1, scanPos);
                                    heldPickup = 5;
                                    break;
                                case 4:
                                    Stage.extraSpawns--;
                                    Stage.playEffect(1, scanPos);
                                    heldPickup = 4;
                                    break;
                                case 3:
                                    Stage.extraSpawns--;
                                    Stage.playEffect(1, scanPos);
                                    heldPickup = 3;
                                    break;
                                case 10:
                                    Stage.playEffect(9, scanPos);
                                    System.out.println("player hit by rocket");
                                    wasHitByRocket = false;
                                    if (!shield) {
                                        // A rocket or grenade costs 50 hit points, pushes
                                        // reboundSpeed down by 10240 and starts the explosion
                                        // (exploding). A shield absorbs all of it once.
                                        currentHitPoints -= 50;
                                        reboundSpeed -= 10240;
                                        exploding = true;
                                    } else {
                                        shield = false;
                                    }
                                    break;
                                // Same outcome as variant 10: 50 hit points, -10240 reboundSpeed
                                // and an explosion, or the loss of the shield.
                                case 11:
                                    System.out.println("player hit by granade");
                                    Stage.playEffect(9, scanPos);
                                    if (!shield) {
                                        reboundSpeed -= 10240;
                                        currentHitPoints -= 50;
                                        exploding = true;
                                    } else {
                                        shield = false;
                                    }
                                    break;
                            }
                            // Every actor inside the window is removed, whatever its
                            // variant, including values with no case above.
                            Stage.removeActor(i);
                        }
                        break;
                }
            }
        }
    }

    /**
     * The steps run in order, and the order matters. The death check comes first, so a pod that
     * reaches 0 hit points skips collisions and steering on the same tick. Speed is computed after
     * steering and edge penalties have changed rebound. Pickups fire last.
     */
    public static final void update() {
        // Hit points of 0 or below start the death sequence. The respawn branch below refills
        // them.
        if (currentHitPoints < 1
                && !isDead) {
            isDead = true;
        }
        if (exploding) {
            // The explosion runs animFrames[0] up to explosionFrames, one frame per tick, then clears
            // exploding.
            if (animFrames[0] < EnemyPod.explosionFrames) {
                animFrames[0]++;
            } else {
                exploding = false;
                animFrames[0] = 0;
            }
        }
        // While dead, all four frames step together until animFrames[0] reaches explosionFrames.
        // Each such cycle raises deadTime. Once deadTime passes 4 the pod respawns with reset
        // frames and full hit points.
        if (isDead) {
            if (deadTime > 4) {
                isDead = false;
                exploding = false;
                deadTime = 0;
                animFrames[0] = 0;
                animFrames[1] = 1;
                animFrames[2] = 2;
                animFrames[3] = 1;
                currentHitPoints = EnemyPod.vehicleStats[vehicle][2];
            } else {
                if (animFrames[0] < EnemyPod.explosionFrames) {
                    animFrames[0]++;
                    animFrames[1]++;
                    animFrames[2]++;
                    animFrames[3]++;
                    // Sound effect 2 plays once, on the second cycle (deadTime 1), when the frame
                    // reaches 2.
                    if (animFrames[0] == 2
                            && deadTime == 1) {
                        Stage.playEffect(2, scanPos);
                    }
                } else {
                    // Restarts at 1, not 0. The other three slots keep counting, and draw wraps
                    // them by explosionFrames.
                    animFrames[0] = 1;
                    deadTime++;
                }
            }
            // A dead pod is pushed back toward the track. It gains 3000 per tick below -50 pixels
            // and loses 3500 per tick past the right limit. With a 30-pixel sprite, that limit is
            // reached above 65 pixels.
            if ((sideMove >> 10) < -50) {
                sideMove += 3000;
            } else if ((sideMove >> 10) + podSprite[0].getWidth() + 65 > 160) {
                sideMove -= 3500;
            }
        }
        // Lap wrap: scanPos drops by one lap length. Actors already past the line move back
        // with it and count a pass; the rest are flagged wrapped.
        if (scanPos > Stage.trackLength) {
            lapCount++;
            scanPos -= Stage.trackLength;
            // Shows the new lap count against Stage.stageObjective, e.g. "2/3".
            Stage.lapText = FontLayout.layoutText(lapCount + "/" + Stage.stageObjective, 0, GameView.screenWidth);
            for (int i = 0; i < Stage.actors.length; i++) {
                if (Stage.actors[i] != null) {
                    if (Stage.actors[i].worldX > Stage.trackLength) {
                        Stage.actors[i].worldX -= Stage.trackLength;
                        Stage.actors[i].passes++;
                    } else {
                        Stage.actors[i].wrapped = true;
                    }
                }
                if (place > 2) {
                    Stage.showOverlay(1);
                } else {
                    Stage.showOverlay(2);
                }
            }
            // The race stops once lapCount exceeds totalRounds. With totalRounds 3, it stops on
            // the wrap that completes the third lap.
            if (lapCount > Stage.stageObjective) {
                Stage.raceOver = true;
            }
        }

        // Collisions are tested only after the intro and while alive.
        if (!Stage.intro
                && !isDead) {
            detectManeuversRamming();
        }

        if (!isDead
                && !exploding) {
            // Key bit 4 steers toward negative sideMove. A positive tilt unwinds one step faster,
            // and tilt is clamped to -8. The step is |tilt| * 512 scaled by vehicleStats[vehicle][1]
            // percent: tilt -8 at 100 gives 4096, which is four pixels per tick.
            if ((FontLayout.getSavedFlags() & 4) != 0) {
                tilt -= 2;
                if (tilt > 0) {
                    tilt--;
                }
                if (tilt < -8) {
                    tilt = -8;
                }
                if (!Stage.intro) {
                    if (!autopilot) {
                        sideMove -= (Math.abs((tilt * 1024) >> 1) * EnemyPod.vehicleStats[vehicle][1] / 100);
                    }
                }
            } else if ((FontLayout.getSavedFlags() & 32) != 0 && !autopilot) {
                tilt += 2;
                if (tilt < 0) {
                    tilt++;
                }
                if (tilt > 8) {
                    tilt = 8;
                }
                if (!Stage.intro
                        && !autopilot) {
                    sideMove += (Math.abs((tilt * 1024) >> 1) * EnemyPod.vehicleStats[vehicle][1] / 100);
                }
            } else if (tilt < 0) {
                if ((Stage.frame_count % 2) == 0) {
                    tilt++;
                    if (!Stage.intro) {
                        sideMove -= (Math.abs((tilt * 1024) >> 1) * EnemyPod.vehicleStats[vehicle][1] / 100);
                    }
                }
            } else if (tilt > 0) {
                if ((Stage.frame_count % 2) == 0) {
                    tilt--;
                    if (!Stage.intro) {
                        sideMove += (Math.abs((tilt * 1024) >> 1) * EnemyPod.vehicleStats[vehicle][1] / 100);
                    }
                }
            }
        } else {
            // While dead or exploding, rebound grows 750 per tick, which lowers speed.
            rebound += 750;
        }
        // Past -60 pixels, each tick costs 1 hit point and adds 150 to rebound. Past -75 pixels, a
        // live pod is pinned to a fixed sideMove.
        if ((sideMove >> 10) < -60) {
            rebound += 150;
            leanLeft = true;
            leanRight = false;
            currentHitPoints--;
            if ((sideMove >> 10) < -75
                    && !isDead) {
                sideMove = 0xfffed400;
            }
        } else if ((sideMove >> 10) + podSprite[0].getWidth() + 45 > 160) {
            rebound += 150;
            leanLeft = false;
            leanRight = true;
            currentHitPoints--;
            if (sideMove > 79000
                    && !isDead) {
                sideMove = 79000;
            }
        } else if (rebound > 0) {
            rebound -= 300;
            leanLeft = false;
            leanRight = false;
        }
        if (autopilot) {
            // Under autopilot, a pod near an edge is tilted back toward the middle, up to 12 in
            // magnitude, beyond the ±8 steering clamp.
            if ((sideMove >> 10) < -10) {
                if (tilt < 11) {
                    tilt += 2;
                }
            }
            if ((sideMove >> 10) + podSprite[0].getWidth() + 82 > 160) {
                if (tilt > -11) {
                    tilt -= 2;
                }
            }
            // Because of the post-increment, autopilot ends on its 302nd tick.
            if (autopilotTime++ > 300) {
                autopilotTime = 0;
                autopilot = false;
            }
        }
        if (!Stage.intro) {
            // Example with base speed 4096, rebound 0 and reboundSpeed 0: speedAdjustment 50 gives
            // 4296, -150 gives 3796, and any value from -100 to 0 gives 4096.
            if (speedAdjustment < -100) {
                speed = EnemyPod.vehicleStats[vehicle][0] + (speedAdjustment << 1) - rebound + reboundSpeed;
            } else if (speedAdjustment > 0) {
                speed = EnemyPod.vehicleStats[vehicle][0] + (speedAdjustment << 2) - rebound + reboundSpeed;
            } else {
                speed = EnemyPod.vehicleStats[vehicle][0] - rebound + reboundSpeed;
            }
            // Boost replaces the speed just computed, dropping speedAdjustment and adding a flat
            // 2048.
            if (boostTicks > 0) {
                boostTicks--;
                speed = EnemyPod.vehicleStats[vehicle][0] - rebound + 2048 + reboundSpeed;
            }
            // A stalled pod keeps its scanPos. Rebound is capped at 10000 so the 300-per-tick
            // drain can recover it.
            if (speed > 0) {
                scanPos += speed;
            } else {
                if (rebound > 10000) {
                    rebound = 10000;
                }
                scanPos += 0;
            }
            // Integer decay toward zero, e.g. -10240 becomes -8192, then -6553. Small values such
            // as 1 become 0, so the decay ends.
            if (reboundSpeed != 0) {
                if ((Stage.frame_count % 3) == 0) {
                    reboundSpeed = (reboundSpeed << 3) / 10;
                }
            }
            // Key bit 64 adds 500 to rebound each tick it is held, slowing the pod.
            if ((FontLayout.getSavedFlags() & 64) != 0) {
                rebound += 500;
            }
        }
        // Key bit 256 fires the held pickup and clears heldPickup, so each pickup is used once.
        if ((FontLayout.getSavedFlags() & 256) != 0) {
            switch (heldPickup) {
                case 1:
                    heldPickup = 0;
                    autopilot = true;
                    Stage.showOverlay(5);
                    Stage.playEffect(4, scanPos);
                    break;
                case 2:
                    heldPickup = 0;
                    Stage.dropMine(sideMove, scanPos, true);
                    Stage.playEffect(8, scanPos);
                    break;
                case 5:
                    heldPickup = 0;
                    Stage.fireRocket(sideMove, scanPos, true);
                    Stage.playEffect(5, scanPos);
                    break;
                case 4:
                    heldPickup = 0;
                    shield = true;
                    Stage.playEffect(3, scanPos);
                    break;
                case 3:
                    heldPickup = 0;
                    boostTicks = 200;
                    Stage.playEffect(6, scanPos);
            }
        }
        enemyNear = false;
        // Sets enemyNear when any enemy pod lies within 200 pixels (204800) of scanPos. Every
        // entry of enemyPods must be non-null.
        for (int i = 0; i < Stage.enemyPods.length; i++) {
            if ((scanPos - 200 * 1024) < Stage.enemyPods[i].worldX
                    && (scanPos + 200 * 1024) > Stage.enemyPods[i].worldX) {
                enemyNear = true;
            }
        }
    }

    /**
     * Outside the range ±600, x sets MoveLeft or MoveRight. x shifts sideMove by four times its
     * value, and y is subtracted from speedAdjustment. Example: x 700 sets MoveRight and adds 2800
     * to sideMove.
     */
    public static final void followRoad(int x, int y) {
        if (x < -600) {
            MoveLeft = true;
        } else if (x > 600) {
            MoveRight = true;
        } else {
            MoveLeft = false;
            MoveRight = false;
        }
        sideMove += (x << 2);
        speedAdjustment -= (y);
    }

    public static final void draw(Graphics g) {
        // |tilt| from 1 to 4 selects mode 1, from 5 to 7 mode 2, and 8 or more mode 3. Tilt 0
        // keeps whatever mode was set last.
        if (Math.abs(tilt) > 7) {
            podSprite[0].setMode(3);
        } else if (Math.abs(tilt) > 4) {
            podSprite[0].setMode(2);
        } else if (Math.abs(tilt) > 0) {
            podSprite[0].setMode(1);
        }
        // The pod stays horizontally centred, shifted left by tilt, and negative tilt mirrors it.
        // With screenWidth 176 and a 32-pixel sprite, x is 72 - tilt.
        podSprite[0].drawGlyphs(g,
                ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt,
                posY, podSprite[0].mode,
                tilt < 0);
        // nextInt() % (animFrames[0] + 1) lies between -animFrames[0] and animFrames[0], so the
        // shake grows with the frame number.
        if (exploding) {
            EnemyPod.explosionSprites[0].drawGlyphs(g, ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[0] + 1)), posY
                    - (random.nextInt() % (animFrames[0] + 1)), animFrames[0], false);
        }
        if (isDead) {
            // Death draws four explosion sprites with staggered frames wrapped by explosionFrames.
            EnemyPod.explosionSprites[0].drawGlyphs(g, ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[0] + 1)), posY
                    - (random.nextInt() % (animFrames[0] + 1)), animFrames[0], false);
            EnemyPod.explosionSprites[0].drawGlyphs(g, ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[1] + 1)), posY
                    - (random.nextInt() % (animFrames[1] + 1)), animFrames[1] % EnemyPod.explosionFrames, false);
            EnemyPod.explosionSprites[0].drawGlyphs(g, ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[2] + 1)), posY
                    - (random.nextInt() % (animFrames[2] + 1)), animFrames[2] % EnemyPod.explosionFrames, false);
            EnemyPod.explosionSprites[0].drawGlyphs(g, ((GameView.screenWidth - podSprite[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[3] + 1)), posY
                    - (random.nextInt() % (animFrames[3] + 1)), animFrames[3] % EnemyPod.explosionFrames, false);
        }
    }
}
