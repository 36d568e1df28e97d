import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Player pod state, all static. show_animation is the per-tick update and show draws the result.
 * Positions use 1024 per pixel, so sideMove >> 10 is the pixel offset.
 */
public final class PodPlayer {

    static Random random = new Random();
    static AnimatedSprite motorbikeImage[] = new AnimatedSprite[1];
    public static int animFrames[] = {0, 1, 2, 1};
    public static int groundY;
    public static int posY;
    public static int level = 2;
    public static int stage = 1;
    public static int currentHitPoints = 100;
    public static int speed = 0;
    public static boolean shield = false;
    public static boolean frozen = false;
    /**
     * Pickup waiting to be fired with key bit 256: 1 freeze, 2 activateEnemy, 3 boost, 4 shield, 5
     * activateProjectile. 0 means none is held.
     */
    static int pendingON = 2;
    static boolean MoveRight = false;
    static boolean MoveLeft = false;
    static int tilt = 0;
    static int boostTicks = 0;
    static int reboundSpeed = 0;
    static int freezeTime = 0;
    public static boolean stopDraw = false;
    public static boolean isDead = false;
    public static int sideMove;
    public static int scanPos;
    public static int deadTime = 0;
    static boolean hitByRocket = false;
    static boolean precipiceFound = false;
    private static int rebound = 0;
    public static int roundsRun = 1;
    static boolean leanLeft = false;
    static boolean leanRight = false;
    static int speedAdjustment = 0;

    public static final void init_game() {
        level = Prefs.PersistedState[HUD.POD_ID][1];
        loadImages(level);
        currentHitPoints = EnemyIntent.maxHits[level][2];
        sideMove = 0;
        posY = groundY;
        scanPos = 0;
        pendingON = 5;
    }

    public static final void loadImages(int i) {
        try {
            Junction.resourceLoader.load("/pod" + (i + 1) + ".pak", true);
            motorbikeImage[0] = new AnimatedSprite(Junction.resourceLoader.getSprite(1));
            Junction.resourceLoader.release();
            Renderer.scrollActive = false;
            Renderer.scrollX = 0;
            Renderer.scrollY = 0;
            boostTicks = 0;
            reboundSpeed = 0;
            rebound = 0;
            speed = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // This runs even if loading failed. It places the sprite's bottom 2 pixels above
        // secunderheight.
        groundY = Renderer.secunderheight - motorbikeImage[0].getHeight() - 2;
    }

    public static final void detectManeuversRamming() {
        for (int i = 0; i < Junction.intersections.length; i++) {
            if (Junction.intersections[i] != null) {
                switch (Junction.intersections[i].attribute) {
                    case 50:
                        int hits1 = Junction.intersections[i].xpos >> 2;
                        // Contact needs the pod's lateral point (sideMove plus a quarter of xpos)
                        // within 11264 of xpos. currentPos must also lie between scanPos+19640 and
                        // scanPos+55480.
                        int lowestPoint = Junction.intersections[i].xpos - 11264;
                        int highestPoint = Junction.intersections[i].xpos + 11264;
                        int detectDienst1 = 20480;
                        int detectBehind1 = 15360;
                        int detectHinder1 = 35000;

                        if (sideMove + hits1 <= highestPoint
                                && sideMove + hits1 >= lowestPoint
                                && scanPos + detectHinder1 + detectDienst1 > Junction.intersections[i].currentPos
                                && scanPos + detectHinder1 - detectBehind1 < Junction.intersections[i].currentPos) {
                            Junction.gameLoop_music(7, scanPos);
                            // The pod leans away from the side it was hit on, and the other
                            // intersection's state moves the opposite way.
                            if (sideMove + hits1 > Junction.intersections[i].xpos) {
                                tilt += 3;
                                Junction.intersections[i].state -= 3;
                            } else {
                                tilt -= 3;
                                Junction.intersections[i].state += 3;
                            }
                            // currentPos at or behind scanPos+35000 means contact from behind,
                            // which speeds the pod up by 1024. Contact ahead slows it by 3072. A
                            // shield cancels the damage once but not the speed change.
                            if (scanPos + detectHinder1 >= Junction.intersections[i].currentPos) {
                                if (!shield) {
                                    reboundSpeed += 1024;
                                    currentHitPoints -= 8;
                                    Junction.intersections[i].hitspeed -= 8;
                                } else {
                                    shield = false;
                                    reboundSpeed += 1024;
                                }
                            } else if (!shield) {
                                reboundSpeed -= 3072;
                                currentHitPoints -= 8;
                                Junction.intersections[i].hitspeed -= 8;
                            } else {
                                reboundSpeed -= 3072;
                                shield = false;
                            }
                        }
                        break;
                    case 0:
                        int hits2 = Junction.intersections[i].xpos >> 2;
                        int podHeight = 8192;
                        int itemHeight = 8192;
                        // Pickups and projectiles use a narrower lateral window of ±8192 around
                        // xpos. The longitudinal window runs from scanPos+16640 to scanPos+52480.
                        int leftEdge = Junction.intersections[i].xpos - podHeight;
                        int rightEdge = Junction.intersections[i].xpos + itemHeight;
                        int detectOffset = 32000;
                        int detectDienst = 20480;
                        int detectHinder = 15360;

                        if (sideMove + hits2 <= rightEdge
                                && sideMove + hits2 >= leftEdge
                                && scanPos + detectOffset + detectDienst > Junction.intersections[i].currentPos
                                && scanPos + detectOffset - detectHinder < Junction.intersections[i].currentPos) {
                            // Movements 1 to 5 hand over a pickup, replacing any one already held,
                            // and lower numIntersections.
                            switch (Junction.intersections[i].movement) {
                                case 1:
                                    Junction.numIntersections--;
                                    Junction.gameLoop_music(1, scanPos);
                                    pendingON = 1;
                                    break;
                                case 2:
                                    Junction.numIntersections--;
                                    Junction.gameLoop_music(1, scanPos);
                                    pendingON = 2;
                                    break;
                                case 5:
                                    Junction.numIntersections--;
                                    Junction.gameLoop_music(1, scanPos);
                                    pendingON = 5;
                                    break;
                                case 4:
                                    Junction.numIntersections--;
                                    Junction.gameLoop_music(1, scanPos);
                                    pendingON = 4;
                                    break;
                                case 3:
                                    Junction.numIntersections--;
                                    Junction.gameLoop_music(1, scanPos);
                                    pendingON = 3;
                                    break;
                                case 10:
                                    Junction.gameLoop_music(9, scanPos);
                                    System.out.println("player hit by rocket");
                                    hitByRocket = false;
                                    if (!shield) {
                                        // A rocket or grenade costs 50 hit points, pushes
                                        // reboundSpeed down by 10240 and starts the explosion
                                        // through stopDraw. A shield absorbs all of it once.
                                        currentHitPoints -= 50;
                                        reboundSpeed -= 10240;
                                        stopDraw = true;
                                    } else {
                                        shield = false;
                                    }
                                    break;
                                case 11:
                                    System.out.println("player hit by granade");
                                    Junction.gameLoop_music(9, scanPos);
                                    if (!shield) {
                                        reboundSpeed -= 10240;
                                        currentHitPoints -= 50;
                                        stopDraw = true;
                                    } else {
                                        shield = false;
                                    }
                                    break;
                            }
                            // Every intersection inside the window is removed, whatever its
                            // movement, including values with no case above.
                            Junction.removeInMask(i);
                        }
                        break;
                }
            }
        }
    }

    public static final void show_animation() {
        // Death starts on the tick hit points drop below 1.
        if (currentHitPoints < 1
                && !isDead) {
            isDead = true;
        }
        if (stopDraw) {
            // The explosion runs animFrames[0] up to noSprites, one frame per tick, then clears
            // stopDraw.
            if (animFrames[0] < EnemyIntent.noSprites) {
                animFrames[0]++;
            } else {
                stopDraw = false;
                animFrames[0] = 0;
            }
        }
        if (isDead) {
            // deadTime counts full explosion cycles. After the fifth cycle the pod respawns with
            // full hit points and its frames back at their initial values.
            if (deadTime > 4) {
                isDead = false;
                stopDraw = false;
                deadTime = 0;
                animFrames[0] = 0;
                animFrames[1] = 1;
                animFrames[2] = 2;
                animFrames[3] = 1;
                currentHitPoints = EnemyIntent.maxHits[level][2];
            } else {
                if (animFrames[0] < EnemyIntent.noSprites) {
                    animFrames[0]++;
                    animFrames[1]++;
                    animFrames[2]++;
                    animFrames[3]++;
                    // Sound 2 plays once, on frame 2 of the second cycle.
                    if (animFrames[0] == 2
                            && deadTime == 1) {
                        Junction.gameLoop_music(2, scanPos);
                    }
                } else {
                    animFrames[0] = 1;
                    deadTime++;
                }
            }
            // While dead, the pod is pulled back from beyond either edge by 3000 or 3500 per tick.
            if ((sideMove >> 10) < -50) {
                sideMove += 3000;
            } else if ((sideMove >> 10) + motorbikeImage[0].getWidth() + 65 > 160) {
                sideMove -= 3500;
            }
        }
        // Lap wrap: scanPos drops by one lap length. Intersections already past the line move back
        // with it and count a round; the rest are flagged derived.
        if (scanPos > Junction.numIterations) {
            roundsRun++;
            scanPos -= Junction.numIterations;
            Junction.statusText = Trump.create(roundsRun + "/" + Junction.totalRounds, 0, Renderer.secunderwidth);
            for (int i = 0; i < Junction.intersections.length; i++) {
                if (Junction.intersections[i] != null) {
                    if (Junction.intersections[i].currentPos > Junction.numIterations) {
                        Junction.intersections[i].currentPos -= Junction.numIterations;
                        Junction.intersections[i].round++;
                    } else {
                        Junction.intersections[i].derived = true;
                    }
                }
                if (stage > 2) {
                    Junction.loadOverLay(1);
                } else {
                    Junction.loadOverLay(2);
                }
            }
            // The race stops once roundsRun exceeds totalRounds. With totalRounds 3, it stops on
            // the wrap that completes the third lap.
            if (roundsRun > Junction.totalRounds) {
                Junction.stop = true;
            }
        }

        if (!Junction.startLevel
                && !isDead) {
            detectManeuversRamming();
        }

        if (!isDead
                && !stopDraw) {
            // Key bit 4 steers toward negative sideMove. A positive tilt unwinds one step faster,
            // and tilt is clamped to -8. The step is |tilt| * 512 scaled by maxHits[level][1]
            // percent: tilt -8 at 100 gives 4096, which is four pixels per tick.
            if ((Trump.getKeyState() & 4) != 0) {
                tilt -= 2;
                if (tilt > 0) {
                    tilt--;
                }
                if (tilt < -8) {
                    tilt = -8;
                }
                if (!Junction.startLevel) {
                    if (!frozen) {
                        sideMove -= (Math.abs((tilt * 1024) >> 1) * EnemyIntent.maxHits[level][1] / 100);
                    }
                }
            } else if ((Trump.getKeyState() & 32) != 0 && !frozen) {
                tilt += 2;
                if (tilt < 0) {
                    tilt++;
                }
                if (tilt > 8) {
                    tilt = 8;
                }
                if (!Junction.startLevel
                        && !frozen) {
                    sideMove += (Math.abs((tilt * 1024) >> 1) * EnemyIntent.maxHits[level][1] / 100);
                }
            } else if (tilt < 0) {
                // With no steering key, tilt recentres by one every second cycle and still drifts
                // with the reduced tilt. The final step from ±1 to 0 therefore moves nothing.
                if ((Junction.cycle % 2) == 0) {
                    tilt++;
                    if (!Junction.startLevel) {
                        sideMove -= (Math.abs((tilt * 1024) >> 1) * EnemyIntent.maxHits[level][1] / 100);
                    }
                }
            } else if (tilt > 0) {
                if ((Junction.cycle % 2) == 0) {
                    tilt--;
                    if (!Junction.startLevel) {
                        sideMove += (Math.abs((tilt * 1024) >> 1) * EnemyIntent.maxHits[level][1] / 100);
                    }
                }
            }
        } else {
            // While dead or exploding, rebound builds by 750 per tick, which brakes the pod.
            rebound += 750;
        }
        // Past an edge, the pod loses a hit point and gains 150 rebound per tick.
        if ((sideMove >> 10) < -60) {
            rebound += 150;
            leanLeft = true;
            leanRight = false;
            currentHitPoints--;
            if ((sideMove >> 10) < -75
                    && !isDead) {
                // 0xfffed400 is -76800, exactly -75 << 10, so the pod is held at -75 pixels.
                sideMove = 0xfffed400;
            }
        } else if ((sideMove >> 10) + motorbikeImage[0].getWidth() + 45 > 160) {
            rebound += 150;
            leanLeft = false;
            leanRight = true;
            currentHitPoints--;
            // 79000 is about 77 pixels (79000 >> 10 = 77).
            if (sideMove > 79000
                    && !isDead) {
                sideMove = 79000;
            }
        } else if (rebound > 0) {
            // Inside the track, rebound decays by 300 per tick.
            rebound -= 300;
            leanLeft = false;
            leanRight = false;
        }
        if (frozen) {
            // Frozen pods near an edge are tilted back toward the middle, up to 12 in magnitude,
            // beyond the ±8 steering clamp.
            if ((sideMove >> 10) < -10) {
                if (tilt < 11) {
                    tilt += 2;
                }
            }
            if ((sideMove >> 10) + motorbikeImage[0].getWidth() + 82 > 160) {
                if (tilt > -11) {
                    tilt -= 2;
                }
            }
            // Because of the post-increment, the freeze ends on the 302nd frozen tick.
            if (freezeTime++ > 300) {
                freezeTime = 0;
                frozen = false;
            }
        }
        if (!Junction.startLevel) {
            // speedAdjustment counts double below -100, fourfold above 0, and not at all in
            // between. rebound subtracts and reboundSpeed adds.
            if (speedAdjustment < -100) {
                speed = EnemyIntent.maxHits[level][0] + (speedAdjustment << 1) - rebound + reboundSpeed;
            } else if (speedAdjustment > 0) {
                speed = EnemyIntent.maxHits[level][0] + (speedAdjustment << 2) - rebound + reboundSpeed;
            } else {
                speed = EnemyIntent.maxHits[level][0] - rebound + reboundSpeed;
            }
            // A boost replaces speedAdjustment with a flat 2048 for 200 ticks.
            if (boostTicks > 0) {
                boostTicks--;
                speed = EnemyIntent.maxHits[level][0] - rebound + 2048 + reboundSpeed;
            }
            // scanPos never goes backwards. While stalled, rebound is capped at 10000 so recovery
            // has a bound.
            if (speed > 0) {
                scanPos += speed;
            } else {
                if (rebound > 10000) {
                    rebound = 10000;
                }
                scanPos += 0;
            }
            if (reboundSpeed != 0) {
                if ((Junction.cycle % 3) == 0) {
                    // Every third cycle, reboundSpeed keeps 8/10, truncating toward zero: 1024,
                    // 819, 655, and so on down to 0.
                    reboundSpeed = (reboundSpeed << 3) / 10;
                }
            }
            if ((Trump.getKeyState() & 64) != 0) {
                rebound += 500;
            }
        }
        // Key bit 256 fires the held pickup and clears pendingON, so each pickup is used once.
        if ((Trump.getKeyState() & 256) != 0) {
            switch (pendingON) {
                case 1:
                    pendingON = 0;
                    frozen = true;
                    Junction.loadOverLay(5);
                    Junction.gameLoop_music(4, scanPos);
                    break;
                case 2:
                    pendingON = 0;
                    Junction.activateEnemy(sideMove, scanPos, true);
                    Junction.gameLoop_music(8, scanPos);
                    break;
                case 5:
                    pendingON = 0;
                    Junction.activateProjectile(sideMove, scanPos, true);
                    Junction.gameLoop_music(5, scanPos);
                    break;
                case 4:
                    pendingON = 0;
                    shield = true;
                    Junction.gameLoop_music(3, scanPos);
                    break;
                case 3:
                    pendingON = 0;
                    boostTicks = 200;
                    Junction.gameLoop_music(6, scanPos);
            }
        }
        precipiceFound = false;
        // Sets precipiceFound when any trigger lies within 200 pixels (204800) of scanPos. Every
        // entry of triggers must be non-null.
        for (int i = 0; i < Junction.triggers.length; i++) {
            if ((scanPos - 200 * 1024) < Junction.triggers[i].currentPos
                    && (scanPos + 200 * 1024) > Junction.triggers[i].currentPos) {
                precipiceFound = true;
            }
        }
    }

    /**
     * Analog input. An x beyond ±600 sets a direction flag, and x moves sideMove fourfold. y
     * accumulates into speedAdjustment with its sign reversed and is never reset here.
     */
    public static final void FollowMovement(int x, int y) {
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

    public static final void show(Graphics g) {
        // The animation follows |tilt|: above 7, above 4, above 0. At tilt 0 the previous
        // animation stays.
        if (Math.abs(tilt) > 7) {
            motorbikeImage[0].setAnimation(3);
        } else if (Math.abs(tilt) > 4) {
            motorbikeImage[0].setAnimation(2);
        } else if (Math.abs(tilt) > 0) {
            motorbikeImage[0].setAnimation(1);
        }
        // Drawn centred, shifted against tilt, and mirrored when tilt is negative.
        motorbikeImage[0].draw(g,
                ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt,
                posY, motorbikeImage[0].frame,
                tilt < 0);
        if (stopDraw) {
            // nextInt can be negative, so each jitter lies between -n and n for frame n.
            EnemyIntent.robbieImages[0].draw(g, ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[0] + 1)), posY
                    - (random.nextInt() % (animFrames[0] + 1)), animFrames[0], false);
        }
        if (isDead) {
            // Death draws four explosion sprites with staggered frames wrapped by noSprites.
            EnemyIntent.robbieImages[0].draw(g, ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[0] + 1)), posY
                    - (random.nextInt() % (animFrames[0] + 1)), animFrames[0], false);
            EnemyIntent.robbieImages[0].draw(g, ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[1] + 1)), posY
                    - (random.nextInt() % (animFrames[1] + 1)), animFrames[1] % EnemyIntent.noSprites, false);
            EnemyIntent.robbieImages[0].draw(g, ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[2] + 1)), posY
                    - (random.nextInt() % (animFrames[2] + 1)), animFrames[2] % EnemyIntent.noSprites, false);
            EnemyIntent.robbieImages[0].draw(g, ((Renderer.secunderwidth - motorbikeImage[0].getWidth()) >> 1) - tilt
                    + (random.nextInt() % (animFrames[3] + 1)), posY
                    - (random.nextInt() % (animFrames[3] + 1)), animFrames[3] % EnemyIntent.noSprites, false);
        }
    }
}
