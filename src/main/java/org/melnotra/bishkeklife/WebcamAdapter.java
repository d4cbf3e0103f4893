/*
 * Binds each Webcam of the given list to an item_webcam row, loads the row's thumbnail with
 * Picasso, and on a tap starts YoutubePlayerActivity with the entry's fields as extras. The list
 * is stored by reference, not copied, so entries its owner adds to it show up once the adapter is
 * notified; getItemCount always reads the list's current size.
 */
package org.melnotra.bishkeklife;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The rows of VideoFragment's list. A tap opens the video in YoutubePlayerActivity.
 */
public class WebcamAdapter extends RecyclerView.Adapter<WebcamAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Webcam> webcams;

    public WebcamAdapter(Context context, ArrayList<Webcam> webcams) {
        this.context = context;
        this.webcams = webcams;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row its layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_webcam, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Webcam webcam = webcams.get(position);
        holder.txtTitle.setText(webcam.getTitle());
        // The provider line shows descr, the same value the tap later sends as the follow link.
        holder.txtProvider.setText(webcam.getDescr());
        // views and rate are format resources that take the entry's raw text as their argument.
        holder.txtViews.setText(context.getString(R.string.views, webcam.getViews()));
        holder.txtRate.setText(context.getString(R.string.rate, webcam.getRate()));
        holder.txtDate.setText(webcam.getDate());
        // Picasso cancels any earlier request aimed at a recycled ImageView, so a reused row
        // doesn't end up with the previous item's thumbnail.
        Picasso.with(context).load(webcam.getUrlImage()).into(holder.imgThumb);
        // A new listener is set on every bind, replacing the one from the row's earlier item. The
        // final webcam captured here is the entry the row shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, YoutubePlayerActivity.class);
                intent.putExtra(Config.YOUTUBE_ID, webcam.getUrlVideo());
                intent.putExtra(Config.TITLE, webcam.getTitle());
                intent.putExtra(Config.INFO, webcam.getInfo());
                intent.putExtra(Config.FOLLOWLINK, webcam.getDescr());
                intent.putExtra(Config.DYNLINK, webcam.getDynLink());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return webcams.size();
    }

    /**
     * Finds the six views once per inflated row, so binding only sets their contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgThumb;
        final TextView txtTitle;
        final TextView txtProvider;
        final TextView txtViews;
        final TextView txtRate;
        final TextView txtDate;

        ViewHolder(View itemView) {
            super(itemView);
            imgThumb = (ImageView) itemView.findViewById(R.id.imgThumb);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtProvider = (TextView) itemView.findViewById(R.id.txtProvider);
            txtViews = (TextView) itemView.findViewById(R.id.txtViews);
            txtRate = (TextView) itemView.findViewById(R.id.txtRate);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
        }
    }
}
