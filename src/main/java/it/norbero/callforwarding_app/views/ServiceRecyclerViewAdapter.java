/*
 * Maps each ServiceRecyclerViewItem to one of two layouts by its Type, using the type's ordinal as
 * the view type, and binds its texts and images, hiding each view whose value is null. The items
 * list is held by reference, so a caller that changes it must notify the adapter or set a new one.
 * Click listeners are set again on each bind and report the holder's position at click time.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;

import java.util.List;

/**
 * Shows title rows and content rows. A tap on a row reports its position to onClick, a tap on
 * its right image to onRightImageClick; the callers tell the row types apart.
 */
public class ServiceRecyclerViewAdapter extends RecyclerView.Adapter<ServiceRecyclerViewAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position);

        void onRightImageClick(int position);
    }

    private final List<ServiceRecyclerViewItem> items;
    private final LayoutInflater inflater;
    private final OnItemClickListener onItemClickListener;

    /**
     * The list is not copied; Services clears and refills the same list it passes here.
     */
    public ServiceRecyclerViewAdapter(List<ServiceRecyclerViewItem> items, Context context, OnItemClickListener onItemClickListener) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder compares against TITLE.ordinal(), so the mapping stays consistent
        // even if Type's constants are reordered.
        return items.get(position).getType().ordinal();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each type other than TITLE gets the content layout.
        int layout = (viewType == ServiceRecyclerViewItem.Type.TITLE.ordinal())
                ? R.layout.service_recycler_view_adapter_title
                : R.layout.service_recycler_view_adapter_content;
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceRecyclerViewItem item = items.get(position);

        // On a title row, every view but the title is null, and setText and setImage skip null
        // views.
        setText(holder.title, item.getTitle());
        setText(holder.subtitle, item.getSubtitle());
        setText(holder.extrasLeft, item.getExtrasLeft());
        setText(holder.extrasRight, item.getExtrasRight());
        setImage(holder.leftImage, item.getLeftImage());
        setImage(holder.rightImage, item.getRightImage());

        // getAdapterPosition is read when the click happens, so a row that moved since binding
        // reports its current place; during a removal it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener(v -> onItemClickListener.onClick(holder.getAdapterPosition()));
        // Title rows have no right image view, so no listener is set there.
        if (holder.rightImage != null) {
            holder.rightImage.setOnClickListener(v -> onItemClickListener.onRightImageClick(holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null text clears and hides the view; an empty string leaves it visible.
     */
    private static void setText(TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private static void setImage(ImageView view, Bitmap image) {
        if (view == null) return;
        view.setImageBitmap(image);
        view.setVisibility(image == null ? View.GONE : View.VISIBLE);
    }

    /**
     * The title layout has only tv_title; the other views are null there.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView extrasLeft;
        final TextView extrasRight;
        final ImageView leftImage;
        final ImageView rightImage;

        ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null for an id the inflated layout lacks, which is how the
            // title layout leaves the other fields null.
            title = itemView.findViewById(R.id.tv_title);
            subtitle = itemView.findViewById(R.id.tv_subtitle);
            extrasLeft = itemView.findViewById(R.id.tv_extras_left);
            extrasRight = itemView.findViewById(R.id.tv_extras_right);
            leftImage = itemView.findViewById(R.id.im_image_left);
            rightImage = itemView.findViewById(R.id.im_image_right);
        }
    }
}
