package com.garbenor.chauffeurdrive.driver.computedistance;

/**
 * 获取距离的接口
 */
public interface DistanceComputeInterface {
    /**
     * 根据经纬度计算距离
     */
    public double getDistance(double startLat, double startLng, double currentLat, double currentLng);

    /**
     * 高精度计算距离
     */
    public double getAccurancyDistance(double startLat, double startLng, double currentLat, double currentLng);

    /**
     * 计算短距离
     */
    public double getShortDistance(double startLat, double startLng, double currentLat, double currentLng);

    /**
     * 计算长距离
     */
    public double getLongDistance(double startLat, double startLng, double currentLat, double currentLng);

    /**
     * 根据时间和速度计算距离
     */
    public double getDistanceBySpeed(double time, double speed);
}
