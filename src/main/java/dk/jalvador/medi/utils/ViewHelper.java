/*
 * Measures list and grid children and resizes them to fit their content.
 * setListViewHeightBasedOnChildren sums the measured item heights plus dividers and sets that as
 * the list's own height. setUniformHeightToRows gives each visible cell in a grid row the height
 * of the tallest cell in that row. Views are measured at most as wide as their list or column,
 * with unrestricted height.
 */
package dk.jalvador.medi.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import dk.jalvador.medi.gui.views.ExtendedGridView;

public class ViewHelper {
    public static void setListViewHeightBasedOnChildren(ListView listView, boolean itemsHaveEqualHeight) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        
    	// AT_MOST lets items be narrower than the list but not wider, so wrapping text is measured
    	// at the list's current width.
    	int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
        		View.MeasureSpec.AT_MOST);
    
        int totalHeight = 0;
		if (itemsHaveEqualHeight) {
	        if (listAdapter.getCount() > 0) {
	        	// Measures only item 0 and multiplies; for example, 10 items of 48 px give 480.
	        	// This holds only when every item really has that height.
	        	totalHeight = getHeight(listView, 0, desiredWidth);
	        	totalHeight *= listAdapter.getCount();
	        }
		} else {
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	        	totalHeight += getHeight(listView, i, desiredWidth);
	        }
		}

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between items, so n items add n-1 dividers; 10 items with 1 px dividers add
        // 9.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();   
    }
    
    public static int getHeight(ListView listView, int i, int desiredWidth) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return 0;
        
        // Passes null as the reused view, so the adapter builds a fresh view on each call. That
        // view is measured here and not added to the list.
        View listItem = listAdapter.getView(i, null, listView);
	    return getHeight(listItem, desiredWidth);
    }
    
    public static int getHeight(View view, int desiredWidth) {
        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }
    
    public static void setUniformHeightToRows(ExtendedGridView gridView) {
    	int childCount = gridView.getChildCount();
    	if (childCount > 0) {
	    	int columnCount = gridView.getNumColumns();
	    	// Single-column grids are left unchanged.
	    	if (columnCount > 1) {
		    	// Example: 7 children in 3 columns give 3 rows, and the last row holds one cell.
		    	// getChildAt returns null for the missing positions, and the loops stop there.
		    	int rowCount = (int) Math.ceil((double)childCount / columnCount);
	
		    	int desiredWidth = View.MeasureSpec.makeMeasureSpec(gridView.getWidth() / columnCount,
		        		View.MeasureSpec.AT_MOST);
		    	
		    	for (int row = 0; row < rowCount; row++) {
		    		
		    		int targetHeight = 0;
		    		for (int column = 0; column < columnCount; column++) {
		    		
		    			View curItem = gridView.getChildAt(row * columnCount +  column);
		    			if (curItem == null) break;
			    		
		    			int curHeight = getHeight(curItem, desiredWidth);
			    		if (curHeight > targetHeight) {
			    			targetHeight = curHeight;
			    		}
		    		}
		    		
		    		// Set target height
		    		if (targetHeight > 0) {
		    			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
		    				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		    				params.height = targetHeight;
		    				
		    			// One params object is shared by every cell in the row, giving each the
		    			// row's tallest measured height.
		    			AbsListView.LayoutParams vParams = new AbsListView.LayoutParams(params);
		    				
				    	for (int column = 0; column < columnCount; column++) {
			    			View curItem = gridView.getChildAt(row * columnCount +  column);
			    			if (curItem == null) break;
			    			
			    			curItem.setLayoutParams(vParams);
				    	}
		    		}
		    	}    		
	    	}
    	}
    }

}
