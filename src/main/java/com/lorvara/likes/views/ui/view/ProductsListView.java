/*
 * Rows are inflated from item_product and appended in call order. Each row is tagged with its SKU
 * so a caller can find it later and pass it to markOwned.
 */
package com.lorvara.likes.views.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvara.likes.views.R;

/**
 * A store list: one row per product, owned ones marked.
 */
public class ProductsListView extends LinearLayout {

    public ProductsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View addItem(String sku, String title, String description, String price,
            View.OnClickListener onClick) {
        // Inflating with this as parent but without attaching keeps layout params sized for this
        // LinearLayout; addView below attaches the row.
        View row = LayoutInflater.from(getContext()).inflate(R.layout.item_product, this, false);
        row.setTag(sku);
        ((TextView) row.findViewById(R.id.product_title)).setText(title);
        ((TextView) row.findViewById(R.id.product_description)).setText(description);
        ((TextView) row.findViewById(R.id.product_price)).setText(price);
        // The listener gets the row itself as its view, so it can read the SKU back through
        // getTag.
        row.setOnClickListener(onClick);
        addView(row);
        return row;
    }

    public void markOwned(View row) {
        // Changes the background and replaces the price with the owned text. The click listener is
        // kept, so an owned row stays clickable.
        row.setBackgroundResource(R.color.owned);
        ((TextView) row.findViewById(R.id.product_price)).setText(R.string.owned);
    }
}
