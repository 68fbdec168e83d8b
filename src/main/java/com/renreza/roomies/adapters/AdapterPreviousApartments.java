/*
 * Shows each PreviousApartment in the list with its name and either a no-rating label or a row of
 * five stars. A rating of -1 selects the label. Ratings 0 to 5 fill that many stars, in order,
 * with the solid icon and draw the rest as outlines. Every bind sets the visibility of the label
 * and all five stars, and every handled rating sets all five icons. This matters because
 * RecyclerView reuses holders, and a row would otherwise keep what an earlier apartment left
 * behind.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renreza.roomies.R;
import com.renreza.roomies.models.PreviousApartment;

import java.util.ArrayList;

/**
 * The list is kept by reference and read by position on each bind. The activity supplies the
 * resources and the theme used to load the star drawables.
 */
public class AdapterPreviousApartments extends RecyclerView.Adapter<AdapterPreviousApartments.CustomViewHolder> {

    private final Activity activity;
    private final ArrayList<PreviousApartment> listPreviousApartments;

    public AdapterPreviousApartments(Activity activity, ArrayList<PreviousApartment> listPreviousApartments) {

        this.activity = activity;
        this.listPreviousApartments = listPreviousApartments;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated without being attached to the parent, because RecyclerView adds them
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_profile_previous_apartments, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        // position indexes straight into the list, so the list must not shrink without the adapter
        // being notified, or get() throws.
        PreviousApartment previousApartment = listPreviousApartments.get(position);

        holder.userProfilePreviousApartmentName.setText(previousApartment.apartmentName);

        // A rating of -1 means the apartment has not been rated
        if (previousApartment.rating == -1) {
            // A recycled holder may show a rated apartment, so the label comes back and the stars
            // are hidden before returning.
            holder.userProfilePreviousApartmentNoRating.setVisibility(View.VISIBLE);
            holder.userProfilePreviousApartmentStar1.setVisibility(View.GONE);
            holder.userProfilePreviousApartmentStar2.setVisibility(View.GONE);
            holder.userProfilePreviousApartmentStar3.setVisibility(View.GONE);
            holder.userProfilePreviousApartmentStar4.setVisibility(View.GONE);
            holder.userProfilePreviousApartmentStar5.setVisibility(View.GONE);
            // Returning here skips the switch. Star icons set by an earlier rated bind remain on
            // the holder but stay hidden.
            return;
        }

        // Only rated apartments reach this point. Hiding the label and showing all five stars
        // undoes the state an unrated row may have left on this holder.
        holder.userProfilePreviousApartmentNoRating.setVisibility(View.GONE);
        holder.userProfilePreviousApartmentStar1.setVisibility(View.VISIBLE);
        holder.userProfilePreviousApartmentStar2.setVisibility(View.VISIBLE);
        holder.userProfilePreviousApartmentStar3.setVisibility(View.VISIBLE);
        holder.userProfilePreviousApartmentStar4.setVisibility(View.VISIBLE);
        holder.userProfilePreviousApartmentStar5.setVisibility(View.VISIBLE);

        // Only -1 through 5 are handled. Any other value, such as 7 or -2, matches no case, so the
        // stars stay visible with whatever icons the holder already had from its layout or a
        // previous bind.
        switch (previousApartment.rating) {
            // Zero is a rating with no stars earned: all five stars are shown as outlines, unlike
            // -1, which hides them.
            case 0:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                break;
            // Each case sets all five icons, not just the ones that differ, so a holder reused
            // from a higher rating drops its extra solid stars. For a rating of 1, only the first
            // star is solid.
            case 1:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                break;
            // A rating of 2 gives solid stars one and two and outlines for three to five.
            case 2:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                break;
            // A rating of 3 fills stars one to three. A holder last bound to a 5 turns its fourth
            // and fifth stars back to outlines here.
            case 3:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                break;
            // A rating of 4 leaves only the fifth star as an outline.
            case 4:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_outline_24, activity.getTheme()));
                break;
            // A rating of 5 is the highest handled value, and all five stars are solid.
            case 5:
                holder.userProfilePreviousApartmentStar1.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar2.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar3.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar4.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                holder.userProfilePreviousApartmentStar5.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_star_24, activity.getTheme()));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so the view shows no rows instead of failing.
        return listPreviousApartments != null ? listPreviousApartments.size() : 0;
    }

    /**
     * Keeps references to the name, the no-rating label and the five star images, looked up once
     * for each inflated row.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView userProfilePreviousApartmentName, userProfilePreviousApartmentNoRating;
        /**
         * Star1 comes first in the fill order used by the switch and is the only star made solid
         * for a rating of 1.
         */
        public ImageView userProfilePreviousApartmentStar1, userProfilePreviousApartmentStar2, userProfilePreviousApartmentStar3, userProfilePreviousApartmentStar4, userProfilePreviousApartmentStar5;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);

            userProfilePreviousApartmentName = itemView.findViewById(R.id.userProfilePreviousApartmentName);
            userProfilePreviousApartmentNoRating = itemView.findViewById(R.id.userProfilePreviousApartmentNoRating);
            userProfilePreviousApartmentStar1 = itemView.findViewById(R.id.userProfilePreviousApartmentStar1);
            userProfilePreviousApartmentStar2 = itemView.findViewById(R.id.userProfilePreviousApartmentStar2);
            userProfilePreviousApartmentStar3 = itemView.findViewById(R.id.userProfilePreviousApartmentStar3);
            userProfilePreviousApartmentStar4 = itemView.findViewById(R.id.userProfilePreviousApartmentStar4);
            userProfilePreviousApartmentStar5 = itemView.findViewById(R.id.userProfilePreviousApartmentStar5);

            // New rows start with the stars hidden. Every bind then sets their visibility either
            // way, so this state only lasts until the first bind.
            userProfilePreviousApartmentStar1.setVisibility(View.GONE);
            userProfilePreviousApartmentStar2.setVisibility(View.GONE);
            userProfilePreviousApartmentStar3.setVisibility(View.GONE);
            userProfilePreviousApartmentStar4.setVisibility(View.GONE);
            userProfilePreviousApartmentStar5.setVisibility(View.GONE);
        }
    }
}
