/*
 * A checkbox that can tint its box from theme colours when useMaterialThemeColors is set and no
 * explicit buttonTint was given. The constructor wraps the context with a theme overlay and reads
 * buttonTint and the flag from styled attributes. onAttachedToWindow then applies the theme tint
 * if still needed. The tint list is built once from the activated, surface and on-surface colours
 * and cached for the life of the view.
 */
package app.material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;

import app.theme.ThemeOverlays;
import com.google.android.material.resources.MaterialResources;
import theme.attrs.ThemeAttrs;

public class MaterialCheckBox extends AppCompatCheckBox {
  private static final int DEFAULT_STYLE = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
  /**
   * Each row is matched against the view state in order, and the row's index selects the colour at
   * the same index in colorStates. A negated attribute means that state must be absent.
   */
  private static final int[][] ENABLED_STATES =
      new int[][] {
          new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
          new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
      };
  private ColorStateList tintList;
  private boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.checkboxStyle);
  }

  public MaterialCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
    super(ThemeOverlays.wrapWithThemeOverlay(context, attrs, defStyleAttr, DEFAULT_STYLE), attrs, defStyleAttr);

    // Uses the overlay-wrapped context so that attributes supplied by the theme overlay resolve.
    context = getContext();

    TypedArray a = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox, defStyleAttr, DEFAULT_STYLE);
    if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
      CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, a, R.styleable.MaterialCheckBox_buttonTint));
    }
    useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
    a.recycle();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // An explicit buttonTint set in the constructor leaves the tint list non-null, so it takes
    // precedence over the theme colours.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  /**
   * Passing false clears the tint entirely rather than restoring a buttonTint from XML.
   */
  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built on first use and then reused, so theme colours are resolved only once per view.
    if (tintList == null) {
      int[] colorStates = new int[ENABLED_STATES.length];
      int colorPrimary = ThemeAttrs.resolveViewColor(this, R.attr.colorControlActivated);
      int surfaceColor = ThemeAttrs.resolveViewColor(this, R.attr.colorSurface);
      int onSurface = ThemeAttrs.resolveViewColor(this, R.attr.colorOnSurface);
      // Each state combines the surface colour with a foreground colour and a factor. Checked and
      // enabled uses the activated colour at 1. Unchecked and enabled uses on-surface at 0.54.
      // Both disabled states use on-surface at 0.38.
      colorStates[0] = ThemeAttrs.withAlphaFactor(surfaceColor, colorPrimary, 1f);
      colorStates[1] = ThemeAttrs.withAlphaFactor(surfaceColor, onSurface, 0.54f);
      colorStates[2] = ThemeAttrs.withAlphaFactor(surfaceColor, onSurface, 0.38f);
      colorStates[3] = ThemeAttrs.withAlphaFactor(surfaceColor, onSurface, 0.38f);
      tintList = new ColorStateList(ENABLED_STATES, colorStates);
    }
    return tintList;
  }
}
