/**
 * Holds a short width and height and a byte kind, plus the canvas given at construction, which
 * never changes.
 */
class CanvasState {

	short width;

	short height;

	byte kind;

	private final DisplayCanvas canvas;

	CanvasState(DisplayCanvas dc) {
		canvas = dc;
	}

}
