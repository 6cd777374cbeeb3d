/*
 * Sets up process-wide services at startup and keeps shared trip state in public static fields,
 * which screens read and write directly (WaitingStatusFragment updates waitTime and waitmoney).
 * onCreate initialises the Baidu map SDK and configures a location client, then creates the cache
 * and picture folders before setting up the image loader whose disk cache uses one of them. It
 * also stores the header view ids that NavigationBar uses.
 */
package com.garbenor.chauffeurdrive.driver.phone;

import android.app.Application;
import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.garbenor.chauffeurdrive.driver.util.Constants;
import com.garbenor.chauffeurdrive.driver.view.NavigationBar;
import com.garbenor.chauffeurdrivedriver.R;

import java.io.File;

import org.json.JSONArray;

/**
 * Description : Application
 */
public class BaseApplication extends Application {
    //订单详细表的id
    public static int orderDealInfoId = -1;
    //司机的位置信息
    public static double lat = 0;
    public static double lng = 0;
    public static String address = "";
    public static String orderNumber = "";//订单编号
    public static boolean isBusy = false;

    //实际的等待费用
    public static double waitmoney = 0;
    //实际的等待时间（秒）
    public static long waitTime = 0L;

    public static double agentmoney=0;
    //开始时间 ms
    public static long startDate=0l;

    //接收到的价格表
    public static JSONArray priceArray=new JSONArray();

    //未读推送消息数目
    public static int unReadNum=0;
    //是否显示网络异常弹出框
    public static boolean isShowNetNotice=false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The Baidu map SDK is initialised with the application context before any map or location
        // object is created.
        SDKInitializer.initialize(this);

        // The client is created and given its options here but not started in this method.
        mLocationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        //high_accuracy,battery_saving,device_sensors
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //软件坐标类型
        option.setCoorType("bd09ll");
        // Asks for a location fix every 5000 ms in bd09ll coordinates, with a street address
        // included.
        option.setScanSpan(5000);
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);


        // The folders must exist before initImageLoader points its disk cache at
        // Constants.CacheDir.
        initFilePath();
        initResource();

        initImageLoader(getApplicationContext());
    }

    /**
     * Stores the shared header layout's view ids in NavigationBar's static fields, which screens
     * such as AnnouncementActivity depend on when they call navigationBar.init().
     */
    private void initResource() {
        NavigationBar.leftButtonId=R.id.leftButton;
        NavigationBar.rightButtonId=R.id.rightButton;
        NavigationBar.rightToggleButtonId=R.id.rightToggleButton;
        NavigationBar.navTitleTextViewId=R.id.navTitleTextView;
        NavigationBar.headerViewGroupId=R.id.headerViewGroup;
    }

    /**
     * The configured location client, reachable by any component that holds the Application
     * instance.
     */
    public LocationClient mLocationClient;

    public static double distance = 0;//行驶距离


    /**
     * Loads images on lower-priority threads, newest request first, keeps one size per image in a
     * memory cache of 25% of the heap, and names disk files by MD5 hash in the cache folder. The
     * disk size is set to 40 * 1024 * 1024 = 41943040 bytes.
     */
    private static void initImageLoader(Context context) {
        File cacheDir = new File(Constants.CacheDir);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(25)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(40 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**创建缓存目录和图片目录*/
    private void initFilePath() {
        // mkdirs also creates any missing parent folders; existing folders are left untouched.
        File dir = new File(Constants.CacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File picDir = new File(Constants.PicDir);
        if (!picDir.exists()) {
            picDir.mkdirs();
        }
    }

}
