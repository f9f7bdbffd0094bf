/*
 * Turns a caller-owned list of package names into RecyclerView rows. onCreateViewHolder inflates
 * app_list_item and keeps its three child views in a ViewHolder. onBindViewHolder fills them from
 * an AppListProvider made once in the constructor and from SettingsStore, then sends clicks to the
 * listener together with the row's package name. The adapter reads the list by position and never
 * changes it, so whoever owns it must notify the adapter after editing it. The sleep time is read
 * again from the store on every bind, so a rebind shows a newly saved value.
 */
package com.galverix.keepscreenon.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.apps.AppListProvider;
import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.util.SystemSettings;

import java.util.List;

/**
 * One row a package: its icon, its name and the sleep time saved under the package name plus
 * settingKeySuffix ("-1" never, "system", or milliseconds).
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {

    /**
     * Receives the clicked row view and the package bound to it, so the receiver does not have to
     * map positions back to packages.
     */
    public interface OnItemClickListener {
        void onItemClick(View item, String packageName);
    }

    private final Context context;
    private final List<String> packages;
    /**
     * Appended to each package name to form the store key: package com.alpha with suffix X reads
     * the key com.alphaX.
     */
    private final String settingKeySuffix;
    private final OnItemClickListener listener;
    private final AppListProvider appListProvider;

    public AppListAdapter(Context context, List<String> packages, String settingKeySuffix, OnItemClickListener listener) {
        this.context = context;
        this.packages = packages;
        this.settingKeySuffix = settingKeySuffix;
        this.listener = listener;
        this.appListProvider = new AppListProvider(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the item layout's layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String packageName = packages.get(position);
        holder.icon.setImageDrawable(appListProvider.loadIcon(packageName));
        holder.name.setText(appListProvider.getAppLabel(packageName));
        // A missing key falls back to "system", so a package that was never configured shows the
        // system timeout label.
        String sleepTime = SettingsStore.getSetting(context, packageName + settingKeySuffix, "system");
        if (sleepTime.equals("-1")) {
            holder.sleepTime.setText(R.string.sleep_time_never);
        } else if (sleepTime.equals("system")) {
            holder.sleepTime.setText(R.string.system_timeout);
        } else {
            // Any other value is taken as milliseconds and must parse as an int; integer division
            // drops the remainder, so "15500" shows as 15 seconds.
            holder.sleepTime.setText(SystemSettings.formatSeconds(context, Integer.parseInt(sleepTime) / 1000));
        }
        // Holders are recycled across positions, so each bind sets a new listener that captures
        // this row's package and replaces the previous one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, packageName);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    /**
     * Looks up the three child views once per inflated row, so binding does not search the
     * hierarchy each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView sleepTime;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.app_icon);
            name = (TextView) itemView.findViewById(R.id.app_name);
            sleepTime = (TextView) itemView.findViewById(R.id.sleep_time);
        }
    }
}
