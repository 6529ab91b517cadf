package game;

import java.io.InputStream;

/**
 * Builds the board of a level from the resource /levels.txt. The levels stand there in order, one
 * block of lines each, with an empty line between blocks. Each line is a board row from the top,
 * two characters a cell: the colour 1..8 and the item 2..8, '.' for none. Rows not given are empty.
 */
public final class LevelLoader {

    /**
     * Returns a new board of 12 rows, 8 cells in the even rows and 7 in the odd ones. Each cell is
     * {colour, item}, -1 for none.
     */
    public static final int[][][] load(int level) {
        int[][][] grid = new int[12][][];
        int row, col;
        for (row = 0; row < grid.length; row++) {
            grid[row] = new int[8 - row % 2][];
            for (col = 0; col < grid[row].length; col++) {
                grid[row][col] = new int[]{-1, -1};
            }
        }

        StringBuffer text = new StringBuffer();
        try {
            InputStream stream = LevelLoader.class.getResourceAsStream("/levels.txt");
            int c;
            while ((c = stream.read()) != -1) {
                text.append((char) c);
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int block = 0;
        row = 0;
        col = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                // An empty line closes the block; a full one moves to the next row.
                if (col == 0 && row > 0) {
                    block++;
                    row = 0;
                } else if (col > 0) {
                    row++;
                    col = 0;
                }
                continue;
            }
            if (block == level && row < grid.length && col / 2 < grid[row].length) {
                grid[row][col / 2][col % 2] = c == '.' ? -1 : c - '0';
            }
            col++;
        }
        return grid;
    }
}
