import java.io.IOException;
import java.io.InputStream;

public final class TileMap {
    
    private byte[] data;
    private byte[] attributes;
    public int[][] tiles;
    public int[][] flags;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    private TileMap(){}

    public TileMap(String levelName) {
		try {
			InputStream is = getClass().getResourceAsStream(levelName);
			if (is != null) {
				loadData(is);
                is.close();
			}
		} catch (IOException e) {
			ElfForever.instance.notifyDestroyed();
		}

        // Extract the width and height
        if(data[0] < 0) {
            // A width of 200 is stored as the byte -56; masking with 0x7F gives 72, and adding 128
            // restores 200, so widths from 128 to 255 survive the signed byte.
            width = (data[0] & 0x7F) + 128;
        } else {
            width = data[0];
        }
        if(data[1] < 0) {
            height = (data[1] & 0x7F) + 128;
        } else {
            height = data[1];
        }

        // The arrays are indexed column first, as tiles[x][y], while the stream lists tiles row by
        // row.
        tiles = new int[width][height];
        flags = new int[width][height];

        for(int i = 0; i < height; i++) {
            for(int j = 0; j < width; j++) {
                // The +2 skips the width and height header held in data[0] and data[1]; attributes
                // has no such header.
                tiles[j][i] = data[i * width + j + 2];
                flags[j][i] = attributes[i * width + j];
            }
        }

    }

    /**
     * Byte 1 is the width and byte 2 the height. Bytes 3 and 4 are read but ignored. From byte 5
     * on, tile and attribute bytes alternate.
     */
    private void loadData(InputStream inputStream) {    // Load the level data
        int c = 0;
        int i = 0;
        int width = 0;
        int height = 0;
        data = null;
        try {
            while((c = inputStream.read()) != -1) {
                i++;
                if(i==1) {
                    width = c;
                } else if(i==2) {
                    height = c;
                    data = new byte[(width * height) + 2];
                    attributes = new byte[(width * height)];
                    data[0] = (byte) width;
                    data[1] = (byte) height;
                } else if(i > 4) {
                    // Bytes alternate: odd positions are tile ids, even positions are attributes
                    if(i < (width * height * 2) + 5) {
                        if(i % 2 == 1) {
                            // Byte 5 maps to data[2] and byte 7 to data[3].
                            data[((i - 5) / 2) + 2] = (byte) c;
                        } else {
                            // Byte 6 maps to attributes[0] and byte 8 to attributes[1].
                            attributes[((i - 6) / 2)] = (byte) c;
                        }
                    }
                }
            }
        } catch (IOException e) { }
    }

}
