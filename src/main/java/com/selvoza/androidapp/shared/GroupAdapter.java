/*
 * Shows a map of keyed lists in a RecyclerView as sections, each key a header row followed by the
 * rows of its list. setData records the flat position of every header, and getItemViewType,
 * onBindViewHolder and getItemCount all work from those positions and the item total passed in.
 * Headers are padded TextViews filled by renderHeader. Item rows are inflated from layoutId,
 * wrapped once per holder by inflateBinding and filled by renderItem. Subclasses supply
 * inflateBinding and override the two render hooks.
 */
package com.selvoza.androidapp.shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvoza.androidapp.utils.ScreenUtil;

import java.util.List;
import java.util.Map;

public abstract class GroupAdapter<K, T, B> extends RecyclerView.Adapter<GroupAdapter.Holder> {
    private final int layoutId;
    private Map<K, List<T>> _data;
    /**
     * Flat position of each key's header, in the map's iteration order; the map must iterate in
     * the same order here and in onBindViewHolder, or rows go to the wrong key.
     */
    private int[] keyPositions;
    private int count = 0;

    public GroupAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * total should equal the sum of the list sizes; it is not checked against the map. A null map
     * is ignored and the previous data stays.
     */
    public void setData(Map<K, List<T>> data, int total) {
        if (data == null) return;
        _data = data;
        count = total;
        keyPositions = new int[data.size()];
        int i = 0;
        int position = 0;
        for (Map.Entry<K, List<T>> entry : data.entrySet()) {
            keyPositions[i++] = position;
            // Each section takes its list size plus one header row, so {A: 2 items, B: 1 item}
            // gives header positions [0, 3].
            position = position + entry.getValue().size() + 1;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 1 marks a header row and 0 an item row, as returned by getItemViewType.
        if (viewType == 1) {
            TextView textView = new TextView(parent.getContext());
            int padding = ScreenUtil.dpToPx(parent.getContext(), 15);
            textView.setPadding(padding, padding, padding, padding);
            return new HeaderHolder(textView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int type = getItemViewType(position);
        K key = null;
        int itemPosition = 0;

        if (type == 1) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            int i = 0;
            for (K k : _data.keySet()) {
                if (keyPositions[i++] == position) key = k;
            }
            headerHolder.update(key);
        } else {
            ItemHolder itemHolder = (ItemHolder) holder;
            int i = 0;
            for (K k : _data.keySet()) {
                // i + 2 > length means i is the last key, so every remaining position belongs to
                // it; with headers [0, 3], position 4 gives key B and item 4 - 3 - 1 = 0.
                if (i + 2 > keyPositions.length) { // upper range
                    key = k;
                    itemPosition = position - keyPositions[i] - 1;
                    break;
                }
                // Otherwise the row belongs to key i when the next header lies further down; with
                // headers [0, 3], position 1 gives key A and item 0.
                if (keyPositions[i + 1] > position) { // lower and mid range
                    key = k;
                    itemPosition = position - keyPositions[i] - 1;
                    break;
                }
                i++;
            }
            itemHolder.update(_data.get(key).get(itemPosition), position);
        }
    }

    public void renderHeader(View view, K data) {
    }

    public void renderItem(B binding, T data, int position) {
    }

    @Override
    public int getItemViewType(int position) {
        for (int i : keyPositions) {
            if (position == i) return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // With headers [0, 3] and total 3 this returns 3 + 2 = 5 rows. A count below 1 returns 0
        // before _data is read, so nothing shows before setData.
        if (count < 1) return 0;
        return count + _data.size();
    }

    protected abstract B inflateBinding(View view);

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    private class HeaderHolder extends Holder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }

        public void update(K data) {
            renderHeader(itemView, data);
        }
    }

    private class ItemHolder extends Holder {
        public final B binding;

        public ItemHolder(View view) {
            super(view);
            binding = inflateBinding(view);
        }

        public void update(T data, int position) {
            renderItem(binding, data, position);
        }
    }
}
