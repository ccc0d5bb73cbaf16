/*
 * Stand-in for the app's sync server: reads the catalogue data file (stubs/server/catalogue.txt)
 * into entries. Each line is "id | type | field | field ...". A "schema <type> <kind> ..." line
 * tells how the fields of that type are written with RawWriter, in order:
 *   s  string                      i  integer
 *   h  decimal times 100 (6.5)     g  decimal times 10^7 (coordinates)
 *   S  strings separated by ;      I  integers separated by ,
 *   R(kinds)  records separated by ;, their fields by ~, each record as a sub-reader
 *   jpeg  "WIDTHxHEIGHT #rrggbb": the payload is a plain JPEG of that colour (photos)
 * Empty lines and lines starting with # are skipped.
 */
package com.zenmelin.syncserver;

import com.zenmelin.network.RawWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each Item's payload is either the RawWriter output for the line's fields or the JPEG bytes of a
 * jpeg schema, and load keeps items in file order.
 */
final class Catalogue {
    static final class Item {
        final String id, type;
        final byte[] payload;

        Item(String id, String type, byte[] payload) {
            this.id = id;
            this.type = type;
            this.payload = payload;
        }
    }

    static List<Item> load(File file) throws IOException {
        Map<String, String[]> schemas = new HashMap<>();
        List<Item> items = new ArrayList<>();
        // Every physical line is counted, skipped ones included, so the number in an error message
        // is the line's real position in the file.
        int number = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // A schema applies only to lines after it because the file is read in one pass, and a
            // later schema for the same type replaces the earlier one; "schema place s g g" maps
            // type place to kinds [s, g, g].
            if (line.startsWith("schema ")) {
                String[] words = line.split("\\s+");
                schemas.put(words[1], Arrays.copyOfRange(words, 2, words.length));
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a stray final "|" adds a field and
            // fails the count check instead of vanishing.
            String[] fields = line.split("\\|", -1);
            for (int i = 0; i < fields.length; i++) fields[i] = fields[i].trim();
            // A line with no "|" or with an unknown type gets null kinds; otherwise the fields
            // must be exactly id, type and one value per kind.
            String[] kinds = fields.length > 1 ? schemas.get(fields[1]) : null;
            if (kinds == null || fields.length != kinds.length + 2)
                throw new IOException(file + ":" + number + ": fields do not match the schema of its type");
            try {
                // A jpeg kind counts only when it is the schema's sole kind; anywhere else it
                // falls into write's default branch and is rejected.
                if (kinds.length == 1 && kinds[0].equals("jpeg")) {
                    items.add(new Item(fields[0], fields[1], jpeg(fields[2])));
                    continue;
                }
                RawWriter w = new RawWriter();
                for (int i = 0; i < kinds.length; i++) write(w, kinds[i], fields[i + 2]);
                items.add(new Item(fields[0], fields[1], w.build()));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + number + ": " + e, e);
            }
        }
        return items;
    }

    private static void write(RawWriter w, String kind, String value) {
        // Only the first character picks the branch, so R kinds keep their full text for the inner
        // kinds.
        switch (kind.charAt(0)) {
            case 's':
                w.writeString(value.getBytes(StandardCharsets.UTF_8));
                break;
            case 'i':
                w.writeUnsignedInt32(Integer.parseInt(value));
                break;
            case 'h':
                // A value of 6.5 becomes 650, and 6.555 rounds to 656.
                w.writeUnsignedInt32((int) Math.round(Double.parseDouble(value) * 100));
                break;
            case 'g':
                // A coordinate of 13.405 becomes 134050000.
                w.writeUnsignedInt32((int) Math.round(Double.parseDouble(value) * 1e7));
                break;
            case 'S':
            case 'I': {
                // An empty value writes a count of 0 rather than one empty item; "1, 2,3" writes 3
                // and then 1, 2 and 3, each trimmed.
                String[] list = value.isEmpty() ? new String[0] : value.split(kind.equals("S") ? ";" : ",", -1);
                w.writeUnsignedInt32(list.length);
                for (String item : list) write(w, kind.equals("S") ? "s" : "i", item.trim());
                break;
            }
            case 'R': {
                // For "R(sg)" the inner kinds are "sg", one character per field, so a record can
                // hold only single-character kinds.
                String inner = kind.substring(2, kind.length() - 1);
                String[] records = value.isEmpty() ? new String[0] : value.split(";", -1);
                w.writeUnsignedInt32(records.length);
                for (String record : records) {
                    String[] parts = record.split("~", -1);
                    if (parts.length != inner.length())
                        throw new IllegalArgumentException("record '" + record + "' does not match " + kind);
                    // Each record is built in its own writer and added as one bytes value, so a
                    // reader can open it as a sub-reader.
                    RawWriter sub = new RawWriter();
                    for (int i = 0; i < parts.length; i++) write(sub, inner.substring(i, i + 1), parts[i].trim());
                    w.writeBytes(sub.build());
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown kind " + kind);
        }
    }

    /** A plain placeholder photo: one colour, "WIDTHxHEIGHT #rrggbb". */
    static byte[] jpeg(String spec) throws IOException {
        // Runs of 'x' or spaces split the spec, so "640x480 #336699" gives width, height and a
        // colour that Color.decode reads as hex.
        String[] parts = spec.split("[x ]+");
        BufferedImage image = new BufferedImage(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(parts[2]));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // The graphics context is released before encoding because the image is finished.
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
