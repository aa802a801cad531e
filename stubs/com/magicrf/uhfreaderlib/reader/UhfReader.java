/*
 * Keeps one shared reader in a static until close(). Every change — selection, locks, kills,
 * power, frequency plan — lives only in memory and is never written to the port file, so reopening
 * after close() rereads the file with every tag fresh. Memory commands go through target(), the
 * selected tag or else the first live one, and bank(), which gives null for a span outside the
 * bank or a locked bank without the access password. Writes into bank 1 recompute the CRC word.
 */
package com.magicrf.uhfreaderlib.reader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the reader SDK: the UHF module behind the serial port, simulated. The module is the
 * text file at the port path: its first line is the firmware text the module reports, each further
 * non-blank line one tag in the field, its EPC in hex, optionally a space and its TID in hex.
 * Each tag has the four Gen2 banks, addressed in 16-bit words: 0 reserved (kill password, then
 * access password), 1 EPC (CRC word, PC word, then the EPC), 2 TID, 3 USER (32 words).
 */
public class UhfReader {
    /** Work areas 1 to 4, each with its frequency plan: start kHz, spacing kHz, channel count. */
    private static final int[][] AREAS = {{920125, 250, 20}, {902750, 500, 50}, {865700, 600, 4}, {840125, 250, 20}};

    private static String portPath;
    private static UhfReader instance;

    private final String firmware;
    private final List<Tag> tags = new ArrayList<>();
    private byte[] selected;
    private int power;
    private int sensitivity;
    private int[] frequency = AREAS[0].clone();

    private UhfReader(List<String> lines) {
        firmware = lines.get(0);
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.trim().split("\\s+");
            if (!fields[0].isEmpty()) {
                tags.add(new Tag(Tools.HexString2Bytes(fields[0]),
                        Tools.HexString2Bytes(fields.length > 1 ? fields[1] : "")));
            }
        }
    }

    public static void setPortPath(String path) {
        portPath = path;
    }

    /** Opens the port; the same reader until close(), null when the port can't be opened. */
    public static synchronized UhfReader getInstance() {
        if (instance == null) {
            try {
                instance = new UhfReader(Files.readAllLines(Paths.get(portPath)));
            } catch (IOException e) {
                return null;
            }
        }
        return instance;
    }

    public byte[] getFirmware() {
        return firmware.getBytes();
    }

    public synchronized boolean setOutputPower(int dbm) {
        if (dbm < 5 || dbm > 30) {
            return false;
        }
        power = dbm;
        return true;
    }

    public synchronized void setSensitivity(int value) {
        sensitivity = value;
    }

    public synchronized boolean setWorkArea(int area) {
        if (area < 1 || area > AREAS.length) {
            return false;
        }
        frequency = AREAS[area - 1].clone();
        return true;
    }

    public synchronized boolean setFrequency(int start, int space, int quality) {
        if (start <= 0 || space <= 0 || quality <= 0) {
            return false;
        }
        frequency = new int[]{start, space, quality};
        return true;
    }

    public synchronized int[] getFrequency() {
        return frequency.clone();
    }

    /** The EPC of every tag in the field, in a new list. */
    public synchronized List<byte[]> inventoryRealTime() {
        List<byte[]> epcs = new ArrayList<>();
        for (Tag tag : tags) {
            if (tag.live) {
                epcs.add(tag.epc());
            }
        }
        return epcs;
    }

    /** The tag the memory commands address from now on. */
    public synchronized void selectEpc(byte[] epc) {
        selected = epc;
    }

    /** The 2 * length bytes from word startAddr, or an empty array when the read fails. */
    public synchronized byte[] readFrom6C(int memBank, int startAddr, int length, byte[] accessPassword) {
        byte[] bank = bank(memBank, startAddr, length, accessPassword);
        return bank == null ? new byte[0] : Arrays.copyOfRange(bank, 2 * startAddr, 2 * (startAddr + length));
    }

    /** Writes the first dataLen bytes of data from word startAddr. */
    public synchronized boolean writeTo6C(byte[] password, int memBank, int startAddr, int dataLen, byte[] data) {
        if (dataLen % 2 != 0 || dataLen > data.length) {
            return false;
        }
        byte[] bank = bank(memBank, startAddr, dataLen / 2, password);
        if (bank == null) {
            return false;
        }
        System.arraycopy(data, 0, bank, 2 * startAddr, dataLen);
        if (memBank == 1) {
            target().storeCrc();
        }
        return true;
    }

    /** lockType 0 unlocks the bank, any other value locks it; needs the access password. */
    public synchronized boolean lock6C(byte[] password, int memBank, int lockType) {
        Tag tag = target();
        if (tag == null || memBank < 0 || memBank > 3 || !Arrays.equals(password, tag.accessPassword())) {
            return false;
        }
        tag.locked[memBank] = lockType != 0;
        return true;
    }

    /** A tag whose kill password is set and given leaves the field for good. */
    public synchronized boolean kill6C(byte[] password) {
        Tag tag = target();
        if (tag == null) {
            return false;
        }
        byte[] kill = Arrays.copyOfRange(tag.banks[0], 0, 4);
        if (Arrays.equals(kill, new byte[4]) || !Arrays.equals(kill, password)) {
            return false;
        }
        tag.live = false;
        return true;
    }

    /** Closes the port: the next getInstance() opens it anew. */
    public void close() {
        synchronized (UhfReader.class) {
            instance = null;
        }
    }

    /** The selected tag, or the first live one when none is selected. */
    private Tag target() {
        for (Tag tag : tags) {
            if (tag.live && (selected == null || Arrays.equals(selected, tag.epc()))) {
                return tag;
            }
        }
        return null;
    }

    /** The addressed bank when the words are inside it and it may be accessed, else null. */
    private byte[] bank(int memBank, int startAddr, int words, byte[] password) {
        Tag tag = target();
        if (tag == null || memBank < 0 || memBank > 3 || startAddr < 0 || words < 0
                || 2 * (startAddr + words) > tag.banks[memBank].length) {
            return null;
        }
        if (tag.locked[memBank] && !Arrays.equals(password, tag.accessPassword())) {
            return null;
        }
        return tag.banks[memBank];
    }

    private static class Tag {
        final byte[][] banks = new byte[4][];
        final boolean[] locked = new boolean[4];
        boolean live = true;

        Tag(byte[] epc, byte[] tid) {
            banks[0] = new byte[8];
            banks[1] = new byte[4 + epc.length];
            banks[1][2] = (byte) (epc.length / 2 << 3);
            System.arraycopy(epc, 0, banks[1], 4, epc.length);
            storeCrc();
            banks[2] = tid;
            banks[3] = new byte[64];
        }

        byte[] epc() {
            return Arrays.copyOfRange(banks[1], 4, banks[1].length);
        }

        byte[] accessPassword() {
            return Arrays.copyOfRange(banks[0], 4, 8);
        }

        /** Gen2 CRC-16 of the PC word and the EPC into the CRC word. */
        void storeCrc() {
            int crc = 0xFFFF;
            for (int i = 2; i < banks[1].length; i++) {
                crc ^= (banks[1][i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
                }
            }
            crc = ~crc;
            banks[1][0] = (byte) (crc >> 8);
            banks[1][1] = (byte) crc;
        }
    }
}
