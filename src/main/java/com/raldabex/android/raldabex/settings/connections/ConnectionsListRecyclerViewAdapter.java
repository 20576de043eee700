/*
 * Shows each connection's name in a RecyclerView and lets the user reorder rows by long-press
 * drag. The list is loaded once in the constructor and then changed in place. Each drag renumbers
 * every connection through setPosition, so the stored order follows the list. A tap resolves the
 * row's position and asks the owning fragment to open that connection's settings.
 */
package com.raldabex.android.raldabex.settings.connections;

import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldabex.android.raldabex.Connections;
import com.raldabex.android.raldabex.R;

import java.util.List;

public class ConnectionsListRecyclerViewAdapter extends RecyclerView.Adapter<ConnectionsListRecyclerViewAdapter.ItemViewHolder> implements View.OnClickListener {

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The item layout's root must itself be a TextView, or the cast in the constructor fails.
         */
        public final TextView textView;

        public ItemViewHolder(View view) {
            super(view);
            textView = (TextView) view;
        }

    }

    private final ConnectionsListSettingsFragment fragment;
    private final RecyclerView recyclerView;
    private final ItemTouchHelperCallback itemTouchHelperCallback = new ItemTouchHelperCallback();
    private final List<Connections.Connection> connections;

    /**
     * Attaches the drag helper here, so building the adapter is enough to enable reordering.
     */
    ConnectionsListRecyclerViewAdapter(ConnectionsListSettingsFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        connections = Connections.getConnections(false);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connections_list, parent, false);
        // The adapter is the single click listener for every row, and the row is identified only
        // when clicked.
        v.setOnClickListener(this);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.textView.setText(connections.get(position).name);
    }

    @Override
    public int getItemCount() {
        return connections.size();
    }

    @Override
    public void onClick(View v) {
        // Uses the layout position of the clicked view to index the same list that supplies the
        // names.
        int itemPosition = recyclerView.getChildLayoutPosition(v);
        fragment.showConnectionSettingsFragment(connections.get(itemPosition).id);
    }

    public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag up/down, swipe start/end
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // For example, moving from 3 to 1 removes item 3 and inserts it at 1. The old items 1
            // and 2 shift to 2 and 3, and the loop then assigns positions 0 to n-1 in the new
            // order.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // The remove, insert and renumbering happen under the list's own lock, so they are not
            // interleaved with other code locking the same list.
            synchronized (connections) {
                Connections.Connection item = connections.remove(fromPosition);
                connections.add(toPosition, item);
                for (int i = 0; i < connections.size(); i++) {
                    connections.get(i).setPosition(i);
                }
            }
            // Only reports the move, so the RecyclerView animates the row without rebinding it.
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            notifyItemRemoved(position);
        }

        /**
         * A long press starts a drag without needing a separate handle.
         */
        public boolean isLongPressDragEnabled() {
            return true;
        }

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // The idle call can pass a null holder, so only active states touch it; the grey marks
            // the row being dragged.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when the drag ends, undoing the grey set in onSelectedChanged.
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

}
