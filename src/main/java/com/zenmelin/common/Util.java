/*
 * Static helpers for reading a stream fully, mapping and filtering lists, interleaving and joining
 * string arrays, case-insensitive search, splitting paths, and converting longs to and from a
 * 64-character digit alphabet.
 */
package com.zenmelin.common;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Util {
    /**
     * Reads the stream into memory in 16 KiB chunks and closes it in every case. A null stream or
     * any exception while reading yields an empty array, so partial data is dropped.
     */
    public static byte[] getContent(InputStream ins) {
        if (ins == null)
            return new byte[0];
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read;
            byte[] data = new byte[16384];

            while ((read = ins.read(data)) != -1) {
                buffer.write(data, 0, read);
            }

            return buffer.toByteArray();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                ins.close();
            }
            catch (IOException e)
            {
            }
        }
        return new byte[0];
    }

    public interface FilterFunction<A> {
        boolean filter(A n);
    }

    public interface MapFunction<A, B> {
        @NonNull
        B map(A n);
    }

    @NonNull
    public static <A,B> ArrayList<B> map(@NonNull List<A> source, @NonNull MapFunction<A, B> mapper) {
        if (source == null)
            return null;
        ArrayList<B> output = new ArrayList<B>(source.size());
        for(A n:source) {
            output.add(mapper.map(n));
        }
        return output;
    }

    @NonNull
    public static <A> ArrayList<A> filter(@NonNull List<A> source, @NonNull FilterFunction<A> filter) {
        if (source == null)
            return null;
        ArrayList<A> output = new ArrayList<A>(source.size());
        for(A n:source) {
            if (filter.filter(n))
                output.add(n);
        }
        return output;
    }


    /**
     * Interleaves the arrays starting with a, then appends whatever is left of the longer one;
     * a={a1,a2,a3}, b={b1} gives a1,b1,a2,a3. If either array is null, the other is returned as it
     * is.
     */
    public static String[] zip(String[] a, String[] b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        String[] out = new String[a.length + b.length];

        int j = 0;
        int k = 0;
        for(int i=0;i<out.length;i++) {
            if (i % 2 == 0 && j < a.length || k >= b.length) {
                out[i] = a[j++];
            } else
                out[i] = b[k++];
        }
        return out;
    }

    /**
     * Joins elements at the same index with the separator; returns null unless both arrays exist
     * and have equal length.
     */
    public static String[] combineArrays(String seperator, String[] a, String[] b) {
        if (a == null || b == null || a.length != b.length)
            return null;
        String[] out = new String[a.length];
        for(int i=0;i<out.length;i++) {
            out[i] = a[i] + seperator + b[i];
        }
        return out;
    }
    /**
     * Joins all arguments with the separator between them; returns null for no arguments.
     */
    public static String combine(String seperator, String... b) {
        if (b == null || b.length == 0)
            return null;
        StringBuilder build = new StringBuilder();
        build.append(b[0]);
        for(int i=1;i<b.length;i++) {
            build.append(seperator);
            build.append(b[i]);
        }
        return build.toString();
    }


    /**
     * Scans start positions from the end toward the start and runs the full regionMatches only
     * where the first character matches in either case. An empty s matches anything, and an s
     * longer than source never enters the loop.
     */
    public static boolean containsIgnoreCase(String source,String s) {
        if (source == null) return false;
        if (s.length() == 0) return true;
        char lc = Character.toLowerCase(s.charAt(0));
        char uc = Character.toUpperCase(s.charAt(0));
        for(int i=source.length()-s.length(); i >= 0; i--) {
            final char c = source.charAt(i);
            if (c == lc || c == uc) {
                if (source.regionMatches(true, i, s, 0, s.length())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String basename(String path) {
        if (path == null)
            return null;
        // With no '/' the whole path is returned, since lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/')+1);
    }

    public static String dirname(String path) {
        if (path == null)
            return null;
        // Requires at least one '/'; without one, substring receives -1 as its end index and
        // throws.
        return path.substring(0,path.lastIndexOf('/'));
    }

    /**
     * The index of each character is its digit value from 0 to 63.
     */
    private static final String max = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_.";

    // parses a base-64 string written with the max alphabet, stopping at the first invalid character
    static public long maxToNumber(String dateTime) {
        if (dateTime.length() == 0)
            return 0;
        long num = 0;
        for(int i=0,j=dateTime.length();i < j;i++) {
            int c = dateTime.charAt(i);
            if ((c >= '0' && c <= '9') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    c == '_' || c == '.')
            {
                // Each character adds six bits, so "1a" yields 1 << 6 | 10 = 74; past ten
                // characters the earliest digits are shifted out of the long.
                num = (num << 6);
                if (c >= '0' && c <= '9') {
                    num |= (c - '0');
                } else if (c >= 'a' && c <= 'z') {
                    num |= (c - 'a' + 10);
                } else if (c >= 'A' && c <= 'Z') {
                    num |= (c - 'A' + 36);
                } else if (c == '_') {
                    num |= 0x3e;
                } else if (c == '.') {
                    num |= 0x3f;
                }
            } else {
                break;
            }
        }
        return num;
    }

    /**
     * Emits digits least significant first and reverses at the end, so 74 gives 'a' then '1',
     * returned as "1a"; zero produces an empty string.
     */
    static public String toMaxString(long number) {
        int mod = 0x3f;

        StringBuffer buffer = new StringBuffer(11);
        boolean neg = number < 0;
        if (neg) {
            buffer.append(max.charAt((int)(number & mod)));
            // After the low digit is taken, the sign bits are masked off so the loop ends and the
            // two's-complement pattern is written as unsigned digits.
            number = (number >> 6) & 0x3ffffffffffffffL;
        }
        while (number != 0) {
            buffer.append(max.charAt((int)(number & mod)));
            number = number >> 6;
        }
        while (neg && buffer.length() < 7)
            buffer.append("0");
        if (buffer.length() == 7 && neg)
            buffer.append(max.charAt(32));
        return buffer.reverse().toString();
    }
}
