/*
 * Drives the home screen's server grid through static state. setup stores the RecyclerView, the
 * grid container, the empty-state text and the selection listener, and gives the list a two-column
 * GridLayoutManager. refresh then rebuilds the adapter from ServerListUpdater's current list.
 * setup must run before refresh, because refresh reads the stored views. Tapping a row hands a
 * ServerItem for that server to the listener.
 */
package com.telmemex.vpn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cloud.freevpn.common.core.ServerSelection;
import cloud.freevpn.common.core.bean.ServerItem;
import cloud.freevpn.common.core.bean.VPNServer;
import cloud.freevpn.common.core.update.ServerListUpdater;
import cloud.freevpn.compat.vpn.OnServerSelectedListener;

/** The home screen's server grid over the stored list, the selected server marked. */
public class ServerListHelper {

    private static RecyclerView list;
    private static View grid;
    private static TextView noServers;
    private static OnServerSelectedListener listener;

    public static void setup(RecyclerView recyclerView, View gridLayout, TextView noServersText,
                             Context context, OnServerSelectedListener selectedListener) {
        list = recyclerView;
        grid = gridLayout;
        noServers = noServersText;
        listener = selectedListener;
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
    }

    public static void refresh(Context context) {
        // Read once per refresh; the adapter keeps showing this list and this selection until the
        // next refresh replaces it.
        final List<VPNServer> servers = ServerListUpdater.getServers();
        final VPNServer selected = ServerSelection.get();
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // Padding is in pixels, 24 on each side.
                row.setPadding(24, 24, 24, 24);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                VPNServer server = servers.get(position);
                // A row counts as selected only when both host and ip match, so two entries that
                // share a host but differ in ip are told apart.
                boolean isSelected = server.getHost().equals(selected.getHost()) && server.getIp().equals(selected.getIp());
                ((TextView) holder.itemView).setText((isSelected ? "✓ " : "") + server.getRegion() + "  " + server.getHost());
                // The listener is read from the static field at tap time, so a later setup call
                // redirects taps on an existing adapter.
                holder.itemView.setOnClickListener(v -> listener.onServerSelected(new ServerItem(server)));
            }

            @Override
            public int getItemCount() {
                return servers.size();
            }
        });
        // An empty list hides the grid and shows the no-servers text; any server reverses that.
        grid.setVisibility(servers.isEmpty() ? View.GONE : View.VISIBLE);
        noServers.setVisibility(servers.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public static boolean hasServers(Context context) {
        return !ServerListUpdater.getServers().isEmpty();
    }
}
