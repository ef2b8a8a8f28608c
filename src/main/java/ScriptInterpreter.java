/*
 * Loads a compiled script and runs it on a stack machine built over two int arrays. The
 * constructor parses a header of named entry points and runs the $INIT$ entry through reset.
 * invoke and invokeWithArgs look an entry up by name and pass its address to execute, which
 * dispatches opcodes until that entry returns. Globals sit at the bottom of stack, locals are
 * addressed from frameBase, and callStack holds both return addresses and saved frames. The code,
 * labels and registers are static, so a newer interpreter replaces them for every instance.
 */
import java.util.Hashtable;

public class ScriptInterpreter {

	/**
	 * Must be set before construction, because the constructor loads the script through it and
	 * then runs $INIT$, which reads its mode.
	 */
	public static DisplayCanvas canvas;
	private static byte code[];
	public int stack[];
	public int callStack[];
        private static TextPainter listener;

	private static int pc;

	private static int sp;
	private static int callDepth;
	private static int frameBase;

	private static int nameCount; // number of events and functions in script
	private static StringBuffer names[];
	private static Hashtable labels;
	private static int offsets[]; // offsets to entry labels

	private static int codeBase; // offset to compiled code
	/**
	 * Set only by opcode 42 and kept across runs; invokeWithArgs returns it.
	 */
	private static int result;
        public int globalCount;
        public void setListener(TextPainter p){
            listener=p;
        }

	public ScriptInterpreter(String scriptFile) {
		code = canvas.loadScript(scriptFile);

		// Header: a u16 entry count at 4, a u16 global count at 6, then the entries; entry offsets
		// and jump targets count from the byte after the last entry.
		int offset = 4;
		int c;

		nameCount = readU16(offset);
		offset += 2;
		globalCount = readU16(offset);
		offset += 2;
		names = new StringBuffer[nameCount];
		offsets = new int[nameCount];
		for (int i = 0; i < nameCount; i++) {
			names[i] = new StringBuffer();
			offsets[i] = readU16(offset);
			// This single step plus the pre-increment below skip both offset bytes. An entry at 8
			// named AB has its offset at 8 and 9, its letters at 10 and 11 and its terminator at
			// 12, so the next entry starts at 13.
			offset++;
			do {
				c = code[++offset];
				if (c != 0)
					names[i].append((char) c);
			} while (c != 0);
			offset++;
		}
		buildLabels(nameCount);
		stack = new int[6000 + globalCount];
		callStack = new int[6000];
		codeBase = offset;
		reset();
	}

	private void buildLabels(int count) {
		labels = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			labels.put(names[i].toString(), new Integer(i));
		}
	}

	public void reset() {
		for (int i = 0; i < stack.length; i++) {
			stack[i] = 0;
		}
		for (int i = 0; i < callStack.length; i++)
			callStack[i] = 0;
		callDepth = 0;
		sp = 0;
		// Slots 0 through globalCount hold globals, so the working stack and the first frame start
		// just above them.
		sp += globalCount + 1;
		frameBase = globalCount + 1;
		invoke("$INIT$");
	}

	private int readU16(int offset) {
		return ((code[offset] & 0xFF) << 8)
				| (code[offset + 1] & 0xFF);
	}

	private int execute(int addr) {
		// Counts nested opcode-38 calls plus the entry itself; the entry's own opcode 39 brings it
		// to zero and ends the loop.
		int depth = 1;
		pc = addr;
		try {
			do {
				Thread.yield();
				switch (code[pc]) {
				case 0: // global variable address
					// Pushes the value stored at the global index into the next free slot.
					stack[sp] = stack[readU16(pc + 1)];
					sp++;
					pc += 3;
					break;
				case 1: // local variable address
					stack[sp] = stack[frameBase + readU16(pc + 1)];
					sp++;
					pc += 3;
					break;
				case 2:// global array address
					stack[sp - 1] = stack[stack[sp - 1]];
					pc += 1;
					break;
				case 3:// local array address
					stack[sp - 1] = stack[frameBase + stack[sp - 1]];
					pc += 1;
					break;
				case 4:// constant
					// Operands are unsigned 16-bit, so constants range from 0 to 65535.
					stack[sp] = readU16(pc + 1);
					sp++;
					pc += 3;
					break;
				case 5: // global variable
					sp--;
					stack[readU16(pc + 1)] = stack[sp];
					pc += 3;
					break;
				case 6: // local variable
					sp--;
					stack[frameBase + readU16(pc + 1)] = stack[sp];
					pc += 3;
					break;
				case 7: // global array
					stack[stack[sp - 1]] = stack[sp - 2];
					sp -= 2;
					pc += 1;
					break;
				case 8: // local array
					stack[frameBase + stack[sp - 1]] = stack[sp - 2];
					sp -= 2;
					pc += 1;
					break;
				case 9: // global variable read
					// Unlike opcodes 0, 1 and 4, sp rises before the store, so the value lands one
					// slot higher.
					sp++;
					stack[sp] = stack[readU16(pc + 1)];
					pc += 3;
					break;
				case 10: // local variable read
					sp++;
					stack[sp] = stack[frameBase + readU16(pc + 1)];
					pc += 3;
					break;
				case 11: // global array read
					stack[sp] = stack[stack[sp]];
					pc += 1;
					break;
				case 12: // local array read
					stack[sp] = stack[frameBase + stack[sp]];
					pc += 1;
					break;
				case 13: // constant read
					sp++;
					stack[sp] = readU16(pc + 1);
					pc += 3;
					break;
				case 14: // global variable write
					stack[readU16(pc + 1)] = stack[sp];
					pc += 3;
					break;
				case 15: // global array write
					stack[stack[sp]] = stack[sp];
					pc += 1;
					break;
				case 16: // local array write
					stack[stack[sp] + frameBase] = stack[sp];
					pc += 1;
					break;
				case 17: // +
					// Binary operators leave their result in the lower slot and drop one value;
					// division by zero surfaces as the RuntimeException below.
					stack[sp - 2] = stack[sp - 2] + stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 18: // -
					stack[sp - 2] = stack[sp - 2] - stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 19: // /
					stack[sp - 2] = stack[sp - 2] / stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 20: // *
					stack[sp - 2] = stack[sp - 2] * stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 21: // |
					stack[sp - 2] = stack[sp - 2] | stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 22: // &
					stack[sp - 2] = stack[sp - 2] & stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 23: // ^
					stack[sp - 2] = stack[sp - 2] ^ stack[sp - 1];
					sp--;
					pc += 1;
					break;
				case 24: // !=
					if (stack[(sp - 2)] != stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 25: // ==
					if (stack[(sp - 2)] == stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 26: // <=
					if (stack[(sp - 2)] <= stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 27: // <
					if (stack[(sp - 2)] < stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 28: // >=
					if (stack[(sp - 2)] >= stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 29: // >
					if (stack[(sp - 2)] > stack[(sp - 1)]) {
						stack[(sp - 2)] = 1;
					} else {
						stack[(sp - 2)] = 0;
					}
					sp--;
					pc++;
					break;
				case 30: // jnz
					pc += 3;
					sp--;
					// Jumps only when the popped value is exactly 1, so a value such as 2 falls
					// through; the target is the operand plus codeBase.
					if (stack[sp] == 1)
						pc = readU16(pc - 2) + codeBase;
					break;
				case 31: // jz
					pc += 3;
					sp--;
					if (stack[sp] == 0)
						pc = readU16(pc - 2) + codeBase;
					break;
				case 32: // jmp
					pc = readU16(pc + 1) + codeBase;
					break;
				case 33: // ++
					stack[sp - 1]++;
					pc += 1;
					break;
				case 34: // --
					stack[sp - 1]--;
					pc += 1;
					break;
				case 35: // dpop
					sp -= readU16(pc + 1);
					pc += 3;
					break;
				case 36: // call function
					callStack[callDepth] = frameBase;
					callDepth++;
					callStack[callDepth] = sp - 2;
					callDepth++;
					// The two top values give how many slots below them belong to the frame and
					// the frame's full size. With sp 20 and 3 and 5 on top, frameBase becomes 15
					// and sp becomes 15 plus 5, which is 20.
					frameBase = sp - 2 - stack[sp - 2];
					sp = sp + stack[sp - 1] - stack[sp - 2] - 2;
					pc++;
					break;
				case 37: // ret
					// Pops the two entries that opcode 36 pushed, so any return address opcode 38
					// pushed above them must already have been popped.
					sp = callStack[callDepth - 1];
					frameBase = callStack[callDepth - 2];
					callDepth -= 2;
					pc += 3;
					break;
				case 38: // call
					callStack[callDepth] = pc + 3;
					callDepth++;
					// 0xAAAA is the built-in text drawer: the top three values go to the listener
					// and are popped, and pc moves straight to the return address it just pushed,
					// without changing depth.
					if (readU16(pc + 1) == 0xAAAA) {
                                                   listener.drawText(stack[sp - 3], stack[sp - 2],
                                                          stack[sp - 1], 0,0,0); 
						sp -= 3;
						callDepth--;
						pc = callStack[callDepth];
                                                
					} else {
						pc = readU16(pc + 1);
						pc += codeBase;
						depth++;
					}
					break;
				case 39: // ret
				{
					depth--;
					// At zero the entry itself has returned, so nothing is popped and the loop
					// exits.
					if (depth != 0) {
						pc = callStack[callDepth - 1];
						callDepth--;
					}

				}
					break;
				case 42: // cpop
					sp--;
					result = stack[sp];
					pc += 1;
					break;
				case 43: // macr
					stack[sp] = readU16(pc + 1) + 1;
					sp++;
					pc += 3;
					break;
				}
			} while (depth != 0);
		} catch (Exception e) {
			int ins = readU16(pc + 1);
			// Any failure is rethrown with the code length, pc, stack length, sp and the operand
			// at pc.
			throw new RuntimeException("Ex:  " + code.length + " " + pc + " "
					+ stack.length + " " + sp + " " + pc + " " + ins);
		}
		return 0;
	}

	public int invokeWithArgs(String functionName, int p1, int p2) {
		Integer i = (Integer) labels.get(functionName);
		if (i != null) {
			stack[sp] = p1;
			sp++;
			stack[sp] = p2;
			sp++;
			// The arguments go above the current sp; result may still hold an earlier run's value
			// if this entry never executes opcode 42.
			execute(offsets[i.intValue()] + codeBase);
			return result;
		} else {
			throw new RuntimeException("Executing: " + functionName
					+ " failed!");
		}

	}

	public void invoke(String eventName) {
		// mode 1 is switched to mode 13 while the event runs
		if (canvas.mode == 1) {
			canvas.savedMode = canvas.mode;
			canvas.mode = 13;
			canvas.phase = 1;
			canvas.refresh();
		}

		Integer i = (Integer) labels.get(eventName);
		if (i != null) {
			execute(offsets[i.intValue()] + codeBase);
                        // Restores the saved mode only if the script left mode at 13; a mode the
                        // script set itself stays.
                        if (canvas.mode == 13) {
				canvas.phase = 2;
				canvas.refresh();
				canvas.mode = canvas.savedMode;
				canvas.refresh();
			}
			return;
		} else {
			throw new RuntimeException("Executing: " + eventName + " failed!");
		}

		
	}
}
