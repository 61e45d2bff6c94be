/*
 * Adds spacing around grid cells in a RecyclerView. Each item gets a top gap plus half gaps on its
 * sides, chosen by its column index. The space is given in dp and converted on every call.
 */
package com.dratalia.inspections.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dratalia.inspections.Utils.SizeUtils;

/**
 * 网格列表项间隔设置
 */

public class GridListItemDecoration extends RecyclerView.ItemDecoration {

     private int spanCount = 4;
     private float space = 10;
     private Context mContext;
     public GridListItemDecoration(Context context){
          mContext = context;
     }

     /**
      * Overload choice matters: an int literal such as 10 selects the spanCount constructor below,
      * so spacing needs a float such as 10f.
      */
     public GridListItemDecoration(Context context,float spacePX){
         mContext = context;
         space = spacePX;
     }

     public GridListItemDecoration(Context context,int spanCount){
          mContext = context;
          this.spanCount = spanCount;
     }

     public GridListItemDecoration(Context context,int spanCount,float spacePX){
          mContext = context;
          this.spanCount = spanCount;
          space = spacePX;
     }
     @Override
     public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
          super.getItemOffsets(outRect, view, parent, state);
          // Assumes the RecyclerView uses a GridLayoutManager; other layout params fail this cast.
          GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
          int position = lp.getSpanIndex();
          int spacePX = SizeUtils.dip2px(mContext, space);
          outRect.top = spacePX;
          // Edge columns are found by comparing the span index with spanCount, so it must match
          // the grid's column count. With 10 dp at density 2 (20 px), the first column gets right
          // 10, the last gets left 10 and middle ones get both, giving 20 px between neighbours.
          if(position == 0){
               outRect.right = spacePX/2;
          }else if(position == spanCount -1){
               outRect.left = spacePX/2;
          }else{
               outRect.right = outRect.left = spacePX/2;
          }
     }
}
