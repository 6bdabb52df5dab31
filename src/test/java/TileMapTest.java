import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMapTest {

    /**
     * wide.map is 130 x 2: bytes 3 and 4 hold 0x55, then a tile byte (j * 2 + i) and an
     * attribute byte ((j + i) % 9) for each tile row by row, then two stray bytes.
     */
    @Test
    public void readsWidthsFrom128UpAndTilesRowByRowSkippingTheHeader() {
        TileMap map = new TileMap("wide.map");
        assertEquals(130, map.width);
        assertEquals(2, map.height);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 130; j++) {
                // Compared as bytes because j * 2 + i exceeds 127 from j 64 onward: j 129, i 1
                // gives 259, stored as 3.
                assertEquals("tile " + j + "," + i, (byte) (j * 2 + i), map.tiles[j][i]);
                assertEquals("flag " + j + "," + i, (j + i) % 9, map.flags[j][i]);
            }
        }
    }
}
