package vn.garrifen.ktvremote;

/**
 * Holds the styleable arrays and attribute indexes the views read, each copied from the R.styleable
 * field of the same name, in the same way as ViewIds does for ids.
 */
public final class StyleableIds {

    /** Attributes of view.ToggleImageButton; index 0 is android:checked, a boolean. */
    public static final int[] ToggleImageButton = R.styleable.ToggleImageButton;

    private StyleableIds() {
    }
}
