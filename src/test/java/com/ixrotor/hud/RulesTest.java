/*
 * Checks, away from any display, the rules the tracker draws by. GameState turns a snapshot into
 * health status, weapon, flag bits and a fingerprint. MapData judges doors and items against those
 * flags, Progress keeps explored cells in progress.txt, and GameMap places rooms and the player.
 * Inputs are single-quoted JSON turned into double quotes.
 */
package com.ixrotor.hud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tracker draws by: health, weapon, flags, doors, items, exploration, the map. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static GameState state(String more) throws Exception {
        // Slot 0 holds item 47 with count 1 and slot 1 holds item 4 with count 6; more is appended
        // after these and can repeat a key.
        return GameState.parse(("{'stage':0,'room':3,'camera':0,'mode':1,'hp':200,'facing':0,'pos':[10,0,20],"
                + "'slots':[[47,1],[4,6]]" + more + "}").replace('\'', '"'));
    }

    @Test
    public void healthStatusByHitPointsThenVirusOverPoison() throws Exception {
        // Each case is hp, pflags, expected status: above 100 gives 0, 41 to 100 gives 1, 21 to 40
        // gives 2, and 20 or below gives 3; pflags 0x200 gives 4 and 0x300 gives 5 at full hp.
        int[][] cases = {{101, -1, 0}, {100, -1, 1}, {41, -1, 1}, {40, -1, 2}, {21, -1, 2}, {20, -1, 3},
                         {200, 0x200, 4}, {200, 0x300, 5}};
        for (int[] c : cases) {
            assertEquals(c[2], state(",'hp':" + c[0] + ",'pflags':" + c[1]).status());
        }
    }

    @Test
    public void theWeaponIsTheEquippedSlotOnlyWhileItHoldsThatWeapon() throws Exception {
        // With no equip, slot 1's item 4 is the weapon, and [1,4] agrees with it. A wrong id,
        // [0,47] and slot 2, past the two slots, all give null.
        assertArrayEquals(new int[] {4, 6}, state("").weapon());
        assertArrayEquals(new int[] {4, 6}, state(",'equip':[1,4]").weapon());
        assertNull(state(",'equip':[1,5]").weapon());
        assertNull(state(",'equip':[0,47]").weapon());
        assertNull(state(",'equip':[2,4]").weapon());
    }

    @Test
    public void flagBitsCountFromTheTopOfEachLittleEndianWord() throws Exception {
        // The hex reads as two little-endian words, 0x80000000 and 0x00000001: bit 0 is the top of
        // the first word, bit 63 the bottom of the second, and bit 64 lies past the data.
        GameState g = state(",'item_flags':'0000008001000000','flags':{'9':'00000040'}");
        assertTrue(g.itemTaken(0));
        assertFalse(g.itemTaken(1));
        assertTrue(g.itemTaken(63));
        assertFalse(g.itemTaken(64));
        // '00000040' is the word 0x40000000, so bit 1 is set; bit 32 is past the one word and
        // array 8 is absent, and both give null rather than false.
        assertEquals(Boolean.TRUE, g.flag(9, 1));
        assertNull(g.flag(9, 32));
        assertNull(g.flag(8, 0));
    }

    @Test
    public void theFingerprintFollowsProgressOnlyInPlay() throws Exception {
        String fp = state("").fingerprint();
        // The fingerprint is 20 characters long. It ignores pos y and facing, changes with hp, and
        // is null in a demo or when mode is 0.
        assertEquals(20, fp.length());
        assertEquals(fp, state(",'pos':[10,99,20],'facing':3").fingerprint());
        assertNotEquals(fp, state(",'hp':199").fingerprint());
        assertNull(state(",'demo':true").fingerprint());
        assertNull(state(",'mode':0").fingerprint());
    }

    @Test
    public void doorsAndItemsFollowTheirFlags() throws Exception {
        MapData map = MapData.parse(("{'rooms':[{'id':'103','stage':0,'doors':["
                + "{'rect':[0,0,1,1],'target':'1'},{'rect':[0,0,1,1],'target':'2','lock':1},"
                + "{'rect':[0,0,1,1],'target':'3','lock':2},{'rect':[0,0,1,1],'target':'4','lock':40},"
                + "{'rect':[0,0,1,1],'target':'5','when':[{'ck':[[9,0,1]],'else':true}]}],'items':["
                + "{'rect':[0,0,1,1],'flag':0,'spot':1},"
                + "{'rect':[0,0,1,1],'flag':5,'spot':1,'when':[{'ck':[[9,0,1],[9,3,0]]}]},"
                + "{'rect':[5,5,6,6],'flag':2,'when':[{'ck':[[7,0,1]]}]}]}]}").replace('\'', '"'));
        MapData.Room room = map.rooms.get("103");
        // Array 9 is the word 0xC0000000, so bits 0 and 1 are set; item flag bit 0 is set too.
        GameState g = state(",'flags':{'9':'000000c0'},'item_flags':'00000080'");
        int[] doors = new int[5];
        for (int i = 0; i < 5; i++) doors[i] = MapData.doorState(room.doors.get(i), g);
        // The doors, in order: no lock, lock 1, lock 2, lock 40, and one whose check holds with
        // else true.
        assertArrayEquals(new int[] {MapData.DOOR_PLAIN, MapData.DOOR_UNLOCKED, MapData.DOOR_LOCKED,
                MapData.DOOR_PLAIN, MapData.DOOR_ABSENT}, doors);
        // The second item's checks want bit 0 of array 9 set and bit 3 clear, and both hold.
        assertTrue(MapData.placed(room.items.get(1), g));
        // Spot 1 is taken by its first item's flag; the unknown flag array places the third.
        assertEquals(1, MapData.itemsLeft(room, g));
        // Without item flags the first item is not taken, so two remain.
        assertEquals(2, MapData.itemsLeft(room, state(",'flags':{'9':'000000c0'}")));
    }

    @Test
    public void explorationIsKeptByCellAndSurvivesARestart() throws Exception {
        Progress p = new Progress(dir.getRoot());
        assertTrue(p.record("103", -1, 1250));
        // x -1 and -599 share a cell, and so do z 1250 and 1799, so this call adds nothing and
        // returns false.
        assertFalse(p.record("103", -599, 1799));
        assertTrue(p.record("104", 0, 0));
        p.save();
        Progress again = new Progress(dir.getRoot());
        assertEquals(p.visited, again.visited);
        assertEquals(p.trail, again.trail);
        long cell = again.trail.get("103").iterator().next();
        // x -1 lands in cell -1, not 0, so cells round down for negative positions; z 1250 gives
        // cell 2.
        assertEquals(-1, Progress.cellX(cell));
        assertEquals(2, Progress.cellZ(cell));
        // A key with nothing filed restores nothing and returns false.
        assertFalse(again.restoreFor("unknown"));
    }

    @Test
    public void aFileWithoutHeaderCountsAsPickedForNewGameDetection() throws Exception {
        Files.writeString(new File(dir.getRoot(), "progress.txt").toPath(), "103 0,0\n");
        // Without a #picked header the file counts as picked, so newGame(0, 0) is true at once.
        assertTrue(new Progress(dir.getRoot()).newGame(0, 0));
        Files.writeString(new File(dir.getRoot(), "progress.txt").toPath(), "#picked 0\n103 0,0\n");
        Progress p = new Progress(dir.getRoot());
        // With the header the answer depends on earlier calls: this (0, 0) is false, the same call
        // after the others is true, and a true answer empties visited.
        assertFalse(p.newGame(0, 0));
        assertFalse(p.newGame(-1, 0));
        assertFalse(p.newGame(2, 0));
        assertFalse(p.newGame(0, 1));
        assertTrue(p.newGame(0, 0));
        assertTrue(p.visited.isEmpty());
    }

    @Test
    public void theMapPlacesRoomsAndThePlayerByTheirAnchors() throws Exception {
        GameMap map = GameMap.parse(("{'sets':[{'set':4,'scale':50,'bounds':[0,0,500,500],'backdrop':[],"
                + "'rooms':{'small':{'anchor':[100,200,5000,8000],'floor':[0,0,10,10],'edge':[],'detail':[]},"
                + "'big':{'floor':[0,0,50,50,60,60,10,10],'edge':[],'detail':[],'level':1}}}],"
                + "'links':{'103':[4,'small'],'104':[4,'big'],'105':[4,'small',0],'106':[4,'none'],"
                + "'107':[3,'small']},'names':{'103':'Hall'}}").replace('\'', '"'));
        GameMap.Set set = map.sets.get(0);
        // big, declared second, comes first in the draw order.
        assertEquals(set.entries.get("big"), set.drawOrder.get(0));
        assertEquals(70, set.entries.get("big").bounds.right, 0);
        // Of five links three are kept; 106 names a room the set lacks, and 107 names set 3, which
        // is absent.
        assertEquals(3, map.links.size());
        assertEquals("Hall", map.links.get("103").name);
        assertNull(map.links.get("104").name);
        // With anchor [100,200,5000,8000] at scale 50, x 6000 is 1000 past 5000, or 20 units,
        // giving 120; z 9000 is also 20 units past and is subtracted from 200, giving 180.
        assertArrayEquals(new float[] {120, 180}, GameMap.toMap(map.links.get("103"), 6000, 9000), 0);
        // big has no anchor and link 105 carries a third value; both give null.
        assertNull(GameMap.toMap(map.links.get("104"), 6000, 9000));
        assertNull(GameMap.toMap(map.links.get("105"), 6000, 9000));
    }
}
