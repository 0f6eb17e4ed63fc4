/*
 * Decodes an RDT script into door and item records, each tagged with the flag checks of the
 * if/else blocks around it. scan reads the procedure offset table from header section 16 and walks
 * each procedure one instruction at a time, stepping by the SIZES table. A stack of Block frames
 * is popped as the walk passes each block's end. The walk also records, per procedure offset, the
 * procedure indices that follow byte 0x19, then flood-fills that graph from indices 0 and 1 to
 * choose which items survive. No state is kept between calls.
 */
package com.ixrotor.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Enumerates an RDT's doors and items from its script bytecode. We walk
 * every procedure's instructions to take the <code>if</code>/<code>else</code>
 * stack at every door/item opcode. Items are kept only for procs reachable
 * from procs 0 and 1 through the opcode 0x19 call graph.
 */
final class RdtScan {

    /**
     * Opcode values compared against the first byte of each instruction; IF and ELSE carry a jump
     * distance read two bytes in, measured from the opcode itself.
     */
    private static final int IF = 0x06;
    private static final int ELSE = 0x07;
    private static final int CK = 0x4C;
    private static final int DOOR = 0x61;
    private static final int DOOR4P = 0x62;
    private static final int ITEM = 0x67;
    private static final int ITEM4P = 0x68;

    /** Instruction sizes by opcode; a size of 0 stops the walk. */
    private static final int[] SIZES = {
        1, 2, 1, 2, 4, 2, 4, 4, 2, 1, 3, 1, 1, 6, 4, 2, 4, 2, 4, 2, 4, 6, 2, 2,
        6, 2, 4, 2, 1, 4, 4, 4, 6, 4, 4, 1, 2, 4, 6, 1, 1, 8, 6, 2, 4, 4, 6, 2,
        6, 6, 6, 4, 10, 6, 3, 2, 2, 16, 16, 3, 1, 2, 2, 3, 4, 3, 3, 6, 6, 4, 11,
        3, 4, 1, 1, 1, 4, 4, 6, 1, 2, 1, 2, 3, 4, 8, 8, 6, 6, 8, 2, 6, 2, 1, 3,
        2, 22, 32, 40, 20, 28, 10, 2, 22, 30, 14, 16, 2, 4, 4, 4, 2, 16, 18, 22,
        24, 5, 2, 3, 12, 6, 4, 2, 6, 1, 24, 2, 40, 4, 8, 10, 1, 4, 2, 1, 1, 4, 2, 1, 1, 1, 1, 4, 2,
    };

    /** Condition opcodes that may follow an <code>if</code>. */
    private static final Set<Integer> CONDITIONS =
            new HashSet<>(Arrays.asList(CK, 78, 67, 29, 53, 39, 107, 108, 54));

    private RdtScan() {
    }

    /** Reads the header's 32-bit offset of section <code>idx</code>. */
    static int offset(byte[] data, int idx) {
        // The offset table starts at byte 8 with four bytes per section, so section 16 is read at
        // byte 72.
        return Le.s32(data, (idx << 2) + 8);
    }

    /**
     * Doors come from every procedure, items only from reachable ones; each record is a map keyed
     * by field name, with a "when" list of enclosing flag checks.
     */
    static final class Result {
        final List<Map<String, Object>> doors = new ArrayList<>();
        final List<Map<String, Object>> items = new ArrayList<>();
    }

    /** Walks the RDT script and returns the enumerated doors + items. */
    static Result scan(byte[] data) {
        int offset = offset(data, 16);
        // The first value is taken as the table's byte length at two bytes per entry, so a first
        // value of 16 gives 8 entries, each relative to the table start.
        int count = Le.u16(data, offset) / 2;
        final int[] entries = new int[count];
        for (int i = 0; i < count; i++) {
            entries[i] = Le.u16(data, offset + i * 2);
        }
        // Sort proc offsets so we walk them in order and find each proc's end.
        List<Integer> procOrd = new ArrayList<>(new TreeSet<Integer>() {
            {
                // The TreeSet also drops duplicate offsets, so two entries pointing at one
                // procedure are walked once.
                for (int e : entries) {
                    add(e);
                }
            }
        });

        Result out = new Result();
        List<Map<String, Object>> rawItems = new ArrayList<>();
        // Keys are procedure offsets but the values are procedure indices; the flood fill maps
        // each index back through entries.
        Map<Integer, Set<Integer>> calls = new LinkedHashMap<>();
        for (int k : procOrd) {
            calls.put(k, new HashSet<Integer>());
        }

        for (int pi = 0; pi < procOrd.size(); pi++) {
            int procOff = procOrd.get(pi);
            int idx = offset + procOff;
            // A procedure runs up to the next sorted offset; the last one runs to the end of data,
            // so only the opcode 1 check or a zero size stops it sooner.
            int end = pi + 1 < procOrd.size() ? offset + procOrd.get(pi + 1) : data.length;
            List<Block> stack = new ArrayList<>();
            // The innermost if block still collecting its conditions.
            Block pending = null;
            // The last non-else block popped off the stack.
            Block prev = null;
            while (idx < end) {
                int op = data[idx] & 0xFF;
                // Pop completed blocks (incl. else-off blocks).
                while (!stack.isEmpty() && idx >= stack.get(stack.size() - 1).end) {
                    // Blocks close once idx reaches their absolute end, e.g. an if at 0x100 with
                    // jump 0x20 closes at 0x120. A popped else clears prev so a following else
                    // cannot inherit its flags.
                    prev = stack.remove(stack.size() - 1);
                    if (prev.isElse) {
                        prev = null;
                    }
                }

                // The last proc stops at its first opcode 1.
                if (op == 1 && pi + 1 == procOrd.size()) {
                    break;
                }
                // Opcodes past the table or with size 0 end this procedure's walk, since the next
                // instruction boundary is unknown.
                int size = op < SIZES.length ? SIZES[op] : 0;
                if (size == 0) {
                    break;
                }

                // Call graph (used to flood-fill reachable procs).
                for (int p = idx; p < idx + size - 1; p++) {
                    // Every byte of the instruction except the last is checked, operands included,
                    // and the byte after each 0x19 is recorded as a callee index.
                    if ((data[p] & 0xFF) == 0x19) {
                        calls.get(procOff).add(data[p + 1] & 0xFF);
                    }
                }

                // Condition / CK / if / else handling.
                if (pending != null && CONDITIONS.contains(op)) {
                    if (op == CK && pending.ck != null) {
                        // CK adds to the current block's flag list.
                        pending.ck.add(new ArrayList<>(Arrays.asList(
                                data[idx + 1] & 0xFF, data[idx + 2] & 0xFF, data[idx + 3] & 0xFF)));
                    } else if (op != CK) {
                        // A non-CK condition replaces the pending block with a fresh one.
                        pending = new Block(pending.end, null, false);
                        // The replacement has a null ck, so later CKs in the same run are ignored
                        // and the block never appears in a when list; setting the stack top keeps
                        // the frame's position.
                        stack.set(stack.size() - 1, pending);
                    }
                } else {
                    // Any non-condition opcode, the IF itself included, ends the condition run;
                    // the IF branch below then starts a new one.
                    pending = null;
                }

                if (op == IF) {
                    int jmp = Le.u16(data, idx + 2);
                    pending = new Block(idx + jmp, new ArrayList<>(), false);
                    stack.add(pending);
                } else if (op == ELSE) {
                    // An else inherits the flag list of the if block that closed exactly at this
                    // offset, and its when entry reports else as true.
                    List<Object> ck = prev != null && prev.end == idx ? prev.ck : null;
                    int jmp = Le.u16(data, idx + 2);
                    stack.add(new Block(idx + jmp, ck, true));
                }

                // Doors / items at this op. `when` lists the enclosing
                // blocks that carry flag checks.
                List<Map<String, Object>> when = new ArrayList<>();
                // Stack order is outermost first, and the ck lists placed in when are the Blocks'
                // own list objects.
                for (Block s : stack) {
                    if (s.ck != null && !s.ck.isEmpty()) {
                        Map<String, Object> cond = new LinkedHashMap<>();
                        cond.put("ck", s.ck);
                        cond.put("else", s.isElse);
                        when.add(cond);
                    }
                }
                if (op == DOOR) {
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("id", Le.u8(data, idx + 1));
                    d.put("x", Le.s16(data, idx + 6));
                    d.put("z", Le.s16(data, idx + 8));
                    d.put("w", Le.u16(data, idx + 10));
                    d.put("d", Le.u16(data, idx + 12));
                    d.put("stage", Le.u8(data, idx + 22));
                    d.put("room", Le.u8(data, idx + 23));
                    d.put("nx", Le.s16(data, idx + 14));
                    d.put("nz", Le.s16(data, idx + 18));
                    d.put("floor", Le.u8(data, idx + 4));
                    d.put("lock", Le.u8(data, idx + 29));
                    d.put("key", Le.u8(data, idx + 30));
                    d.put("when", when);
                    out.doors.add(d);
                } else if (op == DOOR4P) {
                    // The four corners are read as interleaved x,z pairs at 6+4i and 8+4i and
                    // reduced to a bounding box: corner x values 100, 300, 300, 100 give x 100 and
                    // w 200.
                    int[] xs = new int[4];
                    int[] zs = new int[4];
                    for (int i = 0; i < 4; i++) {
                        xs[i] = Le.s16(data, idx + 6 + (i << 2));
                        zs[i] = Le.s16(data, idx + 8 + (i << 2));
                    }
                    Map<String, Object> d = new LinkedHashMap<>();
                    d.put("id", Le.u8(data, idx + 1));
                    d.put("x", min(xs));
                    d.put("z", min(zs));
                    d.put("w", max(xs) - min(xs));
                    d.put("d", max(zs) - min(zs));
                    d.put("stage", Le.u8(data, idx + 30));
                    d.put("room", Le.u8(data, idx + 31));
                    d.put("nx", Le.s16(data, idx + 22));
                    d.put("nz", Le.s16(data, idx + 26));
                    d.put("floor", Le.u8(data, idx + 4));
                    d.put("lock", Le.u8(data, idx + 37));
                    d.put("key", Le.u8(data, idx + 38));
                    d.put("quad", true);
                    d.put("when", when);
                    out.doors.add(d);
                } else if (op == ITEM) {
                    Map<String, Object> it = new LinkedHashMap<>();
                    it.put("id", Le.u8(data, idx + 1));
                    it.put("x", Le.s16(data, idx + 6));
                    it.put("z", Le.s16(data, idx + 8));
                    it.put("w", Le.s16(data, idx + 10));
                    it.put("d", Le.s16(data, idx + 12));
                    it.put("type", Le.u16(data, idx + 14));
                    it.put("amount", Le.u16(data, idx + 16));
                    it.put("flag", Le.u16(data, idx + 18));
                    // The procedure offset is kept so the item can be matched against the
                    // reachable set after the walk.
                    it.put("proc", procOff);
                    it.put("when", when);
                    rawItems.add(it);
                } else if (op == ITEM4P) {
                    int[] xs = new int[4];
                    int[] zs = new int[4];
                    for (int i = 0; i < 4; i++) {
                        xs[i] = Le.s16(data, idx + 6 + (i << 2));
                        zs[i] = Le.s16(data, idx + 8 + (i << 2));
                    }
                    Map<String, Object> it = new LinkedHashMap<>();
                    it.put("id", Le.u8(data, idx + 1));
                    it.put("x", min(xs));
                    it.put("z", min(zs));
                    it.put("w", max(xs) - min(xs));
                    it.put("d", max(zs) - min(zs));
                    it.put("type", Le.u16(data, idx + 22));
                    it.put("amount", Le.u16(data, idx + 24));
                    it.put("flag", Le.u16(data, idx + 26));
                    it.put("quad", true);
                    it.put("proc", procOff);
                    it.put("when", when);
                    rawItems.add(it);
                }
                // Stepping by the table size keeps idx on instruction boundaries; once idx reaches
                // end, the loop stops.
                idx += size;
            }
        }

        // Flood-fill from procs 0 and 1 so uncalled scripts' items don't leak.
        Set<Integer> roomCalls = new HashSet<>();
        List<Integer> frontier = new ArrayList<>(Arrays.asList(0, 1));
        while (!frontier.isEmpty()) {
            // Depth-first from indices 0 and 1; indices at or beyond count are skipped, and visits
            // are tracked by offset so repeated or recursive calls stop.
            int c = frontier.remove(frontier.size() - 1);
            if (c >= count || roomCalls.contains(entries[c])) {
                continue;
            }
            roomCalls.add(entries[c]);
            frontier.addAll(calls.get(entries[c]));
        }
        for (Map<String, Object> it : rawItems) {
            // The stored proc is a boxed Integer, which matches the set's offsets by value.
            if (roomCalls.contains(it.get("proc"))) {
                out.items.add(it);
            }
        }
        return out;
    }

    /** A nested <code>if</code>/<code>else</code> block frame. */
    private static final class Block {
        /**
         * Absolute end offset; ck is an empty list for a fresh if, grows with CK conditions, and
         * is null when a non-CK condition replaced the block.
         */
        final int end;
        final List<Object> ck;
        final boolean isElse;

        Block(int end, List<Object> ck, boolean isElse) {
            this.end = end;
            this.ck = ck;
            this.isElse = isElse;
        }
    }

    /**
     * Assumes a non-empty array; both helpers are only called with the four corner values.
     */
    private static int min(int[] a) {
        int r = a[0];
        for (int v : a) {
            r = Math.min(r, v);
        }
        return r;
    }

    private static int max(int[] a) {
        int r = a[0];
        for (int v : a) {
            r = Math.max(r, v);
        }
        return r;
    }
}
