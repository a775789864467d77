package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import net.almelix.mesh.R;

/**
 * Helper class for wrapping contexts with theme overlays.
 */
public abstract class ThemeOverlayHelper {

    /**
     * Index 0 is the platform theme attribute, index 1 the app one; the platform value wins when
     * both are set.
     */
    public static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    public static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    /**
     * Wraps the given context with the theme overlay specified in the given attributes.
     *
     * @param context The context to be wrapped.
     * @param attrs The attribute set containing the theme overlay attribute.
     * @param defStyleAttr The default style attribute.
     * @param defStyleRes The default style resource.
     * @return A new context with the theme overlay applied, or the original context if there is no overlay
     *         or the context already carries it.
     */
    public static Context wrapWithThemeOverlay(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray themeOverlayArray =
                context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        // 0 means no overlay came from attrs, the default style attribute or the default style
        // resource.
        int themeOverlayId = themeOverlayArray.getResourceId(0, 0);
        // The array must not be used after recycle.
        themeOverlayArray.recycle();
        boolean wrapped = false;
        // A context that already carries this overlay is returned as is, so repeated calls do not
        // nest wrappers.
        if (context instanceof ContextThemeWrapper) {
            wrapped = (((ContextThemeWrapper) context).getThemeResId() == themeOverlayId);
        }
        if (themeOverlayId != 0 && !wrapped) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeOverlayId);
            // Allow theme attribute to override the theme overlay.
            TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
            int theme = themeArray.getResourceId(0, 0);
            int appTheme = themeArray.getResourceId(1, 0);
            themeArray.recycle();
            // applyStyle with force true lets the theme's values replace those of the overlay.
            if (theme != 0 || appTheme != 0) {
                wrapper.getTheme().applyStyle(theme != 0 ? theme : appTheme, true);
            }
            return wrapper;
        }
        return context;
    }
}
