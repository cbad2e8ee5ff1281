/*
 * Shows each category JSON object as a row with its name and product count, and passes the tapped
 * category object to the click listener. The adapter keeps the list it was given and reads it on
 * every bind, so whoever changes that list must notify the adapter.
 */
package com.lordatix.sharkerdrug;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONObject;

public final class HomeCategoryAdapter
        extends RecyclerView.Adapter<HomeCategoryAdapter.CategoryViewHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(JSONObject category);
    }

    private final ArrayList<JSONObject> categories;
    private final OnCategoryClickListener listener;

    public HomeCategoryAdapter(
            ArrayList<JSONObject> categories,
            OnCategoryClickListener listener
    ) {
        this.categories = categories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_home_category, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull CategoryViewHolder holder,
            int position
    ) {
        JSONObject category = categories.get(position);
        String name = category.optString("name", "");
        // A missing name shows as empty text and a missing product_count as 0. Only exactly one
        // takes the singular form, so 0 reads 0 products.
        int productCount = category.optInt("product_count", 0);

        holder.name.setText(name);
        holder.count.setText(productCount == 1
                ? "1 product"
                : productCount + " products");

        // The listener may be null, and then taps do nothing. The click captures this row's
        // category object.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCategoryClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Holds the name and count views, looked up once when the row is inflated.
     */
    static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        CategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.categoryName);
            count = itemView.findViewById(R.id.categoryCount);
        }
    }
}
