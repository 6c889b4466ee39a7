/*
 * List adapter that packs items into rows of columnCount cells. Each row is a horizontal
 * ST_CellContainerView holding columnCount inflated copies of the cell layout. getView calls
 * makeCellView when it builds a new row and getCellView when it reuses one; both do nothing here
 * and are meant to be overridden to fill the cells. It then sets margins so that only the first
 * row gets the top margin and only the last row gets the bottom margin. getCount reports rows, not
 * items.
 */
package jp.nortetro.assault_cording_package;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * <pre>
 * 機能：リストビュー用のアダプター
 * 
 * P.S.:
 * getView内でもoverrideしたクラスのメソッド以外呼ばないと
 * なんだかおかしいのでこのクラス使うときは注意すること
 * 
 * クラス設定をした上で、メソッドとしてどのようなViewを生成するのか他クラスのViewへの位置、動作を設定する
 * setCellMargin(tm, sm, em, bm);とかで設定
 * </pre>
 */
public class ST_ArrayAdapter extends ArrayAdapter<Object> {
	/** セルのレイアウトID */
	private int layoutId;
	/** 一行あたりのカラム数 */
	private int columnCount = 1;
	// -------------------------------------------------------------------------------------

	private int topMargin = 0;
	private int bottomMargin = 0;
	private int startMargin = 0;
	private int endMargin = 0;

	/**
	 * Rows are built from rowId by the overridden getView, not from the resource passed to the
	 * superclass.
	 */
	public ST_ArrayAdapter(int rowId, ArrayList<Object> obj) {
		super(ST_ResManager.context, R.id.text, obj);
		layoutId = rowId;
	}

	public ST_ArrayAdapter(int rowId) {
		super(ST_ResManager.context, R.id.text, new ArrayList<Object>());
		layoutId = rowId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ST_CellContainerView row;
		if (convertView == null) {
			row = new ST_CellContainerView();

			// A recycled row keeps the number of cells it was built with, so set columnCount
			// before the list first renders.
			for (int i = 0; i < columnCount; i++) {
				View cellView = View.inflate(ST_ResManager.context, layoutId, null);
				cellView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				row.addView(cellView);
			}

			makeCellView(position, row);// セルViewの生成メソッドを呼び出す
		} else {
			row = (ST_CellContainerView) convertView;
			getCellView(position, row);// セルViewの処理メソッドを呼び出す
		}

		// トップマージン
		int ttop = position == 0 ? topMargin : 0;
		// ボトムマージン
		int tbottom = (position + 1 >= getCount()) ? bottomMargin : 0;

		// 各セルのレイアウト設定をする
		row.updateChildLayout(ttop, startMargin, endMargin, tbottom);

		return row;
	}

	@Override
	public int getCount() {
		// Example: 7 items in 3 columns give ceil(7/3.0)=3 rows. getView uses this count to find
		// the last row, since at position 2 the test 2+1>=3 holds.
		return (int) Math.ceil((float) super.getCount() / columnCount);
	}

	// =======================================================
	// 設定メソッドたち

	/**
	 * カラム数を設定します
	 */
	public void setColumnCount(int c) {
		columnCount = c;
	}

	/**
	 * セル内の余白を設定します
	 */
	public void setCellMargin(int top, int start, int end, int bottom) {
		topMargin = top;
		startMargin = start;
		endMargin = end;
		bottomMargin = bottom;
	}

	/**
	 * セル内の余白を設定します
	 */
	public void setCellMarginById(int top, int start, int end, int bottom) {
		// Each argument is a dimension resource ID, resolved to pixels by getDimensionPixelSize.
		topMargin = ST_ResManager.res.getDimensionPixelSize(top);
		startMargin = ST_ResManager.res.getDimensionPixelSize(start);
		endMargin = ST_ResManager.res.getDimensionPixelSize(end);
		bottomMargin = ST_ResManager.res.getDimensionPixelSize(bottom);
	}

	// =========================================================
	// 虚無の存在に包まれた真の継承対象

	public ST_CellContainerView makeCellView(int n, ST_CellContainerView cellView) {
		return cellView;
	}

	/**
	 * Hook for recycled rows, whose cells still show the content of the row they last displayed.
	 */
	public ST_CellContainerView getCellView(int n, ST_CellContainerView cellView) {
		return cellView;
	}

	// =========================================================
	// アダプター需要のView
	public static class ST_CellContainerView extends LinearLayout {
		public ST_CellContainerView() {
			super(ST_ResManager.context);
			setOrientation(HORIZONTAL);
		}

		/**
		 * Every cell gets the same top and bottom margin. Only the first cell's leftMargin and the
		 * last cell's rightMargin are set, so with one column the single cell gets both, and inner
		 * cells keep the side margins they already had.
		 */
		private void updateChildLayout(int topMargin, int startMargin, int endMargin, int bottomMargin) {
			int childCount = getChildCount();
			// ここでマージンの設定
			for (int i = 0; i < childCount; i++) {
				View childView = super.getChildAt(i);

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) childView.getLayoutParams();

				lp.topMargin = topMargin;
				if (i == 0)
					lp.leftMargin = startMargin;
				if (i + 1 == childCount)
					lp.rightMargin = endMargin;
				lp.bottomMargin = bottomMargin;

				childView.setLayoutParams(lp);
			}
		}
	}
}
