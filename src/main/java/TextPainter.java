/**
 * Contract with a single int-returning drawText method that takes a function code and five int
 * arguments.
 */
public interface TextPainter {
    public int drawText(int function, int a, int b, int unused1, int unused2, int unused3);
}
