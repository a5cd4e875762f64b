/*
 * Builds every resource in memory with big-endian DataOutputStream writes and saves each one as a
 * file only when it is complete. main runs in a fixed order: the string table, then three paks.
 * Each pak is collected as a list of name and byte-array pairs by picture, sprite, tiles and map,
 * and then writePak lays out an index followed by the data. The static colour counter is shared by
 * all pictures, so a cell's colour depends on how many cells were drawn before it, and reordering
 * calls shifts every later colour. Map bytes come from the MAPS, ENTITIES and TILE_FLAGS tables,
 * which must line up level by level.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the string table local.bin and the paks
 * res0 (screens, sounds), res1 (sprites) and res2 (HUD, tiles, backgrounds, levels). Pictures are
 * blank placeholders: a rectangle of one colour per file. Run from the project root:
 * java tools/MakeResources.java
 */
public class MakeResources {
	/**
	 * Relative to the working directory; the folder must already exist, since write only opens
	 * files inside it.
	 */
	static final String OUT = "src/main/resources/";
	/**
	 * Advanced once per drawn cell across the whole run and never reset, so the first numbers.png
	 * cell gets colour 0 and later pictures continue the sequence.
	 */
	static int colour = 0;

	/**
	 * Fifty slots; indexes without text are written as empty strings, so every index from 0 to 49
	 * keeps its place in local.bin.
	 */
	static final String[] STRINGS = new String[50];
	static {
		STRINGS[5] = "So you found my lair. Your axes will not save you: open your eyes when I open my jaws!";
		STRINGS[8] = "Long ago a dragon stole the light of the three lands.\nA lone woodsman took up his axe and set out across the sea to take it back.";
		STRINGS[9] = "The dragon sinks beneath the waves and the light returns to the three lands.\nThe woodsman sails home.\nThe end.";
		STRINGS[10] = "Axe Quest";
		STRINGS[11] = "The Green Shore";
		STRINGS[12] = "The Red Cliffs";
		STRINGS[13] = "The Dark Coast";
		STRINGS[15] = "New game";
		STRINGS[16] = "Load game";
		STRINGS[17] = "High score";
		STRINGS[18] = "Settings";
		STRINGS[19] = "Help";
		STRINGS[20] = "About";
		STRINGS[21] = "Exit";
		STRINGS[24] = "Select";
		STRINGS[25] = "4/6: walk. 5: jump, twice for a jump in the air. 1/3: jump left/right. 2/8: climb ladders. 0: throw the axe. Left soft key: menu.";
		STRINGS[26] = "A small platform game for 128x128 phones.";
		STRINGS[27] = "Best:";
		STRINGS[28] = "Music";
		STRINGS[29] = "Sound effects";
		STRINGS[30] = "Vibration";
		STRINGS[31] = "Yes";
		STRINGS[32] = "No";
		STRINGS[33] = "Back";
		STRINGS[34] = "Empty";
		STRINGS[35] = "Overwrite";
		STRINGS[36] = "Overwrite this saved game?";
		STRINGS[37] = "Save";
		STRINGS[38] = "Game saved.";
		STRINGS[39] = "Could not save.";
		STRINGS[40] = "Game over";
		STRINGS[41] = "Level complete!";
		STRINGS[42] = "Loading...";
		STRINGS[43] = "Save game";
		STRINGS[44] = "Load game";
		STRINGS[45] = "Reach the far right of each level. Coins give points, every 100th a life; shields are armour.";
		STRINGS[46] = "4/6 walk, 5 jumps (twice in the air), 2/8 climb, 0 throws the axe. Any key turns the page.";
		STRINGS[47] = "Beware the fish in the water and the spiders on the walls.";
		STRINGS[48] = "Level {0}";
		STRINGS[49] = "The sea lies ahead. Step onto the boat to sail on.";
	}

	// Tile letters: empty, ground, platform, ladder, ladder top, wall, plant, water.
	static final String TILE_CHARS = ".#=HT|*~";
	/**
	 * One row of five flags for each of the first five tile indexes of a tile set; tiles writes
	 * the rows in this order, and tiles past the fifth get all zeros.
	 */
	static final int[][] TILE_FLAGS = {{1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {0, 1, 0, 0, 0}, {1, 1, 0, 0, 0},
			{1, 0, 0, 0, 1}};

	// Levels: seven rows each, then entities as {type, column, row, extra}.
	static final String[][] MAPS = {
		{"........................................",
		 "........................................",
		 "..................==T==.................",
		 "....................H...................",
		 "....................H...................",
		 "....................H...................",
		 "~~~~####################################"},
		{"............................................",
		 "............................................",
		 "..............................|.............",
		 "..............................|.............",
		 "..............................|.............",
		 "..............................|.............",
		 "##########~~~#######################~~######"},
		{"........................................",
		 "........................................",
		 "...........|............................",
		 "...........|............................",
		 "...........|............................",
		 "...........|.......*....................",
		 "#################~~~##############~~~~~~"},
		{"........................................",
		 "........................................",
		 "...............==T=.....................",
		 ".................H......................",
		 ".................H.......|..............",
		 ".................H.......|..............",
		 "~~~~~###################################"},
		{"........................................",
		 "........................................",
		 "..........=T==..........................",
		 "...........H............................",
		 "...........H............................",
		 "...........H............................",
		 "####################~~~#################"},
		{"........................................",
		 "........................................",
		 "........................................",
		 "..............|.........................",
		 "..............|.........................",
		 "..............|.........................",
		 "###############~~~################~~~~~~"},
		{"........................................",
		 "........................................",
		 "....................=T==................",
		 ".....................H..................",
		 ".....................H..................",
		 "......|..............H..................",
		 "~~~~####################################"},
		{"........................................",
		 "........................................",
		 "........................................",
		 "....................|...................",
		 "....................|...................",
		 "....................|...................",
		 "##########~~~###########################"},
		{"..............................",
		 "..............................",
		 "..............................",
		 "..............................",
		 "..............................",
		 "..............................",
		 "##############################"},
	};
	/**
	 * Parallel to MAPS: the entry at a level's index holds that level's entities, with column and
	 * row given in tiles and extra written only for some types.
	 */
	static final int[][][] ENTITIES = {
		{{20, 6, 5, 46}, {1, 9, 5, 0}, {2, 10, 5, 0}, {3, 11, 5, 0}, {6, 14, 5, 0}, {4, 19, 1, 0}, {5, 25, 5, 0},
			{10, 30, 4, 2}},
		{{21, 4, 5, 47}, {7, 5, 5, 0}, {8, 15, 5, 0}, {15, 11, 6, 1}, {1, 20, 5, 0}, {2, 21, 5, 0},
			{11, 24, 4, 2}, {12, 29, 2, 1}, {18, 40, 5, 2}},
		{{22, 4, 5, 49}, {9, 6, 5, 0}, {13, 10, 2, 1}, {16, 18, 6, 1}, {6, 24, 5, 0}, {19, 28, 5, 2}},
		{{23, 8, 5, 46}, {3, 12, 5, 0}, {4, 18, 1, 0}, {14, 24, 4, 1}, {10, 32, 4, 2}},
		{{20, 4, 5, 47}, {1, 11, 1, 0}, {17, 21, 6, 1}, {11, 30, 4, 2}, {6, 34, 5, 0}},
		{{21, 4, 5, 49}, {13, 13, 3, 1}, {16, 16, 6, 1}, {18, 26, 5, 2}, {5, 30, 5, 0}},
		{{22, 8, 5, 46}, {14, 5, 5, 1}, {2, 22, 1, 0}, {10, 30, 4, 2}, {6, 34, 5, 0}},
		{{23, 4, 5, 47}, {17, 11, 6, 1}, {12, 19, 3, 1}, {19, 28, 5, 2}, {11, 34, 4, 2}},
		{{20, 4, 5, 46}, {6, 8, 5, 0}, {6, 10, 5, 0}, {25, 24, 4, 5}},
	};

	// Sprites: name, frame count, frame width, frame height (one row of frames per sheet).
	static final Object[][] SPRITES = {
		{"anime0", 19, 16, 16}, {"pickups", 7, 16, 16}, {"axe0", 2, 8, 8}, {"axe1", 2, 8, 8}, {"axe2", 2, 8, 8},
		{"troll0", 6, 16, 32}, {"troll1", 6, 16, 32}, {"spider0", 8, 16, 16}, {"spider1", 8, 16, 16},
		{"spider2", 8, 16, 16}, {"fish", 6, 16, 16}, {"shooter0", 3, 16, 16}, {"shooter1", 3, 16, 16},
		{"npc", 4, 16, 16}, {"boat", 1, 32, 8}, {"explosion", 3, 8, 8}, {"pickupfx", 3, 16, 16},
		{"smoke", 3, 16, 16}, {"shot", 1, 6, 6}, {"dragonhead", 2, 32, 24}, {"dragonneck", 1, 16, 16},
		{"fireball", 1, 8, 8},
	};

	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(text);
		// The count goes first as a short, then each string through writeUTF, which writes a
		// two-byte length before the string's modified UTF-8 bytes.
		out.writeShort(STRINGS.length);
		for (int i = 0; i < STRINGS.length; i++)
			out.writeUTF(STRINGS[i] == null ? "" : STRINGS[i]);
		write("local.bin", text.toByteArray());

		List<Object[]> pak = new ArrayList<>();
		picture(pak, "numbers.png", 70, 9, 10);
		picture(pak, "anykey.png", 80, 10);
		picture(pak, "ms_logo.png", 64, 32);
		picture(pak, "splash.png", 128, 96);
		picture(pak, "scroll_top.png", 128, 24);
		picture(pak, "pointer.png", 8, 7);
		picture(pak, "sleepdragon.png", 64, 40);
		sprite(pak, "z", 3, 8, 8);
		// Sound entries are short byte markers rather than audio: music0.sound, then 0.sound to
		// 7.sound, each holding 'S' and its own number.
		pak.add(new Object[] {"music0.sound", new byte[] {'M', 'U', 'S'}});
		for (int i = 0; i < 8; i++)
			pak.add(new Object[] {i + ".sound", new byte[] {'S', (byte) i}});
		writePak("res0.pak", pak);

		// The same list is reused, so it is cleared after each writePak; the order of entries in
		// the list becomes the order of the pak's index.
		pak.clear();
		picture(pak, "sunset.png", 24, 12);
		for (Object[] s : SPRITES)
			sprite(pak, (String) s[0], (Integer) s[1], (Integer) s[2], (Integer) s[3]);
		writePak("res1.pak", pak);

		pak.clear();
		picture(pak, "panel.png", 128, 16);
		tiles(pak, "tiles0", 16);
		tiles(pak, "tiles1", 14);
		for (int i = 0; i < 3; i++)
			picture(pak, "bg" + i + ".png", 32, 16);
		// Levels 0 to 5 store water as tile 14 and levels 6 onward as tile 12, so the '~' cells of
		// level 7 become byte 12.
		for (int level = 0; level < MAPS.length; level++)
			pak.add(new Object[] {level + ".map", map(MAPS[level], ENTITIES[level], level < 6 ? 14 : 12)});
		writePak("res2.pak", pak);
	}

	static void picture(List<Object[]> pak, String name, int width, int height) throws Exception {
		picture(pak, name, width, height, 1);
	}

	/** A sheet of equal cells side by side, each a rectangle of a colour of its own. */
	static void picture(List<Object[]> pak, String name, int width, int height, int cells) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// cell and colour advance together, so each cell gets a colour of its own. A cell's
		// columns run from cell*width/cells up to (cell+1)*width/cells, so integer division still
		// covers the whole width: numbers.png, 70 wide with 10 cells, gives columns 0-6, 7-13 and
		// so on. The colour keeps the low 24 bits of colour*0x5F3A97 + 0x4080C0 with full alpha,
		// so colour 0 is 0xFF4080C0 and colour 1 is 0xFF9FBB57.
		for (int cell = 0; cell < cells; cell++, colour++)
			for (int y = 0; y < height; y++)
				for (int x = cell * width / cells; x < (cell + 1) * width / cells; x++)
					image.setRGB(x, y, 0xFF000000 | (colour * 0x5F3A97 + 0x4080C0) & 0xFFFFFF);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		pak.add(new Object[] {name, png.toByteArray()});
	}

	/** A sheet of frames in one row and a frame table showing each tile untransformed. */
	static void sprite(List<Object[]> pak, String name, int frames, int width, int height) throws Exception {
		// The sheet is frames*width wide with one cell per frame; for example, anime0 is 19*16 =
		// 304 by 16.
		picture(pak, name + ".png", frames * width, height, frames);
		// Three header bytes (frame count, width, height, each cast to a byte) are followed by two
		// bytes per frame; the first byte of each pair is the frame's index and the second stays
		// zero.
		byte[] table = new byte[3 + 2 * frames];
		table[0] = (byte) frames;
		table[1] = (byte) width;
		table[2] = (byte) height;
		for (int i = 0; i < frames; i++)
			table[3 + 2 * i] = (byte) i;
		pak.add(new Object[] {name + ".sprite", table});
	}

	static void tiles(List<Object[]> pak, String name, int count) throws Exception {
		picture(pak, name + ".png", count * 16, 16, count);
		ByteArrayOutputStream prop = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(prop);
		// The header holds the tile count and the number of flags per tile (5) as shorts, followed
		// by count*5 flag bytes, tile by tile.
		out.writeShort(count);
		out.writeShort(5);
		for (int tile = 0; tile < count; tile++)
			for (int flag = 0; flag < 5; flag++)
				out.writeByte(tile < TILE_FLAGS.length ? TILE_FLAGS[tile][flag] : 0);
		pak.add(new Object[] {name + ".prop", prop.toByteArray()});
	}

	static byte[] map(String[] rows, int[][] entities, int water) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The width is taken from the first row; a shorter later row makes charAt throw.
		int columns = rows[0].length();
		out.writeInt(columns);
		out.writeInt(rows.length);
		// Tiles are written column by column, each column from top to bottom, so the byte for
		// (col, row) sits at col*rows.length + row after the eight-byte header.
		for (int col = 0; col < columns; col++)
			for (String row : rows) {
				// The tile number is the index in TILE_CHARS minus one: '.' gives -1 (written as
				// byte 0xFF), '#' gives 0 and '~' gives 6. A character not in TILE_CHARS gives -2
				// and stops the build.
				int tile = TILE_CHARS.indexOf(row.charAt(col)) - 1;
				if (tile < -1)
					throw new IllegalArgumentException("no tile for " + row.charAt(col));
				// '~' maps to 6 (the length 8 minus 2) and is replaced by the level's water tile.
				out.writeByte(tile == TILE_CHARS.length() - 2 ? water : tile);
			}
		// A zero int sits between the tile grid and the entity count.
		out.writeInt(0);
		out.writeInt(entities.length);
		for (int[] e : entities) {
			out.writeByte(e[0]);
			// Tile coordinates become pixels at 16 per tile, so {20, 6, 5, 46} is written as type
			// 20, x 96, y 80.
			out.writeShort(e[1] * 16);
			out.writeShort(e[2] * 16);
			// Only types 10 to 23 and 25 carry the extra short; other types take five bytes, so
			// {1, 9, 5, 0} drops its 0.
			if (e[0] >= 10 && e[0] <= 23 || e[0] == 25)
				out.writeShort(e[3]);
		}
		return bytes.toByteArray();
	}

	static void writePak(String name, List<Object[]> entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Each index entry is 32 bytes: a 24-byte name field, then the offset and length ints.
		int header = entries.size() * 32;
		out.writeInt(0);
		out.writeInt(header);
		// Offsets count from the start of the file, past the two header ints and the index, so
		// with two entries the first data starts at 72. Data follows in list order, so each offset
		// is the previous one plus that entry's length.
		int offset = 8 + header;
		for (Object[] entry : entries) {
			byte[] field = new byte[24];
			byte[] label = ((String) entry[0]).getBytes("US-ASCII");
			// The name is ASCII, padded with zero bytes; a name longer than 24 bytes makes
			// arraycopy throw.
			System.arraycopy(label, 0, field, 0, label.length);
			out.write(field);
			out.writeInt(offset);
			out.writeInt(((byte[]) entry[1]).length);
			offset += ((byte[]) entry[1]).length;
		}
		for (Object[] entry : entries)
			out.write((byte[]) entry[1]);
		write(name, bytes.toByteArray());
	}

	static void write(String name, byte[] data) throws Exception {
		// try-with-resources closes the file even if write fails; an existing file is truncated
		// and replaced.
		try (FileOutputStream file = new FileOutputStream(OUT + name)) {
			file.write(data);
		}
	}
}
