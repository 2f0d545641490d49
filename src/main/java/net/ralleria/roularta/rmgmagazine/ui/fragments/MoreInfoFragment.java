/*
 * Lists the titles from the more_info_titles array in a vertical RecyclerView. Tapping row n opens
 * a WebViewDialog on BASE_URL followed by entry n of more_info_paths. The two arrays are paired by
 * index, so they must keep the same order, and paths must be at least as long as titles, which
 * sets the row count.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;

/**
 * The "more info" page: links to the magazine's pages, each opened in a web dialog.
 */
public class MoreInfoFragment extends Fragment {
    /**
     * Kept in a field so setupRecyclerView can be called again once the view exists.
     */
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_info_fragment, container, false);
        recyclerView = view.findViewById(R.id.more_info_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        setupRecyclerView();
        return view;
    }

    public void setupRecyclerView() {
        // Returns without doing anything before onCreateView has run or while the fragment is
        // detached; getResources would throw without a context.
        if (recyclerView == null || getContext() == null) return;
        final String[] titles = getResources().getStringArray(R.array.more_info_titles);
        final String[] paths = getResources().getStringArray(R.array.more_info_paths);
        // The anonymous adapter keeps the arrays read here; later resource changes need another
        // call to this method.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // An empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.more_info_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(v ->
                        new WebViewDialog(getActivity(), WebserviceConstants.BASE_URL + paths[position]).show());
            }

            @Override
            public int getItemCount() {
                return titles.length;
            }
        });
    }
}
