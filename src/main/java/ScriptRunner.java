// Bytecode interpreter for scripts. run() evaluates expressions while the state is 1 and remembers the runner in
// pausedRunner when it stops in state 4 or 5. An instruction byte holds the opcode in its low 6 bits and the
// argument count in its top 2 bits (3 means the count follows in the next byte). Integers are read big-endian
// and sign-extended; strings come from the entry's string pool.

public final class ScriptRunner {

    /**
     * Entry whose code array is read through readPos and whose string pool resolves string
     * literals (opcode 6).
     */
    public ScriptEntry context;

    public Scope parentScope;

    /**
     * Index of the next byte in context.code. Jumps (opcodes 3 and 4) add their offset after their
     * operands have been read, so offsets count from the end of the jump expression.
     */
    public int readPos;

    /**
     * 0 after construction, 1 while running; opcode 2 sets 2, opcode 1 sets 3, menus (13, 37, 25)
     * set 4 and a timed block (29) sets 5. Any value other than 1 ends the loop in run.
     */
    public int state;

    /**
     * Shared by all runners; set by run when a runner stops in state 4 or 5, cleared by execute.
     */
    public static ScriptRunner pausedRunner;

    public ScriptRunner(ScriptEntry entry, int startPos, Scope scope) {
        context = entry;
        readPos = startPos;
        parentScope = scope;
        state = 0;
    }

    public final Object run(Object init) {
        state = 1;
        Object result = init;
        // Evaluates one top-level expression per pass; the value of the last one, or the value
        // given to opcode 1, becomes the result.
        while (state == 1) {
            result = evaluate();
        }

        if (state == 4 || state == 5) {
            // readPos already points past the pausing instruction, so this runner stays reachable
            // positioned after it.
            pausedRunner = this;
        }
        return result;
    }

    public final Object execute() {
        // Clearing this first means a menu opened by this run always pauses it (see the check
        // under opcodes 13 and 37).
        pausedRunner = null;
        return run(null);
    }

    private int readSigned(int nBytes) {
        int value = readUnsigned(nBytes);
        // Example: nBytes 1 and byte 0xFE gives value 254, sign bit 128, so 254 - 256 = -2. With
        // nBytes 4 the subtraction wraps to zero and leaves the already negative int as it is.
        int signBit = 1 << ((nBytes << 3) - 1);
        if ((value & signBit) != 0)
            value -= signBit + signBit;
        return value;
    }

    private int readUnsigned(int nBytes) {
        int value = 0;
        for (int i = 0; i < nBytes; i++) {
            // Big-endian: bytes 0x01 0x02 give 0x0102 = 258.
            value = (value << 8) + readByte();
        }
        return value;
    }

    private int readByte() {
        // The mask turns Java's signed byte into 0..255.
        return context.code[readPos++] & 0xff;
    }

    public static int toInt(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        }
        if (obj instanceof String) {
            try {
                return Integer.parseInt((String) obj);
            } catch (Exception e) {
                // A non-numeric string counts as 1, so any text that is not a number acts as true
                // in conditions.
                return 1;
            }
        }
        // Any other object, such as the array from opcode 7, also counts as 1.
        return 1;
    }

    // Skips one expression; returns true as soon as an instruction with the given opcode is read.
    public final boolean seekValue(int opcode) {
        boolean found = false;
        int ins = readByte();
        // Returns right after the instruction byte, before any extended count byte or operands are
        // read.
        if ((ins & 0x3F) == opcode)
            return true;
        // The top two bits give 0 to 3; for example 0x85 is opcode 5 with len 2.
        int len = ins >> 6;
        if (len == 3)
            len = readByte();
        // For integer literals len is a width, not a count: 0 means 1 byte, 1 means 2, anything
        // else 4.
        if ((ins & 0x3F) == 5) {
            if (len == 0)
                readSigned(1);
            else if (len == 1)
                readSigned(2);
            else
                readSigned(4);
            return false;
        }
        if ((ins & 0x3F) == 6) {
            readByte();
            return false;
        } else if ((ins & 0x3F) == 2) {
            return false;
        }
        // Other instructions are skipped by recursively skipping each of their len operand
        // expressions.
        for (int i = 0; i < len; i++) {
            found = seekValue(opcode);
            if (found)
                return true;
        }
        return found;
    }

    private Object evaluate() {
        int ins = readByte(), opcode = ins & 0x3F;
        int len = ins >> 6;
        if (len == 3)
            len = readByte();
        Object result = null;
        if (opcode == 5) {
            int num;
            if (len == 0)
                num = readSigned(1);
            else if (len == 1)
                num = readSigned(2);
            else
                num = readSigned(4);
            return new Integer(num);
        }
        if (opcode == 6) {
            int idx = readByte();
            String str = context.getString(idx);
            return str;
        }
        if (opcode == 2) {
            state = 2;
            return result;
        }
        // Operands are evaluated depth-first before the opcode is applied, with no short-circuit;
        // a state change inside one operand does not stop the rest, as only run checks state.
        Object[] args = new Object[len];
        for (int i = 0; i < len; i++)
            args[i] = evaluate();
        switch (opcode) {
            case 1:
                state = 3;
                result = args[0];
                break;
            case 3:
                // Unconditional relative jump by the evaluated offset.
                readPos += toInt(args[0]);
                break;
            case 4:
                // Branch-if-false: jumps only when the condition converts to 0.
                if (toInt(args[0]) == 0)
                    readPos += toInt(args[1]);
                break;
            case 7:
                // The evaluated operand array itself becomes the value.
                result = args;
                break;
            case 8:
                // Logical not: 0 becomes 1 and anything else 0.
                int c = toInt(args[0]);
                if (c == 0) {
                    c = 1;
                } else {
                    c = 0;
                }
                result = new Integer(c);
                break;
            case 9:
                result = GameState.getVariable((String) args[0]);
                // A missing variable reads as the string "0", which toInt turns into 0.
                if (result == null)
                    result = "0";
                break;
            case 11:
            case 12:
                c = ScriptEntry.getInt((String) args[0]);
                // Example: variable "x" at 5 with operands ("x", 3) under opcode 11 stores 8; a
                // third operand is passed with the new value to clampAdd or clampSub.
                int amount = (len < 2) ? 1 : toInt(args[1]);
                if (opcode == 11) {
                    c += amount;
                    if (len == 3)
                        c = GameState.clampAdd(c, toInt(args[2]));
                } else {
                    c -= amount;
                    if (len == 3)
                        c = GameState.clampSub(c, toInt(args[2]));
                }
                ScriptEntry.store((String) args[0], new Integer(c));
                if (!ScriptFunctions.suppressRedraw)
                    GameState.needsRedraw = true;
                break;
            case 13:
            case 37:
                String submenu = (String) args[0], subLabel = null;
                if (len == 2)
                    subLabel = (String) args[1];
                ScriptFunctions.openMenu(submenu, subLabel, false);
                // Pauses unless another entry's runner is already paused.
                if (pausedRunner == null || pausedRunner.context == context)
                    state = 4;
                break;
            case 14:
                // With no operands the sum is 0.
                int sum = 0;
                for (int i = 0; i < len; i++)
                    sum += toInt(args[i]);
                result = new Integer(sum);
                break;
            case 15:
                int allEqual = 1;
                // A String first operand compares as text, with Integer operands via toString, so
                // "5" and 5 match; an Integer first operand compares by value. The first operand
                // must be a String or Integer. With a single operand the result is 1.
                if (args[0] instanceof String) {
                    for (int i = 1; i < len; i++) {
                        if (allEqual == 0)
                            break;
                        if (args[i] instanceof Integer) {
                            if (!args[0].equals(((Integer) args[i]).toString()))
                                allEqual = 0;
                        } else if (!args[0].equals(args[i])) {
                            allEqual = 0;
                        }
                    }
                } else {
                    for (int i = 1; i < len; i++) {
                        if (allEqual == 0)
                            break;
                        if (args[i] instanceof Integer) {
                            if (((Integer) args[0]).intValue() != ((Integer) args[i]).intValue())
                                allEqual = 0;
                        } else if (!((Integer) args[0]).toString().equals(args[i])) {
                            allEqual = 0;
                        }
                    }
                }
                result = new Integer(allEqual);
                break;
            case 16:
                int allTrue = 1;
                // AND and OR (opcode 17) over values already all evaluated; zero operands give 1
                // and 0 respectively.
                for (int i = 0; i < len; i++) {
                    if (toInt(args[i]) == 0)
                        allTrue = 0;
                }
                result = new Integer(allTrue);
                break;
            case 17:
                int any = 0;
                for (int i = 0; i < len; i++) {
                    if (toInt(args[i]) != 0)
                        any = 1;
                }
                result = new Integer(any);
                break;
            case 18:
                result = ScriptEntry.lastError;
                break;
            case 19:
                // Opcode 19 yields 1 when the named counter is non-zero, opcode 20 the inverse.
                int v = ScriptEntry.getCounter((String) args[0]);
                if (v == 0) {
                    v = 0;
                } else {
                    v = 1;
                }
                result = new Integer(v);
                break;
            case 20:
                int invIdx = ScriptEntry.getCounter((String) args[0]);
                if (invIdx == 0) {
                    invIdx = 1;
                } else {
                    invIdx = 0;
                }
                result = new Integer(invIdx);
                break;
            case 23:
                if (!GameState.curSoundMode)
                    break;
                int repeat = 1;
                // Default play count 1; -1 is remembered by playSound so the loop resumes after
                // the canvas is shown again.
                if (len > 1)
                    repeat = toInt(args[1]);
                GameCanvas.stopSound();
                GameCanvas.playSound((String) args[0], repeat);
                break;
            case 25:
                ScriptEntry.currentMenu = null;
                state = 4;
                break;
            case 26:
                result = ScriptEntry.lastValue;
                break;
            case 27:
                int ok = 0;
                if (ScriptEntry.lastValue.equals(args[0]))
                    ok = 1;
                result = new Integer(ok);
                break;
            case 28:
                // Default bound 2 when no operand is given.
                int n = 2;
                if (len != 0)
                    n = toInt(args[0]);
                result = new Integer(GameState.randomInt(n));
                break;
            case 29:
                GameState.inputLocked = true;
                ScriptEntry.blockStart = System.currentTimeMillis();
                // Locks input and records a block window of args[0] milliseconds from now, then
                // pauses in state 5.
                ScriptEntry.blockEnd = ScriptEntry.blockStart + toInt(args[0]);
                state = 5;
                break;
            case 38:
                if (Menu.hasEntries())
                    Menu.clearHistory();
                GameState.endGame = true;
                break;
            case 40:
                int gt = 0;
                if (toInt(args[0]) > toInt(args[1]))
                    gt = 1;
                result = new Integer(gt);
                break;
            case 41:
                int lt = 0;
                if (toInt(args[0]) < toInt(args[1]))
                    lt = 1;
                result = new Integer(lt);
                break;
            case 42:
                int count = ScriptEntry.getCounter((String) args[0]);
                // Example: counter at 3 with operands ("k", 5) gives -2, so the counter is removed
                // rather than stored.
                if (len > 1)
                    count -= toInt(args[1]);
                else
                    count--;
                if (count <= 0)
                    ScriptEntry.removeCounter((String) args[0]);
                else
                    ScriptEntry.putCounter((String) args[0], count);
                break;
            case 43:
                result = new Integer(ScriptEntry.getCounter((String) args[0]));
                break;
            case 44:
                int temp = toInt(args[0]);
                // Left-to-right subtraction: (10, 3, 2) gives 5.
                for (int i = 1; i < len; i++)
                    temp -= toInt(args[i]);
                result = new Integer(temp);
                break;
            case 48:
                // With exactly one operand it is converted by toBoolean; otherwise true is passed.
                GameState.saveGame(len == 1 ? GameState.toBoolean(args[0]) : true);
                break;
            case 49:
                // Stops playback only when sound mode is on.
                if (!GameState.curSoundMode)
                    break;
                GameCanvas.stopSound();
                break;
            default:
                // Every other opcode is passed with this runner and the evaluated operands to
                // ScriptFunctions.callFunction.
                result = ScriptFunctions.callFunction(this, opcode, args);
                break;
        }
        return result;
    }

}
