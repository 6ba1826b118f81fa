/*
 * Builds maps, tiles, fires and hydrants by hand and steps them through a counted number of
 * update() calls, measured in FireSprite's delay constants. Positions are pixels passed through
 * Game.toFixed. Tiles are 40 px, six to a row, while the walls array of fires uses 20-px cells,
 * twelve to a row, so x 190 on row 5 is walls[5 * 12 + 9]. Tests replace the statics Game.level
 * and Game.avatar, which fire updates use when crediting the combo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game rests on: map loading, collisions, fire stages and hydrant bounds. The game
 * first fails to load a missing tutorial part, which leaves its loop idle on the results screen.
 */
public class RulesTest {

    Game game;

    @Before
    public void idleOnAMissingMap() {
        game = Phone.start();
        synchronized (game) {
            game.tutorialIndex = 9;
            game.startLevel(0);
        }
    }

    @Test
    public void aMissingMapShowsItsErrorAndAKeyTriesAgain() {
        assertEquals(1, Game.state);
        assertEquals(game.loadErrorText, game.resultTitle);
        assertTrue(Phone.whiteIn(Phone.screen(), 0, 0, 240, 40) > 20);
        // FIRE retries the load, which meets the same missing part and lands back on the same
        // error screen.
        Phone.tap(Phone.FIRE);
        assertEquals(1, Game.state);
        assertEquals(game.loadErrorText, game.resultTitle);
    }

    @Test
    public void mapsLoadInTheFormatTheGameReads() {
        // GameMap(0) loads the tutorial part named by game.tutorialIndex, so this loads parts 0 to
        // 4 in turn.
        for (int i = 0; i <= 4; i++) {
            game.tutorialIndex = i;
            assertEquals(6, new GameMap(0).columns);
        }
        GameMap rescue = new GameMap(1);
        assertEquals(0, rescue.levelType);
        assertEquals(12, rescue.rows);
        assertEquals(6, GameMap.halfRows);
        assertEquals(1, rescue.startPos[0]);
        // Pixel lookups pick the 40-px cell. (180, 60) is column 4 of row 1 and holds a sliding
        // block. (220, 300) is an empty cell in column 5 of row 7.
        assertEquals(22, rescue.tileAt(180, 60).type);
        assertNull(rescue.tileAt(220, 300));
        assertEquals(1, rescue.terrainAt(20, 60) >> 1); // ladder down
        assertEquals(1, rescue.wallAt(90, 300).type);
        assertEquals(2, rescue.wallAt(130, 300).type);
        assertEquals(3, rescue.entityAt(60, 140).getType());
        assertEquals(5, rescue.entityAt(140, 220).getType());
        assertEquals("0/5 " + game.rescueLabel, rescue.getStatus());

        GameMap office = new GameMap(2);
        assertEquals(9, office.entityAt(20, 140).getType());
        assertEquals(7, office.entityAt(220, 220).getType());
        assertEquals(8, office.entityAt(180, 140).getType());
        assertEquals(10, office.entityAt(60, 220).getType());

        GameMap freefall = new GameMap(3);
        assertEquals(11, freefall.targetPos[1]);
        assertEquals(1, freefall.scrollDir);
    }

    @Test
    public void floorsHoldAndBlocksStopByType() {
        Avatar a = avatarAt(60, 75);
        // A tile at x 40 spans 40 to 80. Type 5 holds only on its right half, 60 to 80, which
        // contains x 60. Moved to x 50, its right half is 70 to 90 and misses x 60.
        assertTrue(new Platform((byte) 0, 40, 80).isHitBy(a));
        assertFalse(new Platform((byte) 4, 40, 80).isHitBy(a));
        assertTrue(new Platform((byte) 5, 40, 80).isHitBy(a));   // right half holds
        assertFalse(new Platform((byte) 5, 50, 80).isHitBy(a));
        assertFalse(new Platform((byte) 7, 0, 80).isHitBy(a));   // left half only
        // Raising the next position to y 70 takes the avatar out of reach of the floor line at 80,
        // so even a solid tile stops holding it.
        a.tempY = Game.toFixed(70);
        assertFalse(new Platform((byte) 0, 40, 80).isHitBy(a));

        // A full tile above blocks a head at or above its floor line; a partial one only above it.
        Platform low = new Platform((byte) 0, 40, 80);
        a.tempY = Game.toFixed(70);
        assertTrue(low.isBlockedBy(a, new Platform((byte) 0, 40, 40)));
        assertFalse(low.isBlockedBy(a, new Platform((byte) 11, 40, 40)));
        assertFalse(low.isBlockedBy(a, low));

        // Sliding and spring blocks stop a walk into them; other tiles do not.
        a.px = Game.toFixed(70);
        a.tempX = Game.toFixed(76);
        // With px 70 and a next x of 76, the avatar walks right toward the tile at x 80. Types 22
        // and 17 stop it; type 0 lets it through.
        assertTrue(new Platform((byte) 22, 80, 80).touchesRight(a));
        assertTrue(new Platform((byte) 17, 80, 80).touchesRight(a));
        assertFalse(new Platform((byte) 0, 80, 80).touchesRight(a));
        a.tempX = Game.toFixed(89);
        // For a type-21 block at x 80, left-side contact ends between a next x of 89 and 91.
        assertTrue(new Platform((byte) 21, 80, 80).touchesLeft(a));
        a.tempX = Game.toFixed(91);
        assertFalse(new Platform((byte) 21, 80, 80).touchesLeft(a));

        Platform worn = new Platform((byte) 1, 0, 80);
        // A head bump wears type 1 to type 3, and two avatar hits take it on to type 4, the type
        // the floor check above found not to hold.
        worn.takeDamage(Platform.DAMAGE_HEAD_BUMP);
        assertEquals(3, worn.type);
        worn.takeDamage(Platform.DAMAGE_AVATAR);
        worn.takeDamage(Platform.DAMAGE_AVATAR);
        assertEquals(4, worn.type);
        Platform solid = new Platform((byte) 0, 0, 80);
        solid.takeDamage(Platform.DAMAGE_HEAD_BUMP);
        assertEquals(0, solid.type);
    }

    @Test
    public void firesRiseOutWhileSprayedAndGrowBackOnceReleased() {
        Game.level = new GameMap(1);
        Game.avatar = new Avatar((byte) 1, (byte) 1, (byte) 3);
        int score = game.score;
        FireSprite fire = new FireSprite(90, 80, (byte) 0, (byte) 0, 0);
        assertEquals(4, fire.getDamage());
        fire.douse(true);
        // While sprayed, each stage takes riseDelay + 1 updates, and update() returns true as long
        // as the fire lives. Reaching stage 3 adds one point and one combo once; the 50 extra
        // updates add nothing.
        for (int stage = 1; stage <= 3; stage++) {
            for (int i = 0; i <= FireSprite.riseDelay; i++) {
                assertTrue(fire.update());
            }
            assertEquals(stage, fire.stage);
        }
        assertEquals(score + 1, game.score);
        assertEquals(1, Game.avatar.combo);
        for (int i = 0; i < 50; i++) {
            fire.update();
        }
        assertEquals(score + 1, game.score);
        assertEquals(0, fire.getDamage());

        fire.stopDousing();
        for (int i = 0; i <= FireSprite.decayDelay; i++) {
            fire.update();
        }
        assertEquals(2, fire.stage);
        assertEquals(1, fire.getDamage());
        int updates = 0;
        while (fire.update()) {
            updates++;
        }
        // Stage 2 to 1 and stage 1 to 0 each take decayDelay + 1 updates. The last of them returns
        // false and is not counted, so the total is one fewer.
        assertEquals(2 * (FireSprite.decayDelay + 1) - 1, updates);
        assertEquals(0, fire.stage);
    }

    @Test
    public void gasHitsAtOnceThenRestsAndExplosionsHurtMidBlast() {
        Avatar a = avatarAt(90, 75);
        FireSprite gas = new FireSprite(90, 80, (byte) 1, (byte) 0, 0);
        // Gas hits with 4 damage on first contact, misses on the next check, and hits again after
        // lifeLimit updates.
        assertTrue(gas.checkHit(a));
        assertEquals(4, gas.getDamage());
        assertFalse(gas.checkHit(a));
        for (int i = 0; i < FireSprite.lifeLimit; i++) {
            assertTrue(gas.update());
        }
        assertTrue(gas.checkHit(a));
        gas.stage = 1;
        gas.age = FireSprite.lifeLimit;
        assertFalse(gas.checkHit(a));

        FireSprite blast = new FireSprite(90, 80, (byte) 2, (byte) 0, 0);
        // Index 0 is never filled. The expected string has nine entries, so extraFrames is 3 and
        // the blast runs stages 1 to 8, each lasting frameDelay + 1 updates. Its damage is 2, 2,
        // 4, 4 and then 0.
        int[] damage = new int[6 + FireSprite.extraFrames];
        for (int step = 1; step < damage.length; step++) {
            for (int i = 0; i <= FireSprite.frameDelay; i++) {
                assertTrue(blast.update());
            }
            assertEquals(step, blast.stage);
            damage[step] = blast.getDamage();
        }
        assertEquals("[0, 2, 2, 4, 4, 0, 0, 0, 0]", java.util.Arrays.toString(damage));
        for (int i = 0; i <= FireSprite.frameDelay; i++) {
            blast.update();
        }
        assertEquals(0, blast.stage);
    }

    @Test
    public void hydrantsRiseToTheirRowAndSprayUpToBlocks() {
        GameMap map = Game.level = new GameMap(1);
        // Row 5 ends in a spring in column 5: fires before it are reached, fires past it not.
        FireSprite before = new FireSprite(190, 240, (byte) 0, (byte) 0, 0);
        FireSprite past = new FireSprite(210, 240, (byte) 0, (byte) 0, 0);
        FireSprite left = new FireSprite(10, 240, (byte) 0, (byte) 0, 0);
        map.walls[5 * 12 + 9] = before;
        map.walls[5 * 12 + 10] = past;
        map.walls[5 * 12 + 0] = left;
        Hydrant h = new Hydrant(2, 5);
        // A new hydrant starts at y 0. Sixty updates are enough for it to stop rising at y 235 and
        // spray.
        assertEquals(0, h.posY);
        for (int i = 0; i < 60; i++) {
            h.update();
        }
        assertFalse(h.rising);
        assertEquals(Game.toFixed(235), h.posY);
        assertTrue(h.hits.contains(before));
        assertTrue(h.hits.contains(left));
        assertFalse(h.hits.contains(past));
        assertTrue(before.isDoused());
        // A placed hydrant holds the fires it hits out.
        map.hydrants.addElement(h);
        assertTrue(map.hydrantHolds(before));
        before.stopDousing();
        assertTrue(before.isDoused());

        // A sliding block in column 1 stops the left spray at its right edge.
        map.tiles[1 + 5 * 6] = new Platform((byte) 22, 40, 240);
        FireSprite beside = new FireSprite(90, 240, (byte) 0, (byte) 0, 0);
        FireSprite behind = new FireSprite(70, 240, (byte) 0, (byte) 0, 0);
        map.walls[5 * 12 + 4] = beside;
        map.walls[5 * 12 + 3] = behind;
        Hydrant stopped = new Hydrant(3, 5);
        for (int i = 0; i < 60; i++) {
            stopped.update();
        }
        assertTrue(stopped.hits.contains(beside));
        assertFalse(stopped.hits.contains(behind));
    }

    /** An avatar on map 1 whose next position is x, y. */
    static Avatar avatarAt(int x, int y) {
        Game.level = new GameMap(1);
        Avatar a = new Avatar((byte) 1, (byte) 1, (byte) 3);
        a.tempX = Game.toFixed(x);
        a.tempY = Game.toFixed(y);
        return a;
    }
}
