/*
 * Shows a list of VPN countries as RecyclerView rows, each with a flag, a display name and a
 * network icon, and reports taps through RegionListAdapterInterface. setRegions rebuilds the list
 * with an empty Country at index 0. Rows whose country code is null show the fastest-server text.
 * A tap on row 0 sends the country that connectToBestServer picks. The list passed to the
 * constructor is used as given, so only setRegions adds that first entry.
 */
package com.obviro.vpn.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.anchorfree.hydrasdk.api.data.Country;
import com.obviro.vpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegionFreeListAdapter extends RecyclerView.Adapter<RegionFreeListAdapter.ViewHolder> {
    private Context context;
    /**
     * May be null until set, and getItemCount then reports 0 rows.
     */
    private List<Country> regions;
    private RegionListAdapterInterface listAdapterInterface;

    public RegionFreeListAdapter(Context context, RegionListAdapterInterface listAdapterInterface, List<Country> list) {
        this.listAdapterInterface = listAdapterInterface;
        this.context = context;
        this.regions = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        Country country = this.regions.get(position);
        String countryCode = country.getCountry();
        // Runs before the null check because getDrawableFromAssets handles a null code itself by
        // returning the default flag.
        Drawable drawableFromAssets = getDrawableFromAssets(countryCode);
        if (countryCode != null) {
            viewHolder.regionTitle.setText(getCountryName(countryCode));
            viewHolder.imgNetwork.setVisibility(View.VISIBLE);
        } else {
            viewHolder.regionTitle.setText("Select the fastest server");
            // INVISIBLE hides the icon but keeps its space in the row.
            viewHolder.imgNetwork.setVisibility(View.INVISIBLE);
        }
        System.out.println(">>>>>Servers are:::::" + country.getServers());
        viewHolder.imgFlag.setImageDrawable(drawableFromAssets);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first entry stands for "fastest server"
                if (viewHolder.getAdapterPosition() == 0) {
                    // The position is read when the row is clicked, not captured at bind time, so
                    // it follows later changes to the list.
                    listAdapterInterface.onCountrySelected(connectToBestServer(regions));
                    return;
                }
                listAdapterInterface.onCountrySelected(regions.get(viewHolder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        if (this.regions != null) {
            return this.regions.size();
        }
        return 0;
    }

    public void setRegions(List<Country> list) {
        // Placeholder entry at index 0 for the "fastest server" row
        this.regions = new ArrayList<>();
        this.regions.add(new Country());
        // A list of three countries gives four rows, because the placeholder comes first.
        this.regions.addAll(list);
        notifyDataSetChanged();
    }

    private String getCountryName(String countryCode) {
        // An empty language with the upper-cased code, e.g. "us" becoming "US", gives the country
        // name in the device's default locale.
        return new Locale("", countryCode.toUpperCase(Locale.ROOT)).getDisplayCountry();
    }

    private Drawable getDrawableFromAssets(String countryCode) {
        if (countryCode != null) {
            try {
                // Code "de" opens flags/DE.png; the finally block closes the stream once it has
                // been decoded.
                InputStream flagStream = this.context.getAssets().open("flags/" + countryCode.toUpperCase(Locale.ROOT) + ".png");
                try {
                    return Drawable.createFromStream(flagStream, null);
                } finally {
                    flagStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null code or when the asset cannot be opened or read.
        return this.context.getResources().getDrawable(R.drawable.default_flag);
    }

    // Picks the country with the most servers, skipping the placeholder at index 0 unless no
    // country follows it
    private Country connectToBestServer(List<Country> list) {
        // For [placeholder, A(3), B(5), C(5)], A sets index 1, B raises it to 2, and C's tie does
        // not replace B, so B is returned. If every country has zero servers, index stays 1.
        int index = list.size() > 1 ? 1 : 0;
        int bestServer = 0;
        // Starts at 1 so the placeholder at index 0 is never compared.
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).getCountry() != null && bestServer < list.get(i).getServers()) {
                bestServer = list.get(i).getServers();
                index = i;
            }
        }
        return list.get(index);
    }

    public interface RegionListAdapterInterface {
        void onCountrySelected(Country country);
    }

    /**
     * Looks up the flag, icon and title views once per inflated list_item row, so rebinding reuses
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgFlag;
        ImageView imgNetwork;
        TextView regionTitle;

        public ViewHolder(View view) {
            super(view);
            this.imgFlag = view.findViewById(R.id.imgFlag);
            this.imgNetwork = view.findViewById(R.id.imgNetwork);
            this.regionTitle = view.findViewById(R.id.txtCountryName);
        }
    }
}
