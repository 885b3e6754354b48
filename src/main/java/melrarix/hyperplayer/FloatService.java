/*
 * Runs a floating video window that is drawn over other apps and can be dragged and pinch-resized.
 * onCreate registers a receiver for outgoing-call and phone-state broadcasts, then createToucher
 * adds a LinearLayout holding an EGLSurfaceView to the WindowManager at the top-left, 16:9 and a
 * quarter of the screen's long side high. The surface view's touch listener moves the window with
 * one finger and hands two-finger moves to getGestures, which resizes it; both write into the
 * shared params and push them with updateViewLayout. A double tap opens MainActivity and stops the
 * service, a single tap shows a hint toast, and each start command tunes the native DVB receiver
 * from the intent's extras.
 */
package melrarix.hyperplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class FloatService extends Service implements View.OnTouchListener {

    private static final String TAG = "FloatService";
    /**
     * Root of the overlay window, attached to the WindowManager with params; every move or resize
     * is pushed to it through updateViewLayout.
     */
    static LinearLayout toucherLayout;
    /**
     * Shared window layout: x and y are written by updateWindowPosition, width and height by
     * getGestures, and each change takes effect only after updateViewLayout.
     */
    WindowManager.LayoutParams params;
    WindowManager windowManager;
    SurfaceHolder holder;
    RelativeLayout rl_notify;

    /**
     * Latest touch point in screen pixels, with Y lowered by statusBarHeight so it matches the
     * window's y origin.
     */
    float mRawX;
    float mRawY;
    /**
     * Touch point inside the surface view at ACTION_DOWN; subtracting it from the raw point keeps
     * the grabbed spot under the finger while dragging.
     */
    float mStartX;
    float mStartY;
    /**
     * Raw point at ACTION_DOWN, compared with the point at ACTION_UP to tell a drag from a tap.
     */
    float mDownRawX;
    float mDownRawY;
    /**
     * Time of the last resize step; it starts at 0, so the first pinch step is never held back by
     * the 100 ms gap.
     */
    private long mStartTime;
    /**
     * Finger spacing at the last resize step; 0 means no baseline yet, and ACTION_UP resets it so
     * each pinch starts fresh.
     */
    private float mFingerSpace;
    /**
     * Spacing changes of up to 15 px within one step are not applied, so small finger jitter does
     * not resize the window.
     */
    private static final float MIN_MOVE_DISTANCE = 15.0f;
    //记录距离上面状态栏距离
    int statusBarHeight = -1;
    int screenHeight;
    int screenWidth;
    float density;  //屏幕密度（0.75 / 1.0 / 1.5）
    int densityDpi; //屏幕密度dpi（120 / 160 / 240）
    /**
     * Created in onCreate, so it posts to the service's main thread; used to remove the custom
     * toast window after 2 s.
     */
    private Handler mHandler;
    IntentFilter intentFilter;
    PhoneReceiver phoneReceiver;

    /**
     * Also checked by onDestroy before it removes the window.
     */
    EGLSurfaceView eglSurfaceView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        phoneReceiver = new PhoneReceiver();
        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // service's life.
        registerReceiver(phoneReceiver, intentFilter);
        mHandler = new Handler();
        createToucher();
    }

    /**
     * Builds the overlay: chooses the window type by API level, sizes the window, inflates the
     * layout, adds the surface view, attaches the window, reads the status bar height and installs
     * the click and touch listeners.
     */
    private void createToucher() {
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        //实例化LayoutParams类
        params = new WindowManager.LayoutParams();
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // releases take TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /*
             *  设置参数
             *   width:宽度
             *   height:高度
             *   x:相对于gravity的X坐标
             *   y:相对于gravity的Y坐标
             *   type:窗口类型
             *   flags:参数集合
             *   format:透明
             */
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // Not focusable keeps key input with the app beneath, while touches landing on the overlay
        // still reach it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        //调整悬浮窗显示的停靠位置为左侧置顶
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
        params.x = 0;
        params.y = 0;

        DisplayMetrics metric = getApplicationContext().getResources().getDisplayMetrics();
        // 屏幕密度（0.75 / 1.0 / 1.5）
        density = metric.density;
        // 屏幕密度dpi（120 / 160 / 240）
        densityDpi = metric.densityDpi;
        // 屏幕高度（像素）
        screenHeight = metric.heightPixels;
        // 屏幕宽度（像素）
        screenWidth = metric.widthPixels;
        // Height is always a quarter of the long side and width follows at 16:9, e.g. 1080x1920
        // gives 480 high and 480*16/9 = 853 wide in either orientation.
        if (screenHeight > screenWidth) {
            params.height = screenHeight / 4;
            params.width = params.height * 16 / 9;
        } else {
            params.height = screenWidth / 4;
            params.width = params.height * 16 / 9;
        }
        TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, screenHeight,
                getResources().getDisplayMetrics());

        LayoutInflater inflater = LayoutInflater.from(getApplication());
        // Inflated without a parent because the WindowManager becomes its parent; its size comes
        // from params.
        toucherLayout = (LinearLayout) inflater.inflate(R.layout.float_layout, null);

        rl_notify = (RelativeLayout)inflater.inflate(R.layout.notify, null);
        eglSurfaceView = new EGLSurfaceView(this);
        toucherLayout.addView(eglSurfaceView);
        eglSurfaceView.setClickable(true);
        // The window appears at (0, 0); later moves reuse this same params object.
        windowManager.addView(toucherLayout, params);
        // 调用measure，这样可以获取到测量值
        toucherLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Looks up the platform's status bar height dimen by name; a result of 0 means it does not
        // exist.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        //获取状态栏高度
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        holder = eglSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // Tap handling: mHints keeps the last two click times, so a click within 500 ms of the
        // previous one counts as a double tap.
        eglSurfaceView.setOnClickListener(new View.OnClickListener() {
            //用数组来保存点击的拍数
            long[] mHints = new long[2];

            @Override
            public void onClick(View v) {
                // Shifting left drops the oldest time, so mHints[0] becomes the previous click,
                // e.g. clicks at 1000 and 1300 ms leave [1000, 1300] and 300 < 500 triggers the
                // double tap.
                System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                //实现左移，然后最后一个位置更新距离开机的时间，如果最后一个时间和最开始时间小于500，即双击
                mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                if (SystemClock.uptimeMillis() - mHints[0] < 500) {
                    //双击跳转
                    Intent intent = new Intent(FloatService.this, MainActivity.class);
                    // A new task is needed because the activity is started from a service, not
                    // from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // Stopping the service leads to onDestroy, which removes the overlay once the
                    // full screen is open.
                    stopSelf();
                } else {
                    showToast();
                }
            }
        });

        // Drags the window with one finger and resizes it with two, returning false so clicks are
        // still seen.
        eglSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                //获取相对屏幕的坐标，即以屏幕左上角为原点
                mRawX = event.getRawX();
                // Same status bar shift as in mRawY, so drag positions line up with the window's y
                // coordinate.
                mRawY = event.getRawY() - statusBarHeight;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownRawX = mRawX;
                        mDownRawY = mRawY;
                        if (event.getPointerCount() == 1) {
                            // 返回相对于按钮的坐标
                            mStartX = event.getX();
                            mStartY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //不是双指缩放，直接移动窗口即可
                        if (event.getPointerCount() == 1) updateWindowPosition();
                            //双指情况
                        else getGestures(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clearing the spacing makes the next pinch take a new baseline instead of
                        // comparing with an old one.
                        mFingerSpace = 0.0f;
                        // A finger that moved past the touch slop ends a drag, not a tap: the view
                        // gets it as a cancel, so no click follows.
                        int slop = ViewConfiguration.get(FloatService.this).getScaledTouchSlop();
                        if (Math.abs(mRawX - mDownRawX) > slop || Math.abs(mRawY - mDownRawY) > slop)
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        break;
                }
                // Returning false lets the view's own handling run, so the click listener and
                // double-tap detection still fire for a tap.
                return false;
            }
        });
    }

    /**
     * From API 26 a plain Toast is shown; below that, the toast's view is placed in its own
     * system-alert window at the bottom centre, 200 px up, and removed after 2 s.
     */
    private void showToast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast.makeText(FloatService.this, R.string.double_click, Toast.LENGTH_SHORT).show();
        } else {
            Toast toast = Toast.makeText(FloatService.this, R.string.double_click, Toast.LENGTH_SHORT);
            View view = toast.getView();
            // Final so the delayed runnable can remove this same window.
            final LinearLayout toastLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 200;
            toastLayout.addView(view, params);
            WindowManager.LayoutParams param = new WindowManager.LayoutParams();
            param.width = WindowManager.LayoutParams.WRAP_CONTENT;
            param.height = WindowManager.LayoutParams.WRAP_CONTENT;
            param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            param.format = PixelFormat.RGBA_8888;
            param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            /*
             *  设置标志位为 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE(禁止触摸事件)
             *  这样不会阻碍事件继续向底下的窗口传递
             */
            param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowManager.addView(toastLayout, param);
            // Removal runs on mHandler's thread after 2000 ms; the window is added without touch
            // or focus, so it never blocks the overlay meanwhile.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //移除添加的Toast
                    windowManager.removeView(toastLayout);
                }
                //两秒后移除
            }, 2000);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start tunes the native receiver from the intent's extras: missing int extras become
        // 0 and a missing probe array becomes null.
        Native.tune_dvb(intent.getIntExtra("mode", 0), intent.getIntExtra("freq", 0), intent.getIntExtra("bandw", 0), 0,
                intent.getIntExtra("sid", 0), intent.getIntArrayExtra("probe"));
        // If the process is killed, the system restarts the service with the same intent, so
        // tuning repeats with the last settings.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Pinch resizing: once 100 ms have passed since the last step and the two-finger spacing
     * changed by more than 15 px, the change is added to the width, clamped, and height set to
     * width*9/16; e.g. spacing 300 to 360 turns an 853-wide window into 913 by 513.
     */
    private void getGestures(MotionEvent event) {
        // Three or more fingers are ignored; only exactly two resize.
        if (event.getPointerCount() == 2) {
            //计算相邻两次两手指间的距离
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            float space = (float) Math.sqrt(x * x + y * y);
            // The first two-finger move after a reset only records the baseline spacing.
            if (mFingerSpace == 0.0f) {
                mFingerSpace = space;
            } else {
                if (System.currentTimeMillis() - mStartTime > 100) {
                    float diff = space - mFingerSpace;
                    if (Math.abs(diff) > MIN_MOVE_DISTANCE) {
                        // A ratio above 1 means the fingers spread apart, so the window grows.
                        if (space / mFingerSpace > 1f) {
                            params.width += diff;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                Log.i(TAG, "getGestures: 竖屏状态");
                                // A growing width is capped at the screen's short side in
                                // portrait, and at its long side in landscape, whichever way the
                                // screen stood at creation.
                                if (params.width > Math.min(screenWidth, screenHeight)) {
                                    params.width = Math.min(screenWidth, screenHeight);
                                }
                            } else {
                                Log.i(TAG, "getGestures: 横屏状态");
                                if (params.width > Math.max(screenWidth, screenHeight)) {
                                    params.width = Math.max(screenWidth, screenHeight);
                                }
                            }
                            //保持宽高比
                            params.height = params.width * 9 / 16;
                            windowManager.updateViewLayout(toucherLayout, params);
                        } else {
                            // Here diff is negative, so the width shrinks by the distance the
                            // fingers closed.
                            params.width += diff;
                            // A shrinking width is floored at a quarter of the long side in
                            // either orientation.
                            if (params.width < Math.max(screenWidth, screenHeight) / 4) {
                                // Example: a long side of 1920 gives a floor of 480 wide, and so
                                // 270 high.
                                params.width = Math.max(screenWidth, screenHeight) / 4;
                            }
                            //保持宽高比
                            params.height = params.width * 9 / 16;
                            windowManager.updateViewLayout(toucherLayout, params);
                        }
                    }
                    // Baseline and time advance only once 100 ms have passed, so spacing changes
                    // within that gap add up into the next step.
                    mStartTime = System.currentTimeMillis();
                    mStartX = event.getX();
                    mStartY = event.getY();
                    mFingerSpace = space;
                }
            }

        }
    }

    // 更新小浮窗的位置
    private void updateWindowPosition() {
        //根据相对屏幕位置-相对按钮位置即窗口左上角位置
        params.x = (int) (mRawX - mStartX);
        // Example: a raw point of (500, 700) with the finger held at (100, 50) inside the view
        // puts the window's top-left at (400, 650); the int cast drops fractions.
        params.y = (int) (mRawY - mStartY);
        windowManager.updateViewLayout(toucherLayout, params);
    }

    @Override
    public void onDestroy() {
        // The window is removed only if createToucher got as far as creating the surface view; the
        // receiver is unregistered either way.
        if (eglSurfaceView != null) {
            windowManager.removeView(toucherLayout);
        }
        unregisterReceiver(phoneReceiver);
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        Log.i("testing", "stopService: hello");
        return super.stopService(name);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The service's own listener consumes nothing; the surface view uses its own anonymous
        // listener instead.
        return false;
    }

}
