/**
 * Empty class: it declares no fields, constructors or methods.
 */
class CanvasHelperTag {
}
