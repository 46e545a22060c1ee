/*
 * Mutable holder of text layout settings: two strings, spacing, alignment, line limit, size,
 * padding, radius, weight and two points. It is filled either by the full constructor or by
 * setValues, which lets one instance be reused. hashCode uses only both strings, lineSpacing, the
 * alignment ordinal, maxLines, textSize and paddingStart, so letterSpacing, paddingEnd, radius,
 * bold and both points do not change it.
 */
package R;

import android.graphics.PointF;

public class TextLayoutConfig {
    public String primaryText;
    public String secondaryText;
    public float lineSpacing;
    public Alignment align;
    public int maxLines;
    public float textSize;
    public float letterSpacing;
    public int paddingStart;
    public int paddingEnd;
    public float radius;
    public boolean bold;
    public PointF startPoint;
    public PointF endPoint;

    /**
     * Leaves every field at its default, including null strings, align and points, so hashCode
     * needs setValues called first.
     */
    public TextLayoutConfig() {}

    public TextLayoutConfig(
        String primaryText,
        String secondaryText,
        float lineSpacing,
        Alignment align,
        int maxLines,
        float textSize,
        float letterSpacing,
        int paddingStart,
        int paddingEnd,
        float radius,
        boolean bold,
        PointF startPoint,
        PointF endPoint) {
        setValues(primaryText, secondaryText, lineSpacing, align, maxLines, textSize, letterSpacing, paddingStart, paddingEnd, radius, bold, startPoint, endPoint);
    }

    @Override
    public int hashCode() {
        // primaryText, secondaryText and align must be non-null here, or hashCode throws
        // NullPointerException.
        int result = primaryText.hashCode();
        result = 31 * result + secondaryText.hashCode();
        // The float sum is truncated to int, so a fractional spacing is partly lost: a running
        // result of 10 with spacing 1.5 gives (int) (310 + 1.5) = 311.
        result = (int) (31 * result + lineSpacing);
        result = 31 * result + align.ordinal();
        result = 31 * result + maxLines;
        long textSizeBits = Float.floatToRawIntBits(textSize);
        // For a non-negative textSize the widened long has zero upper bits, so this adds the
        // float's raw bit pattern unchanged.
        result = 31 * result + (int) (textSizeBits ^ (textSizeBits >>> 32));
        result = 31 * result + paddingStart;
        return result;
    }

    /**
     * Overwrites all thirteen fields in place; the two PointF arguments are stored as the same
     * references, not copied here.
     */
    public void setValues(String primaryText, String secondaryText, float lineSpacing, Alignment align, int maxLines, float textSize, float letterSpacing, int paddingStart, int paddingEnd, float radius, boolean bold, PointF startPoint, PointF endPoint) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.lineSpacing = lineSpacing;
        this.align = align;
        this.maxLines = maxLines;
        this.textSize = textSize;
        this.letterSpacing = letterSpacing;
        this.paddingStart = paddingStart;
        this.paddingEnd = paddingEnd;
        this.radius = radius;
        this.bold = bold;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
    }

    /**
     * hashCode uses ordinal(), so reordering these constants changes the hashes of existing
     * configs.
     */
    public enum Alignment {
        LEFT_ALIGN,
        RIGHT_ALIGN,
        CENTER
    }
}
