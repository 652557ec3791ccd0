package com.ZenriBex.supapowa;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

// an even gap of 2dp between grid cells, 1dp from each side
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int space;

	public GridSpacingDecoration(Context context) {
		space = Math.round(context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(space, space, space, space);
	}
}
