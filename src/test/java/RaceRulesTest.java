/*
 * Checks the race rules one call at a time against a race started once for the whole class. Before
 * each test, `emptyTrack` clears every actor and puts the player back at scanPos 100000 with full
 * hit points and lap 1. Each test then builds its own scene with `pickup` or `pod`, calls one
 * PodPlayer or Stage method through the shared Phone, and reads the fields it changed. All game
 * state is reached through Phone by class and field name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race's rules, one tick of the player's pod at a time: pickups, hits, collisions, the edges,
 * laps and places.
 */
public class RaceRulesTest {
    private static Phone p;
    /**
     * Read once after the race starts, and used by the lap test to push scanPos just past the end
     * of the track.
     */
    private static int length;

    @BeforeClass
    public static void boot() throws Exception {
        p = Phone.atMainMenu();
        p.startSingleRace();
        p.freeze();
        length = p.i("Stage", "trackLength");
    }

    @Before
    public void emptyTrack() throws Exception {
        Object[] actors = (Object[]) p.get("Stage", "actors");
        // Each live actor is marked inactive and its slot is nulled. This leaves every slot null,
        // which `pod` needs because it writes into the slot at actorCount.
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                Phone.put(actors[i], "active", false);
                actors[i] = null;
            }
        }
        p.set("Stage", "actorCount", 0);
        // Every distance in the tests is measured from this position: pickups go 32000 ahead and
        // the rammed pod 40000 ahead.
        p.set("PodPlayer", "scanPos", 100000);
        p.set("PodPlayer", "sideMove", 0);
        // Starting at lap 1 lets the lap test expect exactly 2 after one crossing.
        p.set("PodPlayer", "lapCount", 1);
        p.set("PodPlayer", "currentHitPoints", 100);
        p.set("PodPlayer", "shield", false);
        p.set("PodPlayer", "exploding", false);
        p.set("PodPlayer", "isDead", false);
        p.set("PodPlayer", "reboundSpeed", 0);
        p.set("PodPlayer", "tilt", 0);
        p.set("Stage", "raceOver", false);
    }

    /** Puts a pickup of the variant on the road just ahead of the player. */
    private static Object pickup(int variant) throws Exception {
        // The last argument puts the actor 32000 ahead of the player's 100000, and the new actor
        // is read back from the slot just below actorCount.
        p.call("Stage", "addActor", 0, 0, 0x400, 100000 + 32000);
        Object a = Array.get(p.get("Stage", "actors"), p.i("Stage", "actorCount") - 1);
        Phone.put(a, "variant", variant);
        return a;
    }

    /**
     * Reuses one of the stage's enemy pods and places it at worldX. Its baseY is spaced 0x8000 per
     * index. The pod is appended to the actor list by hand, with actorCount raised to match.
     */
    private static Object pod(int index, int worldX, int passes) throws Exception {
        Object pod = Array.get(p.get("Stage", "enemyPods"), index);
        Phone.put(pod, "worldX", worldX);
        Phone.put(pod, "baseY", 0x8000 * index);
        Phone.put(pod, "passes", passes);
        Object[] actors = (Object[]) p.get("Stage", "actors");
        actors[p.i("Stage", "actorCount")] = pod;
        p.set("Stage", "actorCount", p.i("Stage", "actorCount") + 1);
        return pod;
    }

    @Test
    public void pickupsAreHeldUntilFiredAndReplaceEachOther() throws Exception {
        int spawns = p.i("Stage", "extraSpawns");
        Object boost = pickup(3);
        // A pickup in reach is taken: heldPickup becomes its variant, one extra spawn is used up,
        // and the actor leaves the track inactive.
        p.call("PodPlayer", "detectManeuversRamming");
        assertEquals(3, p.i("PodPlayer", "heldPickup"));
        assertEquals(spawns - 1, p.i("Stage", "extraSpawns"));
        assertEquals(0, p.i("Stage", "actorCount"));
        assertFalse((Boolean) Phone.of(boost, "active"));
        pickup(4);
        // A second pickup overwrites the held one rather than queueing.
        p.call("PodPlayer", "detectManeuversRamming");
        assertEquals(4, p.i("PodPlayer", "heldPickup"));
        // Out of the lateral window nothing is picked up.
        p.set("PodPlayer", "sideMove", 9000);
        pickup(1);
        p.call("PodPlayer", "detectManeuversRamming");
        assertEquals(4, p.i("PodPlayer", "heldPickup"));
        // The missed pickup stays on the track.
        assertEquals(1, p.i("Stage", "actorCount"));
    }

    @Test
    public void rocketsCostFiftyHitPointsUnlessShielded() throws Exception {
        pickup(10);
        // Variant 10 takes 50 of the 100 hit points and starts the explosion.
        p.call("PodPlayer", "detectManeuversRamming");
        assertEquals(50, p.i("PodPlayer", "currentHitPoints"));
        assertTrue(p.b("PodPlayer", "exploding"));
        p.set("PodPlayer", "shield", true);
        pickup(11);
        // With the shield up, the hit leaves 50 hit points and uses up the shield.
        p.call("PodPlayer", "detectManeuversRamming");
        assertEquals(50, p.i("PodPlayer", "currentHitPoints"));
        assertFalse(p.b("PodPlayer", "shield"));
    }

    @Test
    public void ramingAPodAheadSlowsAndHurtsBoth() throws Exception {
        // The pod sits 40000 ahead of the player, and its hit points are read before the call so
        // the loss can be measured.
        Object other = pod(0, 100000 + 35000 + 5000, 1);
        int podHits = (Integer) Phone.of(other, "hitPoints");
        p.call("PodPlayer", "detectManeuversRamming");
        // The player bounces back with reboundSpeed -3072 and loses 8 hit points, and the pod
        // loses 8 as well.
        assertEquals(-3072, p.i("PodPlayer", "reboundSpeed"));
        assertEquals(92, p.i("PodPlayer", "currentHitPoints"));
        assertEquals(podHits - 8, Phone.of(other, "hitPoints"));
    }

    @Test
    public void pastTheEdgeThePodLosesHitPointsAndIsHeld() throws Exception {
        // -80 << 10 is -81920, beyond the edge. One update costs 1 hit point, sets leanLeft and
        // pulls sideMove back to -75 << 10, which is -76800.
        p.set("PodPlayer", "sideMove", -80 << 10);
        p.call("PodPlayer", "update");
        assertEquals(99, p.i("PodPlayer", "currentHitPoints"));
        assertTrue(p.b("PodPlayer", "leanLeft"));
        assertEquals(-75 << 10, p.i("PodPlayer", "sideMove"));
    }

    @Test
    public void lapsCountUpAndTheLastOneEndsTheRace() throws Exception {
        p.set("PodPlayer", "scanPos", length + 10);
        // Crossing length moves lapCount from 1 to 2 and brings scanPos back below length. The
        // text reads "2/3" and the race goes on.
        p.call("PodPlayer", "update");
        assertEquals(2, p.i("PodPlayer", "lapCount"));
        assertTrue(p.i("PodPlayer", "scanPos") < length);
        assertEquals("2/3", Phone.text((int[]) p.get("Stage", "lapText")));
        assertFalse(p.b("Stage", "raceOver"));
        p.set("PodPlayer", "lapCount", 3);
        p.set("PodPlayer", "scanPos", length + 10);
        // Crossing at lap 3 ends the race.
        p.call("PodPlayer", "update");
        assertTrue(p.b("Stage", "raceOver"));
    }

    @Test
    public void placesCountThePodsAhead() throws Exception {
        // With the player at 100000, a is at 200000, b at 300000 and c at 50000. countAhead gives
        // a place: b has nothing ahead and gets 1, a has b ahead and gets 2, and c has a, b and
        // the player ahead and gets 4.
        Object a = pod(0, 200000, 1);
        Object b = pod(1, 300000, 1);
        Object c = pod(2, 50000, 1);
        assertEquals(2, Phone.callOn(a, "countAhead"));
        assertEquals(1, Phone.callOn(b, "countAhead"));
        assertEquals(4, Phone.callOn(c, "countAhead"));
        p.set("PodPlayer", "place", 2);
        p.call("Stage", "updateRanking");
        // counts holds the player's set place of 2, followed by the places of a, b and c.
        assertArrayEquals(new int[] {2, 2, 1, 4}, p.ints("HudLabels", "counts"));
        assertArrayEquals(new int[] {2, 2, 3, 0}, p.ints("HudLabels", "widths"));
    }

    @Test
    public void firedRocketsAndMinesLeaveAheadAndBehind() throws Exception {
        // The held pickup is 2 before the fire key is pressed.
        p.set("PodPlayer", "heldPickup", 2);
        // The fire key held, as the loop hands it on.
        p.set("FontLayout", "pendingFlags", 256);
        Phone.pass(50);
        try {
            p.call("PodPlayer", "update");
        } finally {
            // Cleared in finally so a failing update cannot leave the key held for later tests.
            p.set("FontLayout", "pendingFlags", 0);
            Phone.pass(50);
        }
        // Firing empties the hand and puts one variant 11 actor in slot 0 behind the player, while
        // slot 1 stays empty.
        assertEquals(0, p.i("PodPlayer", "heldPickup"));
        Object mine = Array.get(p.get("Stage", "actors"), 0);
        assertEquals(11, Phone.of(mine, "variant"));
        assertTrue((Integer) Phone.of(mine, "worldX") < p.i("PodPlayer", "scanPos"));
        assertNull(Array.get(p.get("Stage", "actors"), 1));
    }
}
