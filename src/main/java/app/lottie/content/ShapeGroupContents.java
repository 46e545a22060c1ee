/*
 * Holds a shape group's transform, style, fill, stroke width, path, opacity, trim and dash
 * settings, set once by the nine-argument constructor and read through getters. createContent
 * returns null, so rendering goes through createRenderer, which wraps this model in a
 * ContentRenderer.
 */
package app.lottie.content;

import font.FontEntry;
import drawing.ContentDrawable;
import animation.ContentRenderer;
import model.ContentModel;
import callback.ValueCallbackHelper;

public class ShapeGroupContents implements ContentModel {
   private final ShapeFill fill;
   private final ShapePath path;
   private final ShapeTrim trim;
   private final ShapeTrim dashOffset;
   private final ShapeTrim dashArray;

   private final ShapeTrim opacity;
   private final ShapeTrim strokeWidth;
   private final ShapeStyle style;
   private final LayerTransform transform;

   /**
    * Leaves every field null, so each getter returns null.
    */
   public ShapeGroupContents() {
      this(null, null, null, null, null, null, null, null, null);
   }

   /**
    * Returns null whatever the arguments, so callers of createContent must handle a null drawable.
    */
   @Override
   public ContentDrawable createContent(final com.airbnb.lottie.n_2 lottieDrawable, final FontEntry layer, final ValueCallbackHelper callbackHelper) {
      return null;
   }

   public ContentRenderer createRenderer() {
      return new ContentRenderer(this);
   }

   public LayerTransform getTransform() {
      return this.transform;
   }

   public ShapeTrim getTrim() {
      return this.trim;
   }

   public ShapePath getPath() {
      return this.path;
   }

   public ShapeStyle getStyle() {
      return this.style;
   }

   public ShapeTrim getStrokeWidth() {
      return this.strokeWidth;
   }

   public ShapeFill getFill() {
      return this.fill;
   }

   public ShapeTrim getDashOffset() {
      return this.dashOffset;
   }

   public ShapeTrim getDashArray() {
      return this.dashArray;
   }

   public ShapeTrim getOpacity() {
      return this.opacity;
   }

   /**
    * Argument order differs from field declaration order, and five of the arguments share the
    * ShapeTrim type, so swapping any two of them still compiles.
    */
   public ShapeGroupContents(final LayerTransform transformIn, final ShapeStyle styleIn, final ShapeFill fillIn, final ShapeTrim strokeWidthIn, final ShapePath pathIn, final ShapeTrim opacityIn, final ShapeTrim trimIn, final ShapeTrim dashOffsetIn, final ShapeTrim dashArrayIn) {
      this.transform = transformIn;
      this.style = styleIn;
      this.fill = fillIn;
      this.strokeWidth = strokeWidthIn;
      this.path = pathIn;
      this.opacity = opacityIn;
      this.trim = trimIn;
      this.dashOffset = dashOffsetIn;
      this.dashArray = dashArrayIn;
   }
}
