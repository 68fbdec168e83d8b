/*
 * Lists complaints, one row per Complaint, showing its name, who reported it, whom it is against
 * and the day it was created. Binding only copies model fields into the row views. Tapping a row
 * starts ComplaintDetails with just the complaint's id as the complaintId extra, so the details
 * screen has to load everything else itself. The adapter only reads the list, so the owner must
 * call the notify methods after changing it.
 */
package com.renreza.roomies.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renreza.roomies.R;
import com.renreza.roomies.activities.details.ComplaintDetails;
import com.renreza.roomies.models.Complaint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AdapterComplaints extends RecyclerView.Adapter<AdapterComplaints.CustomViewHolder> {
    private final Activity activity;
    /**
     * Held by reference as given, so binds always read the owner's current contents.
     */
    private final ArrayList<Complaint> listComplaints;

    public AdapterComplaints(Activity activity, ArrayList<Complaint> listComplaints) {
        this.activity = activity;
        this.listComplaints = listComplaints;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_complaints, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        Complaint complaint = listComplaints.get(position);

        // Both day and month are padded to two digits, and only the date part of dateCreated is
        // shown.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String dateCreated = simpleDateFormat.format(complaint.dateCreated);
        holder.textViewListItemComplaintDateCreated.setText(dateCreated);
        holder.textViewListItemComplaintReportedByUserName.setText(complaint.createdByUserName);
        holder.textViewListItemComplaintName.setText(complaint.complaintName);
        holder.textViewListItemComplaintAgainstUserName.setText(complaint.complaintAgainstUserName);

        holder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(activity, ComplaintDetails.class);
            // The key complaintId is the contract with ComplaintDetails, which needs that key to
            // find the id.
            intent.putExtra("complaintId", complaint.complaintId);
            activity.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data has loaded.
        if (listComplaints != null)
            return listComplaints.size();
        return 0;
    }

    /**
     * Looks up the four text views once when a row is inflated, so binds only set text.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textViewListItemComplaintName;
        public TextView textViewListItemComplaintReportedByUserName;
        public TextView textViewListItemComplaintDateCreated;
        public TextView textViewListItemComplaintAgainstUserName;

        public CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            textViewListItemComplaintName = itemView.findViewById(R.id.textViewListItemComplaintName);
            textViewListItemComplaintReportedByUserName = itemView.findViewById(R.id.textViewListItemComplaintReportedByUserName);
            textViewListItemComplaintDateCreated = itemView.findViewById(R.id.textViewListItemComplaintDateCreated);
            textViewListItemComplaintAgainstUserName = itemView.findViewById(R.id.textViewListItemComplaintAgainstUserName);
        }
    }
}
