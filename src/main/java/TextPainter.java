public interface TextPainter {
    public int drawText(int x, int y, int width, int height, int color, int anchor);
}
