/*
 * A ViewGroup that lays its visible children out as equal square cells in a grid, skipping GONE
 * children entirely. Measure and layout derive the same column count and cell size from the number
 * of visible children, so the two passes agree. The measured height fits exactly the rows needed.
 */
package cn.dorrolor.foxui.menu.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A grid of picture cells. Callers show one ImageView child per picture and hide the rest; the
 * shown cells are laid out in rows of three (two for four pictures), a single picture gets a cell
 * of two thirds of the width. Without children from the layout it makes nine ImageView cells.
 */
public class GoogleGallery extends ViewGroup {

    /**
     * Number of cells made when the layout declares no children of its own.
     */
    private static final int CELLS = 9;
    /**
     * Gap between cells in pixels, used both across and down.
     */
    private final int spacing;

    public GoogleGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Truncated to whole pixels: density 1.5 gives 6 and density 2.75 gives 11.
        spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Cells are made only when the XML gave no children; children declared in the layout are
        // used as they are.
        if (getChildCount() == 0) {
            for (int i = 0; i < CELLS; i++) {
                ImageView cell = new ImageView(getContext());
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(cell);
            }
        }
    }

    private int visibleCount() {
        int n = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                n++;
            }
        }
        return n;
    }

    private int columns(int visible) {
        // One picture has 1 column and four have 2. Every other count, zero included, has 3.
        return visible == 1 ? 1 : visible == 4 ? 2 : 3;
    }

    private int cellSize(int width, int visible) {
        if (visible == 1) {
            // A lone picture is two thirds of the width, so 600 px gives 400.
            return width * 2 / 3;
        }
        // The width always holds three cells and two gaps, even with two columns, so four pictures
        // span two cells and a gap. With width 600 and spacing 6, the cell is (600-12)/3 = 196.
        return (width - 2 * spacing) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When the parent sets no width limit, 300dp is assumed.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (300 * getResources().getDisplayMetrics().density)
                : MeasureSpec.getSize(widthMeasureSpec);
        int visible = visibleCount();
        int cell = cellSize(width - getPaddingLeft() - getPaddingRight(), visible);
        int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.measure(spec, spec);
            }
        }
        // Ceiling division: 5 visible in 3 columns gives (5+2)/3 = 2 rows.
        int rows = (visible + columns(visible) - 1) / columns(visible);
        // No visible child gives height 0 with no gap. Two rows of 196 with spacing 6 give 2*196+6
        // = 398.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * spacing;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int visible = visibleCount();
        int columns = columns(visible);
        // Recomputed from the laid-out width, which is what the cells must fit at this point.
        int cell = cellSize(r - l - getPaddingLeft() - getPaddingRight(), visible);
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // index counts only visible children, so a GONE child leaves no hole. The fifth
            // visible picture has index 4, which in 3 columns is column 1 of row 1.
            int left = getPaddingLeft() + (index % columns) * (cell + spacing);
            int top = getPaddingTop() + (index / columns) * (cell + spacing);
            child.layout(left, top, left + cell, top + cell);
            index++;
        }
    }
}
