/*
 * Layout-change listener whose behaviour depends on kind. Kind 0 throws immediately. Any other
 * kind treats the target as an appcompat SearchView and, after each layout pass, recomputes the
 * horizontal offset and width of its text field's suggestion dropdown. The calculation uses the
 * anchor width, the search plate's left padding, the dropdown background padding and, when the
 * view is iconified by default, an inset for the icon plus its text padding.
 */
package app.search;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.widget.SearchView;

import app.widget.LayoutUtils;

import net.almelix.mesh.R;

public final class SearchDropdownLayoutListener implements View.OnLayoutChangeListener {

    public final int kind;

    public final Object target;

    public SearchDropdownLayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.kind) {
            case 0:
                // Unreachable variant.
                throw null;
            default:
                // Keeps the suggestion dropdown aligned with the search plate, leaving room for the icon.
                SearchView searchView = (SearchView) this.target;
                AutoCompleteTextView autoCompleteTextView = searchView.mSearchSrcTextView;
                View anchor = searchView.mDropDownAnchor;
                // Anchor widths of 0 or 1 skip the update entirely, leaving the previous offset
                // and width in place.
                if (anchor.getWidth() > 1) {
                    Resources resources = searchView.getContext().getResources();
                    int paddingLeft = searchView.mSearchPlate.getPaddingLeft();
                    Rect rect = new Rect();
                    boolean isRtl = LayoutUtils.isLayoutRtl(searchView);
                    // The inset stays 0 unless the view is iconified by default.
                    int iconOffset = 0;
                    if (searchView.mIconifiedByDefault) {
                        int iconWidth = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_icon_width);
                        iconOffset = resources.getDimensionPixelSize(R.dimen.abc_dropdownitem_text_padding_left) + iconWidth;
                    }
                    int horizontalInset = iconOffset;
                    // getPadding fills rect with the background's padding, which both the offset
                    // and the width below depend on.
                    autoCompleteTextView.getDropDownBackground().getPadding(rect);
                    // In RTL the offset is just -rect.left; otherwise it is plate padding minus
                    // background left padding and inset, e.g. 16 - (8 + 0) = 8.
                    autoCompleteTextView.setDropDownHorizontalOffset(isRtl ? -rect.left : paddingLeft - (rect.left + horizontalInset));
                    // The width widens the anchor by the background's side padding and the inset,
                    // less the plate padding; e.g. 300 + 8 + 8 + 0 - 16 = 300.
                    autoCompleteTextView.setDropDownWidth((((anchor.getWidth() + rect.left) + rect.right) + horizontalInset) - paddingLeft);
                }
                break;
        }
    }
}
