/*
 * Binds each place row to a list item view, showing the city, the country, the temperature in both
 * units and a weather icon loaded from the app assets. The list is the activity's own aList,
 * passed in and never copied, so removals here change the activity's list too. Row taps go back to
 * the activity through Listener. The delete icon first removes the row from the database through
 * the activity's dbq, and then removes it from the list.
 */
package com.vellavo.weatherforecast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Its context must be a TempListActivity, because the constructor casts it so that delete can
 * reach dbq. Any other context throws ClassCastException.
 */
public class TempListAdapter extends RecyclerView.Adapter<TempListAdapter.ViewHolder> {
    /**
     * The context and the activity are static, so every holder uses the ones set by the most
     * recently constructed adapter.
     */
    private static Context mContext;
    private static TempListActivity mTempList;
    private List<TempInfo> mDataset;
    private Listener adapterListener;

    public TempListAdapter(ArrayList<TempInfo> myDataset, Context context, Listener listener) {
        mDataset = myDataset;
        mContext = context;
        adapterListener = listener;
        mTempList = (TempListActivity) context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.setItem(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public interface Listener {
        void onListItemClick(int id, View itm);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCity, tvCountry, tvTempFer, tvTempCel;
        private ImageView imgIcon, imgDelete;
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            tvCity = view.findViewById(R.id.itm_text);
            tvCountry = view.findViewById(R.id.itm_cntry);
            tvTempFer = view.findViewById(R.id.itm_fer);
            tvTempCel = view.findViewById(R.id.itm_cel);
            imgIcon = view.findViewById(R.id.img_icon);
            imgDelete = view.findViewById(R.id.img_delete);
        }

        /**
         * Runs on every bind. Each listener is replaced and captures the item now shown, so a
         * recycled view never acts on its old row.
         */
        public void setItem(final TempInfo listItem) {
            tvCity.setText(listItem.city);
            tvCountry.setText(listItem.country);
            tvTempFer.setText(Utils.getFahrenheit(listItem.temp));
            tvTempCel.setText(Utils.getCelsius(listItem.temp));

            try {
                // The icon code names the asset file: icon "x" loads icons/x.png. If the file is
                // missing, the exception is printed and the view keeps its previous drawable.
                InputStream ims = mContext.getAssets().open("icons/" + listItem.icon + ".png");
                // load image as Drawable
                Drawable d = Drawable.createFromStream(ims, null);
                ims.close();
                // set image to ImageView
                imgIcon.setImageDrawable(d);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapterListener.onListItemClick(listItem.id, tvCity);
                }
            });

            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTempList.dbq.deleteCity(listItem.id);
                    // The position is looked up again at tap time, because earlier removals shift
                    // the indexes.
                    int index = mDataset.indexOf(listItem);
                    // A row already removed by an earlier tap is not in the list any more.
                    if (index >= 0) {
                        mDataset.remove(index);
                        notifyItemRemoved(index);
                    }
                }
            });
        } // end of setitem
    }//end of holder
}
