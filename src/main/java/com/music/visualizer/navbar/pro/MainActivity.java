/*
 * Lists the visualizer templates, one row per renderer class in TEMPLATE_DATA, and marks the row
 * whose index matches the session's templateIndex. Each row previews its renderer on random FFT
 * bytes. onCreate builds one sample array and one renderer per template up front, and each bind
 * hands the pair at that position to the row's VisualizerView. Tapping a different row stores its
 * position as templateIndex, saves it, rebinds the old and new rows and posts a
 * TemplateChangeMessageEvent on the default EventBus. While shouldShowPreview is set, it also
 * offers to open a preview video.
 */
package com.music.visualizer.navbar.pro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.music.visualizer.navbar.pro.instance.ContextSessionData;
import com.music.visualizer.navbar.pro.visualizer.FFTData;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;
import com.music.visualizer.navbar.pro.visualizer.renderer.Renderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.GraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.PerfectGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundBarWithLineGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundDotBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundRectGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.SimpleRoundBarGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.SquareDotBarRenderer;

import java.util.Random;

import music.visualizer.navbar.pro.R;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends TransitionAnimationActivity {

    /**
     * Carries no data; its arrival alone signals that templateIndex changed, and it is posted from
     * the row click.
     */
    public static class TemplateChangeMessageEvent {

    }

    /**
     * Index i is shown as "Template i+1" and is the value stored as templateIndex. Reordering or
     * inserting classes changes which renderer a saved index selects.
     */
    public static final Class[] TEMPLATE_DATA = {RoundDotBarRenderer.class, SquareDotBarRenderer.class,
            SimpleRoundBarGraphBarRenderer.class, PerfectGraphBarRenderer.class, RoundRectGraphBarRenderer.class,
            RoundBarWithLineGraphBarRenderer.class, GraphBarRenderer.class};
    private RecyclerView rv_template;
    private TemplateAdapter adapter;
    /**
     * One random sample per template, made once in onCreate, so a row shows the same data on every
     * rebind.
     */
    private FFTData[] fftSampleData;
    /**
     * Matches TEMPLATE_DATA by index; an entry stays null if its class has no branch in the chain
     * in onCreate.
     */
    private Renderer[] renderers;
    private ImageView imv_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imv_setting = findViewById(R.id.imv_setting);
        imv_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), SettingActivity.class);
                startActivity(intent);
            }
        });

        // Random FFT data so every template preview has something to draw
        Random random = new Random();
        fftSampleData = new FFTData[TEMPLATE_DATA.length];
        for (int i = 0; i < fftSampleData.length; i++) {
            // 1024 random bytes per template, wrapped in FFTData.
            byte[] bytes = new byte[1024];
            random.nextBytes(bytes);
            fftSampleData[i] = new FFTData(bytes);
        }

        renderers = new Renderer[TEMPLATE_DATA.length];
        for (int i = 0; i < TEMPLATE_DATA.length; i++) {
            // Each class is matched by identity to its own constructor, all called with (context,
            // 8, true). A class in TEMPLATE_DATA without a branch here leaves renderer null, which
            // onBindViewHolder skips.
            Renderer renderer = null;

            if (TEMPLATE_DATA[i] == GraphBarRenderer.class) {
                renderer = new GraphBarRenderer(getBaseContext(), 8, true);
            } else {
                if (TEMPLATE_DATA[i] == PerfectGraphBarRenderer.class) {
                    renderer = new PerfectGraphBarRenderer(getBaseContext(), 8, true);
                } else {
                    if (TEMPLATE_DATA[i] == RoundBarWithLineGraphBarRenderer.class) {
                        renderer = new RoundBarWithLineGraphBarRenderer(getBaseContext(), 8, true);
                    } else {
                        if (TEMPLATE_DATA[i] == RoundDotBarRenderer.class) {
                            renderer = new RoundDotBarRenderer(getBaseContext(), 8, true);
                        } else {
                            if (TEMPLATE_DATA[i] == RoundRectGraphBarRenderer.class) {
                                renderer = new RoundRectGraphBarRenderer(getBaseContext(), 8, true);
                            } else {
                                if (TEMPLATE_DATA[i] == SimpleRoundBarGraphBarRenderer.class) {
                                    renderer = new SimpleRoundBarGraphBarRenderer(getBaseContext(), 8, true);
                                } else {
                                    if (TEMPLATE_DATA[i] == SquareDotBarRenderer.class) {
                                        renderer = new SquareDotBarRenderer(getBaseContext(), 8, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // One instance per template, reused by that row on every bind.
            renderers[i] = renderer;
        }

        rv_template = findViewById(R.id.rv_template);
        rv_template.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TemplateAdapter();
        rv_template.setAdapter(adapter);
    }

    /**
     * Tries the vnd.youtube scheme for the given video id first, then a web watch URL.
     */
    public void watchYoutubeVideo(String id){
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.youtube.com/watch?v=" + id));
        // Fall back to the browser when the YouTube app is not installed
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException ex) {
            startActivity(webIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The item count is fixed by TEMPLATE_DATA's length, and each position indexes both renderers
     * and fftSampleData.
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateVH> implements View.OnClickListener {

        @Override
        public TemplateVH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TemplateVH(LayoutInflater.from(getBaseContext()).inflate(R.layout.item_template_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(TemplateVH holder, int position) {
            // Holders are recycled between rows, so renderers are cleared before this row's own is
            // added; the same Renderer object goes back in each time the row binds.
            holder.visualizer_view.clearRenderers();
            Renderer renderer = renderers[position];
            if (renderer != null) {
                holder.visualizer_view.addRenderer(renderer);
            }
            holder.visualizer_view.updateVisualizerFFT(fftSampleData[position].bytes);

            // Numbering starts at 1, so position 0 shows "Template 1".
            holder.tv_template_name.setText("Template " + (position + 1));
            // Only the row equal to templateIndex shows ic_checked; a templateIndex outside 0 to
            // TEMPLATE_DATA.length - 1 checks no row.
            if (position == ContextSessionData.getInstance(
                    getBaseContext()).templateIndex) {
                holder.imv_used.setImageResource(R.drawable.ic_checked);
            } else {
                holder.imv_used.setImageResource(R.drawable.ic_unchecked);
            }

            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return TEMPLATE_DATA.length;
        }

        @Override
        public void onClick(View view) {
            // Example: with templateIndex 2 and row 5 tapped, the index becomes 5 and is saved,
            // then row 2 rebinds unchecked and row 5 checked. Tapping the row already selected
            // does nothing: no save, event or dialog.
            int previousPosition = ContextSessionData.
                    getInstance(getBaseContext()).templateIndex;
            int newPosition = rv_template.getChildAdapterPosition(view);

            if (newPosition != previousPosition) {
                ContextSessionData.getInstance(getBaseContext())
                        .templateIndex = newPosition;
                ContextSessionData.getInstance(getBaseContext())
                        .overwriteDataToPreferences();
                adapter.notifyItemChanged(previousPosition);
                adapter.notifyItemChanged(newPosition);
                // Posted after the new index is saved, so a subscriber reading the session sees
                // it.
                EventBus.getDefault().post(new TemplateChangeMessageEvent());

                if (ContextSessionData.getInstance(getBaseContext())
                        .shouldShowPreview) {
                    // "Later" has no callback, so shouldShowPreview stays set and the dialog
                    // returns on the next change.
                    new MaterialDialog.Builder(MainActivity.this)
                            .theme(Theme.DARK)
                            .title("Change template success")
                            .content("Do you want to preview selected template?")
                            .positiveText("Yes")
                            .negativeText("Later")
                            .neutralText("Never")
                            .cancelable(false)
                            .neutralColor(Color.parseColor("#ff5353"))
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                // "Never" clears shouldShowPreview and saves it, so later template
                                // changes skip this dialog.
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    ContextSessionData.getInstance(getBaseContext())
                                            .shouldShowPreview = false;
                                    ContextSessionData.getInstance(getBaseContext())
                                            .overwriteDataToPreferences();
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                // "Yes" shows a volume hint, then opens a fixed video id through
                                // watchYoutubeVideo.
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    Toast.makeText(getBaseContext()
                                                    .getApplicationContext(), "Turn your volume on and enjoy the visualize",
                                            Toast.LENGTH_LONG).show();
                                    watchYoutubeVideo("RI0saKrfQAo");
                                }
                            })
                            .show();
                }
            }
        }
    }

    private class TemplateVH extends RecyclerView.ViewHolder {

        VisualizerView visualizer_view;
        TextView tv_template_name;
        ImageView imv_used;

        /**
         * Looks up the row views once; setDemo(true) is called here because it doesn't depend on
         * the row, so recycled holders keep it.
         */
        TemplateVH(View itemView) {
            super(itemView);
            visualizer_view = itemView.findViewById(R.id.visualizer_view);
            tv_template_name = itemView.findViewById(R.id.tv_template_name);
            imv_used = itemView.findViewById(R.id.imv_used);
            visualizer_view.setDemo(true);
        }
    }
}
