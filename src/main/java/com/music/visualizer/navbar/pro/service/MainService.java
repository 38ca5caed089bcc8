/*
 * Runs a visualizer overlay in a system window laid along the navigation bar, plus an invisible
 * window one pixel wide that senses full-screen mode. onStartCommand builds both windows and
 * starts two loops on the main looper. The first is a checker that decides whether to hide the
 * visualizer and records whether music is audible; the second posts a redraw event every 50 ms.
 * The configuration receiver and the system UI visibility listener both edit the same
 * rootViewParams object and reapply it to the visualizer window. EventBus events from the settings
 * screens rebuild or clear the renderer, and onDestroy tears down what onStartCommand set up.
 */
package com.music.visualizer.navbar.pro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;

import com.music.visualizer.navbar.pro.MainActivity;
import com.music.visualizer.navbar.pro.SettingActivity;
import com.music.visualizer.navbar.pro.instance.ContextSessionData;
import com.music.visualizer.navbar.pro.instance.SessionData;
import com.music.visualizer.navbar.pro.ultils.Ultility;
import com.music.visualizer.navbar.pro.visualizer.VisualizerView;
import com.music.visualizer.navbar.pro.visualizer.renderer.Renderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.GraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.PerfectGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundBarWithLineGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundDotBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.RoundRectGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.SimpleRoundBarGraphBarRenderer;
import com.music.visualizer.navbar.pro.visualizer.renderer.custom.SquareDotBarRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainService extends Service {
    public static final String BACKGROUND_COLOR = "#99000000";
    private VisualizerView visualizerView;
    /**
     * Layout of the visualizer window. It is created in onStartCommand and later changed in place
     * by both the configuration receiver and the full-screen listener, and each of them resubmits
     * it with updateViewLayout.
     */
    private LayoutParams rootViewParams;
    private boolean isPortrait = true;
    private LinearLayout fullScreenCheckerView;
    private MediaPlayer mediaPlayer;
    /**
     * Set in onDestroy and checked at the start of each checker tick. Both of these run on the
     * main thread.
     */
    private boolean isDestroyed;
    /**
     * Repositions the visualizer on every configuration broadcast. It reads the current
     * orientation from the resources, not from anything carried in the intent.
     */
    private BroadcastReceiver mConfigurationChangeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // In landscape, when a bar exists, the window starts one bar height in from the
                // left and is widened by the same amount. It sits at the bottom with no vertical
                // offset.
                if (MainService.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    Ultility.log("Configuration change to landscape ...");
                    MainService.this.isPortrait = false;
                    MainService.this.rootViewParams.y = 0;
                    MainService.this.rootViewParams.x = Ultility.hasNavBar(MainService.this.getBaseContext()) ? Ultility.getNavBarHeight(MainService.this.getBaseContext()) : 0;
                    MainService.this.rootViewParams.width = Ultility.getScreenWidth(MainService.this.getBaseContext()) + (Ultility.hasNavBar(MainService.this.getBaseContext()) ? Ultility.getNavBarHeight(MainService.this.getBaseContext()) : 0);
                    MainService.this.rootViewParams.height = Ultility.getNavBarHeight(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.gravity = Gravity.BOTTOM;
                }else{
                    Ultility.log("Configuration change to portrait ...");
                    MainService.this.isPortrait = true;
                    // In portrait, y is minus the bar height. For example, a 126-px bar gives y
                    // -126 and height 126, with the window at the bottom right and as wide as the
                    // screen.
                    MainService.this.rootViewParams.y = Ultility.hasNavBar(MainService.this.getBaseContext()) ? -Ultility.getNavBarHeight(MainService.this.getBaseContext()) : 0;
                    MainService.this.rootViewParams.x = 0;
                    MainService.this.rootViewParams.width = Ultility.getScreenWidth(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.height = Ultility.getNavBarHeight(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                }
                // The receiver only changes the shared params object; nothing changes on screen
                // until this call resubmits it.
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.updateViewLayout(visualizerView, MainService.this.rootViewParams);
            }
        }
    };

    /**
     * Ticks every 1000 ms. Each tick does its checks on a new thread, and that thread posts the
     * next tick only when it finishes, so ticks never overlap. A tick that a thread posts after
     * onDestroy does nothing. The renderers are changed on the main thread, where onDraw and the
     * event handlers use them.
     */
    private Handler appCheckerHandler = new Handler(Looper.getMainLooper());
    /**
     * Each tick reads the settings and the checker view's screen position off the main thread. It
     * then hands the hide decision back to the main thread through appCheckerHandler.
     */
    private Runnable appCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainService.this.isDestroyed){
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    if (ContextSessionData.getInstance(MainService.this.getBaseContext()).isVisualizerEnable){
                        boolean isInBlackList = false;
                        String topApp = ContextSessionData.getInstance(MainService.this.getBaseContext()).currentRunningPackage;
                        // An empty package skips the blacklist scan, so the visualizer is not
                        // hidden on that account. This happens when the accessibility service has
                        // reported nothing or has stopped.
                        if (!ContextSessionData.getInstance(MainService.this.getBaseContext()).currentRunningPackage.equals("")){
                            for (int i = 0; i < ContextSessionData.getInstance(MainService.this.getBaseContext()).blackListApp.size(); i++){
                                if (ContextSessionData.getInstance(MainService.this.getBaseContext()).blackListApp.get(i).equals(topApp)){
                                    isInBlackList = true;
                                    break;
                                }
                            }
                        }
                        boolean isRunningOnFullScreenApp = false;
                        // The checker view is one pixel wide and as tall as the screen. When its
                        // top is at y 0, this is taken as a full-screen app, but only while
                        // hideOnFullScreenApp is on.
                        int[] location = new int[2];
                        MainService.this.fullScreenCheckerView.getLocationOnScreen(location);

                        if (location[1] == 0 && ContextSessionData.getInstance(MainService.this.getBaseContext()).hideOnFullScreenApp){
                            isRunningOnFullScreenApp = true;
                        }
                        final boolean isHidden = isInBlackList || isRunningOnFullScreenApp;
                        MainService.this.appCheckerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // When not hidden, renderers are rebuilt only if the view has
                                // none, so a renderer that is already showing is not recreated on
                                // each tick.
                                if (isHidden){
                                    //turn off
                                    MainService.this.visualizerView.clearRenderers();
                                }else{
                                    if (MainService.this.visualizerView.getmRenderers().size() == 0){
                                        MainService.this.updateVisualizationRenderer();
                                    }
                                }
                            }
                        });
                        // Music counts as active only when it is playing, the ringer is normal or
                        // vibrate rather than silent, and the music stream volume is above zero.
                        AudioManager audioManager = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        SessionData.getInstance().isMusicActive = audioManager.isMusicActive() && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0;
                    }
                    // The next tick is scheduled whether or not the visualizer is enabled. The
                    // running loop therefore picks up the visualizer being switched back on.
                    MainService.this.appCheckerHandler.postDelayed(appCheckerRunnable, 1000);
                }
            }).start();
        }
    };
    /**
     * Created along with the service, so it is bound to the main thread's looper.
     */
    private Handler visualUpdateHandler = new Handler();
    /**
     * Posts a VisualUpdateMessageEvent and reschedules itself every 50 ms, which is about 20
     * events a second, until onDestroy removes it.
     */
    private Runnable visualUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new VisualizerView.VisualUpdateMessageEvent());
            MainService.this.visualUpdateHandler.postDelayed(this, 50);
        }
    };
    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start of the running service keeps the overlay it already has.
        if (this.visualizerView != null){
            return START_STICKY;
        }
        // The loops are posted before the views exist. Because onStartCommand runs on the main
        // thread, neither runnable can run until this method returns, and by then both windows
        // have been added.
        this.registerBroadcast();
        EventBus.getDefault().register(this);
        this.appCheckerHandler.post(this.appCheckerRunnable);
        this.visualUpdateHandler.post(this.visualUpdateRunnable);
        this.visualizerView = new VisualizerView(this);
        // The visualizer captures the output mix, so the player needs no data source.
        this.mediaPlayer = new MediaPlayer();
        this.visualizerView.link(this.mediaPlayer);
        // Needs visualizerView to be set above, because it clears and adds renderers on that view.
        this.updateVisualizationRenderer();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        this.rootViewParams = new LayoutParams();
        this.rootViewParams.width = Ultility.getScreenWidth(this.getBaseContext());
        this.rootViewParams.height = Ultility.getNavBarHeight(this);
        this.rootViewParams.x = 0;
        this.rootViewParams.y =  Ultility.hasNavBar(this)? -Ultility.getNavBarHeight(this) : 0;
        this.rootViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        // The window can take neither focus nor touches, so taps fall through to whatever lies
        // beneath it. FLAG_KEEP_SCREEN_ON keeps the display awake while the window is shown.
        this.rootViewParams.type = LayoutParams.TYPE_TOAST;
        this.rootViewParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_HARDWARE_ACCELERATED;
        this.rootViewParams.format = PixelFormat.TRANSLUCENT;
        wm.addView(this.visualizerView, this.rootViewParams);

        //full screen checker
        this.fullScreenCheckerView = new LinearLayout(this);
        // Fires when the system UI visibility changes. The full-screen layout applies only when
        // the value is exactly fullscreen plus hide-navigation; any other combination restores the
        // portrait layout.
        this.fullScreenCheckerView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Ultility.log("visibility " + visibility);
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (visibility == View.SYSTEM_UI_FLAG_FULLSCREEN + View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    int plusHeight = 0;
                    if (Ultility.hasNavBar(MainService.this.getBaseContext())){
                        plusHeight = Ultility.getNavBarHeight(MainService.this.getBaseContext());
                    }
                    // In full screen there is no offset, and when a bar exists the window is
                    // widened by the bar height, for example 1080 + 126 = 1206.
                    MainService.this.rootViewParams.y = 0;
                    MainService.this.rootViewParams.x = 0;
                    MainService.this.rootViewParams.width = Ultility.getScreenWidth(MainService.this.getBaseContext()) + plusHeight;
                    MainService.this.rootViewParams.height = Ultility.getNavBarHeight(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                }else{
                    MainService.this.rootViewParams.y = Ultility.hasNavBar(MainService.this.getBaseContext()) ? -Ultility.getNavBarHeight(MainService.this.getBaseContext()) : 0;
                    MainService.this.rootViewParams.x = 0;
                    MainService.this.rootViewParams.width = Ultility.getScreenWidth(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.height = Ultility.getNavBarHeight(MainService.this.getBaseContext());
                    MainService.this.rootViewParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                }
                wm.updateViewLayout(visualizerView, MainService.this.rootViewParams);
            }
        });
        LayoutParams params = new LayoutParams();
        params.type = LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_HARDWARE_ACCELERATED;
        params.format = PixelFormat.TRANSLUCENT;
        // The view is one pixel wide and full height, so it can report the system UI visibility
        // and its top position while taking up a single pixel column.
        params.width = 1;
        params.height = LayoutParams.MATCH_PARENT;

        wm.addView(this.fullScreenCheckerView, params);

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterBroadcast();
        EventBus.getDefault().unregister(this);
        // Stops both loops, removes both overlay views and releases the player.
        this.isDestroyed = true;
        this.appCheckerHandler.removeCallbacks(this.appCheckerRunnable);
        this.visualUpdateHandler.removeCallbacks(this.visualUpdateRunnable);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.removeView(this.visualizerView);
        wm.removeView(this.fullScreenCheckerView);
        this.mediaPlayer.release();
    }

    private void registerBroadcast(){
        registerReceiver(mConfigurationChangeBroadcast, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }
    private void unregisterBroadcast(){
        unregisterReceiver(mConfigurationChangeBroadcast);
    }
    /**
     * Does nothing when the visualizer is disabled. Otherwise it clears the view and adds one new
     * renderer whose class matches MainActivity.TEMPLATE_DATA at the saved templateIndex. Every
     * renderer choice is built with the same arguments.
     */
    private void updateVisualizationRenderer(){
        if (ContextSessionData.getInstance(this.getBaseContext()).isVisualizerEnable){
            this.visualizerView.clearRenderers();
            Renderer renderer = null;
            int index = ContextSessionData.getInstance(this.getBaseContext()).templateIndex;
            if (MainActivity.TEMPLATE_DATA[index] == GraphBarRenderer.class){
                renderer = new GraphBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == PerfectGraphBarRenderer.class){
                renderer = new PerfectGraphBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == RoundBarWithLineGraphBarRenderer.class){
                renderer = new RoundBarWithLineGraphBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == RoundDotBarRenderer.class){
                renderer = new RoundDotBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == RoundRectGraphBarRenderer.class){
                renderer = new RoundRectGraphBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == SimpleRoundBarGraphBarRenderer.class){
                renderer = new SimpleRoundBarGraphBarRenderer(this.getBaseContext(), 4, false);
            }else if (MainActivity.TEMPLATE_DATA[index] == SquareDotBarRenderer.class){
                renderer = new SquareDotBarRenderer(this.getBaseContext(), 4, false);
            }
            this.visualizerView.addRenderer(renderer);
        }
    }
    /**
     * Both handlers run on the main thread, where the renderers are used. Each one rebuilds the
     * renderer from the current settings, or clears it when the visualizer is off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainActivity.TemplateChangeMessageEvent event){
        if (ContextSessionData.getInstance(this.getBaseContext()).isVisualizerEnable){
            this.updateVisualizationRenderer();
        }else{
            this.visualizerView.clearRenderers();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SettingActivity.VisualizerEnableMessageEvent event){
        if (ContextSessionData.getInstance(this.getBaseContext()).isVisualizerEnable){
            this.updateVisualizationRenderer();
        }else{
            this.visualizerView.clearRenderers();
        }
    }
}
