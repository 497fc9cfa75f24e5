/*
 * PlaceholderPack writes PLACEHOLDER data for the game's missing data files:
 *   src/main/resources/res/M_3D.spg              the resource pack: blank single-colour PNG art, blank font
 *                                                sprites, silent audio, a plain oval test track, and models
 *                                                and appearances in the M3G stand-in Loader's record format
 *   src/main/resources/res/cUItext_<lang>.bin    texts (en fr it de es nl pt): entry i holds the digits of i
 * These are NOT the game's real assets. Run from the repository root:   java tools/PlaceholderPack.java
 *
 * The keys are read from the array initialisers in GameScene.java, Globals.java, TrackMesh.java and the font
 * calls in GameScreen.java, so no key list lives here. A key's high word is its entry's byte offset, its low
 * word the entry id. Entry = int32 payload length, int32 id, int8 tag, payload (big-endian); gaps are zeros.
 * The tag each key needs follows from the table (and column) it sits in.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PlaceholderPack {
    static final String SRC = "src/main/java/unnamed/", OUT = "src/main/resources/res/";
    static final int PACK_LIMIT = 564863;          // the pack buffer size GameScene passes to the cache
    static final int COLOUR = 0x808080;            // every image is this one grey
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es", "nl", "pt"};
    static final int TEXT_COUNT = 400;             // the game reads up to 346 texts

    /*
     * Track: an oval in the x/z plane at y = 0, the same for every sceneTable row: two straights joined by two half
     * circles, all four 975 units long (radius 975 / pi = 310), a lap of 3,900 units (about 10 s for the cars).
     * TrackMesh samples the control points as a closed Catmull-Rom loop, 10 samples each: 12 points, evenly 325
     * apart, give 120 samples and 40 * 12 / 122 = 3 strips, road edges 75 either side of the centre line and the
     * outline Car drives on 150 either side. Point 0 is the start line, 2/3 along the first straight: the points
     * before and after it lie on that straight, so the start tangent runs along it. GameSession lines the 8 cars
     * up straight back from the start along that tangent, 80 apart (the last 610 back), which keeps them all on
     * the straight. The straight is as short as that grid allows; the radius is one the cars take at race speed
     * without sliding into the walls.
     * The two curves are the AI lanes (curve 0 also drives the player's halfway check): 11 points evenly spaced
     * round the centre line, moved 35 inwards (curve 0) or outwards (curve 1), plus the first point repeated to
     * close them, so both have 110 samples. They start at the start line and run the same way as the track.
     * Paths (no placed models) and lane speed weights are empty.
     */
    static final double STRAIGHT = 975, RADIUS = STRAIGHT / Math.PI, LAP = 4 * STRAIGHT, START = STRAIGHT * 2 / 3, LANE = 35;
    static final int TRACK_POINTS = 12, LANE_POINTS = 11;

    static final Map<Long, Integer> tagOf = new TreeMap<>();   // sorted by key, which sorts by offset
    static final Map<Long, byte[]> dataOf = new HashMap<>();

    public static void main(String[] args) throws IOException {
        String scene = source("GameScene"), globals = source("Globals"), track = source("TrackMesh");
        byte[] none = new byte[0];
        byte[] ring = path(TRACK_POINTS, TRACK_POINTS, 0);
        byte[] lane0 = path(LANE_POINTS, LANE_POINTS + 1, -LANE), lane1 = path(LANE_POINTS, LANE_POINTS + 1, LANE);
        for (long[] row : table(scene, "sceneTable")) {
            put(row[0], 4, ring);              // control points
            put(row[1], 4, none);              // path: no placed models
            put(row[3], 4, lane0);
            put(row[4], 4, lane1);
            put(row[7], 4, none);              // weights
            put(row[8], 4, none);
            for (int c : new int[] {5, 6, 9, 10, 11}) put(row[c], 12, null);   // background, strip and model part appearances
        }
        long[] load = table(scene, "audioIds")[0];  // (key, MIME index) pairs: 1 = audio/midi, 0 = audio/amr
        for (int i = 0; i < load.length; i += 2) put(load[i], 4, load[i + 1] == 1 ? midi() : "#!AMR\n".getBytes("US-ASCII"));
        for (long k : table(globals, "outlineIds")[0]) put(k, 4, null);       // the same keys as column 0
        for (String t : new String[] {"playerCarIds", "aiCarIds", "menuCarIds"}) for (long k : table(globals, t)[0]) put(k, 5, null);
        for (long k : table(track, "modelIds")[0]) put(k, 5, null);
        for (long k : table(globals, "appearanceIds")[0]) put(k, 12, null);
        long[] sound = table(scene, "raceIds")[0];
        for (int i = 0; i < sound.length; i++) put(sound[i], i < 2 ? 12 : 1, null);   // [0], [1] are the strip appearances
        Matcher font = Pattern.compile("\\.get(?:FontImage|Sprite)\\((\\d+)L\\)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)").matcher(source("GameScreen"));
        int fonts = 0;
        for (; font.find(); fonts++) {                // (key, char width, line height): glyphs 3/4 of the line height wide
            int lineHeight = Integer.parseInt(font.group(3));
            put(Long.parseLong(font.group(1)), 11, font((3 * lineHeight + 3) / 4, lineHeight));
        }
        if (fonts != 2) fail("expected 2 font sprite keys in GameScreen.java, found " + fonts);
        for (String t : new String[] {"mainIds", "menuIds", "cupCarIds"})   // what remains of the load lists is images
            for (long[] row : table(scene, t)) for (long k : row) if (k > 0 && !tagOf.containsKey(k)) put(k, 1, null);
        Matcher dash = Pattern.compile("getImage\\((\\d+)L\\);\\s*int dashX").matcher(source("GameScreen"));
        if (!dash.find()) fail("no HUD dashboard image key in GameScreen.java");
        for (long k : tagOf.keySet()) if ((int) k == (int) Long.parseLong(dash.group(1))) dataOf.put(k, png(48, 48));   // drawHud draws gear, speed, rpm and damage inside it
        writePack();
        System.out.println("track: " + TRACK_POINTS + " control points (" + ring.length + " bytes, " + 10 * TRACK_POINTS
            + " samples, " + 40 * TRACK_POINTS / 122 + " strips), lanes: " + (LANE_POINTS + 1) + " points (" + lane0.length
            + " bytes, " + 10 * LANE_POINTS + " samples each), lap " + (int) LAP + " units, corner radius " + (int) RADIUS);
        for (String lang : LANGUAGES) writeTexts(lang);
    }

    static void put(long key, int tag, byte[] data) {
        if (key <= 0) return;                  // load steps (high word -1) and "no model" zeros have no entry
        Integer old = tagOf.put(key, tag);
        if (old != null && old != tag) fail("key " + key + " needs tag " + old + " and tag " + tag);
        if (data != null) dataOf.put(key, data);
    }

    static void writePack() throws IOException {
        Long[] keys = tagOf.keySet().toArray(new Long[0]);
        byte[] pack = new byte[PACK_LIMIT];
        int end = 0;
        Map<Integer, Integer> perTag = new TreeMap<>(), ids = new HashMap<>();
        StringBuilder tight = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            long key = keys[i];
            int offset = (int) (key >>> 32), id = (int) key, tag = tagOf.get(key);
            int room = (i + 1 < keys.length ? (int) (keys[i + 1] >>> 32) : PACK_LIMIT) - offset;
            if (ids.put(id, offset) != null) fail("id " + id + " is used by two keys");
            byte[] data = dataOf.get(key);
            if (data == null) data = tag == 1 ? png(1, 1) : tag == 5 ? model() : tag == 12 ? appearance() : null;
            if (data == null) fail("no payload for key " + key + " (tag " + tag + ")");
            int slack = room - 9 - data.length;
            if (slack < 0) fail("key " + key + " (tag " + tag + ") needs " + (9 + data.length) + " bytes, room is " + room);
            if (slack < 16) tight.append(String.format("  offset %d tag %d: %d of %d bytes used%n", offset, tag, 9 + data.length, room));
            put32(pack, offset, data.length);
            put32(pack, offset + 4, id);
            pack[offset + 8] = (byte) tag;
            System.arraycopy(data, 0, pack, offset + 9, data.length);
            end = offset + 9 + data.length;
            perTag.merge(tag, 1, Integer::sum);
        }
        Files.createDirectories(Path.of(OUT));
        Files.write(Path.of(OUT + "M_3D.spg"), Arrays.copyOf(pack, end));
        System.out.println("M_3D.spg: " + keys.length + " entries, " + end + " bytes (limit " + PACK_LIMIT + "), entries per tag " + perTag);
        System.out.print("entries with under 16 bytes to spare:\n" + tight);
    }

    static void writeTexts(String lang) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < TEXT_COUNT; i++) {
            out.writeShort(Integer.toString(i).length());
            out.writeBytes(Integer.toString(i));
        }
        if (bytes.size() >= 32000) fail("texts over the 32,000-byte read buffer");
        Files.write(Path.of(OUT + "cUItext_" + lang + ".bin"), bytes.toByteArray());
        System.out.println("cUItext_" + lang + ".bin: " + TEXT_COUNT + " texts, " + bytes.size() + " bytes");
    }

    /** The rows of the array initialiser `name = { ... }` in a source; a 1-D array gives one row. */
    static long[][] table(String source, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*(\\[\\s*\\])*\\s*=\\s*\\{").matcher(source);
        if (!m.find()) fail("array " + name + " not found");
        int start = m.end(), depth = 1, i = start;
        for (; depth > 0; i++) {
            if (source.charAt(i) == '{') depth++;
            if (source.charAt(i) == '}') depth--;
        }
        String body = source.substring(start, i - 1).trim();
        String[] rows = body.startsWith("{") ? body.substring(1, body.lastIndexOf('}')).split("\\}\\s*,\\s*\\{") : new String[] {body};
        long[][] result = new long[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            String[] items = rows[r].split(",");
            result[r] = new long[items.length];
            for (int c = 0; c < items.length; c++) {
                String s = items[c].trim();
                if (!s.matches("\\d+L?") && !s.startsWith("SceneIds.")) fail("not a key literal in " + name + ": " + s);
                result[r][c] = s.startsWith("SceneIds.") ? -1 : Long.parseLong(s.replace("L", ""));   // load steps: -1
            }
        }
        return result;
    }

    static String source(String cls) throws IOException {
        String s = Files.readString(Path.of(SRC + cls + ".java"));
        return s.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ");
    }

    /** count points, 1/n of a lap apart from the start line on (count = n + 1 repeats the first), moved sideways. */
    static byte[] path(int n, int count, double offset) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < count; i++) {
            double s = (START + LAP * (i % n) / n) % LAP;   // arc length from the start of the first straight
            double x = RADIUS, z = s - STRAIGHT / 2, nx = 1, nz = 0;           // centre point and outward normal
            if (s >= 2 * STRAIGHT && s < 3 * STRAIGHT) {
                x = -RADIUS; z = 2.5 * STRAIGHT - s; nx = -1;
            } else if (s >= STRAIGHT) {                   // the half circles round (0, 487.5) and (0, -487.5)
                double a = Math.PI * (s < 2 * STRAIGHT ? s - STRAIGHT : s - 2 * STRAIGHT) / STRAIGHT;
                nx = Math.cos(a); nz = Math.sin(a);
                x = RADIUS * nx; z = (s < 2 * STRAIGHT ? 0.5 : -0.5) * STRAIGHT + RADIUS * nz;
            }
            out.writeFloat((float) (x + offset * nx));
            out.writeFloat(0);
            out.writeFloat((float) (z + offset * nz));
        }
        return bytes.toByteArray();
    }

    /** Tag 11: int32 table bytes, the frame table (a header, then x, y, w, h, anchor x, y for 84 glyphs), a PNG. */
    static byte[] font(int w, int h) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int frames = 84, columns = 12;        // TextRenderer maps every byte to a glyph 0..83
        out.writeInt(2 * (1 + 6 * frames));
        out.writeShort(frames);
        for (int f = 0; f < frames; f++) {
            for (int v : new int[] {f % columns * w, f / columns * h, w, h, 0, 0}) out.writeShort(v);
        }
        out.write(png(columns * w, (frames + columns - 1) / columns * h));
        return bytes.toByteArray();
    }

    /** A single-colour RGB PNG. */
    static byte[] png(int w, int h) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 3 * w);
            raw[i] = x == 0 ? 0 : (byte) (COLOUR >> (8 * (2 - (x - 1) % 3)));
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] z = new byte[raw.length + 64];
        int zLength = deflater.deflate(z);
        deflater.end();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOf(z, zLength));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A format-0 MIDI file with one empty track (end of track only), 96 ticks per quarter note. */
    static byte[] midi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    /*
     * Records for the M3G stand-in's Loader (its own format, documented at the top of Loader.java): 'P' '3' 'D' 1,
     * a record count, then per record u8 kind, s32 user ID, u8 parent (an earlier record, 0xFF = root) and, for
     * 'T', u16 width and height.
     */
    static byte[] model() throws IOException {        // World 0 > Group 1 > Mesh 2
        return records("WGM", new int[] {0, 1, 2}, new int[] {0xFF, 0, 1});
    }

    static byte[] appearance() throws IOException {   // World 0 > Mesh 0 > Appearance 0 > Texture2D 0 (1x1)
        return records("WMAT", new int[] {0, 0, 0, 0}, new int[] {0xFF, 0, 1, 2});
    }

    static byte[] records(String kinds, int[] ids, int[] parents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("P3D");
        out.writeByte(1);
        out.writeByte(kinds.length());
        for (int i = 0; i < kinds.length(); i++) {
            out.writeByte(kinds.charAt(i));
            out.writeInt(ids[i]);
            out.writeByte(parents[i]);
            if (kinds.charAt(i) == 'T') {
                out.writeShort(1);
                out.writeShort(1);
            }
        }
        return bytes.toByteArray();
    }

    static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (24 - 8 * i));
    }

    static void fail(String message) {
        throw new IllegalStateException("PlaceholderPack: " + message);
    }
}
