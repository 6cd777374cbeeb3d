/*
 * Holds app-wide constants: the HTTP base URLs built from the chauffeur.server setting that Const
 * parses, plus fixed key strings, int codes and storage paths. Each value is computed once, when
 * the class is first loaded, so the setting must be in place before then.
 */
package com.garbenor.chauffeurdrive.driver.util;

import android.os.Environment;

import com.garbenor.chauffeurdrive.driver.socket.util.Const;

public class Constants {

    /**
     * Both URLs end with a slash, so relative paths are appended without one. They are on the
     * server that the setting chauffeur.server names (see Const).
     */
    public static final String serverUrl = "http://" + Const.SOCKET_SERVER + ":" + Const.SERVER[1] + "/rwxAgentdriving/app/";
    public static final String imgUrl = "http://" + Const.SOCKET_SERVER + ":" + Const.SERVER[1] + "/rwxAgentdriving/";

    public static final String SOCKET_BROADCAST = "com.garbenor.socket.driver";

    public static final String SPNAME = "daijia";
    public static final String ISLOGIN = "islogin";
    public static final String ISFIRSTUSE = "isfirstuse";

    public static final int UPDATE_TIME = 1;
    public static final int REFRESH_UI = 2;
    /**
     * Both paths are resolved from external storage once, at class load, and end with a slash, so
     * file names can be appended directly.
     */
    public static final String CacheDir = Environment.getExternalStorageDirectory().toString() + "/renwoxing/cache/";
    public static final String PicDir = Environment.getExternalStorageDirectory().toString() + "/RenWoXing/pic/";

    /**
     * Operation names as plain strings; the inline comments give the meaning of some of them.
     */
    public static class OPERATION {
        public static String GOTOWORK = "goToWork"; // 上班
        public static String GETOFFWORK = "getOffWork"; // 下班
        public static String HOWAREYOU = "howareyou";
        public static String CONFIRMORDETOUSERRMSG = "confirmOrdeToUserrMsg";
        public static String PLACETHEORDER = "placeTheOrder"; // 代驾下单
        public static String CLEARORDERMSG = "clearOrderMsg"; // 	 重置订单状态
        public static String GETTHEORDER = "getTheOrder"; // 代驾抢单
        public static String AGENTDRIVERENDMSG = "agentDriverEndMsg"; //     上报结束代驾
        public static String USERCONFIRMORDERMSG = "userConfirmOrderMsg"; //      用户确认到达目的地
        public static String USERCONFIRMORDERANDENDORDERMSG = "userConfirmOrderAndEndOrderMsg";//用户确认结束订单
        public static String DRIVERCONFIRMPAYTOUSER = "driverConfirmPayToUser";//司机确认用户已付款
    }

    /**
     * Key strings for a start and a last coordinate, each latitude key paired with a longitude
     * key.
     */
    public static class Location {
        public static final String START_LAT = "start_lat";
        public static final String START_LNG = "start_lng";
        public static final String LAST_LAT = "last_lat";
        public static final String LAST_LNG = "last_lng";
    }

    public static class User {
        public static final String USERID = "userid";
        public static final String PHONE = "phone";
        public static final String USERNAME = "username";
    }


}
