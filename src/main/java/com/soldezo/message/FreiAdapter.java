/*
 * Shows a list of Sms records in a RecyclerView, one item_sms row per record, filling its title,
 * date, time and read-mark text views. The caller owns the list and keeps it; a change to it shows
 * only after the caller notifies the adapter. onCreateViewHolder wires each new row's tap and long
 * press to the two listeners. These are set after construction and must both be set before a row
 * is touched, since the lambdas call them without a null check.
 */
package com.soldezo.message;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class FreiAdapter extends RecyclerView.Adapter<FreiAdapter.ViewHolder> {
    private final List<Sms> smsList;
    /**
     * Set through the package-private setter rather than the constructor, so the activity can
     * supply it after building the adapter.
     */
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView title, date, time, read;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            time = view.findViewById(R.id.time);
            read = view.findViewById(R.id.read);
        }
    }

    public FreiAdapter(List<Sms> smsList) {
        this.smsList = smsList;
    }

    void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read when the tap happens, not when the holder is made. A recycled
        // holder therefore reports the record it shows now.
        view.setOnClickListener(v -> clickListener.onItemClick(v, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> {
            longClickListener.onItemLongClick(v, holder.getAdapterPosition());
            // Returning true marks the long press as handled, so Android does not also deliver an
            // ordinary click for it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position comes from RecyclerView and lies in 0 to getItemCount()-1 of the same list,
        // so get cannot run past its end.
        Sms sms = smsList.get(position);
        holder.title.setText(sms.get_title());
        holder.date.setText(sms.get_date());
        holder.time.setText(sms.get_time());
        holder.read.setText(sms.get_read());
    }

    @Override
    public int getItemCount() {
        return smsList.size();
    }
}
