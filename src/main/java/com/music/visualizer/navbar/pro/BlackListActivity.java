/*
 * Shows each launcher activity on the device, except those of this app, with a checkbox that adds
 * or removes its package name in the session's blacklist and saves the list after each change. The
 * launcher query runs in LoadApplication, which fills both the session's app list and this
 * screen's copy and announces each row as it is added. On success it marks the session load done,
 * so later visits only copy the cached list in onCreate. The checkbox listener and the row click
 * both read and write ContextSessionData.blackListApp directly, and a row click rebinds its row so
 * the checkbox follows the list.
 */
package com.music.visualizer.navbar.pro;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.music.visualizer.navbar.pro.entity.ApplicationInfo;
import com.music.visualizer.navbar.pro.instance.ContextSessionData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import music.visualizer.navbar.pro.R;

public class BlackListActivity extends TransitionAnimationActivity {

    /**
     * The screen's own copy of the app list, which rows index into; it is filled either from the
     * session cache in onCreate or row by row by LoadApplication.
     */
    private ArrayList<ApplicationInfo> arrApp;
    private RecyclerView rv_app;
    private AppAdapter adapter;
    private ProgressBar progress;
    private ImageView imv_back;
    /**
     * The running load, kept so onDestroy can cancel it; onPostExecute sets it back to null.
     */
    private LoadApplication loadApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);

        // Copying element by element gives this screen its own list, so clearing it in
        // onPreExecute or onDestroy leaves the session's cached entries in place.
        arrApp = new ArrayList<>();
        for (int i = 0; i < ContextSessionData.getInstance(getBaseContext()).arrApp.size(); i++) {
            arrApp.add(ContextSessionData.getInstance(getBaseContext()).arrApp.get(i));
        }

        imv_back = findViewById(R.id.imv_back);
        imv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progress = findViewById(R.id.progress);
        rv_app = findViewById(R.id.rv_app);
        rv_app.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppAdapter();
        rv_app.setAdapter(adapter);

        // The installed app list is only queried once per session
        if(!ContextSessionData.getInstance(getBaseContext()).isLoadArrAppDone) {
            // A cancelled or failed load leaves isLoadArrAppDone unset, so the next visit starts a
            // new task here.
            loadApplication = new LoadApplication();
            loadApplication.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) makes isCancelled() true, so the loop in doInBackground stops before its
        // next app; AsyncTask then skips onPostExecute, so the session flag stays unset.
        if(arrApp != null) {
            arrApp.clear();
            arrApp = null;
        }
        adapter = null;
        rv_app = null;
        if(loadApplication != null) {
            loadApplication.cancel(true);
            loadApplication = null;
        }
    }

    /**
     * Rows come from arrApp; the checkbox and the row click both edit the session blacklist.
     */
    public class AppAdapter extends RecyclerView.Adapter<AppVH> implements  View.OnClickListener {

        @Override
        public AppVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppVH(LayoutInflater.from(getBaseContext()).inflate(R.layout.item_blacklist_app, parent, false));
        }

        @Override
        public void onBindViewHolder(AppVH holder, int position) {
            // A position past the end of arrApp binds nothing and leaves the row's old views as
            // they were.
            if (position < arrApp.size()) {
                // The icon is the PNG byte array built in doInBackground, which Glide decodes.
                Glide.with(getBaseContext()).load(arrApp.get(position).getIcon()).crossFade().into(holder.imv_app_icon);
                holder.tv_app_name.setText(arrApp.get(position).getName());
                holder.tv_packagename.setText(arrApp.get(position).getPackageName());

                // Holders are recycled, so setChecked below would otherwise fire the listener left
                // from the previous row and add or remove that row's package.
                holder.cb_1st.setOnCheckedChangeListener(null);
                // The tag carries the package name, so the listener reads the package of whichever
                // row the box is bound to when it fires rather than a captured position.
                holder.cb_1st.setTag(arrApp.get(position).getPackageName());

                // Linear scan by package name with no break; the result only records whether any
                // entry matches.
                boolean isChecked1 = false;
                for(int i = 0; i <
                        ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                    if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(arrApp.get(position).getPackageName())) {
                        isChecked1 = true;
                    }
                }
                holder.cb_1st.setChecked(isChecked1);
                holder.cb_1st.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        String packageName = (String) compoundButton.getTag();
                        // Checking adds the package once and saves only when it was absent;
                        // unchecking removes the first matching entry and saves. Unchecking a
                        // package that isn't in the list writes nothing.
                        if (b) {
                            boolean isDuplicate = false;
                            for(int i = 0; i <
                                    ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                                if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(packageName)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                            if(!isDuplicate) {
                                ContextSessionData.getInstance(getBaseContext()).blackListApp.add(packageName);
                                ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                            }
                        } else {
                            for(int i = 0; i <
                                    ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                                if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(packageName)) {
                                    ContextSessionData.getInstance(getBaseContext()).blackListApp.remove(i);
                                    ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                                    break;
                                }
                            }
                        }
                    }
                });

                // The whole row is clickable too and shares the adapter's single onClick.
                holder.itemView.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return arrApp.size();
        }

        /**
         * Works out current membership from the blacklist, not the checkbox, flips it, and applies
         * the same add or remove as the checkbox listener. Example: with blacklist ["a", "b"],
         * clicking row "b" finds it (true), flips to false, removes entry 1 and saves, leaving
         * ["a"].
         */
        @Override
        public void onClick(View view) {
            int position = rv_app.getChildAdapterPosition(view);
            String packageName = arrApp.get(position).getPackageName();
            boolean isChecked = false;
            for(int i = 0; i <
                    ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(arrApp.get(position).getPackageName())) {
                    isChecked = true;
                }
            }

            // Clicking the row toggles the blacklist state
            isChecked = !isChecked;

            if (isChecked) {
                boolean isDuplicate = false;
                for(int i = 0; i <
                        ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                    if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(packageName)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if(!isDuplicate) {
                    ContextSessionData.getInstance(getBaseContext()).blackListApp.add(packageName);
                    ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                }
            } else {
                for(int i = 0; i <
                        ContextSessionData.getInstance(getBaseContext()).blackListApp.size(); i++) {
                    if(ContextSessionData.getInstance(getBaseContext()).blackListApp.get(i).equals(packageName)) {
                        ContextSessionData.getInstance(getBaseContext()).blackListApp.remove(i);
                        ContextSessionData.getInstance(getBaseContext()).overwriteDataToPreferences();
                        break;
                    }
                }
            }

            // The rebind detaches the listener before setChecked, so the box shows the new state
            // without a second add or remove.
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Looks up the four row views once, when the holder is created.
     */
    public class AppVH extends RecyclerView.ViewHolder {

        public ImageView imv_app_icon;
        public TextView tv_app_name;
        public TextView tv_packagename;
        public AppCompatCheckBox cb_1st;

        public AppVH(View itemView) {
            super(itemView);
            imv_app_icon = itemView.findViewById(R.id.imv_app_icon);
            tv_app_name = itemView.findViewById(R.id.tv_app_name);
            tv_packagename = itemView.findViewById(R.id.tv_packagename);
            cb_1st = itemView.findViewById(R.id.cb_1st);
        }
    }

    /**
     * Runs in this order: onPreExecute clears the screen copy and shows progress, doInBackground
     * queries and appends to both lists, onProgressUpdate announces each insert, and onPostExecute
     * records success and hides progress.
     */
    private class LoadApplication extends AsyncTask<Void,Void,Void> {

        /**
         * Set by the catch in doInBackground; onPostExecute reads it to decide whether the session
         * load counts as done.
         */
        private boolean isFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load starts from an empty list; the adapter has not laid out the copy yet.
            arrApp.clear();
            try{
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Loads run one after another, so a cancelled or failed load has ended before this
                // one drops what it left in the session list.
                ContextSessionData.getInstance(getBaseContext()).arrApp.clear();
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // With flags 0 every MAIN/LAUNCHER activity is returned. An app with several
                // launcher activities therefore gives several rows with the same package name.
                final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(mainIntent, 0);

                for (ResolveInfo ri : resolveInfos) {
                    // The screen was closed, and the next visit loads again.
                    if (isCancelled()) {
                        break;
                    }
                    // Icons may be adaptive or vector drawables, so each is drawn onto a bitmap.
                    Drawable icon = ri.activityInfo.loadIcon(getPackageManager());
                    // getIntrinsicWidth and getIntrinsicHeight return -1 for a drawable without an
                    // intrinsic size, and createBitmap rejects sizes below 1, so both are clamped.
                    // A drawable reporting -1 by -1 becomes a 1 by 1 bitmap.
                    Bitmap bitmapIcon = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, bitmapIcon.getWidth(), bitmapIcon.getHeight());
                    icon.draw(new Canvas(bitmapIcon));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the bytes
                    // stored as the row's icon.
                    bitmapIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);

                    ApplicationInfo applicationInfoToShow = new ApplicationInfo();
                    applicationInfoToShow.setName(ri.loadLabel(getPackageManager()).toString());
                    applicationInfoToShow.setIcon(stream.toByteArray());
                    applicationInfoToShow.setPackageName(ri.activityInfo.packageName);

                    // This app itself is never offered for the blacklist
                    if(!applicationInfoToShow.getPackageName().equals(getPackageName())) {
                        // Both lists get the same entry in the same order. publishProgress then
                        // passes the insert to the main thread.
                        ContextSessionData.getInstance(getBaseContext()).
                                arrApp.add(applicationInfoToShow);
                        arrApp.add(applicationInfoToShow);
                        publishProgress();
                    }
                }
            } catch (Exception ex) {
                // Any exception ends the loop, and entries already added stay in both lists.
                ex.printStackTrace();
                isFailed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try{
                // The index is read when the update runs on the main thread, not when it was
                // published. If several updates queue up, each uses the last index at that moment.
                adapter.notifyItemInserted(ContextSessionData.getInstance(getBaseContext())
                        .arrApp.size() - 1);
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The flag is set before the refresh, so any later visit skips the query and uses the
            // cached list. A load that failed leaves it unset, so the next visit queries again.
            ContextSessionData.getInstance(getBaseContext()).isLoadArrAppDone = !isFailed;

            try{
                // A full refresh after the load rebinds every row against the final list.
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try{
                progress.setVisibility(View.GONE);
            } catch (Exception ex) {
            }

            // Clearing the field leaves onDestroy with no finished task to cancel.
            loadApplication = null;
        }
    }
}
